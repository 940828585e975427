/*
 * Receives one page of rides and the server-relative path of the next page; CorridasManager passes
 * null and "" when a request fails.
 */
package com.veltaren.motolive.domain.taxi.listeners;

import com.veltaren.motolive.domain.taxi.models.Corrida;

import java.util.ArrayList;

public interface CorridasListener {
    void callbackCorridasList(final ArrayList<Corrida> returnValue, String nextPageUri);
}
