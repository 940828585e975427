package com.veltaren.loginhmac.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veltaren.loginhmac.config.LoginHmacConfig;
import com.veltaren.utils.ShaEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 *
 * Cria um Request já com a assinatura HMAC codificada.
 *
 * A assinatura HMAC garante que os dados trafegados chegaram intactos ao servidor.
 *
 * Para isso, os parâmetros da URL são organizados em ordem alfabética e então são realizados
 * a codificação SHA256 utilizados como chaves secreta e ID público de forma que o servidor use
 * o mesmo método para conferir se a chave é a mesma do usuário.
 */
public class HmacJsonRequest {

    /**
     * Unauthenticated variants sign with LOGIN_SECRET_ID as public_key; the authenticated ones use
     * the stored user ID instead.
     */
    public static JsonObjectRequest createGet(final Context context,
                                              final String url,
                                              final Response.Listener<JSONObject> successListener,
                                              final Response.ErrorListener errorListener) {
        return createGetRequest(LoginHmacConfig.LOGIN_SECRET_ID,
                context, url, successListener, errorListener);
    }

    /**
     * Cria um GET request utilizando o ID do usuário como chave pública.
     *
     * @param context
     * @param url
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createAuthenticatedGet(final Context context,
                                                           final String url,
                                                           final Response.Listener<JSONObject> successListener,
                                                           final Response.ErrorListener errorListener) {
        // A user ID of -1 yields null instead of a request, so callers must check for null before
        // queueing it.
        long user_id = UserProfileManager.getUserID(context);
        if(user_id == -1){
            return null;
        }else {
            return createGetRequest(Long.toString(user_id),
                    context, url, successListener, errorListener);
        }
    }

    /**
     * Cria um POST request para o servidor.
     *
     * @param context
     * @param url
     * @param params
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createPost(final Context context,
                                               final String url,
                                               HashMap<String, String> params,
                                               final Response.Listener<JSONObject> successListener,
                                               final Response.ErrorListener errorListener) {
        return createPostRequest(LoginHmacConfig.LOGIN_SECRET_ID,
                context, url, params, successListener, errorListener);
    }

    /**
     * Cria um POST request utilizando o ID do usuário como chave pública.
     *
     * @param context
     * @param url
     * @param params
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createAuthenticatedPost(final Context context,
                                                            final String url,
                                                            HashMap<String, String> params,
                                                            final Response.Listener<JSONObject> successListener,
                                                            final Response.ErrorListener errorListener) {
        // As in createAuthenticatedGet, a user ID of -1 returns null.
        long user_id = UserProfileManager.getUserID(context);
        if(user_id == -1){
            return null;
        }else {
            return createPostRequest(Long.toString(user_id),
                    context, url, params, successListener, errorListener);
        }
    }


    /**
     * Cria um PATCH request para o servidor.
     *
     * @param context
     * @param url
     * @param params
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createPatch(final Context context,
                                                final String url,
                                                HashMap<String, String> params,
                                                final Response.Listener<JSONObject> successListener,
                                                final Response.ErrorListener errorListener) {
        // PATCH goes through the POST builder; the HTTP method stays POST and only an override
        // header marks it as PATCH.
        return createPostRequest(LoginHmacConfig.LOGIN_SECRET_ID,
                context, url, params, successListener, errorListener,
                Request.Method.PATCH);
    }

    /**
     * Cria um PATCH request utilizando o ID do usuário como chave pública.
     *
     * @param context
     * @param url
     * @param params
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createAuthenticatedPatch(final Context context,
                                                             final String url,
                                                             HashMap<String, String> params,
                                                             final Response.Listener<JSONObject> successListener,
                                                             final Response.ErrorListener errorListener) {
        // A user ID of -1 returns null.
        long user_id = UserProfileManager.getUserID(context);
        if(user_id == -1){
            return null;
        }else {
            return createPostRequest(Long.toString(user_id),
                    context, url, params, successListener, errorListener,
                    Request.Method.PATCH);
        }
    }

    /**
     * Cria um DELETE request para o servidor.
     *
     * @param context
     * @param url
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createDelete(final Context context,
                                                 final String url,
                                                 final Response.Listener<JSONObject> successListener,
                                                 final Response.ErrorListener errorListener) {
        return createDeleteRequest(LoginHmacConfig.LOGIN_SECRET_ID,
                context, url, successListener, errorListener);
    }

    /**
     * Cria um DELETE request utilizando o ID do usuário como chave pública.
     *
     * @param context
     * @param url
     * @param successListener
     * @param errorListener
     * @return
     */
    public static JsonObjectRequest createAuthenticatedDelete(final Context context,
                                                              final String url,
                                                              final Response.Listener<JSONObject> successListener,
                                                              final Response.ErrorListener errorListener) {
        // A user ID of -1 returns null.
        long user_id = UserProfileManager.getUserID(context);
        if(user_id == -1){
            return null;
        }else {
            return createDeleteRequest(Long.toString(user_id),
                    context, url, successListener, errorListener);
        }
    }


    /**
     *
     * Retorna a String utilizada nos parâmetros de Timestamp do URL.
     *
     * @return
     */
    public static String getTimestampString(){
        // Always UTC regardless of the device time zone, with second precision and no zone suffix.
        // Two requests in the same second carry the same timestamp.
        // Locale.US keeps ASCII digits whatever the device's language, as the server reads them.
        SimpleDateFormat utcFormat = new SimpleDateFormat(LoginHmacConfig.LOGIN_DATE_FORMAT, Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        return utcFormat.format(now);
    }

    private static JsonObjectRequest createPostRequest(final String public_key,
                                                       final Context context,
                                                       final String url,
                                                       HashMap<String, String> params,
                                                       final Response.Listener<JSONObject> successListener,
                                                       final Response.ErrorListener errorListener) {
        return createPostRequest(public_key, context, url,
                params, successListener, errorListener,
                Request.Method.POST);
    }

    /**
     * Cria um POST Request para JsonObject.
     * @param public_key
     * @param context
     * @param url
     * @param params
     * @param successListener
     * @param errorListener
     * @return
     */
    private static JsonObjectRequest createPostRequest(final String public_key,
                                                       final Context context,
                                                       final String url,
                                                       HashMap<String, String> params,
                                                       final Response.Listener<JSONObject> successListener,
                                                       final Response.ErrorListener errorListener,
                                                       int methodPostOrPatch) {
        // Computed once so the signed string and the sent URL hold the identical timestamp.
        String timestamp = getTimestampString();
        // URL de autenticação.
        String url_auth_parameters = "format=json&public_key=" + public_key + "&timestamp=" + timestamp;
        // Only the part before the first '?' is the path. Example: "/api/x/?b=2&a=1" with
        // public_key 42 and timestamp T gives the list
        // "format=json&public_key=42&timestamp=T&b=2&a=1", sorted to
        // "a=1&b=2&format=json&public_key=42&timestamp=T".
        String url_no_parameters = url.split( "\\?" )[0];
        String url_parameters = "";
        if(url.contains("?")){
            url_parameters = "&" + url.split( "\\?" )[1];
        }
        // Junta as partes da url
        String parameters_list = url_auth_parameters + url_parameters;
        // Corrige a ordem e extrai a url final
        String final_parameters = getSortedUrlQuery(parameters_list);
        String url_to_encode = url_no_parameters + "?" + final_parameters;
        // PARAMETROS PARA POST = URL + BODY
        String jsonParams = new JSONObject(params).toString();
        // The JSON body is appended right after the sorted query with no separator, e.g.
        // "...&timestamp=T{"email":"a"}". The same jsonParams string is also sent as the body, so
        // the signed text matches what is sent.
        url_to_encode = url_to_encode + jsonParams;
        // O corpo pode conter a senha, por isso só a URL é registrada.
        Log.d(">> postRequest encode", url_no_parameters + "?" + final_parameters);

        String api_key;
        try {
            // Any exception from the encoder returns null rather than an unsigned request.
            api_key = ShaEncoder.encodeSHA256("YOUR_HMAC_SECRET_KEY", url_to_encode);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // URL do request: the signed query, caller's parameters included, as GET sends it.
        String final_url = url_no_parameters + "?api_key=" + api_key + "&" + final_parameters;
        // api_key leads the sent URL; getSortedUrlQuery discards any api_key key, so the signature
        // never covers itself.
        Log.d(">> postRequest finalURL", final_url);

        // The signed string does not include the method, so a POST and a PATCH with the same URL,
        // body and second get the same api_key.
        if(methodPostOrPatch == Request.Method.PATCH) {
            // PATCH é enviado como POST com o cabeçalho de sobrescrita do método.
            return new JsonObjectRequest(Request.Method.POST, final_url,
                    jsonParams,
                    successListener,
                    errorListener) {

                @Override
                public Map<String, String> getHeaders () throws AuthFailureError {
                    // This local map shadows the params argument and holds headers only.
                    // Overriding getHeaders replaces any headers Volley would otherwise supply.
                    Map<String, String> params = new HashMap<>();
                    params.put("X-HTTP-Method-Override", "PATCH");
                    return params;
                }

            };
        }else{
            // Plain POST with the JSON body.
            return new JsonObjectRequest(Request.Method.POST, final_url,
                    jsonParams,
                    successListener,
                    errorListener);
        }
    }

    private static JsonObjectRequest createGetRequest(final String public_key,
                                                      final Context context,
                                                      final String url,
                                                      final Response.Listener<JSONObject> successListener,
                                                      final Response.ErrorListener errorListener) {
        String timestamp = getTimestampString();
        // URL de autenticação.
        String url_auth_parameters = "format=json&public_key=" + public_key + "&timestamp=" + timestamp;
        String url_no_parameters = url.split( "\\?" )[0];
        String url_parameters = "";
        if(url.contains("?")){
            url_parameters = "&" + url.split( "\\?" )[1];
        }
        // Junta as partes da url
        String parameters_list = url_auth_parameters + url_parameters;
        // Corrige a ordem e extrai a url final
        String final_parameters = getSortedUrlQuery(parameters_list);
        // GET signs only the path and sorted query; there is no body.
        String url_to_encode = url_no_parameters + "?" + final_parameters;
        Log.d(">> getRequest encode", url_to_encode);

        String api_key;
        try {
            api_key = ShaEncoder.encodeSHA256("YOUR_HMAC_SECRET_KEY", url_to_encode);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // URL do request
        String final_url = url_no_parameters + "?api_key=" + api_key + "&" + final_parameters;
        Log.d(">> getRequest finalURL", final_url);

        return new JsonObjectRequest(Request.Method.GET, final_url,
                    successListener, errorListener);
    }

    private static JsonObjectRequest createDeleteRequest(final String public_key,
                                                       final Context context,
                                                       final String url,
                                                       final Response.Listener<JSONObject> successListener,
                                                       final Response.ErrorListener errorListener) {
        String timestamp = getTimestampString();
        // URL de autenticação.
        String url_auth_parameters = "format=json&public_key=" + public_key + "&timestamp=" + timestamp;
        String url_no_parameters = url.split( "\\?" )[0];
        String url_parameters = "";
        if(url.contains("?")){
            url_parameters = "&" + url.split( "\\?" )[1];
        }
        // Junta as partes da url
        String parameters_list = url_auth_parameters + url_parameters;
        // Corrige a ordem e extrai a url final
        String final_parameters = getSortedUrlQuery(parameters_list);
        // DELETE signs like GET: path plus sorted query, no body.
        String url_to_encode = url_no_parameters + "?" + final_parameters;
        Log.d(">> getRequest encode", url_to_encode);

        String api_key;
        try {
            api_key = ShaEncoder.encodeSHA256("YOUR_HMAC_SECRET_KEY", url_to_encode);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // URL do request
        String final_url = url_no_parameters + "?api_key=" + api_key + "&" + final_parameters;
        Log.d(">> getRequest finalURL", final_url);

        return new JsonObjectRequest(Request.Method.DELETE, final_url,
                successListener, errorListener);
    }


    /**
     * Classifica os parâmetros da URL por ordem alfabética e converte em String.
     *
     * @param url_query
     * @return
     */
    private static String getSortedUrlQuery(String url_query) {
        // Null or empty input gives "". Otherwise the items are split on '&', the first occurrence
        // of each key is kept, api_key is dropped, and the rest is sorted.
        String final_parameters;
        if (url_query == null) {
            final_parameters = "";
        } else if (url_query.isEmpty()) {
            final_parameters = "";
        } else {
            List<String> query_list = new ArrayList<>();
            List<String> key_list = new ArrayList<>();
            for (String item : url_query.split("&")) {
                // The limit of 2 keeps any further '=' inside the value; an item without '=' is
                // its own key.
                String key = item.split("=", 2)[0];
                // The first occurrence wins. Since the auth parameters come first, a format,
                // public_key or timestamp in the caller's URL is discarded. Example:
                // "b=2&a=1&b=3&api_key=z" becomes "a=1&b=2".
                if (!(key_list.contains(key) || key.equals("api_key"))) {
                    query_list.add(item);
                    key_list.add(key);
                }
            }

            // The sort compares the whole "key=value" string, case-sensitively: uppercase sorts
            // before lowercase, and "a=1" precedes "ab=1" because '=' is lower than 'b'.
            Collections.sort(query_list);

            String final_parameters_temp = "";

            // Joins the items with '&' and adds no leading or trailing separator.
            for (int aux = 0; aux < query_list.size(); aux++) {
                if (aux != 0) {
                    final_parameters_temp += "&";
                }
                final_parameters_temp += query_list.get(aux);
            }

            final_parameters = final_parameters_temp;
        }

        return final_parameters;
    }
}
