/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps): a marker's image, which the
 * stand-in map does not draw (it draws markers as dots). The real Maps SDK needs
 * Google Play services and a host, and renders map tiles; its one served build is on AndroidX,
 * which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
