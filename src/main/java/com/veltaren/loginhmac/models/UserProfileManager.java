/*
 * Loads the signed-in user's profile from the server, caches it in shared preferences and reads it
 * back. getUserProfileFromServer takes the profile id stored by an earlier save and sends an
 * authenticated GET through the shared Volley queue. It reports the outcome to the listener, which
 * receives null on each failure path it handles. Parsing uses a Gson that registers
 * UserProfileJsonSerializer, and each parse also saves its result, so every profile parsed
 * overwrites the cached values. The static getters read single cached values, and getUserProfile
 * rebuilds a whole profile from them.
 */
package com.veltaren.loginhmac.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.config.LoginHmacConfig;
import com.veltaren.loginhmac.listeners.UserProfileListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in the LoginHmacConfig.PREFS_USER preferences. Missing ids read back as -1 and
 * missing strings as "".
 */
public class UserProfileManager {
    /**
     * Calls the listener with null right away when no profile id is cached or the request cannot
     * be built. Otherwise the listener is called later from the success or error listener, once
     * the queued request completes.
     */
    public static void getUserProfileFromServer(final Context context, final UserProfileListener listener) {
        // -1 is the default getUserProfileID returns when nothing was saved, so a profile must
        // have been saved before a fetch can be sent.
        long user_profile_id = getUserProfileID(context);

        if (user_profile_id == -1) {
            listener.callbackUserProfile(null);
        } else {
            // URL Request
            String url = "https://service.example/api/v1/userprofile/?id__exact=" + Long.toString(user_profile_id);
            // The URL ends with the cached id as an exact-match filter. For example, an id of 42
            // gives id__exact=42.
            Log.d(">> VOLLEY URL ENVIO", url);
            // Volley request queue
            RequestQueue requestQueue = LoginHmac.getRequestQueue(context);
            // My request builder
            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedGet(context,
                    url,
                    createMyReqSuccessListener(context, listener),
                    createMyReqErrorListener(context, listener));
            // Request inválido, avisar interessados e encerrar
            if (myReq == null) {
                // No request was built, so nothing is queued and the caller still gets a null
                // callback.
                listener.callbackUserProfile(null);
            } else {
                requestQueue.add(myReq);
            }
        }
    }

    /**
     * Expects a root object whose "objects" array holds profile records. The listener receives the
     * last record parsed, or null when the array is empty.
     */
    private static Response.Listener<JSONObject> createMyReqSuccessListener(final Context context, final UserProfileListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when "objects" is absent, and the catch below
                    // reports it as an error.
                    Log.d("RESPONSE >>> ", response.getString("objects"));

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat(LoginHmacConfig.LOGIN_DATE_FORMAT);
                    // Apply the custom JSON Serializer
                    gsonBuilder.registerTypeAdapter(UserProfile.class, new UserProfileJsonSerializer());
                    Gson gson = gsonBuilder.create();

                    // Converter a resposta em um JsonElement
                    JsonElement jelem = gson.fromJson(response.toString(), JsonElement.class);
                    // The org.json response is reparsed from its text into a Gson tree, and a null
                    // tree is reported to the listener as no profile.
                    if (jelem == null) {
                        // Avisar interessados do erro
                        listener.callbackUserProfile(null);
                        return;
                    }
                    // Obter o objeto do JSON (root)
                    JsonObject root_object = jelem.getAsJsonObject();
                    // Ignorar meta
                    root_object.getAsJsonObject("meta");
                    // Obter array de usuario
                    JsonArray json_usuario_array = root_object.getAsJsonArray("objects");
                    // Varrer objetos do array
                    Iterator<JsonElement> iterator = json_usuario_array.iterator();
                    // Stays null when the array has no elements, and the listener then receives
                    // null.
                    UserProfile user_profile = null;

                    while (iterator.hasNext()) {
                        JsonElement json_usuario = iterator.next();
                        // parse also saves each record to preferences. With two records, both are
                        // saved in turn, and the second one's values stay cached and are the ones
                        // returned.
                        user_profile = parse(context, json_usuario);
                    }

                    listener.callbackUserProfile(user_profile);
                } catch (JSONException e) {
                    Log.d("RESPONSE >>> ", "PARSE ERRRORR!!!");
                    // Avisar interessados do erro
                    listener.callbackUserProfile(null);
                }
            }
        };
    }

    /**
     * The error is logged only when it carries a message. The listener is then given null in every
     * case.
     */
    private static Response.ErrorListener createMyReqErrorListener(final Context context, final UserProfileListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }

                // Avisar interessados do erro
                listener.callbackUserProfile(null);
            }
        };
    }

    /**
     * Returns null and saves nothing for a null or empty string, or for text that Gson reads as no
     * element. Otherwise the profile is parsed through the registered deserializer and saved
     * before it is returned.
     */
    public static UserProfile parse(Context context, String json) {
        UserProfile user_profile = null;

        if (json != null && !json.isEmpty()) {
            Gson gson = getGsonInstance();
            JsonElement json_usuario = gson.fromJson(json, JsonElement.class);

            if (json_usuario != null) {
                user_profile = gson.fromJson(json_usuario, UserProfile.class);
                // Salvar o perfil do usuario
                saveUserProfile(context, user_profile);
            }
        }

        return user_profile;
    }

    /**
     * Works like the String overload but takes an already parsed element. A JSON null element
     * returns null and saves nothing.
     */
    public static UserProfile parse(Context context, JsonElement json) {
        UserProfile user_profile = null;

        if (json != null && !json.isJsonNull()) {
            Gson gson = getGsonInstance();
            user_profile = gson.fromJson(json, UserProfile.class);
            // Salvar o perfil do usuario
            saveUserProfile(context, user_profile);
        }

        return user_profile;
    }

    /**
     * Requires a profile with an attached User and non-null id and conta id, because putLong
     * unboxes those Long values. A null profile returns false and writes nothing.
     */
    public static boolean saveUserProfile(Context context, UserProfile user_profile) {
        boolean status = false;

        if (user_profile != null) {
            // Uses the same preferences file and keys that getUserProfile and the single-value
            // getters read.
            SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = login_prefs.edit();
            editor.putLong(LoginHmacConfig.PREFS_FIELD_USERID, user_profile.getUsuario().getId());
            editor.putLong(LoginHmacConfig.PREFS_FIELD_USERPROFILEID, user_profile.getId());
            editor.putLong(LoginHmacConfig.PREFS_FIELD_CONTAID, user_profile.getContaId());
            editor.putString(LoginHmacConfig.PREFS_FIELD_USERNAME, user_profile.getUsuario().getUsername());
            editor.putString(LoginHmacConfig.PREFS_FIELD_EMAIL, user_profile.getUsuario().getEmail());
            editor.putString(LoginHmacConfig.PREFS_FIELD_FIRSTNAME, user_profile.getUsuario().getFirstName());
            editor.putString(LoginHmacConfig.PREFS_FIELD_LASTNAME, user_profile.getUsuario().getLastname());
            editor.putString(LoginHmacConfig.PREFS_FIELD_RESOURCEURI, user_profile.getUsuario().getResourceUri());
            editor.putString(LoginHmacConfig.PREFS_FIELD_TELEFONE, user_profile.getTelefone());
            editor.putString(LoginHmacConfig.PREFS_FIELD_CIDADE, user_profile.getCidade());
            editor.putString(LoginHmacConfig.PREFS_FIELD_ESTADO, user_profile.getEstado());
            editor.putString(LoginHmacConfig.PREFS_FIELD_IMAGE, user_profile.getImagem());
            editor.putString(LoginHmacConfig.PREFS_FIELD_THUMBNAIL, user_profile.getThumbnail());
            // Log.d needs a non-null message.
            Log.d("#### FIRST NAME: ", String.valueOf(user_profile.getUsuario().getFirstName()));
            Log.d("#### USER EMAIL: ", String.valueOf(user_profile.getUsuario().getEmail()));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. A true result therefore means the edit is visible to later reads, not
            // that it has reached storage.
            editor.apply();

            status = true;
        }

        return status;
    }

    public static UserProfile getUserProfile(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);
        UserProfile user_profile = null;

        // Both checks matter, since a missing key and a stored -1 each mean no user is cached.
        // Either case returns null.
        if (login_prefs.contains(LoginHmacConfig.PREFS_FIELD_USERID) && login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_USERID, -1) != -1) {
            User usuario = new User();
            usuario.setId(login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_USERID, -1));
            usuario.setEmail(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_EMAIL, ""));
            usuario.setFirstName(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_FIRSTNAME, ""));
            usuario.setLastname(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_LASTNAME, ""));
            usuario.setUsername(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_USERNAME, ""));
            usuario.setResourceUri(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_RESOURCEURI, ""));

            user_profile = new UserProfile();
            user_profile.setUsuario(usuario);
            user_profile.setContaID(login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_CONTAID, -1));
            user_profile.setTelefone(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_TELEFONE, ""));
            user_profile.setCidade(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_CIDADE, ""));
            user_profile.setEstado(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_ESTADO, ""));
            user_profile.setImagem(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_IMAGE, ""));
            user_profile.setThumbnail(login_prefs.getString(LoginHmacConfig.PREFS_FIELD_THUMBNAIL, ""));
        }

        return user_profile;
    }

    /**
     * Returns -1 until saveUserProfile has stored a profile. getUserProfileFromServer uses that
     * value to skip the request.
     */
    public static long getUserProfileID(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_USERPROFILEID, -1);
    }

    public static long getUserID(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_USERID, -1);
    }

    public static long getContaID(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_CONTAID, -1);
    }

    public static String getEmail(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_EMAIL, "");
    }

    public static String getFirstName(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_FIRSTNAME, "");
    }

    public static String getLastName(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_LASTNAME, "");
    }

    public static String getUsername(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_USERNAME, "");
    }

    public static String getResourceUri(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_RESOURCEURI, "");
    }

    public static String getTelefone(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_TELEFONE, "");
    }

    public static String getCidade(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_CIDADE, "");
    }

    public static String getEstado(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_ESTADO, "");
    }

    public static String getImagem(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_IMAGE, "");
    }

    public static String getThumbnail(Context context) {
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);

        return login_prefs.getString(LoginHmacConfig.PREFS_FIELD_THUMBNAIL, "");
    }

    /**
     * Registers UserProfileJsonSerializer so that fromJson for UserProfile reads the nested
     * "usuario" object into the attached User. A new Gson is built on each call.
     */
    private static Gson getGsonInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Set the desired date format
        gsonBuilder.setDateFormat(LoginHmacConfig.LOGIN_DATE_FORMAT);
        // Apply the custom JSON Serializer
        gsonBuilder.registerTypeAdapter(UserProfile.class, new UserProfileJsonSerializer());

        return gsonBuilder.create();
    }
}
