/*
 * Gson adapter that moves a Corrida's nested pilot and account objects to and from JSON. The flat
 * fields are mapped by an inner Gson that sees only @Expose fields and has no adapter registered.
 * deserialize parses the "piloto" and "conta" objects first, maps the flat fields, then attaches
 * the nested objects. serialize maps the flat fields, then adds the nested objects as child
 * elements when they are set.
 */
package com.veltaren.motolive.domain.taxi.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.veltaren.motolive.domain.conta.models.Conta;
import com.veltaren.motolive.domain.rh.models.Funcionario;

import java.lang.reflect.Type;

public class CorridaJsonSerializer implements JsonDeserializer<Corrida>, JsonSerializer<Corrida> {

    @Override
    public Corrida deserialize(JsonElement json, Type typeOfT,
                               JsonDeserializationContext context) throws JsonParseException {
        Corrida corrida = null;
        Gson gson = CorridaJsonSerializer.getGsonInstance();
        // The root must be a JSON object; getAsJsonObject throws IllegalStateException on an array
        // or a primitive.
        JsonObject jsonObject = json.getAsJsonObject();

        Funcionario piloto = null;
        JsonElement jsonPiloto = jsonObject.get("piloto");
        // A missing, null or non-object "piloto" leaves piloto null, so the Corrida keeps its
        // default of null.
        if( (jsonPiloto != null) && jsonPiloto.isJsonObject() ) {
            piloto = gson.fromJson(jsonPiloto, Funcionario.class);
        }
        Conta conta = null;
        JsonElement jsonConta = jsonObject.get("conta");
        if( (jsonConta != null) && jsonConta.isJsonObject()) {
            conta = Conta.parse(jsonConta.toString());
        }
        // The inner Gson has no Corrida adapter, so this call maps fields by reflection instead of
        // recursing into deserialize. The "piloto" and "conta" keys are ignored here because those
        // fields are not exposed.
        corrida = gson.fromJson(json, Corrida.class);
        if( piloto != null ) {
            corrida.setPiloto(piloto);
        }
        if( conta != null ) {
            corrida.setConta(conta);
        }

        return corrida;
    }

    @Override
    public JsonElement serialize(Corrida src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        Gson gson = CorridaJsonSerializer.getGsonInstance();

        // Built with the inner Gson for the same reason: it produces only the exposed flat fields
        // without re-entering serialize.
        JsonElement je = gson.toJsonTree(src, Corrida.class);
        JsonObject jsonObject = je.getAsJsonObject();

        if( src.getPiloto() != null ) {
            JsonElement jPiloto = gson.toJsonTree(src.getPiloto(), Funcionario.class);
            jsonObject.add("piloto", jPiloto);
        }
        if( src.getConta() != null ) {
            JsonElement jConta = src.getConta().toJsonElement();
            jsonObject.add("conta", jConta );
        }
        return jsonObject;
    }

    private static Gson getGsonInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        // This exclusion keeps mPiloto and mConta out of the reflective mapping in both
        // directions.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return gsonBuilder.create();
    }
}
