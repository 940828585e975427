package com.veltaren.motolive;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder in tests: it answers from the addresses a test gives it (none by default),
 * the nearest within 1 km for a position and those whose line holds the text for a name.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    static final List<Address> KNOWN = new ArrayList<>();
    /** Whether the last lookup by name ran on the UI thread, where a network call would block. */
    static volatile boolean nameLookupOnMainThread;

    static Address address(String line, double lat, double lng, String road, String neighborhood, String city) {
        Address address = new Address(new Locale("pt", "BR"));
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setThoroughfare(road);
        address.setSubLocality(neighborhood);
        address.setLocality(city);
        address.setAdminArea("Bahia");
        address.setCountryName("Brasil");
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (Address address : KNOWN) {
            float[] meters = new float[1];
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), meters);
            if (meters[0] <= 1000 && found.size() < maxResults) found.add(address);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        nameLookupOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        List<Address> found = new ArrayList<>();
        for (Address address : KNOWN) {
            if (address.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))
                    && found.size() < maxResults) {
                found.add(address);
            }
        }
        return found;
    }
}
