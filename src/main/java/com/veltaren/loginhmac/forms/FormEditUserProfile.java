/*
 * Collects the editable profile fields and turns them into a string map of POST parameters through
 * toPostParams, with each key taken from the UserProfile.POST_FIELD_* constants. The two
 * constructors differ only in how many arguments they take. Four strings carry a last name, and
 * five strings carry cidade and estado instead. Any field a constructor skips keeps its
 * empty-string initializer. No constructor sets the picture: it is attached afterwards with
 * setImagem and is only encoded when the map is built.
 */
package com.veltaren.loginhmac.forms;

import android.graphics.Bitmap;
import android.util.Base64;

import com.veltaren.loginhmac.models.UserProfile;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Objeto para a edição do perfil de usuário.
 */
public class FormEditUserProfile implements AbstractForm {

    /**
     * These empty-string initializers run before either constructor body, so a field the chosen
     * constructor does not assign is sent as "" rather than left out of the map.
     */
    private String mEmail = "";
    private String mFirstName = "";
    private String mTelefone = "";

    private String mCidade = "";
    private String mEstado = "";

    private String mLastName = "";
    private Bitmap mImagem;

    /**
     * Construtor sem cidade, estado e imagem.
     *
     * @param email
     * @param telefone
     * @param firstName
     * @param lastname
     */
    public FormEditUserProfile(String email,
                               String telefone,
                               String firstName,
                               String lastname) {
        this.mEmail = email;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mLastName = lastname;
        this.mImagem = null;
    }

    /**
     * Contrutor sem last name e imagem.
     *
     * @param email
     * @param telefone
     * @param firstName
     * @param cidade
     * @param estado
     */
    public FormEditUserProfile(String email,
                               String telefone,
                               String firstName,
                               String cidade,
                               String estado) {
        this.mEmail = email;
        this.mTelefone = telefone;
        this.mFirstName = firstName;
        this.mEstado = estado;
        this.mCidade = cidade;
        this.mLastName = "";
        this.mImagem = null;
    }

    @Override
    public HashMap<String, String> toPostParams() {
        // The six text entries are always put, so the server gets every text key on each call; the
        // image key is added only when a Bitmap is set.
        HashMap<String, String> params = new HashMap<>();
        params.put(UserProfile.POST_FIELD_EMAIL,mEmail);
        params.put(UserProfile.POST_FIELD_FIRST_NAME,mFirstName);
        params.put(UserProfile.POST_FIELD_LAST_NAME, mLastName);
        params.put(UserProfile.POST_FIELD_TELEFONE,mTelefone);
        params.put(UserProfile.POST_FIELD_CIDADE, mCidade);
        params.put(UserProfile.POST_FIELD_ESTADO, mEstado);

        if(mImagem!=null){
            Bitmap icon = mImagem;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is saved as JPEG at quality 85, then encoded with Base64.DEFAULT, which
            // wraps the output with line breaks. For example, a 30,000-byte JPEG becomes 40,000
            // Base64 characters plus a break every 76.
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

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getEstado() {
        return mEstado;
    }

    public void setEstado(String mEstado) {
        this.mEstado = mEstado;
    }

    public String getCidade() {
        return mCidade;
    }

    public void setCidade(String mCidade) {
        this.mCidade = mCidade;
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

    /**
     * Neither constructor accepts a Bitmap, so this setter is the only way to get an image into
     * the map; setting null drops the image key again.
     */
    public void setImagem(Bitmap mImagem) {
        this.mImagem = mImagem;
    }
}
