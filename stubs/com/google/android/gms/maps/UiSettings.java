/*
 * Stand-in for Google Play services' maps: the map's controls and gestures, kept as flags since
 * this stand-in draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled, allGesturesEnabled, zoomControlsEnabled, mapToolbarEnabled, myLocationButtonEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
