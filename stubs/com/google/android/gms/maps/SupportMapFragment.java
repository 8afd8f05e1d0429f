/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps, the support-library builds up
 * to 16.x). The real Maps SDK needs Google Play services and a host, and renders map tiles; its
 * one served build is on AndroidX, which the app's support-library fragments can't host. This
 * fragment's view is a stand-in MapView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView mapView;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    /**
     * Only onCreate reaches the MapView here, while the real fragment also passes onResume,
     * onPause, onDestroy, onLowMemory and onSaveInstanceState to its map view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            mapView.getMapAsync(callback);
        }
        pendingCallbacks.clear();
        return mapView;
    }

    /**
     * Calls back with the map from the main looper once this fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            pendingCallbacks.add(callback);
        } else {
            mapView.getMapAsync(callback);
        }
    }
}
