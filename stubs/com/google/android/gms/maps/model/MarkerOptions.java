/*
 * Stand-in for Google Maps' MarkerOptions (play-services-maps): the position only (the stand-in
 * draws every marker as a dot, so the icon is taken and not kept). The real
 * Maps SDK needs Google Play services and a host, and renders map tiles; its one served build is
 * on AndroidX, which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
