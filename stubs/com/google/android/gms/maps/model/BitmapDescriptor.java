/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps): keeps the image a marker was
 * given; the stand-in map draws markers as dots, not with their images. The real Maps SDK needs
 * Google Play services and a host, and renders map tiles; its one served build is on AndroidX,
 * which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** The drawable resource id, or 0 when made from a bitmap. */
    final int resourceId;
    /** The bitmap, or null when made from a resource. */
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
