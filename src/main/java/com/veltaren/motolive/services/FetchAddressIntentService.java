package com.veltaren.motolive.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.veltaren.motolive.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Also used as the worker thread name by the no-argument constructor.
     */
    private static final String TAG = "FetchAddressService";

    /**
     * The receiver where results are forwarded from this service.
     */
    protected ResultReceiver mReceiver;

    /**
     * The fetched address.
     */
    public static final String RESULT_DATA_KEY = "com.veltaren.motolive.locationaddress.RESULT_DATA_KEY";

    /**
     * These keys are set only in the bundle sent with SUCCESS_RESULT. Their values may be null
     * when the Geocoder has no such field.
     */
    public static final String RESULT_CITY = "city";
    public static final String RESULT_COUNTRY = "country";
    public static final String RESULT_STATE = "state";
    public static final String RESULT_NEIGHBORHOOD = "neighborhood";
    public static final String RESULT_ROAD = "road";
    public static final String RESULT_POSTAL_CODE = "postalcode";

    /**
     * The status of the request, whether or not it finished in success or failure.
     */
    public static final int SUCCESS_RESULT = 0;
    /**
     * Sent with a bundle that holds only RESULT_DATA_KEY, carrying the error text.
     */
    public static final int FAILURE_RESULT = 1;

    /**
     * The receiver where results are forwarded from this service (ResultReceiver).
     */
    public static final String RECEIVER = "com.veltaren.motolive.locationaddress.RECEIVER";

    /**
     * The package name for the intent.
     */
    public static final String PACKAGE_NAME = "com.veltaren.motolive.locationaddress";

    /**
     * The position on bundle class, lat/lng.
     */
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public FetchAddressIntentService(String name) {
        super(name);
    }

    /**
     * The platform instantiates a manifest-declared service through this no-argument constructor.
     */
    public FetchAddressIntentService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking Geocoder call
     * is allowed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String errorMessage = "";

        // Get the receiver passed to this service through an extra.
        mReceiver = intent.getParcelableExtra(RECEIVER);

        // Check if receiver was properly registered.
        if(mReceiver == null) {
            // With no receiver there is nowhere to deliver a result, so the request is dropped
            // without a reply.
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        LatLng location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);

        // Check if the location was sent through the bundle
        if(location == null) {
            errorMessage = getString(R.string.geocoder_no_location_data_provided);
            Log.wtf(TAG, errorMessage);
            deliverResultToReceiver(FAILURE_RESULT, errorMessage);
            return;
        }

        // Assign the address value based on the provided location
        List<Address> addresses = null;

        // Both catch blocks leave addresses null and set errorMessage. The empty check below then
        // reports that message instead of the generic one.
        try {
            // Request address to Geocoder Google Service
            addresses = geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,
                    1); // Limiting the number of addresses
        } catch (IOException ioException) {
            // Failures with Google Services
            errorMessage = getString(R.string.geocoder_service_not_available);
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Illegal Argument possibly Invalid Location Used
            errorMessage = getString(R.string.geocoder_invalid_lat_long_used);
            Log.e(TAG, errorMessage + ". " +
                    "Latitude = " + location.latitude +
                    ", Longitude = " + location.longitude,
                    illegalArgumentException);
        }

        // Analyze if the Geocoder could fetch any address... otherwise error
        if(addresses == null || addresses.size() == 0) {
            // Only a call that succeeded but matched nothing gets the "no address found" text. A
            // caught exception keeps its own message.
            if(errorMessage.isEmpty()) {
                errorMessage = getString(R.string.geocoder_no_address_found);
                Log.e(TAG, errorMessage);
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // getMaxAddressLineIndex returns -1 when there are no lines. The loop then adds
            // nothing and RESULT_DATA_KEY becomes an empty string.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            Log.i(TAG, getString(R.string.geocoder_address_found));

            Bundle bundle = new Bundle();
            // Lines are joined with the platform line separator, so two lines arrive as
            // "line1\nline2".
            bundle.putString(RESULT_DATA_KEY, TextUtils.join(System.getProperty("line.separator"), addressFragments));
            // Falls back to the sub-admin area when the Geocoder gives no locality.
            bundle.putString(RESULT_CITY, (address.getLocality() == null) ? address.getSubAdminArea() : address.getLocality());
            bundle.putString(RESULT_COUNTRY, address.getCountryName());
            bundle.putString(RESULT_STATE, address.getAdminArea());
            bundle.putString(RESULT_NEIGHBORHOOD, address.getSubLocality());
            bundle.putString(RESULT_ROAD, address.getThoroughfare());
            bundle.putString(RESULT_POSTAL_CODE, address.getPostalCode());

            deliverBundleResultToReceiver(SUCCESS_RESULT, bundle);
        }
    }

    /**
     * Delivers a message to the receiver under RESULT_DATA_KEY.
     */
    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        mReceiver.send(resultCode, bundle);
    }

    private void deliverBundleResultToReceiver(int resultCode, Bundle message) {
        mReceiver.send(resultCode, message);
    }
}
