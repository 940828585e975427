/*
 * Fetches pages of rides for the signed-in user, either as pilot (filtered by the user id) or as
 * passenger (filtered by the account id and requiring a pilot). Each call builds a GET through
 * HmacJsonRequest.createAuthenticatedGet and queues it with MyApplication. The shared success
 * listener reads meta.next and the objects array, parses each element with Corrida.parse, and
 * passes the list and the next-page path to the CorridasListener. A missing id, a null request, a
 * Volley error, a null tree or a missing "objects" key each reach the listener as (null, ""). A
 * list with "" marks the last page.
 */
package com.veltaren.motolive.domain.taxi.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.domain.taxi.listeners.CorridasListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CorridasManager {

    public final static String SERVER_CORRIDAS_URL = "https://rides.example/api/v1/corrida/";
    public final static String SERVER_CORRIDAS_PILOTO_FILTER = "?piloto__id=";
    public final static String SERVER_CORRIDAS_CONTA_FILTER = "?conta__id=";
    /**
     * Starts with "&", so it only fits after a "?" filter. For account 42 the query becomes
     * "?conta__id=42&piloto__isnull=false".
     */
    public final static String SERVER_CORRIDAS_VALID_FILTER = "&piloto__isnull=false";

    /**
     * Passing "" requests the first page.
     */
    public static void getMinhasCorridasPilotoFromServer(final Context context, final CorridasListener succesCallbackListener) {
        CorridasManager.getMinhasCorridasPilotoFromServer(context,  succesCallbackListener, "");
    }

    /**
     * pagina_url is the meta.next path from an earlier response and is appended to the host. It
     * must not be null, since isEmpty is called on it.
     */
    public static void getMinhasCorridasPilotoFromServer(final Context context, final CorridasListener succesCallbackListener, String pagina_url) {
        long userId = UserProfileManager.getUserID(context);
        // A user id of -1 is reported to the listener at once, without any request being made.
        if (userId == -1) {
            succesCallbackListener.callbackCorridasList(null, "");
        } else {
            String url;
            if(pagina_url.isEmpty()) {
                url = SERVER_CORRIDAS_URL + SERVER_CORRIDAS_PILOTO_FILTER + Long.toString(userId);
            }
            else {
                url = "https://rides.example" + pagina_url;
            }

            Log.d(">> VOLLEY URL ENVIO", url);

            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedGet(context, url,
                    createMyReqSuccessListener(context, succesCallbackListener),
                    createMyReqErrorListener(context, succesCallbackListener));
            // A null request is reported as a failure right away and nothing is queued.
            if (myReq == null) {
                succesCallbackListener.callbackCorridasList(null, "");
            } else
                MyApplication.addToRequestQueue(myReq);
        }
    }

    public static void getMinhasCorridasPassageiroFromServer(final Context context, final CorridasListener succesCallbackListener) {
        CorridasManager.getMinhasCorridasPassageiroFromServer(context,  succesCallbackListener, "");
    }

    /**
     * Works like the pilot query, but takes the account id and adds the filter that excludes rides
     * without a pilot.
     */
    public static void getMinhasCorridasPassageiroFromServer(final Context context, final CorridasListener succesCallbackListener, String pagina_url) {
        long contaID = UserProfileManager.getContaID(context);
        if (contaID == -1) {
            succesCallbackListener.callbackCorridasList(null, "");
        } else {
            String url;
            if(pagina_url.isEmpty()) {
                url = SERVER_CORRIDAS_URL
                        + SERVER_CORRIDAS_CONTA_FILTER
                        + Long.toString(contaID)
                        + SERVER_CORRIDAS_VALID_FILTER;
            }
            else {
                url = "https://rides.example" + pagina_url;
            }

            Log.d(">> VOLLEY URL ENVIO", url);

            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedGet(context, url,
                    createMyReqSuccessListener(context, succesCallbackListener),
                    createMyReqErrorListener(context, succesCallbackListener));
            if (myReq == null) {
                succesCallbackListener.callbackCorridasList(null, "");
            } else
                MyApplication.addToRequestQueue(myReq);
        }
    }

    /**
     * Used by both the pilot and the passenger queries. The listener receives either the parsed
     * page or (null, "").
     */
    private static Response.Listener<JSONObject> createMyReqSuccessListener(final Context context, final CorridasListener succesCallbackListener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when "objects" is absent, which skips the
                    // parsing below and reports a failure.
                    Log.d("RESPONSE >>> ", response.getString("objects") );
                    Gson gson = CorridasManager.getGsonInstance();
                    // The org.json response is re-read as a Gson tree so the rest can use Gson's
                    // typed accessors.
                    JsonElement jelem = gson.fromJson(response.toString(), JsonElement.class);
                    if( jelem == null ){
                        succesCallbackListener.callbackCorridasList(null, "");
                    }
                    else {
                        JsonObject rootObject = jelem.getAsJsonObject();
                        // Requires a "meta" object holding a "next" key. A JSON null there becomes
                        // "", which marks the last page.
                        JsonElement cabecalho_item = rootObject.getAsJsonObject("meta").get("next");
                        String nextPageUri;
                        if (cabecalho_item.isJsonNull() == false) {
                            nextPageUri = cabecalho_item.getAsString();
                        } else {
                            nextPageUri = "";
                        }
                        // For two elements and a next path P, the listener receives a list of two
                        // Corrida objects and P, which the caller passes back as pagina_url.
                        JsonArray corrida_array = rootObject.getAsJsonArray("objects");
                        Iterator<JsonElement> iterator = corrida_array.iterator();
                        Corrida corrida;
                        JsonElement json;
                        ArrayList<Corrida> corridas = new ArrayList<Corrida>();
                        while( iterator.hasNext() ) {
                            json = iterator.next();
                            // Parsing through Corrida.parse runs CorridaJsonSerializer, so each
                            // ride arrives with its pilot and account attached when present.
                            corrida = Corrida.parse( json.toString() );
                            Log.d("RESPONSE CORRIDA >>", corrida.toJson() );
                            corridas.add(corrida);
                        }
                        succesCallbackListener.callbackCorridasList(corridas, nextPageUri);
                    }
                } catch (JSONException e) {
                    Log.d("RESPONSE >>> ", "PARSE ERRRORR!!!" );
                    // Reported like a failed request.
                    succesCallbackListener.callbackCorridasList(null, "");
                }
            }
        };
    }

    /**
     * The error message is logged only when it is non-null, but the listener is told (null, "") in
     * every case.
     */
    private static Response.ErrorListener createMyReqErrorListener(final Context context, final CorridasListener succesCallbackListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if( error.getMessage() != null ) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage() );
                    error.printStackTrace();
                }
                succesCallbackListener.callbackCorridasList(null, "");
            }
        };
    }

    /**
     * A plain Gson with no Corrida adapter. It is used only to build the raw tree, and the rides
     * themselves are parsed later by Corrida.parse.
     */
    private static Gson getGsonInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return gsonBuilder.create();
    }
}
