/*
 * Shared settings for the map: the preferences file and keys that store the last latitude and
 * longitude, plus a fallback location, two zoom levels and a delay. Its singleton instance holds
 * no state.
 */
package com.veltaren.motolive.config;

import com.google.android.gms.maps.model.LatLng;

/**
 * Configuracoes do mapa
 */
public class MapaConfig {

    public static final String PREFS_MAPA = "mapaprefs";
    public static final String PREFS_FIELD_LAST_LATITUDE = "last_latitude";
    public static final String PREFS_FIELD_LAST_LONGITUDE = "last_longitude";

    public static final double DEFAULT_LATITUDE = -13.0059432;
    public static final double DEFAULT_LONGITUDE = -38.5092502;
    /**
     * Built from the two constants above so that the coordinate pair and the LatLng always agree.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
    public static final int DEFAULT_ZOOM = 15;
    /**
     * A lower zoom shows a wider area, so 12 (against 15) is used when the position is unknown.
     */
    public static final int DEFAULT_ZOOM_UNKNOW_POSITION = 12;

    /**
     * Milliseconds, so 2000L is two seconds.
     */
    public static final long UPDATE_ADDRESS_DELAY = 2000L;

    /**
     * Singleton
     */
    private static MapaConfig ourInstance = new MapaConfig();
    public static MapaConfig getInstance() {
        return ourInstance;
    }
    private MapaConfig() {
    }
}
