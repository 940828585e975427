/*
 * Exercises the GCM side of the app against the in-memory backend: registering the device, and
 * pushes of several types arriving with or without a resumed screen. It also covers turning
 * notifications off and on, and signing out, which must delete the device on the backend before
 * the user counts as signed out. Tests read the backend's data through devices() and the app's
 * stored device id through shared preferences. Pushes go through deliverPush or through
 * MyGcmListenerService started by hand with an intent that lacks fields.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.motolive.activities.CorridaActivity;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.MapaActivity;
import com.veltaren.notificacao.gcm.MyGcmListenerService;
import com.veltaren.notificacao.gcm.QuickstartPreferences;
import com.veltaren.notificacao.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import backend.BackendServer;

/** Pushes, the device's registration and signing out. */
@RunWith(RobolectricTestRunner.class)
public class PushDeviceJobsTest extends AppTestBase {

    /**
     * The application Robolectric gives the test; its shared preferences hold the device id and
     * topic subscriptions the tests read, and its shadow records started activities and
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static JsonArray devices() {
        // Read fresh on each call from the backend's live data rather than kept, so it shows
        // additions and deletions made since the last call.
        return BackendServer.db().getAsJsonArray("devices");
    }

    /** Runs the registration service as Android does after a sign-in; returns the kept device id. */
    private String registerDevice() throws Exception {
        // Handles one intent, then waits until preferences hold a non-empty id; an id left by an
        // earlier registration ends the wait at once.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).handleIntent();
        waitUntil(() -> !deviceId().isEmpty());
        return deviceId();
    }

    private String deviceId() {
        // Returns an empty string until an id has been stored.
        return app.getSharedPreferences(RegistrationIntentService.PREFS_DEVICE, 0)
                .getString(RegistrationIntentService.PREFS_FIELD_ID, "");
    }

    /**
     * The device row names the seeded user, id 2, and carries the GCM token, which keys the set of
     * topics stored in gcm_pubsub; that set must include the global topic. A second registration
     * still leaves one row with the same token, because the backend looks devices up by dev_id and
     * updates the row it finds instead of adding one.
     */
    @Test
    public void signedInDeviceIsPostedWithTokenAndSubscribed() throws Exception {
        signInSeededUser();
        String id = registerDevice();

        assertEquals(1, devices().size());
        JsonObject device = devices().get(0).getAsJsonObject();
        assertEquals(id, device.get("id").getAsString());
        assertEquals("/api/v1/user/2/", device.get("user").getAsString());
        String token = device.get("reg_id").getAsString();
        // getStringSet gives null when the token has no entry, and the next line then fails with
        // NullPointerException.
        Set<String> topics = app.getSharedPreferences("gcm_pubsub", 0).getStringSet(token, null);
        assertTrue(topics.contains("/topics/global"));

        registerDevice();
        assertEquals(1, devices().size());
        assertEquals(token, devices().get(0).getAsJsonObject().get("reg_id").getAsString());
    }

    @Test
    public void resumedMapHandlesPushOfUnknownTypeOrWithoutFields() {
        // A promocao push on a resumed map shows its text in a snackbar and starts no activity.
        // Two more pushes follow: one with no msg extra at all, and one whose type and title are
        // JSON null. The service must take both, and the snackbar then shows the msg field.
        signInSeededUser();
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        deliverPush("promocao", "Corridas com desconto hoje", null);

        assertEquals("Corridas com desconto hoje", snackbarText(mapa));
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent push = new Intent().putExtra("from", "/topics/global");
        // startCommand(0, 1) passes no flags and start id 1; each push gets its own service
        // instance.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        push.putExtra("msg", "{\"type\": null, \"title\": null, \"msg\": \"Bem-vindo\"}");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        // Runs the posted UI work so the snackbar holds the last push's text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bem-vindo", snackbarText(mapa));
    }

    @Test
    public void resumedRideListOpensRideScreenForRidePush() {
        // acceptRide marks ride 113 as taken by pilot 10 on the backend and returns its JSON; the
        // list must open CorridaActivity with that JSON in notificacao_obj.
        signInSeededUser();
        CorridaListActivity list = Robolectric.buildActivity(CorridaListActivity.class).setup().get();
        deliverPush("corrida", "Sua corrida", BackendServer.acceptRide(113, 10));

        Intent ride = shadowOf(list).getNextStartedActivity();
        assertEquals(CorridaActivity.class.getName(), ride.getComponent().getClassName());
        assertTrue(ride.getStringExtra("notificacao_obj").contains("\"id\":113"));
    }

    @Test
    public void pushWithNoScreenResumedOpensMainThenMapThenRide() throws Exception {
        // With the only screen paused and stopped, the push must start MainActivity from the
        // application. The test follows each hop with start: main opens the map with the push
        // type, and the map opens the ride screen.
        signInSeededUser();
        ActivityController<MapaActivity> left = Robolectric.buildActivity(MapaActivity.class).setup();
        left.pause().stop();
        deliverPush("corrida_aceita", "Seu mototaxista está a caminho", BackendServer.acceptRide(113, 10));

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity start = start(main);
        MapaActivity mapa = start(shadowOf(start).getNextStartedActivity());
        assertEquals("corrida_aceita", mapa.getIntent().getStringExtra("notificacao_tipo"));
        assertEquals(CorridaActivity.class.getName(), shadowOf(mapa).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disabledNotificationsSendNoBroadcastUntilEnabled() {
        // While notifications are disabled, deliverPush sends no broadcast. The recorded
        // broadcasts accumulate, so index 0 below is the first one sent after enabling.
        MyGcmListenerService.disableNotifications(app);
        deliverPush("promocao", "Corridas com desconto hoje", null);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        MyGcmListenerService.enableNotifications(app);
        deliverPush("promocao", "Corridas com desconto hoje", null);
        assertEquals(app.getString(R.string.gcm_nofitication_broadcast_id),
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** Picks logout in the drawer: the progress shows while the device is deleted on the backend. */
    private void logout(Activity screen) {
        // Only picks the menu item and checks the progress dialog and its logout message; it does
        // not wait for the backend.
        pickMenuItem(screen, R.id.logout);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(screen.getString(R.string.action_logout_progress),
                shadowOf((ProgressDialog) progress).getMessage().toString());
    }

    /**
     * Finishing comes first; then the progress must be dismissed, the local sign-in gone and the
     * backend's device list empty. The started MainActivity is brought up to show that it lands on
     * the login form.
     */
    private void assertSignedOutToLoginForm(final Activity screen) throws Exception {
        waitUntil(screen::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(LoginHmac.isAuthenticated(app));
        assertEquals(0, devices().size());
        MainActivity main = start(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_email).getVisibility());
    }

    @Test
    public void logoutFromMapDeletesDeviceAndShowsLogin() throws Exception {
        signInSeededUser();
        registerDevice();
        ActivityController<MapaActivity> mapa = Robolectric.buildActivity(MapaActivity.class).setup();
        // The user picks logout and leaves the screen before the server answers.
        ((android.support.design.widget.NavigationView) mapa.get().findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.logout, 0);
        // The menu action is performed directly, which skips the logout helper's progress check,
        // so the pause follows it with no assertion in between.
        mapa.pause();
        assertSignedOutToLoginForm(mapa.get());
    }

    @Test
    public void logoutAgainWithNoNewRegistrationSignsOut() throws Exception {
        signInSeededUser();
        registerDevice();
        ActivityController<MapaActivity> first = Robolectric.buildActivity(MapaActivity.class).setup();
        logout(first.get());
        waitUntil(first.get()::isFinishing);
        // The first screen is destroyed before the second sign-in, so the finish awaited later can
        // only be the second map's.
        first.pause().stop().destroy();
        // Signed in again; this time the device's registration doesn't get through.
        signInSeededUser();
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        // No device is registered this time, yet the logout must still end signed out with the
        // backend list empty.
        logout(mapa);
        assertSignedOutToLoginForm(mapa);
    }

    @Test
    public void logoutFromRideListDeletesDeviceAndShowsLogin() throws Exception {
        signInSeededUser();
        registerDevice();
        CorridaListActivity list = Robolectric.buildActivity(CorridaListActivity.class).setup().get();
        logout(list);
        assertSignedOutToLoginForm(list);
    }

    @Test
    public void failedDeviceDeletionKeepsUserSignedIn() throws Exception {
        signInSeededUser();
        // 999 names no device this test registered, so the backend's delete answers 404 and the
        // logout fails.
        app.getSharedPreferences(RegistrationIntentService.PREFS_DEVICE, 0).edit()
                .putString(RegistrationIntentService.PREFS_FIELD_ID, "999").commit();
        final MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        // Another app's broadcast of the same action doesn't reach the screen.
        app.sendBroadcast(new Intent(QuickstartPreferences.UNREGISTRATION_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        // Still signed in after idling, so the broadcast sent through the application had no
        // effect on the screen.
        assertTrue(LoginHmac.isAuthenticated(app));
        logout(mapa);
        // The failure comes back as a snackbar; the wait ends as soon as any snackbar text
        // appears.
        waitUntil(() -> snackbarText(mapa) != null);

        assertEquals(mapa.getString(R.string.action_logout_error), snackbarText(mapa));
        assertTrue(LoginHmac.isAuthenticated(app));
        assertFalse(mapa.isFinishing());
    }

    @Test
    public void inactiveUserPushSignsOut() {
        // A usuario_inativo push on a resumed map signs the user out locally and starts
        // MainActivity from the application.
        signInSeededUser();
        Robolectric.buildActivity(MapaActivity.class).setup();
        deliverPush("usuario_inativo", "Sua conta foi desativada", null);

        assertFalse(LoginHmac.isAuthenticated(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
