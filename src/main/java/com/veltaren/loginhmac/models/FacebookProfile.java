package com.veltaren.loginhmac.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Dados do Facebook de uma conta ainda não cadastrada, como respondidos por
 * cadastro/facebook_import_data/.
 */
public class FacebookProfile {

    @SerializedName("email")
    @Expose
    private String mEmail = "";

    @SerializedName("first_name")
    @Expose
    private String mFirstName = "";

    @SerializedName("last_name")
    @Expose
    private String mLastName = "";

    @SerializedName("imagem")
    @Expose
    private String mImagem = "";

    @SerializedName("social_uid")
    @Expose
    private String mSocialUid = "";

    @SerializedName("social_provider")
    @Expose
    private String mSocialProvider = "";

    /**
     * Throws JsonParseException when the answer carries no social uid, so that an answer that is
     * neither a profile nor Facebook data is reported as an error.
     */
    public static FacebookProfile parse(String json) {
        FacebookProfile profile = new Gson().fromJson(json, FacebookProfile.class);
        if (profile == null || profile.mSocialUid == null || profile.mSocialUid.isEmpty()) {
            throw new JsonParseException("Facebook profile without social_uid");
        }
        return profile;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getImagem() {
        return mImagem;
    }

    public String getSocialUid() {
        return mSocialUid;
    }

    public String getSocialProvider() {
        return mSocialProvider;
    }
}
