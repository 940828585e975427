package com.veltaren.motolive;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every screen test needs: the backend with its seeded data, a host that lets Fresco start, a signed-in user. */
public abstract class AppTestBase {

    @Before
    public void setUpHost() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        DeviceGeocoder.KNOWN.clear();
        // The host JVM has no native library folder; SoLoader needs one to be named.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/nonexistent";
    }

    /** Runs the main looper, as the phone would, until the condition holds (answers come from the backend). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** Puts the seeded account's profile in the prefs, as a login does; the user allows location. */
    protected static void signInSeededUser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        RuntimeEnvironment.getApplication().getSharedPreferences("userloginprefs", 0).edit()
                .putLong("user_id", 2).putLong("userprofile_id", 2).putLong("conta_id", 1)
                .putString("email", "ana@motolive.example").putString("first_name", "Ana")
                .putString("last_name", "Souza").putString("username", "ana")
                .putString("resource_uri", "/api/v1/user/2/").putString("telefone", "(71) 99999-0001")
                .putString("cidade", "Salvador").putString("estado", "BA").commit();
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends android.app.Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the drawer menu, as a tap on its row does. */
    protected static void pickMenuItem(android.app.Activity activity, int id) {
        ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static com.google.gson.JsonObject serverUser(long id) {
        for (com.google.gson.JsonElement user : BackendServer.db().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsLong() == id) return user.getAsJsonObject();
        }
        return null;
    }

    /** Delivers a push as GCM would: MyGcmListenerService started with the message as extras. */
    protected static void deliverPush(String type, String msg, String objectJson) {
        com.google.gson.JsonObject message = new com.google.gson.JsonObject();
        message.addProperty("type", type);
        message.addProperty("title", "Motolive");
        message.addProperty("msg", msg);
        if (objectJson != null) message.add("object", com.google.gson.JsonParser.parseString(objectJson));
        Intent push = new Intent().putExtra("from", "/topics/global").putExtra("msg", message.toString());
        org.robolectric.Robolectric.buildService(com.veltaren.notificacao.gcm.MyGcmListenerService.class, push)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar shown in the activity's window, or null. */
    protected static String snackbarText(android.app.Activity activity) {
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
