/*
 * Robolectric tests that drive the map screen, a ride from request through waiting, acceptance or
 * cancellation to rating, and the ride history, each against the backend that AppTestBase starts
 * and resets before every test. A test signs in through the login prefs, builds an activity, feeds
 * it locations, geocoder answers or pushes, then polls with waitUntil, which runs the main looper
 * between checks, and asserts on views and on the backend's JSON database. State shared between
 * tests sits in static DeviceGeocoder.KNOWN, cleared in the base setup, in the backend database,
 * and in mapController, which must be torn down before the next map is built and after each test.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltaren.motolive.activities.AvaliarClienteActivity;
import com.veltaren.motolive.activities.ConfirmarCorridaActivity;
import com.veltaren.motolive.activities.CorridaActivity;
import com.veltaren.motolive.activities.CorridaDetailActivity;
import com.veltaren.motolive.activities.CorridaDetailFragment;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.MapaActivity;
import com.veltaren.motolive.config.MapaConfig;
import com.veltaren.motolive.services.FetchAddressIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.BackendServer;

/** The map, a ride from request to rating, and the ride history, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class MapRideJobsTest extends AppTestBase {

    /**
     * The full address the backend geocoder gives for the map's position when the device geocoder
     * knows nothing; it is also the origin that confirmScreen sends and that a requested ride must
     * store.
     */
    private static final String BARRA = "Rua Marquês de Leão, 50 - Barra, Salvador - BA, Brasil";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MapaActivity> mapController;

    /**
     * Stamps both wall-clock and elapsed-realtime time, so the fix carries the current time as a
     * real GPS fix would.
     */
    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Signed in, location allowed and on: the map as it first shows. */
    private MapaActivity signedInMap() {
        // The seeded user is signed in and granted location before the activity is built, so the
        // map starts already signed in with permission.
        signInSeededUser();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only one map runs at a time: cameraStartsOnSavedPositionElseLastKnownLocation opens two
        // in a row, and the first one's lookups must not reach the second.
        if (mapController != null) mapController.pause().stop().destroy();
        mapController = Robolectric.buildActivity(MapaActivity.class).setup();
        // setup() runs create, start and resume; idling then runs the work they posted, such as
        // map-ready callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return mapController.get();
    }

    /**
     * A one-slot array holds the result because the anonymous callback cannot assign a local;
     * getMapAsync answers through the main looper, so the idle below is needed before reading, and
     * null is returned if the map never became ready.
     */
    private static CameraPosition camera(MapaActivity mapa) {
        final CameraPosition[] camera = new CameraPosition[1];
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        camera[0] = googleMap.getCameraPosition();
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return camera[0];
    }

    @After
    public void closeMap() {
        // Pausing the map stops its pending address lookup, which would otherwise reach the next test.
        if (mapController != null) mapController.pause().stop().destroy();
    }

    /**
     * Runs each address lookup the maps ask for (2 s after their camera stops), as Android runs
     * the service, until the map shows the address.
     */
    private static void runAddressLookups(final MapaActivity mapa, final String address) throws Exception {
        // Each pass of the poll takes the next started service: only FetchAddressIntentService
        // intents are run, synchronously through handleIntent on the test thread, and any other
        // started service is dropped; waitUntil fails after 15 s if the field never shows the
        // address.
        final EditText view = (EditText) mapa.findViewById(R.id.map_address);
        waitUntil(() -> {
            Intent lookup = shadowOf(mapa).getNextStartedService();
            if (lookup != null && lookup.getComponent().getClassName().equals(FetchAddressIntentService.class.getName())) {
                Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).handleIntent();
            }
            return address.equals(view.getText().toString());
        });
    }

    @Test
    public void cameraStartsOnSavedPositionElseLastKnownLocation() {
        // The map's saved position is stored as the raw bits of each double, so -12.9736 goes in
        // through doubleToLongBits and is read back with longBitsToDouble.
        SharedPreferences prefs = context.getSharedPreferences(MapaConfig.PREFS_MAPA, 0);
        prefs.edit().putLong("last_latitude", Double.doubleToLongBits(-12.9736))
                .putLong("last_longitude", Double.doubleToLongBits(-38.5127)).commit();
        assertEquals(new LatLng(-12.9736, -38.5127), camera(signedInMap()).target);

        // With the saved position cleared, the second map must fall back to the GPS last known
        // location.
        prefs.edit().clear().commit();
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(-12.9829, -38.4546));
        CameraPosition camera = camera(signedInMap());
        assertEquals(new LatLng(-12.9829, -38.4546), camera.target);
        assertEquals(15f, camera.zoom, 0f);
        // The position the map moved to is written back into the same prefs keys, so after this
        // map the saved latitude is -12.9829.
        assertEquals(-12.9829, Double.longBitsToDouble(prefs.getLong("last_latitude", 0)), 0.0);
    }

    @Test
    public void locationUpdateMovesCameraOnlyWhenOutsideVisibleRegion() {
        // The first fix, near the default location, is inside the visible region, so the camera
        // must stay on MapaConfig.DEFAULT_LOCATION.
        MapaActivity mapa = signedInMap();
        shadowOf(locationManager()).simulateLocation(location(-13.0065, -38.5099));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapaConfig.DEFAULT_LOCATION, camera(mapa).target);

        // Updates come every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // This second fix lies outside the region the default camera shows, so the camera must
        // move onto it.
        shadowOf(locationManager()).simulateLocation(location(-12.2664, -38.9663));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(-12.2664, -38.9663), camera(mapa).target);
    }

    @Test
    public void deviceGeocoderAddressEnablesRideRequestWithOrigin() throws Exception {
        // The address sits within the 1 km the test geocoder accepts around the map's position, so
        // the map's reverse lookup finds it.
        DeviceGeocoder.KNOWN.add(DeviceGeocoder.address("Rua Marquês de Leão, 50", -13.0059, -38.5093,
                "Rua Marquês de Leão", "Barra", "Salvador"));
        MapaActivity mapa = signedInMap();
        runAddressLookups(mapa, "Rua Marquês de Leão, 50");

        Button request = (Button) mapa.findViewById(R.id.bt_solicitar_corrida);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertTrue(request.isEnabled());
        tap(mapa, R.id.bt_solicitar_corrida);
        // The confirm screen is only asserted as started; it is not built here.
        Intent confirm = shadowOf(mapa).getNextStartedActivity();
        assertEquals(ConfirmarCorridaActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("Barra", confirm.getStringExtra("origem_bairro"));
        assertEquals("Rua Marquês de Leão", confirm.getStringExtra("origem_rua"));
        // The extra has more digits than the Address's own -13.0059,-38.5093, so the origin
        // coordinates are not taken from the Address itself.
        assertEquals("-13.0059432,-38.5092502", confirm.getStringExtra("origem_geolocation"));
    }

    @Test
    public void backendGeocoderAnswersWhenDeviceFindsNothing() throws Exception {
        // KNOWN is empty, so the device geocoder returns an empty list and the address, city and
        // country must come from the backend.
        MapaActivity mapa = signedInMap();
        runAddressLookups(mapa, BARRA);

        assertTrue(mapa.findViewById(R.id.bt_solicitar_corrida).isEnabled());
        tap(mapa, R.id.bt_solicitar_corrida);
        Intent confirm = shadowOf(mapa).getNextStartedActivity();
        assertEquals("Salvador", confirm.getStringExtra("origem_cidade"));
        assertEquals("Brasil", confirm.getStringExtra("origem_pais"));
    }

    @Test
    public void typedSearchMovesCameraOrSaysAddressNotFound() throws Exception {
        DeviceGeocoder.KNOWN.add(DeviceGeocoder.address("Rua Chile, 10 - Centro", -12.9736, -38.5127,
                "Rua Chile", "Centro", "Salvador"));
        final MapaActivity mapa = signedInMap();
        final EditText address = (EditText) mapa.findViewById(R.id.map_address);
        // The name lookup is a case-insensitive contains on the address line, so lowercase "rua
        // chile" matches "Rua Chile, 10 - Centro".
        address.setText("rua chile");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> new LatLng(-12.9736, -38.5127).equals(camera(mapa).target));
        assertEquals("Rua Chile, 10 - Centro", address.getText().toString());
        // The flag is set by the last name lookup, so this shows the search ran off the UI thread.
        assertFalse(DeviceGeocoder.nameLookupOnMainThread);

        // No known line contains this text, so the lookup returns nothing and the map must say so
        // in a snackbar.
        address.setText("Rua que não existe");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> "Endereço nao encontrado".equals(snackbarText(mapa)));
    }

    @Test
    public void addressServiceSendsPostalCode() {
        android.location.Address barra = DeviceGeocoder.address("Rua Marquês de Leão, 50", -13.0059, -38.5093,
                "Rua Marquês de Leão", "Barra", "Salvador");
        barra.setPostalCode("40140-000");
        DeviceGeocoder.KNOWN.add(barra);
        final Bundle[] result = new Bundle[1];
        // The receiver gets a null handler, so send() calls onReceiveResult directly on the
        // sending thread and result[0] is filled by the time handleIntent returns.
        Intent lookup = new Intent(context, FetchAddressIntentService.class)
                .putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, new LatLng(-13.0059, -38.5093))
                .putExtra(FetchAddressIntentService.RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        result[0] = resultData;
                    }
                });
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).handleIntent();
        assertEquals("40140-000", result[0].getString(FetchAddressIntentService.RESULT_POSTAL_CODE));
    }

    /**
     * The extras are the origin fields the map sends, with the state as "Bahia" and coordinates of
     * four decimals.
     */
    private ConfirmarCorridaActivity confirmScreen() {
        Intent intent = new Intent(context, ConfirmarCorridaActivity.class)
                .putExtra("origem_address", BARRA).putExtra("origem_geolocation", "-13.0059,-38.5093")
                .putExtra("origem_rua", "Rua Marquês de Leão").putExtra("origem_bairro", "Barra")
                .putExtra("origem_cidade", "Salvador").putExtra("origem_estado", "Bahia").putExtra("origem_pais", "Brasil");
        return Robolectric.buildActivity(ConfirmarCorridaActivity.class, intent).setup().get();
    }

    /**
     * This is the backend's live array, so changes made through ride(id) alter what the server
     * answers next.
     */
    private static JsonArray rides() {
        return BackendServer.db().getAsJsonArray("corridas");
    }

    /**
     * A linear scan by id that returns null when no ride has it.
     */
    private static JsonObject ride(long id) {
        for (int i = 0; i < rides().size(); i++) {
            if (rides().get(i).getAsJsonObject().get("id").getAsLong() == id) return rides().get(i).getAsJsonObject();
        }
        return null;
    }

    /** Fills the descriptions and requests; returns the new ride's id once the wait has begun. */
    private static long requestRide(final ConfirmarCorridaActivity confirm) throws Exception {
        type(confirm, R.id.valor_corrida_descricao, "Em frente à padaria");
        type(confirm, R.id.valor_corrida_descricao_destino, "Rodoviária");
        tap(confirm, R.id.bt_solicitar_corrida);
        // The cancel button only shows once the request succeeded and the wait began, so its
        // visibility marks the end of the request.
        waitUntil(() -> confirm.findViewById(R.id.bt_cancelar_corrida).getVisibility() == View.VISIBLE);
        // The backend appends new rides, so the last element is the one just created.
        return rides().get(rides().size() - 1).getAsJsonObject().get("id").getAsLong();
    }

    @Test
    public void rideIsRequestedCountedDownAndCancelled() throws Exception {
        signInSeededUser();
        final ConfirmarCorridaActivity confirm = confirmScreen();
        int before = rides().size();
        // Both descriptions are empty, so the tap must flag each field as required and send
        // nothing, which the unchanged ride count confirms.
        tap(confirm, R.id.bt_solicitar_corrida);
        assertEquals(confirm.getString(R.string.error_field_required),
                ((EditText) confirm.findViewById(R.id.valor_corrida_descricao)).getError().toString());
        assertEquals(confirm.getString(R.string.error_field_required),
                ((EditText) confirm.findViewById(R.id.valor_corrida_descricao_destino)).getError().toString());
        assertEquals(before, rides().size());

        long id = requestRide(confirm);
        assertEquals("SP", ride(id).get("situacao").getAsString());
        assertEquals(BARRA, ride(id).get("origem_address").getAsString());
        assertEquals("Rodoviária", ride(id).get("descricao_destino").getAsString());
        final TextView countdown = (TextView) confirm.findViewById(R.id.corrida_countdown);
        // Three seconds of looper time let the countdown tick at least once, so its text cannot be
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(countdown.getText().toString().isEmpty());

        tap(confirm, R.id.bt_cancelar_corrida);
        final TextView waiting = (TextView) confirm.findViewById(R.id.corrida_label_aguardando_mototaxi);
        waitUntil(() -> confirm.getString(R.string.corrida_cancelada).equals(waiting.getText().toString()));
        // The server must hold the ride as "CPU" after the cancel, and the screen must close two
        // seconds later.
        assertEquals("CPU", ride(id).get("situacao").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void requestWithoutOriginSaysSoAndCanBeRetried() {
        signInSeededUser();
        // No origin extras are given, so the screen has no origin to send.
        ConfirmarCorridaActivity confirm = Robolectric.buildActivity(ConfirmarCorridaActivity.class,
                new Intent(context, ConfirmarCorridaActivity.class)).setup().get();
        type(confirm, R.id.valor_corrida_descricao, "Em frente à padaria");
        type(confirm, R.id.valor_corrida_descricao_destino, "Rodoviária");
        tap(confirm, R.id.bt_solicitar_corrida);

        // Checked right after the tap with no wait, so the error is raised on the main thread; the
        // button stays enabled for a retry and the progress bar is hidden.
        assertEquals(confirm.getString(R.string.request_error_null), snackbarText(confirm));
        assertTrue(confirm.findViewById(R.id.bt_solicitar_corrida).isEnabled());
        assertEquals(View.GONE, confirm.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void refusedCancelLeavesRideOpenToAcceptance() throws Exception {
        signInSeededUser();
        final ConfirmarCorridaActivity confirm = confirmScreen();
        long id = requestRide(confirm);
        // Changing the ride's status on the server before the tap makes the server refuse the
        // cancel.
        ride(id).addProperty("situacao", "CPM");
        tap(confirm, R.id.bt_cancelar_corrida);
        waitUntil(() -> "Esta corrida não pode mais ser cancelada.".equals(snackbarText(confirm)));
        assertEquals(View.GONE, confirm.findViewById(R.id.progressBar).getVisibility());

        // Even after the refused cancel, an acceptance push must still open CorridaActivity.
        deliverPush("corrida_aceita", "Seu mototaxista está a caminho", BackendServer.acceptRide(id, 11));
        assertEquals(CorridaActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPilotPushEndsTheWait() throws Exception {
        signInSeededUser();
        ConfirmarCorridaActivity confirm = confirmScreen();
        requestRide(confirm);
        // This push type carries no object, so null leaves the message without one.
        deliverPush("corrida_sem_taxista", "Nenhum mototaxista disponível", null);

        assertEquals(confirm.getString(R.string.corrida_situacao_sem_taxista),
                ((TextView) confirm.findViewById(R.id.corrida_label_aguardando_mototaxi)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void acceptedRideShowsPilotChecksStatusAndCancels() throws Exception {
        signInSeededUser();
        ConfirmarCorridaActivity confirm = confirmScreen();
        long id = requestRide(confirm);
        // acceptRide returns the JSON of the ride accepted by pilot 11, which the push carries to
        // the screen.
        deliverPush("corrida_aceita", "Seu mototaxista está a caminho", BackendServer.acceptRide(id, 11));

        assertTrue(confirm.isFinishing());
        final CorridaActivity corrida = start(shadowOf(confirm).getNextStartedActivity());
        assertEquals("Carlos Lima", ((TextView) corrida.findViewById(R.id.piloto_nome)).getText().toString().trim());
        assertEquals("(71) 98888-1111", ((TextView) corrida.findViewById(R.id.piloto_telefone)).getText().toString());
        assertEquals("Yamaha Factor 150", ((TextView) corrida.findViewById(R.id.piloto_moto_modelo)).getText().toString());
        assertEquals("XYZ9K87", ((TextView) corrida.findViewById(R.id.piloto_moto_placa)).getText().toString());
        // The real-time sleep gives background requests time to answer; the three seconds of
        // looper time then run whatever check was scheduled, and because the server still holds
        // the ride as accepted the screen must stay open.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(corrida.isFinishing());

        tap(corrida, R.id.bt_cancelar_corrida);
        waitUntil(() -> corrida.getString(R.string.corrida_acao_cancelada_us).equals(snackbarText(corrida)));
        assertEquals("CPU", ride(id).get("situacao").getAsString());
    }

    @Test
    public void rideScreenClosesWhenServerSaysPilotCancelled() throws Exception {
        signInSeededUser();
        // Ride 113 is a seeded ride; it is accepted by pilot 12, then set to "CPM" on the server,
        // so the screen, opened with the same extras a notification would carry, learns of the
        // cancellation from the server.
        String json = BackendServer.acceptRide(113, 12);
        ride(113).addProperty("situacao", "CPM");
        final CorridaActivity corrida = start(new Intent(context, CorridaActivity.class)
                .putExtra("notificacao_tipo", "corrida_aceita").putExtra("notificacao_obj", json));

        waitUntil(() -> corrida.getString(R.string.corrida_situacao_cancelada_mt).equals(snackbarText(corrida)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(corrida.isFinishing());
    }

    @Test
    public void finishedRidePushOpensRatingWithRideTimeAndPostsIt() throws Exception {
        MapaActivity mapa = signedInMap();
        // finishRide(101) returns the JSON the push carries; the map may start other activities
        // first, so the loop drains started intents until the rating screen appears.
        deliverPush("corrida_mtfinalizada", "Corrida finalizada", BackendServer.finishRide(101));
        Intent rate;
        do {
            rate = shadowOf(mapa).getNextStartedActivity();
        } while (!AvaliarClienteActivity.class.getName().equals(rate.getComponent().getClassName()));

        AvaliarClienteActivity avaliar = start(rate);
        assertEquals("João Pereira", ((TextView) avaliar.findViewById(R.id.cliente_nome)).getText().toString());
        assertEquals("28/11/2026 08:00", ((TextView) avaliar.findViewById(R.id.cliente_data_e_hora)).getText().toString());
        ((RatingBar) avaliar.findViewById(R.id.rb_avaliar)).setRating(4);
        type(avaliar, R.id.avaliacaoObs, "Muito atencioso");
        tap(avaliar, R.id.bt_avaliar_cliente);
        waitUntil(() -> BackendServer.db().getAsJsonArray("avaliacoes").size() == 1);

        JsonObject avaliacao = BackendServer.db().getAsJsonArray("avaliacoes").get(0).getAsJsonObject();
        assertEquals("/api/v1/corrida/101/", avaliacao.get("corrida").getAsString());
        assertEquals("/api/v1/user/2/", avaliacao.get("avaliador").getAsString());
        assertEquals("/api/v1/user/10/", avaliacao.get("avaliado").getAsString());
        assertEquals("4", avaliacao.get("nota").getAsString());
        assertEquals("Muito atencioso", avaliacao.get("obs").getAsString());
    }

    @Test
    public void rideHistoryListsPagesAndOpensDetail() throws Exception {
        MapaActivity mapa = signedInMap();
        pickMenuItem(mapa, R.id.corridas_realizadas);
        // Picking history from the drawer must close the map as it starts the list.
        assertTrue(mapa.isFinishing());
        CorridaListActivity list = start(shadowOf(mapa).getNextStartedActivity());
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The first page holds at least ten rides; selecting row 9, the last of that page, must
        // load the next page for twelve in all.
        waitUntil(() -> listView.getAdapter().getCount() >= 10);

        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("João Pereira", ((TextView) first.findViewById(R.id.corrida_list_line1)).getText().toString().trim());
        assertEquals("28/11/2026 08:00", ((TextView) first.findViewById(R.id.corrida_list_line2)).getText().toString());
        assertEquals("Finalizada", ((TextView) first.findViewById(R.id.corrida_list_line3)).getText().toString());
        listView.setSelection(9);
        waitUntil(() -> listView.getAdapter().getCount() == 12);

        // The row view built above is passed as the clicked item; the detail screen must show the
        // same ride as the first row.
        listView.performItemClick(first, 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(CorridaDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity screen = start(detail);
        assertEquals("João Pereira", text(screen, R.id.corrida_detail_value_user_name).trim());
        assertEquals("28/11/2026 08:00", text(screen, R.id.corrida_detail_value_datetime));
        assertEquals("Finalizada", text(screen, R.id.corrida_detail_value_situacao));
        assertEquals("Avenida Oceânica, 100 - Barra, Salvador - BA", text(screen, R.id.corrida_detail_value_origem_address));
    }

    @Test
    public void detailOfRideWithoutPilotShowsItsStatus() throws Exception {
        // A ride JSON with no pilot and status "STD" must show the no-pilot text as its status.
        Activity screen = start(new Intent(context, CorridaDetailActivity.class).putExtra(CorridaDetailFragment.ARG_CORRIDA_JSON,
                "{\"id\": 113, \"situacao\": \"STD\", \"data_de_cadastro\": \"2026-11-29T10:00:00\", \"piloto\": null}"));
        assertEquals(screen.getString(R.string.corrida_situacao_sem_taxista), text(screen, R.id.corrida_detail_value_situacao));
    }

    @Test
    public void failedNextPageCanBeRetriedAndLeavingBeforeItIsSafe() throws Exception {
        signInSeededUser();
        // The real secret is kept so it can be restored after the failing phase.
        final String secret = BackendServer.db().get("hmac_secret").getAsString();
        final CorridaListActivity list = Robolectric.buildActivity(CorridaListActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        final View progress = list.findViewById(R.id.list_corrida_progressBar);
        waitUntil(() -> listView.getAdapter().getCount() == 10);
        // With another secret the server refuses every request, as a failing server would.
        BackendServer.db().addProperty("hmac_secret", "trocado");
        // Reaching row 9 requests the second page, which the server now refuses; the failure must
        // show a snackbar and hide the progress bar.
        listView.setSelection(9);
        waitUntil(() -> snackbarText(list) != null);
        assertEquals(View.GONE, progress.getVisibility());
        BackendServer.db().addProperty("hmac_secret", secret);
        // With the secret restored, a new layout pass lets the list ask for the page again, so the
        // retry reaches twelve rows.
        listView.requestLayout();
        waitUntil(() -> listView.getAdapter().getCount() == 12);

        // The second list checks that leaving while a failing page request is in flight ends with
        // its progress bar hidden.
        ActivityController<CorridaListActivity> left = Robolectric.buildActivity(CorridaListActivity.class).setup();
        final ListView leftList = (ListView) left.get().findViewById(android.R.id.list);
        final View leftProgress = left.get().findViewById(R.id.list_corrida_progressBar);
        waitUntil(() -> leftList.getAdapter().getCount() == 10);
        BackendServer.db().addProperty("hmac_secret", "trocado");
        leftList.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        left.pause().stop().destroy();
        waitUntil(() -> leftProgress.getVisibility() == View.GONE);
    }

    @Test
    public void accountWithoutRidesShowsEmptyText() throws Exception {
        // Only the user and account ids are set, pointing at an account the backend holds no rides
        // for, so the list must end empty.
        context.getSharedPreferences("userloginprefs", 0).edit().putLong("user_id", 3).putLong("conta_id", 2).commit();
        final CorridaListActivity list = Robolectric.buildActivity(CorridaListActivity.class).setup().get();
        waitUntil(() -> list.findViewById(R.id.internalEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * Returns the view's text as is, so callers trim where names carry padding.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
