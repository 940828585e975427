/*
 * Checks where MainActivity sends the launcher intent. Signed out, it stays and shows the login
 * form; signed in, it finishes and hands its notification extras to MapaActivity. The map test
 * then builds that screen from the forwarded intent and reads the map's camera and the snackbar.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.veltaren.motolive.activities.MapaActivity;
import com.veltaren.motolive.config.MapaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher intent routes to the login form or, signed in, to the map. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void signedOutShowsLoginForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.login_email).getVisibility());
        assertNotNull(main.findViewById(R.id.login_button));
        // Nothing is started while signed out.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signedInOpensMapWithNotificationExtras() {
        signInSeededUser();
        // Extras put on the launcher intent must reach the map unchanged.
        Intent launch = launcherIntent()
                .putExtra("notificacao_tipo", "aviso")
                .putExtra("notificacao_msg", "Bem-vindo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aviso", next.getStringExtra("notificacao_tipo"));
        assertTrue(main.isFinishing());

        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class, next).setup().get();
        // The first idle lets the map screen's setup work run; the second, after getMapAsync,
        // delivers the callback.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the anonymous callback store its result, since the local it
        // captures must be effectively final.
        final CameraPosition[] camera = new CameraPosition[1];
        SupportMapFragment map = (SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                camera[0] = googleMap.getCameraPosition();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // With no position known, the camera is expected at the default location and at the zoom
        // set for an unknown position.
        assertEquals(MapaConfig.DEFAULT_LOCATION, camera[0].target);
        assertEquals(MapaConfig.DEFAULT_ZOOM_UNKNOW_POSITION, camera[0].zoom, 0.0);
        // The notificacao_msg extra ends up as the snackbar text.
        assertEquals("Bem-vindo", snackbarText(mapa));
    }
}
