/*
 * Callback that receives the looked-up coordinates, or null when the lookup fails.
 */
package com.veltaren.motolive.utils.mapa;

import com.google.android.gms.maps.model.LatLng;

public interface GeocoderGetLatLngListener {
    void onGeocoderCompleted(LatLng latLng);
}
