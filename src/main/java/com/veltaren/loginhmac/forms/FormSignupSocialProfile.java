/*
 * Holds the sign-up data for a user who authenticates through a social provider, identified by a
 * uid and a provider name instead of a password, and flattens it into a string map with
 * toPostParams. The three constructors take seven, eight or nine strings. The eight-argument one
 * inserts lastname before cidade, and the nine-argument one adds an image URL at the end. That URL
 * is passed through as text under the same image key the other forms fill with Base64 picture
 * data. The map has the shape that HmacJsonRequest's post and patch builders take as params.
 */
package com.veltaren.loginhmac.forms;

import com.veltaren.loginhmac.models.UserProfile;

import java.util.HashMap;

/**
 * Objeto para o cadastro do usuário utilizando login social.
 */
public class FormSignupSocialProfile implements AbstractForm {

    /**
     * Every field starts as "", which is also what the seven- and eight-argument constructors
     * assign to the fields they do not take, so no text value is null unless a caller passes null.
     */
    private String mEmail = "";
    private String mSocialUid = "";
    private String mSocialProvider = "";

    private String mFirstName = "";
    private String mTelefone = "";

    private String mCidade = "";
    private String mEstado = "";

    private String mLastName = "";
    private String mImagemUrl = "";

    /**
     * Construtor sem imagem_url e last_name.
     *
     * @param email
     * @param socialUid
     * @param socialProvider
     * @param telefone
     * @param firstName
     * @param cidade
     * @param estado
     */
    public FormSignupSocialProfile(String email,
                                   String socialUid,
                                   String socialProvider,
                                   String telefone,
                                   String firstName,
                                   String cidade,
                                   String estado) {
        // All arguments are positional strings. With seven arguments the sixth is cidade, while
        // with eight the sixth is lastname, so a call with the wrong count still compiles and
        // silently fills the wrong fields.
        this.mEmail = email;
        this.mSocialUid = socialUid;
        this.mSocialProvider = socialProvider;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = "";
        this.mCidade = cidade;
        this.mEstado = estado;
        this.mImagemUrl = "";
    }

    /**
     * Construtor sem imagem_url.
     *
     * @param email
     * @param socialUid
     * @param socialProvider
     * @param telefone
     * @param firstName
     * @param lastname
     * @param cidade
     * @param estado
     */
    public FormSignupSocialProfile(String email,
                                   String socialUid,
                                   String socialProvider,
                                   String telefone,
                                   String firstName,
                                   String lastname,
                                   String cidade,
                                   String estado) {
        this.mEmail = email;
        this.mSocialUid = socialUid;
        this.mSocialProvider = socialProvider;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = lastname;
        this.mCidade = cidade;
        this.mEstado = estado;
        this.mImagemUrl = "";
    }

    /**
     * Construtor com todos os campos.
     *
     * @param email
     * @param socialUid
     * @param socialProvider
     * @param telefone
     * @param firstName
     * @param lastname
     * @param cidade
     * @param estado
     * @param imagem_url
     */
    public FormSignupSocialProfile(String email,
                                   String socialUid,
                                   String socialProvider,
                                   String telefone,
                                   String firstName,
                                   String lastname,
                                   String cidade,
                                   String estado,
                                   String imagem_url) {
        this.mEmail = email;
        this.mSocialUid = socialUid;
        this.mSocialProvider = socialProvider;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = lastname;
        this.mCidade = cidade;
        this.mEstado = estado;
        this.mImagemUrl = imagem_url;
    }

    @Override
    public HashMap<String, String> toPostParams() {
        // Eight keys are always present; the social uid and provider take the place of the
        // password key that FormSignupUserProfile sends.
        HashMap<String, String> params = new HashMap<>();
        params.put(UserProfile.POST_FIELD_EMAIL,this.mEmail);
        params.put(UserProfile.POST_FIELD_SOCIAL_UID,this.mSocialUid);
        params.put(UserProfile.POST_FIELD_SOCIAL_PROVIDER,this.mSocialProvider);
        params.put(UserProfile.POST_FIELD_FIRST_NAME,this.mFirstName);
        params.put(UserProfile.POST_FIELD_LAST_NAME, this.mLastName);
        params.put(UserProfile.POST_FIELD_TELEFONE,this.mTelefone);
        params.put(UserProfile.POST_FIELD_CIDADE, this.mCidade);
        params.put(UserProfile.POST_FIELD_ESTADO, this.mEstado);
        // The image key is left out when the URL is empty. The server therefore only sees it after
        // the nine-argument constructor, or after setImagem with a non-empty value. The URL must
        // not be null, because isEmpty is called on it.
        if(!mImagemUrl.isEmpty()) params.put(UserProfile.POST_FIELD_IMAGEM, this.mImagemUrl);

        return params;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getSocialUid() {
        return mSocialUid;
    }

    public void setSocialUid(String mSocialUid) {
        this.mSocialUid = mSocialUid;
    }

    public String getSocialProvider() {
        return mSocialProvider;
    }

    public void setSocialProvider(String mSocialProvider) {
        this.mSocialProvider = mSocialProvider;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getTelefone() {
        return mTelefone;
    }

    public void setTelefone(String mTelefone) {
        this.mTelefone = mTelefone;
    }

    /**
     * Despite the name, this getter and setImagem read and write the image URL string, not picture
     * data.
     */
    public String getImagem() {
        return mImagemUrl;
    }

    public void setImagem(String mImagemUrl) {
        this.mImagemUrl = mImagemUrl;
    }
}
