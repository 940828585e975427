/*
 * Runs under Robolectric against the backend. Two tests call library managers and wait for their
 * listeners. The third signs POSTs with HmacJsonRequest and sends them by hand with
 * HttpURLConnection to read the server's status code. waitUntil and signInSeededUser come from
 * AppTestBase.
 */
package com.veltaren.loginhmac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.veltaren.loginhmac.listeners.UserProfileListener;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.AppTestBase;
import com.veltaren.motolive.domain.taxi.listeners.CorridasListener;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.domain.taxi.models.CorridasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** The library calls reach the backend, signed as HmacJsonRequest signs them. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userProfileComesBackFromServerAndIsSaved() throws Exception {
        signInSeededUser();
        // A one-slot array lets the anonymous listener store its result, since it may only capture
        // effectively final locals.
        final UserProfile[] result = new UserProfile[1];
        UserProfileManager.getUserProfileFromServer(context, new UserProfileListener() {
            @Override
            public void callbackUserProfile(UserProfile user) {
                result[0] = user;
            }
        });
        // The profile arrives asynchronously, so the test waits for the listener before asserting.
        waitUntil(() -> result[0] != null);

        assertEquals("ana@motolive.example", result[0].getUsuario().getEmail());
        // The getters read what was stored locally, so these checks show the server's answer was
        // saved and not only passed to the listener.
        assertEquals("Salvador", UserProfileManager.getCidade(context));
        assertEquals(1L, UserProfileManager.getContaID(context));
    }

    @Test
    public void pilotRidesComeBackFromServer() throws Exception {
        // Writes user_id 10 straight into the userloginprefs file (mode 0 is MODE_PRIVATE) without
        // signing in.
        context.getSharedPreferences("userloginprefs", 0).edit().putLong("user_id", 10).commit();
        final ArrayList<ArrayList<Corrida>> result = new ArrayList<>();
        CorridasManager.getMinhasCorridasPilotoFromServer(context, new CorridasListener() {
            @Override
            public void callbackCorridasList(ArrayList<Corrida> corridas, String nextPageUri) {
                result.add(corridas);
            }
        });
        waitUntil(() -> !result.isEmpty());

        // The server is expected to return four rides, each with the same pilot.
        assertEquals(4, result.get(0).size());
        for (Corrida corrida : result.get(0)) {
            assertEquals("João", corrida.getPiloto().getFirstName());
        }
    }

    @Test
    public void signedPostIsAcceptedAsSentAndRefusedWithChangedBody() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", "ana@motolive.example");
        params.put("senha", "ana123");
        JsonObjectRequest signed = HmacJsonRequest.createPost(context, "https://ridecast.example/api/v1/login/",
                params, null, null);
        assertNotNull(signed);

        // Sending by hand skips Volley, so the result is only the server's status: 200 for the
        // body exactly as signed.
        assertEquals(200, post(signed.getUrl(), new String(signed.getBody(), StandardCharsets.UTF_8)));
        // Same signed URL with a body other than the signed one; 401 is expected.
        assertEquals(401, post(signed.getUrl(), "{\"email\":\"ana@motolive.example\",\"senha\":\"outra\"}"));

        // The caller's own query parameters are sent as they were signed.
        signed = HmacJsonRequest.createPost(context, "https://ridecast.example/api/v1/login/?lang=pt", params, null, null);
        assertEquals(200, post(signed.getUrl(), new String(signed.getBody(), StandardCharsets.UTF_8)));

        // A phone in Arabic writes other digits; the timestamp keeps the ones the server reads.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            signed = HmacJsonRequest.createPost(context, "https://ridecast.example/api/v1/login/", params, null, null);
        } finally {
            // Restored in finally so a failing createPost does not leave later tests in the Arabic
            // locale.
            Locale.setDefault(locale);
        }
        assertEquals(200, post(signed.getUrl(), new String(signed.getBody(), StandardCharsets.UTF_8)));
    }

    /**
     * Returns the status code; getResponseCode gives 401 as a number instead of throwing, which is
     * why the refused case can be asserted.
     */
    private static int post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}
