/*
 * Builds a Google API client with the location API, connects it on start and disconnects it on
 * stop. On each connection it checks the fine-location permission. Once the permission is granted,
 * either at once or in the permission answer, it starts updates that are passed on to the
 * subclass's handleNewLocation.
 */
package com.veltaren.motolive.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

/**
 * Base for screens that follow the user's location. Once the client is connected and the
 * location permission is granted, location updates reach handleNewLocation.
 */
public abstract class MyLocationBaseActivity extends MyBaseActivity
        implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Tags the permission request so onRequestPermissionsResult ignores answers to other requests.
     */
    private static final int PERMISSION_ACCESS_LOCATION_REQUEST_CODE = 45;
    private static final long LOCATION_UPDATE_INTERVAL = 10000L;

    protected GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The connection is reported on the main looper, after onMapReady that subclasses queue
        // in onCreate, so the map is set when onPermissionAccessLocationGranted runs.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Updates are removed while the client is still connected, before disconnect; the next
        // onStart connects again and requests them anew.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs on every connect, so after each stop and start the permission is checked again and
        // updates are requested again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            onPermissionAccessLocationGranted();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_ACCESS_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled. The isConnected check covers a
        // client that disconnected in onStop while the permission dialog was up; the next
        // onConnected then finds the permission granted.
        if (requestCode == PERMISSION_ACCESS_LOCATION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mGoogleApiClient.isConnected()) {
            onPermissionAccessLocationGranted();
        }
    }

    /**
     * Starts the location updates. Subclasses that override it call super.
     */
    protected void onPermissionAccessLocationGranted() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LOCATION_UPDATE_INTERVAL, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        handleNewLocation(location);
    }

    protected abstract void handleNewLocation(Location location);
}
