/*
 * Stand-in for Google Maps' Marker (play-services-maps). The real Maps SDK needs Google Play
 * services and a host, and renders map tiles; its one served build is on AndroidX, which the
 * app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    /**
     * This is fixed at creation; the real Marker can be moved with setPosition, which this stub
     * lacks.
     */
    private final LatLng position;
    private final List<Marker> markers;
    private final View mapView;

    /**
     * Made by GoogleMap.addMarker (the real class is made from the SDK's internal delegate).
     *
     * @param options the options the marker was added with
     * @param markers the map's list of markers, which holds this one until it is removed
     * @param mapView the view that draws the map, redrawn on removal
     */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.position = options.getPosition();
        this.markers = markers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
