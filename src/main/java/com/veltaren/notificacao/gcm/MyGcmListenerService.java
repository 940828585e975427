/*
 * Turns each incoming GCM message into an ordered broadcast inside the app, unless the user has
 * switched notifications off. onMessageReceived parses the JSON text under the "msg" key into a
 * Notificacao and checks the "enabled" flag in the "notificacaoprefs" preferences. It then hands
 * the result to sendNotification, which copies the fields into Intent extras under the Notificacao
 * KEY_* names. enableNotifications and disableNotifications write that flag, and it reads as true
 * until one of them has run.
 */
package com.veltaren.notificacao.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veltaren.notificacao.gcm.models.Notificacao;

public class MyGcmListenerService extends GcmListenerService {

    public static final String PREFS_NOTIFICACAO = "notificacaoprefs";
    public static final String PREFS_FIELD_ENABLED = "enabled";

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("msg");


        Log.d(TAG, "pu From: " + from);
        Log.d(TAG, "pu Message: " + message);
        Log.d(TAG, "pu data: " + data);

        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();
        // A malformed "msg" value makes Gson throw here, which ends the callback before any
        // broadcast; keys missing from the JSON keep the model's "" defaults.
        Notificacao notif = gson.fromJson(message, Notificacao.class);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.

        }

        //send notification
        SharedPreferences prefs = getSharedPreferences(PREFS_NOTIFICACAO, MODE_PRIVATE);
        // Defaults to true, so notifications are broadcast until disableNotifications stores
        // false.
        boolean notificacoesHabilitadas = prefs.getBoolean(PREFS_FIELD_ENABLED, true);

        // A message without its "msg" JSON parses to null and carries nothing to show.
        if (notificacoesHabilitadas && notif != null) {
            sendNotification(notif);
        }

    }

    // envia a notificacao como broadcast ordenado
    private void sendNotification(Notificacao notif) {
        // The action comes from a string resource, so receivers must register with the same
        // resource value; setPackage limits delivery to this app's own package.
        Intent intent = new Intent(getString(R.string.gcm_nofitication_broadcast_id));
        intent.setPackage(getPackageName());

        Log.d("<*> GCM_BROADCAST ID", getString(R.string.gcm_nofitication_broadcast_id));
        Log.d(">> NOtif tipo", notif.getType());
        Log.d(">> NOtif title", notif.getTitle());
        Log.d(">> NOtif msg", notif.getMsg());

        intent.putExtra(Notificacao.KEY_TIPO    , notif.getType());
        intent.putExtra(Notificacao.KEY_TITLE   , notif.getTitle());
        intent.putExtra(Notificacao.KEY_MSG     , notif.getMsg());

        // object and extras travel as JSON text, e.g. the element {"id":7} becomes the string
        // "{\"id\":7}", which receivers can rebuild with Notificacao.parseExtras; a null element
        // adds no extra at all.
        if(notif.getObject() != null ) {
            intent.putExtra(Notificacao.KEY_OBJ   , notif.getObject().toString());
        }

        if(notif.getExtras() != null){
            intent.putExtra(Notificacao.KEY_EXTRAS   , notif.getExtras().toString());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Ordered with no permission: receivers run one at a time by priority, and any of them may
        // abort the broadcast before lower-priority receivers see it.
        sendOrderedBroadcast(intent,null);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next onMessageReceived already sees the new value.
     */
    public static void enableNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIFICACAO, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_FIELD_ENABLED, true);
        editor.apply();
    }

    /**
     * Stores false; messages still arrive and are parsed, but onMessageReceived drops them before
     * any broadcast.
     */
    public static void disableNotifications(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIFICACAO, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_FIELD_ENABLED, false);
        editor.apply();
    }

}
