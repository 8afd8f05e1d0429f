/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps). The real Maps SDK needs
 * Google Play services and a host, and renders map tiles; its one served build is on AndroidX,
 * which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
