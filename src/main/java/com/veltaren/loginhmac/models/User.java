/*
 * Gson model of a user record, with each field bound to a JSON key by @SerializedName.
 * getSocialName builds a display name from the name fields and falls back to the username. The
 * string fields default to "", so keys missing from the JSON stay empty rather than null when Gson
 * builds the object through the implicit no-argument constructor.
 */
package com.veltaren.loginhmac.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Objeto retornado pela API do /user/
 *
 * Em projetos personalizados, novos campos podem ser adicionados de acordo com o formato
 * do servidor utilizado.
 */
public class User {

    /**
     * mId is a Long with no default, so it is null when the JSON has no id.
     */
    @SerializedName("id")
    @Expose
    private Long mId;

    @SerializedName("username")
    @Expose
    private String mUsername = "";

    @SerializedName("first_name")
    @Expose
    private String mFirstName = "";

    @SerializedName("last_name")
    @Expose
    private String mLastName = "";

    @SerializedName("email")
    @Expose
    private String mEmail = "";

    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri = "";

    /**
     * Retorna o nome completo do usuário.
     *
     * Caso o nome completo não exista, busca pelo username.
     *
     * @return
     */
    public String getSocialName(){
        // For example, first name X and last name Y give "X Y". X with an empty last name gives "X
        // " with a trailing space, and two empty names give the username. mFirstName and mLastName
        // must be non-null, since equals is called on them.
        String social_name = "";

        if(!this.mFirstName.equals("")){
            social_name += this.mFirstName + " ";
        }

        if(!this.mLastName.equals("")){
            social_name += this.mLastName;
        }

        if(social_name.equals("")){
            social_name += this.mUsername;
        }

        return social_name;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long mId) {
        this.mId = mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastname() {
        return mLastName;
    }

    public void setLastname(String mLastname) {
        this.mLastName = mLastname;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    public void setResourceUri(String mResourceUri) {
        this.mResourceUri = mResourceUri;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

}
