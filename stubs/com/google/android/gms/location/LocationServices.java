/*
 * Stand-in for Google Play services' location API (the Play services app can't be had here):
 * the fused provider hands on to Android's LocationManager, GPS first, then network.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationServices() {
    }

    @SuppressLint("MissingPermission")
    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Returns the first non-null fix in GPS-then-network order, not the newest, while the
         * fused provider in Play services picks its best recent location from all sources.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            for (String provider : PROVIDERS) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) return location;
            }
            return null;
        }

        /**
         * Takes a bare interval where Play services takes a LocationRequest, and asks every
         * present provider at once, so a listener may get both GPS and network fixes.
         */
        public void requestLocationUpdates(GoogleApiClient client, long intervalMillis, final LocationListener listener) {
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            removeLocationUpdates(client, listener);
            mListeners.put(listener, forward);
            LocationManager lm = manager(client);
            for (String provider : PROVIDERS) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, intervalMillis, 0, forward, Looper.getMainLooper());
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = mListeners.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
        }
    }
}
