package com.veltaren.motolive.base;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Application: one Volley queue for the app's requests, and whether one of its screens is in the
 * foreground (MyBaseActivity reports resume and pause).
 */
public class MyApplication extends Application {

    private static boolean activityVisible;
    private static RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestQueue = Volley.newRequestQueue(this);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static void addToRequestQueue(Request request) {
        mRequestQueue.add(request);
    }
}
