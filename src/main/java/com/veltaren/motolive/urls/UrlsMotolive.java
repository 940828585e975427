/*
 * Holds the server endpoint URLs for rides and ratings; the request and cancel URLs append a path
 * segment to the ride base URL.
 */
package com.veltaren.motolive.urls;

public class UrlsMotolive {
    public static final String CORRIDA = "https://app-server.example/api/v1/corrida/";
    public static final String SOLICITARCORRIDA = UrlsMotolive.CORRIDA+"solicitarcorrida/";
    public static final String CANCELARCORRIDA = UrlsMotolive.CORRIDA+"uscancelarcorrida/";
    public static final String AVALIARCLIENTE = "https://app-server.example/api/v1/avaliacao/";

    public static final String CORRIDA_RESOURCENAME = "corrida/";
}
