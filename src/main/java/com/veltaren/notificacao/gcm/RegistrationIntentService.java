/*
 * Registers this device for GCM push and records it on the app's server. onHandleIntent runs on
 * the IntentService worker thread. It fetches an InstanceID token, queues an authenticated POST
 * that ties the token to the logged-in user, then subscribes the token to each topic in TOPICS.
 * The POST's listeners store the server-assigned id in the "deviceprefs" preferences, set
 * SENT_TOKEN_TO_SERVER in default preferences and announce REGISTRATION_COMPLETE or
 * REGISTRATION_FAILED through LocalBroadcastManager. unregisterDeviceOnServer later reads that
 * stored id to delete the record and answers with UNREGISTRATION_COMPLETE or
 * UNREGISTRATION_FAILED.
 */
package com.veltaren.notificacao.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    /**
     * These preferences hold two ids: dev_id is made on the device and sent to the server, while
     * id is the value the server returns and the one used for deletion.
     */
    public static final String PREFS_DEVICE = "deviceprefs";
    public static final String PREFS_FIELD_ID = "id";
    public static final String PREFS_FIELD_DEVID = "dev_id";
    public static final String PREFS_FIELD_NAME = "name";
    public static final String PREFS_FIELD_REGID = "reg_id";
    public static final String PREFS_FIELD_USER = "user";

    private static final String TAG = "RegIntentService";
    /**
     * Each name is subscribed as "/topics/<name>", the same prefix MyGcmListenerService checks on
     * the sender of incoming messages.
     */
    private static final String[] TOPICS = {"global"};
    private static final String GCM_APP_ID = "YOUR_GCM_SENDER_ID";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            // getToken blocks on the network, which is why it runs here on the worker thread; an
            // exception from it skips both the POST and the topic subscriptions.
            String token = instanceID.getToken(GCM_APP_ID, "GCM", null);

            Log.i(TAG, "GCM Registration Token: " + token);

            // The POST is only queued here, so its listeners may run after subscribeTopics; if
            // subscribing throws, the catch below writes false, and a later success response can
            // still overwrite it with true.
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            // Catches failures from getToken or subscribeTopics; this path sends no broadcast, so
            // UI waiting for a result hears only from the POST listeners, and only if the POST was
            // queued.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

    }

    /**
     * Persist registration to the app's server, associating the user's GCM
     * registration token with the logged in account.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences prefs = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);

        // When getUserID returns -1 the whole method does nothing: no request, no flag change and
        // no broadcast.
        long id_user     = UserProfileManager.getUserID(this);
        String user_resource_uri = UserProfileManager.getResourceUri(this);

        if(id_user != -1) {

            String dev_id = prefs.getString(PREFS_FIELD_DEVID, "");

            // The device id is made once and kept, so later token refreshes send the same dev_id;
            // e.g. user 42 gets "42-" followed by the current Date's toString text.
            if(dev_id.isEmpty()){
                //criar
                SharedPreferences.Editor editor = prefs.edit();
                dev_id = id_user+"-"+new Date();
                editor.putString(PREFS_FIELD_DEVID, dev_id);
                editor.apply();
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put(PREFS_FIELD_DEVID, dev_id);
            // For example, SDK 23 gives "android 23 - " followed by Build.SERIAL.
            params.put(PREFS_FIELD_NAME, "android " + Build.VERSION.SDK_INT + " - " + Build.SERIAL);
            params.put(PREFS_FIELD_REGID, token);
            params.put(PREFS_FIELD_USER,user_resource_uri);

            RequestQueue queue = LoginHmac.getRequestQueue(this);

            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(
                    this,
                    "https://api.example/gcm/v2/aparelhos/?format=json",
                    params,
                    createMyReqSuccessListener(),
                    createMyReqErrorListener());
            // A null request leaves only a log line: SENT_TOKEN_TO_SERVER is not touched and no
            // broadcast goes out.
            if (myReq == null) {
                Log.e("Register Device Error", "ERRO: nao foi possivel criar requisicao para url:https://api.example/gcm/v2/aparelhos/?format=json");
            }else {
                // add it to the RequestQueue
                queue.add(myReq);
            }
        }
    }

    /**
     * Success path: the server's id, when present, is saved under PREFS_FIELD_ID so that
     * unregisterDeviceOnServer can address the record later.
     */
    private Response.Listener<JSONObject> createMyReqSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("Device RESPONSE OK >>>", response.toString());
                    // A response without id, or a JSONException while reading it, still counts as
                    // success below: the flag becomes true and REGISTRATION_COMPLETE is sent.
                    if(response.has(PREFS_FIELD_ID)){
                        String dev_id = response.getString(PREFS_FIELD_ID);
                        Log.d("Device ID OK >>>", dev_id);
                        SharedPreferences login_prefs = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
                        SharedPreferences.Editor editor = login_prefs.edit();
                        editor.putString(PREFS_FIELD_ID, dev_id);
                        editor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stores whether the generated token has been sent to the server.
                PreferenceManager.getDefaultSharedPreferences(RegistrationIntentService.this).edit()
                        .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();

                // Notify UI that registration has completed, so the progress indicator can be hidden.

                Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);

                LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
            }
        };
    }

    /**
     * Failure path: marks the token as not sent and broadcasts REGISTRATION_FAILED; a server id
     * stored by an earlier success stays in place.
     */
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The stack trace is printed only when the error carries a message.
                if(error.getMessage() != null){
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                }
                PreferenceManager.getDefaultSharedPreferences(RegistrationIntentService.this).edit()
                        .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                // Notify UI that registration has failed, so the progress indicator can be hidden.

                Intent registrationFailed = new Intent(QuickstartPreferences.REGISTRATION_FAILED);

                LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationFailed);
            }
        };
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // An IOException from subscribe ends the loop, leaving later topics unsubscribed, and
        // propagates to the catch in onHandleIntent.
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    // Unregister Device from Server
    public static void unregisterDeviceOnServer(Context context){
        // Each path ends in one broadcast: COMPLETE when no id is stored or the DELETE succeeds,
        // and FAILED when the request can't be built or the server answers with an error.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
        String remote_dev_id  = prefs.getString(PREFS_FIELD_ID, "");
        if(!remote_dev_id.isEmpty()){
            // The stored server id becomes the last path segment, e.g. id 15 ends the URL with
            // "15/".
            String url = "https://api.example/gcm/v2/aparelhos/"+remote_dev_id+"/";
            Log.d(">> VOLLEY URL ENVIO", url);

            RequestQueue queue = LoginHmac.getRequestQueue(context);
            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedDelete(
                    context,
                    url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A DELETE may answer with no body, so a null response is treated as
                            // success too.
                            if(response != null) {
                                Log.d("UnregDev RESPONSE OK >>", response.toString());
                            }else{
                                Log.d("UnregDev RESPONSE OK >>", "delete succeced");
                            }
                            // The server's id is gone, so a later logout doesn't ask to delete it again.
                            prefs.edit().remove(PREFS_FIELD_ID).apply();
                            Intent unregistrationComplete = new Intent(QuickstartPreferences.UNREGISTRATION_COMPLETE);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(unregistrationComplete);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(error.getMessage() != null) {
                                Log.e("UnregDev ERROR! >>",error.getMessage());
                            }
                            // The stored id is kept on failure, so calling this method again
                            // retries the same deletion.
                            error.printStackTrace();

                            Intent unregistrationFailed = new Intent(QuickstartPreferences.UNREGISTRATION_FAILED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(unregistrationFailed);
                        }
                    }

            );
            if (myReq != null) {
                queue.add(myReq);
            } else {
                // Reported as a failure so that callers waiting for an unregistration result still
                // get one.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(QuickstartPreferences.UNREGISTRATION_FAILED));
            }
        } else {
            // Never registered on the server, so there is nothing to delete there.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(QuickstartPreferences.UNREGISTRATION_COMPLETE));
        }
    }
}
