/*
 * Holds one user profile as exchanged with the server through Gson. Each field marked with @Expose
 * maps to the JSON key named by its @SerializedName, while the linked User has no annotation and
 * is attached separately. The class also defines the field names used when posting profile data
 * and the size limits for uploaded images. Its no-argument constructor lets Gson create an
 * instance with the field initializers applied, so the image and thumbnail start as empty strings.
 */
package com.veltaren.loginhmac.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {
    public static final String POST_FIELD_FIRST_NAME        = "nome";

    public static final String POST_FIELD_LAST_NAME            = "ultimo_nome";
    public static final String POST_FIELD_EMAIL            = "email";
    public static final String POST_FIELD_SOCIAL_PROVIDER    = "social_provider";
    public static final String POST_FIELD_SOCIAL_UID    = "social_uid";
    public static final String POST_FIELD_PASSWORD            = "senha";
    public static final String POST_FIELD_OLD_PASSWORD        = "old_password";
    public static final String POST_FIELD_NEW_PASSWORD        = "new_password";
    public static final String POST_FIELD_TELEFONE            = "telefone";
    public static final String POST_FIELD_CIDADE            = "cidade";
    public static final String POST_FIELD_ESTADO            = "estado";
    public static final String POST_FIELD_IMAGEM            = "imagem";

    /**
     * Maximum width and height for an uploaded image. Both limits are 320, so the bound is square.
     */
    public static final int UPLOAD_IMAGEM_MAX_WIDTH = 320;
    public static final int UPLOAD_IMAGEM_MAX_HEIGHT = 320;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("id")
    private Long mId;

    private User mUser = null;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("telefone")
    private String mTelefone;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("cidade")
    private String mCidade;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("estado")
    private String mEstado;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("conta_id")
    private Long mContaId;

    /**
     * Starts as an empty string, so a profile built by hand, or parsed from JSON that lacks the
     * key, reads back "" rather than null.
     */
    @Expose(serialize = true, deserialize = true)
    @SerializedName("imagem")
    private String mImagem = "";

    @Expose(serialize = true, deserialize = true)
    @SerializedName("thumbnail")
    private String mThumbnail = "";

    public UserProfile() {

    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public User getUsuario() {
        return mUser;
    }

    public void setUsuario(User usuario) {
        mUser = usuario;
    }

    public String getTelefone() {
        return mTelefone;
    }

    public void setTelefone(String telefone) {
        mTelefone = telefone;
    }

    public String getCidade() {
        return mCidade;
    }

    public void setCidade(String cidade) {
        mCidade = cidade;
    }

    public String getEstado() {
        return mEstado;
    }

    public void setEstado(String estado) {
        mEstado = estado;
    }

    public Long getContaId() {
        return mContaId;
    }

    /**
     * The setter is spelled setContaID while the getter is getContaId, and callers must use both
     * spellings as written.
     */
    public void setContaID(Long contaID) {
        mContaId = contaID;
    }

    public String getImagem() { return mImagem;}

    public void setImagem(String imagem) {mImagem = imagem;}

    public String getThumbnail() { return mThumbnail;}

    public void setThumbnail(String thumbnail) {mThumbnail = thumbnail;}

}
