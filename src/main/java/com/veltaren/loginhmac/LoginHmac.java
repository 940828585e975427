/*
 * Wraps the account calls of a remote JSON API: login, signup, profile edit, password change and a
 * Facebook-token import. Each call builds a POST or PATCH through HmacJsonRequest and adds it to
 * one shared Volley RequestQueue, and results arrive later through listener callbacks. Login,
 * signup and edit share one success handler, which parses the reply into a UserProfile, and one
 * error handler, which maps Volley error classes to numeric codes. A user counts as signed in
 * while a user id other than -1 is stored in private SharedPreferences. Logout clears that
 * preferences file and signs out of the Facebook SDK.
 */
package com.veltaren.loginhmac;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.veltaren.loginhmac.config.LoginHmacConfig;
import com.veltaren.loginhmac.forms.AbstractForm;
import com.veltaren.loginhmac.forms.FormEditUserProfile;
import com.veltaren.loginhmac.listeners.FacebookProfileListener;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.listeners.UserChangePasswordListener;
import com.veltaren.loginhmac.models.FacebookProfile;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHmac {



    /**
     * Created eagerly; every operation is static, so this instance holds no state of its own.
     */
    private static LoginHmac ourInstance = new LoginHmac();

    public static LoginHmac getInstance() {
        return ourInstance;
    }

    /**
     * Private so no other instance can be made.
     */
    private LoginHmac() {

    }


    /** One queue for the account requests, made on first use. */
    private static RequestQueue sRequestQueue;

    /**
     * Synchronized so two threads arriving on first use cannot each build a queue; the application
     * context keeps the queue from holding on to a short-lived Activity.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    public static boolean isAuthenticated(Context context){
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);
        // A missing key reads as -1, so after logout clears the file this returns false; any
        // stored id, for example 42, returns true.
        long user_id = login_prefs.getLong(LoginHmacConfig.PREFS_FIELD_USERID, -1);
        return (user_id != -1);
    }

    /**
     * Email and password go as POST fields and the reply goes to the shared login handlers. No
     * retry policy is set here, so Volley's default applies.
     */
    public static void login(final Context context, final String email, final String password, final LoginHmacListener listener){
        RequestQueue requestQueue = getRequestQueue(context);

        String url = "https://ridecast.example/api/v1/login/";


        HashMap<String, String> params = new HashMap<>();
        params.put(UserProfile.POST_FIELD_EMAIL, email);
        params.put(UserProfile.POST_FIELD_PASSWORD, password);

        JsonObjectRequest myReq = HmacJsonRequest.createPost(context,
                url,
                params,
                loginSuccessListener(context, listener), loginErrorListener(context, listener));

        requestQueue.add(myReq);
    }

    /**
     * Sends a Facebook access token and reports one of three outcomes: an existing account, raw
     * Facebook data, or an error code with a message.
     */
    public static void getFacebookProfile(final Context context, String token, final FacebookProfileListener listener){
        RequestQueue requestQueue = getRequestQueue(context);

        String url = "https://ridecast.example/api/v1/cadastro/facebook_import_data/";

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token);

        JsonObjectRequest myReq = HmacJsonRequest.createPost(context,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // An existing account comes back as a user profile; otherwise the Facebook data is returned
                        try {
                            // The reply is first read as a user profile; if that parse throws, the
                            // same JSON is read as Facebook profile data instead.
                            UserProfile userProfile = UserProfileManager.parse(context, response.toString());
                            listener.callbackLoginFacebookProfile(userProfile);
                        } catch (Exception e){
                            try{


                                FacebookProfile profile = FacebookProfile.parse(response.toString());

                                listener.callbackFacebookProfile(profile);
                            }catch (Exception e2){
                                // Reached only when neither parser accepts the reply; the listener
                                // then gets code 400.
                                Log.e(">> " + LoginHmac.class.getSimpleName(), "ERRO AO DAR PARSE NO FACEBOOK PROFILE");
                                listener.callbackErrorFacebookProfile(400, "Erro ao pegar profile do Facebook");
                            }
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // These defaults reach the listener for any error class that matches none of the
                // checks below. Timeout and no-connection are tested first, because Volley's
                // NoConnectionError is a NetworkError and would otherwise take the code 0 branch.
                int error_code = -1;
                String error_msg = "unknow error";
                if((error instanceof TimeoutError) || (error instanceof NoConnectionError)){
                    error_code = 504;
                    if(error instanceof TimeoutError)
                        error_msg = "Server timeout";
                    else
                        error_msg = "No connection";
                } else if(error instanceof AuthFailureError){
                    error_code = 401;
                    error_msg = "Forbidden";
                } else if(error instanceof ServerError){
                    error_code = 500;
                    error_msg = "Server Error";
                } else if(error instanceof NetworkError) {
                    error_code = 0;
                    error_msg = "Network Error";
                }
                else if(error instanceof ParseError){
                    error_code = 999;
                    error_msg = "Parse Error";
                }
                listener.callbackErrorFacebookProfile(error_code, error_msg);
            }
        });

        // A null request means HmacJsonRequest could not build one; the listener is told at once
        // with -1 and nothing is queued.
        if(myReq != null){
            // 8 s timeout, up to 3 retries and a backoff multiplier of 1, so each try keeps 8 s:
            // at most 4 tries, about 32 s in all.
            myReq.setRetryPolicy(new DefaultRetryPolicy(8000,3,1.0f));
            requestQueue.add(myReq);
        } else {
            listener.callbackErrorFacebookProfile(-1, "Erro ao criar requisição ao servidor.");
        }
    }


    public static void signup(final Context context, AbstractForm form, final LoginHmacListener listener){
        RequestQueue requestQueue = getRequestQueue(context);

        String url = "https://ridecast.example/api/v1/cadastro/";

        // The form alone decides which fields the signup sends.
        HashMap<String, String> params = form.toPostParams();

        JsonObjectRequest myReq = HmacJsonRequest.createPost(context,
                url,
                params,
                loginSuccessListener(context, listener), loginErrorListener(context, listener));

        if(myReq != null){
            // 15 s timeout and zero retries: a signup is sent once and is not resent after a
            // timeout.
            myReq.setRetryPolicy(new DefaultRetryPolicy(15000,0,1.0f));
            requestQueue.add(myReq);
        } else {
            listener.callbackErrorLoginHmac(-1, "Erro ao criar requisição ao servidor.");
        }
    }


    public static void editProfile(final Context context, FormEditUserProfile form, final LoginHmacListener listener){

        RequestQueue requestQueue = getRequestQueue(context);


        // -1 means no user is stored; the call then fails with 404 without touching the network.
        long user_id = UserProfileManager.getUserProfileID(context);
        if(user_id == -1) {
            listener.callbackErrorLoginHmac(404, context.getString(R.string.login_error_no_user));
        } else {
            // The user id is put into the path, so for id 42 the path ends in cadastro/42/.
            String url = "https://ridecast.example/api/v1/cadastro/" + Long.toString(user_id) + "/";

            HashMap<String, String> params = form.toPostParams();

            // PATCH with the authenticated builder; only the fields the form returns are sent.
            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPatch(context,
                    url,
                    params,
                    loginSuccessListener(context, listener), loginErrorListener(context, listener));


            if(myReq != null){
                // 6 s per try with up to 3 retries, so at most 4 tries.
                myReq.setRetryPolicy(new DefaultRetryPolicy(6000,3,1.0f));
                requestQueue.add(myReq);
            } else {
                listener.callbackErrorLoginHmac(-1, "Erro ao criar requisição ao servidor.");
            }
        }

    }

    public static void logout(Context context){
        SharedPreferences login_prefs = context.getSharedPreferences(LoginHmacConfig.PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = login_prefs.edit();
        // Clears every key in the user preferences, not only the id. apply writes to disk in the
        // background, but the in-memory values are cleared at once, so isAuthenticated called
        // right after returns false.
        editor.clear();
        editor.apply();

        // A failure in the Facebook SDK is caught and logged, so the local logout above still
        // stands.
        try{
            LoginManager.getInstance().logOut();
            Log.d("FACEBOOK LOGOUT", "Deslogando do Facebook dentro do logout Ridecast");
        } catch (Exception e){
            Log.e("FACEBOOK LOGOUT ERROR", "erro ao tentar deslogar do Facebook apos logout Ridecast");
            e.printStackTrace();
        }


    }

    public static void changePassword(final Context context, String oldPass, String newPass, final UserChangePasswordListener listener){
        RequestQueue requestQueue = getRequestQueue(context);

        String url = "https://ridecast.example/api/v1/user/change_password/";

        HashMap<String, String> params = new HashMap<>();
        params.put(UserProfile.POST_FIELD_OLD_PASSWORD, oldPass);
        params.put(UserProfile.POST_FIELD_NEW_PASSWORD, newPass);

        JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(context, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // A null body is not treated as an error; control falls through to the
                        // success call with an empty message.
                        if(response != null){
                            try {
                                // The server's "success" flag decides the outcome, and its "msg"
                                // text is passed on either way.
                                if(!response.getBoolean("success")){
                                    String error = response.getString("msg");
                                    listener.callbackChangePassword(false, error);
                                    return;
                                } else {

                                    String msg = response.getString("msg");
                                    listener.callbackChangePassword(true, msg);
                                    return;

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An answer without "success" or "msg" is no confirmation.
                                listener.callbackChangePassword(false, context.getString(R.string.login_error_server));
                                return;
                            }
                        }

                        // Reached only when the response is null.
                        listener.callbackChangePassword(true, "");

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley errors often have no message, so the listener gets an empty string rather
                // than null.
                String error_msg = "";

                if(error.getMessage() != null){
                    error_msg = error.getMessage();
                }


                listener.callbackChangePassword(false, error_msg);
            }
        });

        // Without a request the listener fails at once with a localized message and nothing is
        // queued.
        if(myReq == null){
            listener.callbackChangePassword(false, context.getString(R.string.request_error_null));
        } else {
            requestQueue.add(myReq);
        }

    }



    /**
     * Shared by login, signup and editProfile, so each of them reports the parsed profile in the
     * same way.
     */
    private static Response.Listener<JSONObject> loginSuccessListener(final Context context, final LoginHmacListener listener){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE >>> ", "login response received");
                // Whatever UserProfileManager.parse returns is handed to the listener unchanged;
                // no check is made here.
                UserProfile userProfile = UserProfileManager.parse(context, response.toString());



                listener.callbackLoginHmac(userProfile);
            }
        };
    }

    /**
     * Shared error handler for login, signup and editProfile. It has two paths: errors that carry
     * a message, and errors sorted by their class.
     */
    private static Response.ErrorListener loginErrorListener(final Context context, final LoginHmacListener listener){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Any error that carries a message is reported as 401 with that message, whatever
                // its class.
                if(error.getMessage() != null){
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();

                    listener.callbackErrorLoginHmac(401,error.getMessage());
                } else {
                    int error_code = -1;
                    String error_msg = "unknow error";
                    // Same class order as the Facebook handler, so a NoConnectionError gets 504
                    // and not 0.
                    if((error instanceof TimeoutError) || (error instanceof NoConnectionError)){
                        error_code = 504;
                        if(error instanceof TimeoutError)
                            error_msg = "Server timeout";
                        else
                            error_msg = "No connection";
                    } else if(error instanceof AuthFailureError){
                        error_code = 401;
                        error_msg = "Forbidden";
                    } else if(error instanceof ServerError){
                        // For a server error the real HTTP status and the raw body are passed on;
                        // for example, a 500 with body {"detail":"x"} arrives as 500 and that
                        // text. The body bytes are decoded with the platform default charset.
                        error_code = error.networkResponse.statusCode;
                        error_msg = new String(error.networkResponse.data);

                    } else if(error instanceof NetworkError) {
                        error_code = 0;
                        error_msg = "Network Error";
                    }
                    else if(error instanceof ParseError){
                        error_code = 999;
                        error_msg = "Parse Error";
                    }

                    // Unmatched classes arrive here as -1 with "unknow error".
                    listener.callbackErrorLoginHmac(error_code, error_msg);
                }


            }
        };
    }



}
