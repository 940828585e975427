/*
 * Holds the fields of a password-based sign-up and converts them into the string map of POST
 * parameters that HmacJsonRequest's builders take. The three constructors take six strings, seven
 * strings, or seven strings plus a Bitmap. The seven-string form inserts lastname before cidade,
 * and only the last form sets the picture. toPostParams always emits the seven text keys, the
 * password included, and adds the image as Base64 JPEG when a Bitmap is present.
 */
package com.veltaren.loginhmac.forms;

import android.graphics.Bitmap;
import android.util.Base64;

import com.veltaren.loginhmac.models.UserProfile;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Objeto para o cadastro de usuário.
 *
 * Caso o seu projeto tenha campos diferentes,
 * adicione os dados em mais construtores
 * e no mais formato deste objeto.
 */
public class FormSignupUserProfile implements AbstractForm {

    /**
     * Defaults are "" for text and null for the Bitmap, matching what the shorter constructors
     * assign explicitly.
     */
    private String mEmail = "";
    private String mPassword = "";
    private String mFirstName = "";
    private String mTelefone = "";

    private String mCidade = "";
    private String mEstado = "";

    private String mLastName = "";
    private Bitmap mImagem;

    /**
     * Contrutor sem last name e sem imagem.
     *
     * @param email
     * @param password
     * @param telefone
     * @param firstName
     * @param cidade
     * @param estado
     */
    public FormSignupUserProfile(String email,
                                 String password,
                                 String telefone,
                                 String firstName,
                                 String cidade,
                                 String estado) {
        // The argument order here is email, password, telefone, firstName, which differs from
        // FormEditUserProfile's email, telefone, firstName. All of them are plain strings, so
        // mixing them up still compiles.
        this.mEmail = email;
        this.mPassword = password;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = "";
        this.mCidade = cidade;
        this.mEstado = estado;
        this.mImagem = null;
    }

    /**
     * Contrutor sem imagem.
     *
     * @param email
     * @param password
     * @param telefone
     * @param firstName
     * @param lastname
     * @param cidade
     * @param estado
     */
    public FormSignupUserProfile(String email,
                                 String password,
                                 String telefone,
                                 String firstName,
                                 String lastname,
                                 String cidade,
                                 String estado) {
        // With seven strings the fifth is lastname and cidade moves to sixth, unlike the
        // six-argument form, where the fifth is cidade.
        this.mEmail = email;
        this.mPassword = password;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = lastname;
        this.mCidade = cidade;
        this.mEstado = estado;
        this.mImagem = null;
    }

    /**
     * Contrutor com todos os campos.
     *
     * @param email
     * @param password
     * @param telefone
     * @param firstName
     * @param lastname
     * @param cidade
     * @param estado
     * @param imagem
     */
    public FormSignupUserProfile(String email,
                                 String password,
                                 String telefone,
                                 String firstName,
                                 String lastname,
                                 String cidade,
                                 String estado,
                                 Bitmap imagem) {
        this.mEmail = email;
        this.mPassword = password;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = lastname;
        this.mCidade = cidade;
        this.mEstado = estado;
        this.mImagem = imagem;
    }


    @Override
    public HashMap<String, String> toPostParams() {
        // HashMap order is not fixed. That does not affect the signature, because HmacJsonRequest
        // serializes the map once and uses that same JSON string both for signing and as the body.
        HashMap<String, String> params = new HashMap<>();
        params.put(UserProfile.POST_FIELD_EMAIL,this.mEmail);
        // The password goes into the map as plain text; HmacJsonRequest logs only the URL for
        // posts because the body carries this value.
        params.put(UserProfile.POST_FIELD_PASSWORD,this.mPassword);
        params.put(UserProfile.POST_FIELD_FIRST_NAME,this.mFirstName);
        params.put(UserProfile.POST_FIELD_LAST_NAME, this.mLastName);
        params.put(UserProfile.POST_FIELD_TELEFONE,this.mTelefone);
        params.put(UserProfile.POST_FIELD_CIDADE,this.mCidade);
        params.put(UserProfile.POST_FIELD_ESTADO, this.mEstado);

        // The image is encoded at call time, so whatever Bitmap setImagem last stored is what gets
        // sent. JPEG quality is 85 and Base64.DEFAULT adds line breaks. The encoded text is about
        // 4/3 of the JPEG size: for example, 60,000 bytes give 80,000 characters.
        if(this.mImagem!=null){
            Bitmap icon = this.mImagem;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] imagem_byte = baos.toByteArray();
            String onlyBase64String = Base64.encodeToString(imagem_byte,Base64.DEFAULT);
            params.put(UserProfile.POST_FIELD_IMAGEM, onlyBase64String);
        }

        return params;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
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

    public Bitmap getImagem() {
        return mImagem;
    }

    public void setImagem(Bitmap mImagem) {
        this.mImagem = mImagem;
    }

}
