/*
 * Screen where a rider picks a pickup point on a map and requests a ride from it. Each camera move
 * is debounced and then sent to FetchAddressIntentService, whose answer comes back through
 * AddressResultReceiver; if that service fails, GeocoderAlternative is asked instead. Both paths
 * fill the shared origin fields (mOrigemGeolocation and the mOrigem* parts), which the request
 * button later forwards to ConfirmarCorridaActivity. Typed searches are geocoded off the UI thread
 * and only move the camera, so the normal camera-move lookup then produces the address. The screen
 * also routes ride notifications to other screens, keeps the last user position in
 * SharedPreferences and hosts the navigation drawer. mMap is null until onMapReady, and every
 * method that uses it relies on the map having arrived.
 */
package com.veltaren.motolive.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.listeners.UserChangePasswordListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.urls.ConnectionUtils;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyLocationBaseActivity;
import com.veltaren.motolive.config.MapaConfig;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.notificacao.NotificacaoCorrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.motolive.services.FetchAddressIntentService;
import com.veltaren.motolive.utils.mapa.GeocoderAlternative;
import com.veltaren.motolive.utils.mapa.GeocoderGetAddressComponentsListener;
import com.veltaren.motolive.utils.mapa.GeocoderGetLatLngListener;
import com.veltaren.notificacao.gcm.models.Notificacao;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Location updates, notifications, permission results, mGoogleApiClient, logout and the snackbar
 * helpers come from MyLocationBaseActivity; this class overrides the hooks it needs.
 */
public class MapaActivity extends MyLocationBaseActivity
        implements OnMapReadyCallback,
        UserChangePasswordListener,
        NavigationView.OnNavigationItemSelectedListener
{
    public static final int CHANGE_PROFILE = 1000;
    /**
     * Request code used when opening PerfilUsuarioActivity; onActivityResult matches it to refresh
     * the drawer header.
     */
    public static final int RESULT_EDITAR_PERFIL      = 1001;

    /**
     * Set only in onMapReady; centerOnUserPosition, handleNewLocation, searchAddress and
     * onPermissionAccessLocationGranted all dereference it.
     */
    private GoogleMap mMap;

    private Button bt_solicitar_corrida;
    private ImageView imgv_search_icon;
    private ProgressBar progress_address;
    private EditText mAddressView;
    private Geocoder mGeocoder;
    /**
     * Created lazily on the first lookup and then reused for every request to the address service.
     */
    private AddressResultReceiver mResultReceiver;
    /**
     * Camera target of the most recent lookup, written before its result arrives and read when the
     * request button is clicked.
     */
    private LatLng mOrigemGeolocation;
    /**
     * Most recent fix, from the fused provider or from handleNewLocation; handleNewLocation
     * compares against it to skip repeated fixes.
     */
    private Location mLastLocation;

    /**
     * Address parts of the chosen origin, written by either geocoder path; any part left null is
     * sent on as an empty string.
     */
    private String mOrigemPais, mOrigemEstado, mOrigemCidade, mOrigemBairro, mOrigemRua;
    // for menu
    private View menu_header_layout = null;
    /**
     * Inflated view of the change-password dialog, kept in a field so the save listener can read
     * its three inputs.
     */
    private View layout;

    // to update address
    private Timer mUpdateAddressTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is initialized before setContentView, because the drawer header uses a
        // SimpleDraweeView and Fresco must be ready before such views are inflated.
        Fresco.initialize(this);
        setContentView(R.layout.activity_mapa_drawer_wrapper);

        // Inicializa Elementos da interface
        initUIElements();

        // inicializa menu
        initMenu();

        // inicializa o geocode
        mGeocoder = new Geocoder(this, Locale.getDefault());

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so nothing in onCreate may touch mMap.
        mapFragment.getMapAsync(this);

        // Verifica parametros
        checaIntentExtras(getIntent());
    }

    /**
     * Looks up the address bar, spinner, search icon and request button, and wires keyboard
     * search, focus-driven keyboard display and the icon click.
     */
    protected void initUIElements() {
        // Find Views
        bt_solicitar_corrida = (Button) findViewById(R.id.bt_solicitar_corrida);

        progress_address = (ProgressBar) findViewById(R.id.progress_address);
        if (progress_address != null) {
            // Tints the indeterminate spinner black so it stays visible over the address bar.
            progress_address.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.md_black_1000),
                    PorterDuff.Mode.SRC_IN);
        }
        mAddressView = (EditText) findViewById(R.id.map_address);

        // Ações na barra de endereço
        // -- TextView, ações das teclas
        mAddressView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // apertou buscar
                    searchAddress(mAddressView.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // -- Esconder/mostrar teclado
        mAddressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is the single switch for the keyboard, so code elsewhere shows or hides it
                // simply by requesting or clearing focus.
                if (hasFocus) {
                    showSoftKeyboard(v);
                } else {
                    hideSoftKeyboard(v);
                }
            }
        });

        // -- Botão interno de lupa / marcador
        imgv_search_icon = (ImageView) findViewById(R.id.map_search_icon);
        imgv_search_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon doubles as a search button while the field is focused; otherwise a tap
                // only focuses the field, which opens the keyboard through the focus listener.
                if (mAddressView.hasFocus()) {
                    Log.d("==>> Search ICON", "mAddressView.hasFocus()");
                    searchAddress(mAddressView.getText().toString());
                } else {
                    Log.d("==>> Search ICON", "NOT mAddressView.hasFocus()");
                    mAddressView.requestFocus();
                }
            }
        });
    }

    /**
     * Forward-geocodes typed text and moves the camera to the first match; the resulting camera
     * change then runs updateAddress, so the bar is later overwritten with the reverse-geocoded
     * address.
     */
    protected void searchAddress(final String address) {
        // Clearing focus makes the focus listener hide the keyboard before the lookup starts.
        mAddressView.clearFocus();
        // The geocoder blocks on the network, so it runs on its own thread and the views and the
        // map are updated back on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for at most one match, so only the best candidate is used.
                    final List<Address> enderecos = mGeocoder.getFromLocationName(address, 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty list means nothing matched and only an error
                            // snackbar is shown; the camera stays where it is.
                            if (enderecos != null && enderecos.size() > 0) {
                                // Atualiza endereco digitado
                                mAddressView.setText(enderecos.get(0).getAddressLine(0));

                                // Centraliza Marcador
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(enderecos.get(0).getLatitude(),
                                                enderecos.get(0).getLongitude()))
                                        .zoom(MapaConfig.DEFAULT_ZOOM)
                                        .build();

                                // Animating the camera fires onCameraChange, which starts the
                                // debounced address lookup for the new spot.
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                            } else {
                                showErrorSnackbar("Endereço nao encontrado");
                            }
                        }
                    });
                } catch (IOException e) { // GeocoderService Offline
                    // An IOException from the platform geocoder sends the same text to
                    // GeocoderAlternative, which answers through a listener with a LatLng or null.
                    e.printStackTrace();
                    Log.d(">> GeocoderAlternative", "getLatLng for address: " + address);
                    // Unlike the platform path, this path leaves the bar's text alone; the camera
                    // move alone drives the address update.
                    GeocoderAlternative.getlatLng(MapaActivity.this, address, new GeocoderGetLatLngListener() {
                        @Override
                        public void onGeocoderCompleted(LatLng latLng) {
                            if (latLng == null) {
                                showErrorSnackbar("Falha de conexão com Geocoder");
                            } else {
                                // Centraliza Marcador
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(latLng)
                                        .zoom(MapaConfig.DEFAULT_ZOOM)
                                        .build();

                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shown while a lookup is pending: the spinner replaces the icon and the request button is
     * off, so a stale origin can't be requested.
     */
    private void showSearchLoading() {
        imgv_search_icon.setVisibility(View.GONE);
        progress_address.setVisibility(View.VISIBLE);
        bt_solicitar_corrida.setEnabled(false);
    }
    /**
     * Reverses showSearchLoading, including turning the request button back on.
     */
    private void hideSearchLoading() {
        progress_address.setVisibility(View.GONE);
        imgv_search_icon.setVisibility(View.VISIBLE);
        bt_solicitar_corrida.setEnabled(true);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the map UI is configured, the camera listener is added and the camera is moved
     * to the user's position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on mMap is non-null, which the camera and location methods below depend on.
        mMap = googleMap;

        // Configura UI do Mapa
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Hides the map toolbar shortcuts, so tapping the map does not offer to open another app.
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Ações do mapa
        // -- Listeners
        // on drag/scroll
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                // Fires on every camera change, whether from dragging, zooming or programmatic
                // animation.
                Log.d(">> ONCAMERA CHANGE", "changed map to: " + cameraPosition.target);
                // wait a little to update
                updateAddress(cameraPosition);
            }
        });

        // Centraliza na ultima posição do usuario ou na posição padrão
        centerOnUserPosition();
    }

    /**
     * Debounces reverse geocoding: each call cancels the pending timer and schedules a new one, so
     * only the last change within UPDATE_ADDRESS_DELAY starts the service. With a delay D, three
     * drags made quickly one after another give a single lookup about D after the third.
     */
    protected void updateAddress(final CameraPosition cameraPosition) {
        showSearchLoading();
        // Disable buttons when moving
        bt_solicitar_corrida.setEnabled(false);
        // A cancelled java.util.Timer can't schedule again, so a fresh Timer is needed after each
        // cancel.
        mUpdateAddressTimer.cancel();
        mUpdateAddressTimer = new Timer();
        mUpdateAddressTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread; the hop to the UI thread keeps the
                // field writes and the receiver creation in startAddressService on the main
                // thread.
                MapaActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startAddressService(cameraPosition.target);
                    }
                });

            }
        }, MapaConfig.UPDATE_ADDRESS_DELAY);
    }

    /**
     * Records the target as the pending origin and asks FetchAddressIntentService to
     * reverse-geocode it, passing the receiver that will get the answer.
     */
    protected void startAddressService(LatLng latLng) {
        if (mResultReceiver == null) {
            // The Handler is built on the UI thread, because this method is reached through
            // runOnUiThread, so onReceiveResult runs on the main looper and may touch views.
            mResultReceiver = new AddressResultReceiver(new Handler());
        }
        // The origin is updated even if the lookup later fails, so the coordinates always follow
        // the camera while the address parts may lag.
        mOrigemGeolocation = latLng;
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, mResultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, latLng);
        startService(intent);
    }

    /**
     * Gets the service's answer and either applies it or falls back to GeocoderAlternative for the
     * current camera target.
     */
    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Read before the result code is checked; the else branch does not use it.
            String result_address = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);

            // Display the address string
            // or an error message sent from the intent service.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                // Atualiza botão de solicitar corrida
                if (mAddressView.getText().toString().equals(getString(R.string.map_no_address))) {
                    // While the bar still shows the map_no_address placeholder, the first resolved
                    // address makes the request button visible and attaches its click handler.
                    initSolicitarCorridaButton();
                }

                // Atualiza endereco digitado
                mAddressView.setText(result_address);

                // Every part is overwritten on each success, so a part missing from this result
                // clears the part kept from an earlier position.
                mOrigemRua      = resultData.getString(FetchAddressIntentService.RESULT_ROAD);
                mOrigemBairro   = resultData.getString(FetchAddressIntentService.RESULT_NEIGHBORHOOD);
                mOrigemCidade   = resultData.getString(FetchAddressIntentService.RESULT_CITY);
                mOrigemEstado   = resultData.getString(FetchAddressIntentService.RESULT_STATE);
                mOrigemPais     = resultData.getString(FetchAddressIntentService.RESULT_COUNTRY);

                // Ativa botão de solicitar
                bt_solicitar_corrida.setEnabled(true);
                // Also re-enables the request button, so the line above it changes nothing on this
                // path.
                hideSearchLoading();
            } else {
                // Servico de geocoder não esta funcionando
                // Fazer chamada para servico service geocoder alternativo pela
                // coordenada

                GeocoderAlternative.getAddressComponents(
                        getApplicationContext(),
                        mMap.getCameraPosition().target.latitude,
                        mMap.getCameraPosition().target.longitude,
                        new GeocoderGetAddressComponentsListener() {
                            @Override
                            public void onGeocoderCompleted(Map<String, String> address_components) {
                                Log.d("onGeocoderAltCompleted", "entrou");
                                // With no fallback result the spinner is hidden but the button
                                // stays disabled from showSearchLoading until a later lookup
                                // succeeds.
                                if (address_components == null) {
                                    Log.d("onGeocoderAltCompleted", "result null");
                                    showErrorSnackbar(getString(R.string.geocoder_service_not_available));
                                    // The spinner stops; the request button stays off until an
                                    // address arrives for the new position.
                                    progress_address.setVisibility(View.GONE);
                                    // The icon returns so the user can retry by searching
                                    // manually.
                                    imgv_search_icon.setVisibility(View.VISIBLE);
                                } else {
                                    // Atualiza botão de solicitar corrida
                                    if (mAddressView.getText().toString().equals(getString(R.string.map_no_address))) {
                                        initSolicitarCorridaButton();
                                    }
                                    // Atualiza endereço digitado
                                    mAddressView.setText(address_components.get(GeocoderAlternative.KEY_ADDRESS));

                                    // Same field order as the service path, so the request button
                                    // reads identical data whichever geocoder answered.
                                    mOrigemRua      = address_components.get(GeocoderAlternative.KEY_RUA);
                                    mOrigemBairro   = address_components.get(GeocoderAlternative.KEY_BAIRRO);
                                    mOrigemCidade   = address_components.get(GeocoderAlternative.KEY_CIDADE);
                                    mOrigemEstado   = address_components.get(GeocoderAlternative.KEY_ESTADO);
                                    mOrigemPais     = address_components.get(GeocoderAlternative.KEY_PAIS);

                                    // Ativa botão de solicitar
                                    bt_solicitar_corrida.setEnabled(true);
                                    // Restores the icon and re-enables the button once the
                                    // fallback address is applied.
                                    hideSearchLoading();
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending lookup so no service starts while paused; updateAddress builds a new
        // Timer on the next camera change, so the cancelled one is never reused.
        if (mUpdateAddressTimer != null) {
            mUpdateAddressTimer.cancel();
        }
    }

    /**
     * Notifications this screen can't act on are forwarded to NotificationReceiver.notifyUser;
     * this includes generic messages that only showed an info snackbar, since those return false.
     */
    @Override
    protected void onReceiveNotification(Intent intent) {
        if (!checaIntentExtras(intent)) {
            NotificationReceiver.notifyUser(this,intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checaIntentExtras(intent);
    }

    /**
     * Verifica possível parametros na intent
     * @param intent
     */
    private boolean checaIntentExtras(Intent intent) {
        // trata tipo específico
        // Corrida aceita
        if (intent.hasExtra(Notificacao.KEY_TIPO)){
            // The type chooses the route: an accepted ride opens CorridaActivity, a finished ride
            // opens the rating screen, and other types only show their message. The method returns
            // true when it fully handled the notification.
            String notificacao_tipo = intent.getStringExtra(Notificacao.KEY_TIPO);

            if (notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_ACEITA)) {
                // All extras are copied so CorridaActivity receives the same notification payload.
                Intent corridaIntent = new Intent(this, CorridaActivity.class);
                corridaIntent.putExtras(intent.getExtras());
                startActivity(corridaIntent);
                return true;
            } else if (notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_MT_FINALIZADA) ) {
                Intent intentAvaliacao = new Intent(this, AvaliarClienteActivity.class);
                // A missing ride payload becomes an empty string, which the check below reports as
                // an invalid ride.
                String corrida_json = intent.hasExtra(Notificacao.KEY_OBJ) ? intent.getStringExtra(Notificacao.KEY_OBJ) : "";
                if(corrida_json.isEmpty()){
                    showErrorSnackbar("Corrida inválida");
                    return true;
                }

                Corrida corrida = Corrida.parse(corrida_json);
                // An id of -1 counts as an unparsed ride, as does a null result from
                // Corrida.parse.
                if(corrida == null || corrida.getId() == -1L) {
                    showErrorSnackbar("Solicitação inválida");
                    return true;
                }
                intentAvaliacao.putExtra("idCorrida", corrida.getId());
                intentAvaliacao.putExtra("idCliente", UserProfileManager.getUserID(this));
                intentAvaliacao.putExtra("idTaxista", corrida.getPiloto().getId());
                intentAvaliacao.putExtra("nomePiloto", corrida.getPiloto().getFirstName()+" "+corrida.getPiloto().getLastName());
                // The ride's registration time is formatted as "yyyy-MM-dd HH:mm" in the device
                // locale before it is passed to the rating screen.
                intentAvaliacao.putExtra("timeCorrida", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(corrida.getDataDeCadastro()));
                intentAvaliacao.putExtra("pilotoFoto", corrida.getPiloto().getImagem());
                startActivity(intentAvaliacao);
                return true;
            } else {
                // verifica tipo genérico
                String msg = intent.hasExtra(Notificacao.KEY_MSG) ? intent.getStringExtra(Notificacao.KEY_MSG) : "";
                // A notification of another type with no message shows nothing here and returns
                // false, so the caller notifies the user instead.
                if (!msg.isEmpty()) {
                    // Tipo de mensagem sucesso ou erro
                    if (notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_MT_CANCELADA) || notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_SEM_TAXISTA)) {
                        // A cancelled ride or a ride with no driver returns the rider to
                        // requesting: the error is shown and the request button is re-armed.
                        showErrorSnackbar(msg);
                        initSolicitarCorridaButton();
                        return true;
                    } else {
                        // Any other type only shows an info snackbar and still falls through to
                        // return false.
                        showInfoSnackbar(msg);
                    }
                }
            }
        }
        return false;
    }


    /**
     * Shows the request button and replaces its click handler; the handler reads the origin fields
     * at click time, not when it is attached.
     */
    private void initSolicitarCorridaButton() {
        bt_solicitar_corrida.setVisibility(View.VISIBLE);
        bt_solicitar_corrida.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checa conexão com internet
                if (
                        !(ConnectionUtils.isOnline(MapaActivity.this, MapaActivity.this))
                ) {
                    showErrorSnackbar("No momento você está sem internet");
                } else {
                    // SOLICITAR CORRIDA
                    String str_latlng = mOrigemGeolocation.latitude+","+mOrigemGeolocation.longitude;
                    // The origin travels as "latitude,longitude"; a target of -23.5, -46.6 is sent
                    // as "-23.5,-46.6".
                    Intent corridaIntent = new Intent(MapaActivity.this, ConfirmarCorridaActivity.class);
                    corridaIntent.putExtra("origem_address", mAddressView.getText().toString());
                    corridaIntent.putExtra("origem_geolocation", str_latlng);
                    // Null parts are sent as empty strings, so ConfirmarCorridaActivity always
                    // gets a string for each key.
                    corridaIntent.putExtra("origem_pais", (mOrigemPais != null ? mOrigemPais : ""));
                    corridaIntent.putExtra("origem_estado", (mOrigemEstado != null ? mOrigemEstado : ""));
                    corridaIntent.putExtra("origem_cidade", (mOrigemCidade != null ? mOrigemCidade : ""));
                    corridaIntent.putExtra("origem_bairro", (mOrigemBairro != null ? mOrigemBairro : ""));
                    corridaIntent.putExtra("origem_rua", (mOrigemRua != null ? mOrigemRua : ""));
                    startActivity(corridaIntent);
                }
            }
        });
    }
    /*
    *   LAT/LNG SHARED PREFERENCES
    */

    protected LatLng getLastSavedPosition() {
        // Returns the stored position only when both coordinates exist; otherwise it returns null
        // and the caller falls back.
        SharedPreferences prefs = getSharedPreferences(MapaConfig.PREFS_MAPA, Context.MODE_PRIVATE);
        if (prefs.contains(MapaConfig.PREFS_FIELD_LAST_LATITUDE) && prefs.contains(MapaConfig.PREFS_FIELD_LAST_LONGITUDE)) {
            // SharedPreferences has no double type, so coordinates are stored as their raw bits in
            // a long; doubleToLongBits followed by longBitsToDouble gives back the exact double.
            double latitude = Double.longBitsToDouble(
                    prefs.getLong(MapaConfig.PREFS_FIELD_LAST_LATITUDE, 0));
            double longitude = Double.longBitsToDouble(
                    prefs.getLong(MapaConfig.PREFS_FIELD_LAST_LONGITUDE, 0));
            Log.d(">> getLastSavedPosition", "latlng: " + latitude + ", " + longitude);
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    /**
     * Saves both coordinates in one editor transaction and returns false without writing for a
     * null position.
     */
    protected boolean saveLastPosition(LatLng newPos) {
        if (newPos != null) {
            Log.d(">> saveLastPosition", "latlng: " + newPos.latitude + ", " + newPos.longitude);
            SharedPreferences prefs =getSharedPreferences(MapaConfig.PREFS_MAPA, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(MapaConfig.PREFS_FIELD_LAST_LATITUDE, Double.doubleToLongBits(newPos.latitude));
            editor.putLong(MapaConfig.PREFS_FIELD_LAST_LONGITUDE, Double.doubleToLongBits(newPos.longitude));
            // apply() writes asynchronously, so a read soon after may still see the previous
            // position.
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Chooses the start position in order: the saved position, then the fused provider's last fix
     * (which is also saved), then MapaConfig.DEFAULT_LOCATION with its own zoom.
     */
    protected void centerOnUserPosition() {
        LatLng userPos = getLastSavedPosition();
        int zoom = MapaConfig.DEFAULT_ZOOM;
        // Tenta primeiro usando a posição que ja esta salva nas preferencias
        if (userPos == null) {
            // Tenta obter a ultima posição obtida
            mLastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
            // A null last fix means no position is known yet, so the default location is used with
            // the zoom for an unknown position.
            if (mLastLocation != null) {
                userPos = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                saveLastPosition(userPos);
            } else {
                // Define a posição padrão
                userPos = MapaConfig.DEFAULT_LOCATION;
                zoom = MapaConfig.DEFAULT_ZOOM_UNKNOW_POSITION;
            }
        }
        Log.d(">> centerOnUserPosition", "latlng: " + userPos.latitude + ", " + userPos.longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(userPos)
                .zoom(zoom)
                .build();
        // This animation fires onCameraChange, which starts the first address lookup.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Repeated fixes are ignored; a new fix is saved and only moves the camera when the user has
     * left the visible area, so a pickup spot chosen within view is not undone.
     */
    @Override
    protected void handleNewLocation(Location location) {
        Log.d("MAPA NEW LOCATION", location.toString());
        if (mLastLocation != null && mLastLocation.equals(location)) {
            Log.d("MAPA NEW LOCATION", "-- Same location --");
        } else {
            mLastLocation = location;
            LatLng userPos = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            saveLastPosition(userPos);

            // The test uses what is on screen now, so an old fix that is still visible leaves the
            // camera where the user put it.
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            if (!bounds.contains(userPos)) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(userPos)
                        .zoom(MapaConfig.DEFAULT_ZOOM)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Turns on the my-location layer and its button once the permission exists; calling it before
     * the map is ready would fail on a null mMap.
     */
    @Override
    protected void onPermissionAccessLocationGranted() {
        super.onPermissionAccessLocationGranted();
        // Ativa a camada e o botão de localização do usuário
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

    }

    /**
     * Only success is reported here; a failed change shows nothing from this method.
     */
    @Override
    public void callbackChangePassword(boolean success, String msg) {
        if (success) {
            showInfoSnackbar("Senha alterada com sucesso");
        }
    }


    /*---------------------------------
      ------------ MENU ---------------
     ---------------------------------*/
    protected void initMenu() {
        // The toolbar must become the action bar before the drawer toggle is attached to it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        refreshMenuUserInfo();
    }

    /**
     * Sets up the drawer listener and checked item, then fills the header from the stored profile;
     * it runs at start and again after the profile is edited.
     */
    public void refreshMenuUserInfo() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.menu_item_mapa);

        // Busca informações do usuário
        if (menu_header_layout == null) {
            // The header is inflated only once and then reused, so refreshing does not stack extra
            // headers.
            menu_header_layout = navigationView.inflateHeaderView(R.layout.nav_header_corridas_realizadas);
        }
        SimpleDraweeView menu_image = (SimpleDraweeView) menu_header_layout.findViewById(R.id.nav_header_user_image);
        UserProfile userProfile = UserProfileManager.getUserProfile(this);
        // With no stored profile the header keeps whatever it showed before.
        if (userProfile != null) {
            // Imagem
            if (userProfile.getThumbnail() != null &&  !userProfile.getThumbnail().isEmpty()) {
                // The stored thumbnail is a path appended to a fixed host to build the image URI.
                Uri imageUri = Uri.parse("http://rides.example" + userProfile.getThumbnail());
                Log.d("Thumbnail", imageUri.toString());
                menu_image.setImageURI(imageUri);
            }

            // Nome e email
            TextView nomeTextView = (TextView) menu_header_layout.findViewById(R.id.nav_header_username);
            nomeTextView.setText(userProfile.getUsuario().getSocialName());

            TextView emailTextView = (TextView) menu_header_layout.findViewById(R.id.nav_header_email);
            emailTextView.setText(userProfile.getUsuario().getEmail());
        }
    }

    /**
     * All items, logout included, are blocked while offline; the drawer is closed and the
     * selection consumed in every case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Verifica conexão com internet
        if (
                !(ConnectionUtils.isOnline(this, this))
        ) {
            showErrorSnackbar("No momento você está sem internet");
        } else {
            if (id == R.id.menu_item_mapa) {
                // Já está no mapa
            } else if (id == R.id.corridas_realizadas) {
                Intent intent = new Intent(this, CorridaListActivity.class);
                startActivity(intent);
                // The list screen replaces this one, so the map activity is finished rather than
                // kept on the back stack.
                finish();
            } else if (id == R.id.editar_perfil) {
                Intent editarPerfil = new Intent(this, PerfilUsuarioActivity.class);
                // The header is refreshed only when this request returns RESULT_OK.
                startActivityForResult(editarPerfil, RESULT_EDITAR_PERFIL);
            } else if (id == R.id.trocar_senha) {
                // Build the change password layout
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                // Obtem o XML como um objeto
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new dialog view is inflated on each selection and replaces the stored one, so
                // the save listener reads the dialog currently shown.
                layout = inflater.inflate(R.layout.activity_trocar_senha, null);
                // seta a view no AlertDialog Builder
                alertBuilder.setView(layout);

                // Configura botões
                final AlertDialog dialog = alertBuilder.create();

                // Salvar
                Button save = (Button) layout.findViewById(R.id.userSavePasswordButton);
                save.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        EditText oldPass = ((EditText) layout.findViewById(R.id.changePasswordOld));
                        EditText newPass = ((EditText) layout.findViewById(R.id.changePasswordNew));
                        EditText confirmPass = ((EditText) layout.findViewById(R.id.changePasswordConfirm));
                        // If any field is empty the error is always placed on the old-password
                        // field, whichever field is actually blank.
                        if (
                                oldPass.getText().toString().isEmpty()
                                        || newPass.getText().toString().isEmpty()
                                        || confirmPass.getText().toString().isEmpty()
                                ) {
                            oldPass.setError("Todos os campos são obrigatórios");
                            oldPass.requestFocus();
                            oldPass.setFocusable(true);
                        } else {
                            // New and confirmation passwords must match exactly before anything is
                            // sent.
                            if (!newPass.getText().toString().equals(confirmPass.getText().toString())) {
                                newPass.setError("Novas senhas não coincidem");
                                newPass.requestFocus();
                                newPass.setFocusable(true);
                            } else {
                                // The result arrives later through callbackChangePassword, because
                                // this activity is passed as the listener; the dialog closes
                                // without waiting for it.
                                LoginHmac.changePassword(MapaActivity.this, oldPass.getText().toString(),
                                        newPass.getText().toString(), MapaActivity.this);
                                // Fechar o layout
                                dialog.dismiss();
                            }
                        }
                    }
                });

                // Cancelar
                Button cancel = (Button) layout.findViewById(R.id.userCancelButton);
                cancel.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Fechar o layout
                        dialog.dismiss();
                    }

                });

                // Ativa view
                dialog.setCanceledOnTouchOutside(false);
                // The dialog can only be closed with its own buttons, because touches outside it
                // are ignored.
                dialog.show();
            } else if (id == R.id.logout) {
                // Apenas MyLocationBase traz a acao
                super.actionLogout();
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with the profile request code refreshes the header; any other
        // result is ignored.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case RESULT_EDITAR_PERFIL:
                    refreshMenuUserInfo();
                    break;
            }
        }
    }
}
