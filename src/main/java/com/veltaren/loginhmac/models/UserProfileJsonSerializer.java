/*
 * Turns a profile JSON object into a UserProfile in two passes. The nested "usuario" object
 * becomes a User, then the whole object fills the exposed profile fields, and the User is attached
 * if one was read. Serialization returns no element.
 */
package com.veltaren.loginhmac.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.veltaren.loginhmac.config.LoginHmacConfig;

import java.lang.reflect.Type;

public class UserProfileJsonSerializer implements JsonDeserializer<UserProfile>, JsonSerializer<UserProfile> {

    @Override
    public UserProfile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Built fresh here without this adapter registered. That way the fromJson call for
        // UserProfile below uses plain field reflection instead of calling back into this method.
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(LoginHmacConfig.LOGIN_DATE_FORMAT);
        // Limits both passes to @Expose fields. This is why the profile pass leaves the user unset
        // and the User is attached by hand afterwards.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        // Obter o elemento "usuario"
        JsonElement json_usuario = json.getAsJsonObject().get("usuario");
        User usuario = null;
        // Verificar se o campo é um objeto (user)
        if (json_usuario.isJsonObject()) {
            usuario = gson.fromJson(json_usuario, User.class);
        }
        // Converter o JsonUserProfile em um objeto Java
        UserProfile user_profile = gson.fromJson(json, UserProfile.class);
        if (usuario != null) {
            user_profile.setUsuario(usuario);
        }

        return user_profile;
    }

    @Override
    public JsonElement serialize(UserProfile src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }
}
