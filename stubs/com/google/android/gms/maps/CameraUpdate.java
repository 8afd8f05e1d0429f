/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps): holds what GoogleMap.moveCamera or
 * animateCamera applies, either a target and zoom or bounds to fit with a padding. The real Maps
 * SDK needs Google Play services and a host, and renders map tiles; its one served build is on
 * AndroidX, which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * These fields are hidden in the real class; here GoogleMap reads them, with target null and
     * zoom 0 for a bounds fit.
     */
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
