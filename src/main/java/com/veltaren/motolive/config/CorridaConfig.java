/*
 * Shared settings for rides: the preferences file name and the keys for the stored ride id and
 * status, plus a 2000 ms delay. Its singleton instance holds no state.
 */
package com.veltaren.motolive.config;

/**
 * Configuracoes da corrida
 */
public class CorridaConfig {

    public static final String PREFS_CORRIDA = "corridaprefs";
    public static final String PREFS_FIELD_CORRIDA_ID = "corrida_id";
    public static final String PREFS_FIELD_STATUS = "status";

    /**
     * Milliseconds, so 2000L is two seconds.
     */
    public static final long GO_BACK_DELAY = 2000L;

    /**
     * Singleton
     */
    private static CorridaConfig ourInstance = new CorridaConfig();

    public static CorridaConfig getInstance() {
        return ourInstance;
    }

    private CorridaConfig() {
    }
}
