/*
 * Stand-in for Google Maps' MarkerOptions (play-services-maps): position and icon only. The real
 * Maps SDK needs Google Play services and a host, and renders map tiles; its one served build is
 * on AndroidX, which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
