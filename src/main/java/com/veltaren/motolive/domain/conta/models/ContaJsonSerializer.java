/*
 * Gson adapter for Conta that adds the nested user object, which Conta keeps in a field without an
 * Expose annotation. Both directions use an inner Gson that does not have this adapter and reads
 * only exposed fields. With it, the plain fields are converted by reflection without calling back
 * into this class. The user is then handled by hand under the key usuario. When reading, it is
 * parsed and set on the account. When writing, it is added to the object tree only when it is
 * present.
 */
package com.veltaren.motolive.domain.conta.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.veltaren.loginhmac.models.User;

import java.lang.reflect.Type;

/**
 * Conta JSON Serializer
 */
public class ContaJsonSerializer implements JsonDeserializer<Conta>, JsonSerializer<Conta> {

    public Conta deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Gson gson = getGsonInstance();

        // getAsJsonObject throws IllegalStateException when the input is not a JSON object.
        JsonElement jsonUsuario = json.getAsJsonObject().get("usuario");

        User usuario = null;
        // A missing key, a JSON null or a non-object value such as an array leaves usuario null,
        // so the account keeps no user.
        if (jsonUsuario != null && jsonUsuario.isJsonObject()) {
            usuario = gson.fromJson(jsonUsuario, User.class);
        }

        // The inner Gson ignores usuario because mUser is not exposed, which is why the user is
        // set afterwards.
        Conta conta = gson.fromJson(json, Conta.class);

        if (usuario != null) {
            conta.setUsuario(usuario);
        }

        return conta;
    }

    public JsonElement serialize(Conta conta, Type typeOfT, JsonSerializationContext context) {
        Gson gson = getGsonInstance();
        JsonObject jsonObject = gson.toJsonTree(conta, Conta.class).getAsJsonObject();

        // With no user, the output has no usuario key at all rather than a null value.
        if (conta.getUsuario() != null) {
            jsonObject.add("usuario", gson.toJsonTree(conta.getUsuario(), User.class));
        }

        return jsonObject;
    }

    private static Gson getGsonInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Limits conversion to @Expose fields. Since this Gson lacks the Conta adapter, its
        // toJsonTree and fromJson calls do not call back into this class.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return gsonBuilder.create();
    }

}
