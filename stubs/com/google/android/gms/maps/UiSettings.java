/*
 * Stand-in for Google Maps' UiSettings (play-services-maps): the four settings the app sets. The
 * stand-in map draws no controls; only the gestures setting changes what its view does. The real
 * Maps SDK needs Google Play services and a host, and renders map tiles; its one served build is
 * on AndroidX, which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps;

/**
 * This stub has no getters such as isCompassEnabled, unlike the real UiSettings, and holds only
 * four of its settings.
 */
public final class UiSettings {

    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;
    boolean myLocationButtonEnabled = true;
    /** When false, the map view ignores drags and taps. */
    boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
