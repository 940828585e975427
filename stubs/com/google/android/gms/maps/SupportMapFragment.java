/*
 * Stand-in for Google Play services' SupportMapFragment (the map renderer needs the Play services
 * app): shows a plain area where the map would be and hands its GoogleMap to the callback on the
 * main looper, as the real one does once the map is ready.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.veltaren.motolive.R;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;
    private View mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new FrameLayout(inflater.getContext());
        mMapView.setBackgroundResource(R.color.map_placeholder);
        return mMapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mMap == null) {
                    mMap = new GoogleMap(mMapView);
                }
                callback.onMapReady(mMap);
            }
        });
    }
}
