/*
 * Performs reverse and forward geocoding through Google's geocoding web service using Volley
 * requests. The getAddressComponents overloads narrow a LatLng or two doubles down to one
 * "lat,lng" string, build a GET request and enqueue it on MyApplication's queue. The response
 * callback parses the JSON with parseAddress or parseLatLng and hands the result to a listener.
 * Listeners receive null on a network error, a null response or any parse failure, and they are
 * called after the method has already returned.
 */
package com.veltaren.motolive.utils.mapa;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.motolive.base.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GeocoderAlternative {

    /**
     * These are the keys of the map built by parseAddress; KEY_ADDRESS holds the whole formatted
     * address and the others hold single components.
     */
    public static final String KEY_PAIS   = "pais";
    public static final String KEY_ESTADO = "estado";
    public static final String KEY_CIDADE = "cidade";
    public static final String KEY_BAIRRO = "bairro";
    public static final String KEY_RUA    = "rua";
    public static final String KEY_ADDRESS = "formatted_address";


    public static void getAddressComponents(Context myContext, LatLng latLng, final GeocoderGetAddressComponentsListener listener) {
        getAddressComponents(myContext, latLng.latitude, latLng.longitude, listener);
    }

    public static void getAddressComponents(Context myContext, double latitude, double longitude, final GeocoderGetAddressComponentsListener listener) {
        // Coordinates are joined as lat,lng text, so -23.5 and -46.6 become "-23.5,-46.6", which
        // goes unencoded into the latlng query parameter.
        getAddressComponents(myContext, Double.toString(latitude) + "," + Double.toString(longitude) , listener);
    }


    //-> Passes to the listener a map with address, country, neighborhood, city, state and road
    public static void getAddressComponents(Context context, String latLng, final GeocoderGetAddressComponentsListener listener) {

        // The language parameter asks for Brazilian Portuguese, which is the language of the
        // long_name values that parseAddress stores.
        String googleMapUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng + "&sensor=false&language=pt-br";

        Log.d("-- getAddressComponents", "lat/lng: " + latLng);
        Log.d("-- getAddressComponents", "url: "+googleMapUrl);

        JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.GET,
                googleMapUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("onGeocoderAltSuccess", "entrou");
                        if (response == null) {
                            Log.d("onGeocoderAltSuccess", "response NULL");
                            // A null response reaches the listener as null, the same signal as a
                            // network error.
                            listener.onGeocoderCompleted(null);
                        } else {

                            Log.d("onGeocoderAltSuccess", "response"+response.toString());

                            // parseAddress returns null on an empty or malformed body, so the
                            // listener can get null even after a successful HTTP call.
                            Map<String, String> address_components = parseAddress(response.toString());
                            listener.onGeocoderCompleted(address_components);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("onGeocoderAltError", "entrou");
                        // Any Volley failure reaches the listener only as null; the error itself
                        // is not passed on.
                        listener.onGeocoderCompleted(null);
                    }
                }
        );
        // The method returns immediately, and the listener runs later when the app-wide queue
        // delivers the response.
        MyApplication.addToRequestQueue(myReq);
    }


    //-> Passes to the listener the location of the given address
    public static void getlatLng(Context context, String address, final GeocoderGetLatLngListener listener) {

        // Unlike the reverse lookup, the free-text address is encoded, so in "Rua A, 10" the
        // spaces and the comma are sent escaped.
        String googleMapUrl = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(address) + "&sensor=false&language=pt-br";

        Log.d("-- getlatLng", "lat/lng: " + address);
        Log.d("-- getlatLng", "url: " + googleMapUrl);

        JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.GET,
                googleMapUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("onGeocoderAltSuccess", "entrou");
                        if (response == null) {
                            Log.d("onGeocoderAltSuccess", "response NULL");
                            listener.onGeocoderCompleted(null);
                        } else {

                            Log.d("onGeocoderAltSuccess", "response"+response.toString());

                            // parseLatLng gives null when the first result lacks
                            // geometry.location.lat/lng or the body cannot be parsed.
                            LatLng location = parseLatLng(response.toString());
                            listener.onGeocoderCompleted(location);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("onGeocoderAltError", "entrou");
                        listener.onGeocoderCompleted(null);
                    }
                }
        );
        MyApplication.addToRequestQueue(myReq);
    }

    /**
     * Reads only the first entry of results. formatted_address goes under KEY_ADDRESS, and each
     * address component is filed by the first string in its types array. Any exception is caught
     * and yields null, such as a missing or empty results array or a missing formatted_address, so
     * a non-null return always contains KEY_ADDRESS.
     */
    public static Map<String, String> parseAddress(String response){
        Map<String, String> myMap = new HashMap<String, String>();

        try {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            JsonElement jelem = gson.fromJson(response, JsonElement.class);
            if (jelem != null) {
                JsonObject jobject = jelem.getAsJsonObject();
                JsonArray jArray = jobject.getAsJsonArray("results");
                // get(0) on an empty results array throws, and the catch below turns that into a
                // null return.
                JsonObject firstResult = jArray.get(0).getAsJsonObject();

                if (firstResult != null) {
                    String address =  firstResult.get("formatted_address").getAsString();

                    myMap.put(KEY_ADDRESS, address);
                    Log.d("Component - ADDRESS", myMap.get(KEY_ADDRESS));

                    JsonArray jsonArray = firstResult.getAsJsonArray("address_components");
                    // Components are processed in array order, so when two map to the same key the
                    // later one wins. A locality followed by administrative_area_level_2 leaves
                    // the latter under KEY_CIDADE.
                    for (JsonElement json : jsonArray) {
                        JsonObject component = json.getAsJsonObject();
                        if (component != null) {
                            Log.d("Component", component.toString());
                            JsonArray types_array = component.getAsJsonArray("types");
                            if(types_array !=null){
                                Log.d("Component", types_array.toString());
                                // Only the first type is checked, so a component typed
                                // ["political","locality"] is not filed as a city. An empty types
                                // array throws here and ends in a null return.
                                JsonElement type_json = types_array.get(0);
                                if(type_json != null) {
                                    Log.d("Component", type_json.toString());
                                    String type = type_json.getAsString();
                                    Log.d("Address type", type);

                                    if (type.equals("country")) {
                                        Log.d("Pegando pais", component.get("long_name").getAsString());
                                        myMap.put(KEY_PAIS, component.get("long_name").getAsString());
                                    } else if (type.equals("locality") || type.equals("administrative_area_level_2")) {
                                        Log.d("Pegando cidade", component.get("long_name").getAsString());
                                        myMap.put(KEY_CIDADE, component.get("long_name").getAsString());
                                    } else if (type.equals("administrative_area_level_1")) {
                                        Log.d("Pegando estado", component.get("long_name").getAsString());
                                        myMap.put(KEY_ESTADO, component.get("long_name").getAsString());
                                    } else if (type.equals("sublocality_level_1") || type.equals("sublocality") || type.equals("neighborhood")) {
                                        Log.d("Pegando Bairro", component.get("long_name").getAsString());
                                        myMap.put(KEY_BAIRRO, component.get("long_name").getAsString());
                                    } else if(type.equals("route")){
                                        Log.d("Pegando Rua", component.get("long_name").getAsString());
                                        myMap.put(KEY_RUA, component.get("long_name").getAsString());
                                    }
                                }else {
                                    Log.d("Component", "type_json null");
                                    // A single unusable component discards the whole map instead
                                    // of returning the components read so far.
                                    return null;
                                }
                            }else {
                                Log.d("Component", "types_array null");
                                return null;
                            }
                        }else {
                            Log.d("Component", "component null");
                            return null;
                        }
                    }
                }else {
                    return null;
                }
            }else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Keys other than KEY_ADDRESS appear only when a matching component was found, so callers
        // must expect missing entries.
        return myMap;
    }

    /**
     * Walks results[0].geometry.location and builds a LatLng from lat and lng. A missing key at
     * any level leaves the result null. Parse errors, including an empty results array, are caught
     * and also give null.
     */
    public static LatLng parseLatLng(String response){
        LatLng latLng = null;
        try {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            JsonElement jelem = gson.fromJson(response, JsonElement.class);
            if(jelem!=null){
                // Pegar os resultados como array
                JsonArray arrayResultados = jelem.getAsJsonObject().getAsJsonArray("results");

                // Pegar o primeiro resultado
                JsonObject primeiroResultado = arrayResultados.get(0).getAsJsonObject();

                if(primeiroResultado!=null){
                    if (primeiroResultado.has("geometry")) {
                        JsonObject geometry = primeiroResultado.get("geometry").getAsJsonObject();
                        if (geometry.has("location")) {
                            JsonObject location = geometry.get("location").getAsJsonObject();

                            if(location.has("lat") && location.has("lng")){
                                double latitude = location.get("lat").getAsDouble();
                                double longitude = location.get("lng").getAsDouble();

                                latLng = new LatLng(latitude, longitude);
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            // The exception is only printed, and latLng keeps its null value.
            e.printStackTrace();
        }

        return latLng;
    }
}
