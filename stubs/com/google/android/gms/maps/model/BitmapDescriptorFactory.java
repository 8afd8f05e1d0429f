/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps). The real Maps SDK needs
 * Google Play services and a host, and renders map tiles; its one served build is on AndroidX,
 * which the app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The resource id is ignored and nothing is loaded, whereas the real factory throws if Maps
     * has not been initialized first.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
