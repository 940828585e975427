/*
 * Callback that receives the parsed address map, or null when geocoding fails.
 */
package com.veltaren.motolive.utils.mapa;

import java.util.Map;

public interface GeocoderGetAddressComponentsListener {
    void onGeocoderCompleted(Map<String, String> formattedAdress);
}
