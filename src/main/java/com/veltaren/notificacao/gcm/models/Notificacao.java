/*
 * Gson model of the JSON carried in a GCM message's "msg" field, with fields mapped to the JSON
 * keys type, title, msg, object and extras. MyGcmListenerService fills it through Gson and copies
 * its values into Intent extras named by the KEY_* constants. The free-form object and extras
 * members are kept as raw JSON and passed on as text, and parseExtras turns that text back into a
 * JsonObject.
 */
package com.veltaren.notificacao.gcm.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notificacao {

    public static final String KEY_TIPO = "notificacao_tipo";
    public static final String KEY_TITLE = "notificacao_title";
    public static final String KEY_MSG = "notificacao_msg";
    public static final String KEY_OBJ = "notificacao_obj";
    public static final String KEY_EXTRAS = "notificacao_extras";

    @SerializedName("type")
    @Expose
    private String mType = "";

    @SerializedName("title")
    @Expose
    private String mTitle = "";

    @SerializedName("msg")
    @Expose
    private String mMsg = "";

    /**
     * Left null when the key is absent, unlike the String fields; sendNotification then skips the
     * matching Intent extra.
     */
    @SerializedName("object")
    @Expose
    private JsonElement mObject;

    @SerializedName("extras")
    @Expose
    private JsonElement mExtras;

    // A field sent as JSON null reads as "", as an absent one does.
    public String getTitle() {
        return mTitle != null ? mTitle : "";
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getMsg() {
        return mMsg != null ? mMsg : "";
    }

    public void setMsg(String msg) {
        this.mMsg = msg;
    }

    public JsonElement getObject() {
        return mObject;
    }

    public void setObject(JsonElement object){ this.mObject = object;}

    public JsonElement getExtras(){
        return mExtras;
    }

    public void setExtras(JsonElement extras){
        mExtras = extras;
    }

    public String getType() {
        return mType != null ? mType : "";
    }

    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Reverses the toString in sendNotification: null or "" (e.g. a missing extra) gives an empty
     * JsonObject, "{\"page\":2}" gives an object holding page = 2, and malformed text makes Gson
     * throw.
     */
    public static JsonObject parseExtras(String str) {
        JsonObject result;

        if(str == null || str.isEmpty()) {
            result = new JsonObject();
        } else {
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Gson gson = gsonb.create();

            result = gson.fromJson(str, JsonObject.class);
        }

        return result;
    }

}
