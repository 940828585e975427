/*
 * Stand-in for Google Play services' maps: what the camera shows, worked out from its target,
 * its zoom and the size of the map view (256 px tiles, 360 degrees at zoom 0).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion mRegion;

    Projection(CameraPosition camera, int widthPx, int heightPx) {
        double degreesPerPx = 360.0 / (256.0 * Math.pow(2, camera.zoom));
        double halfLng = widthPx * degreesPerPx / 2;
        double halfLat = heightPx * degreesPerPx / 2;
        LatLng c = camera.target;
        mRegion = new VisibleRegion(new LatLngBounds(new LatLng(c.latitude - halfLat, c.longitude - halfLng),
                new LatLng(c.latitude + halfLat, c.longitude + halfLng)));
    }

    public VisibleRegion getVisibleRegion() {
        return mRegion;
    }
}
