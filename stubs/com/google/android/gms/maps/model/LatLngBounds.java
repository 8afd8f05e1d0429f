/*
 * Stand-in for Google Maps' LatLngBounds (play-services-maps). The real Maps SDK needs Google Play
 * services and a host, and renders map tiles; its one served build is on AndroidX, which the
 * app's support-library fragments can't host.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check is made that northeast lies north of southwest; the real constructor throws
        // IllegalArgumentException in that case.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Builds the smallest bounds holding every included point (plain minimum and maximum; points
     * across the 180th meridian are not joined the short way round as the real builder does).
     */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
