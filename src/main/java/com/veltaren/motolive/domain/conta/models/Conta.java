/*
 * Account model that is read from and written to JSON through Gson with ContaJsonSerializer
 * registered for the class. The exposed fields id, imagem and thumbnail map directly to JSON keys.
 * The nested user object travels under the key usuario, which the serializer handles separately
 * because mUser has no Expose annotation. parse is the way in and toJson or toJsonElement the ways
 * out. All three build a fresh Gson each call.
 */
package com.veltaren.motolive.domain.conta.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veltaren.loginhmac.models.User;

public class Conta {

    /*
     * JSON Fields
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * The empty-string defaults stay when the JSON lacks the key, but an explicit null in the JSON
     * replaces them with null.
     */
    @Expose
    @SerializedName("imagem")
    private String mImagem = "";

    @Expose
    @SerializedName("thumbnail")
    private String mThumbnail = "";

    /*
     * Other fields
     */
    private User mUser = null;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    /**
     * Null or empty input returns null without parsing. Other input goes through
     * ContaJsonSerializer.deserialize because of the adapter registered below.
     */
    public static Conta parse(String json){
        return json != null && !json.isEmpty() ? getGsonInstance().fromJson(json, Conta.class) : null;
    }

    public String toJson() {
        return getGsonInstance().toJson(this, Conta.class);
    }

    public JsonElement toJsonElement() {
        return getGsonInstance().toJsonTree(this, Conta.class);
    }

    /**
     * Registering the adapter makes toJson and toJsonTree include the usuario object, which plain
     * reflection would skip.
     */
    private static Gson getGsonInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gsonBuilder.registerTypeAdapter(Conta.class, new ContaJsonSerializer());
        return gsonBuilder.create();
    }

    public User getUsuario() {
        return mUser;
    }

    public void setUsuario(User usuario) {
        this.mUser = usuario;
    }

    public String getImagem() {
        return mImagem;
    }

    public void setImagem(String imagem) {
        mImagem = imagem;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

}
