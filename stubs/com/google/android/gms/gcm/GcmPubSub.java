/*
 * Stand-in for Google Play services' GCM topic subscriptions (Google's push service can't be had
 * here): each token's topics are kept on the device, in the "gcm_pubsub" preferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class GcmPubSub {
    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty() || !topic.startsWith("/topics/")) {
            throw new IOException("Invalid token or topic: " + topic);
        }
        Set<String> topics = new HashSet<>(mPrefs.getStringSet(token, new HashSet<String>()));
        topics.add(topic);
        mPrefs.edit().putStringSet(token, topics).apply();
    }
}
