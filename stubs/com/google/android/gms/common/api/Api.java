/*
 * Stand-in for Google Play services (a host program this machine can't have): names an API that
 * a GoogleApiClient connects to.
 */
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
