/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps). The real Maps SDK needs Google Play
 * services and a host, and renders map tiles; its one served build is on AndroidX, which the
 * app's support-library fragments can't host. This map renders no tiles but keeps real state:
 * the camera (target and zoom), the markers, the ui settings, the map type and the device's
 * location from its LocationManager. Its MapView turns drags into camera moves and taps into map
 * clicks through a simple linear projection around the camera target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** The largest zoom, as on the real map; a bounds of one point is shown at this zoom. */
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2.0f);
    private int mapType = MAP_TYPE_NORMAL;
    private Location myLocation;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    /**
     * @param view the view that shows this map; its size is the map's size in pixels
     */
    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Applies the update at once and reports the new position to the camera-change listener.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            // The zoom is kept as given, even above MAX_ZOOM or below zero, where the real map
            // clamps it to its minimum and maximum zoom levels.
            cameraPosition = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        } else {
            cameraPosition = fitBounds(update.bounds, update.padding);
        }
        view.invalidate();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /**
     * The stand-in does not animate: the camera moves at once, as with moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void setMapType(int type) {
        // The type is only stored and changes nothing drawn, where the real map switches its
        // tiles.
        mapType = type;
    }

    /**
     * Enabling takes the last known GPS or network location at once (delivered to the
     * my-location listener from the main looper) and asks the device's LocationManager for
     * updates on the main looper. Without a location permission there is no location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager =
                (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            locationManager.removeUpdates(locationListener);
            myLocation = null;
            return;
        }
        try {
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown == null) {
                lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    locationListener, Looper.getMainLooper());
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                    locationListener, Looper.getMainLooper());
            if (lastKnown != null) {
                final Location location = lastKnown;
                myLocation = location;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationListener.onLocationChanged(location);
                    }
                });
            }
        } catch (SecurityException e) {
            // Without a location permission the real map throws this SecurityException to the
            // caller; here it is only printed and myLocation stays as it was.
            e.printStackTrace();
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /**
     * The callback runs once, from the main looper, when the map's view has been laid out (at
     * once if it already has).
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        // The real callback waits until the map's tiles have rendered; here layout alone counts.
        if (view.isLaidOut()) {
            postMapLoaded();
        }
    }

    // Used by MapView

    /** Called by the map's view after each layout. */
    void onLayout() {
        if (onMapLoadedCallback != null) {
            postMapLoaded();
        }
    }

    boolean gesturesEnabled() {
        return uiSettings.allGesturesEnabled;
    }

    /** Reports a tap at the given view pixel to the map-click listener. */
    void click(float x, float y) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** Moves the camera so that the map follows a finger dragged by (dx, dy) pixels. */
    void drag(float dx, float dy) {
        LatLng target = fromScreen(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy);
        moveCamera(CameraUpdateFactory.newLatLngZoom(target, cameraPosition.zoom));
    }

    /** The point at a view pixel: linear around the camera target, which is at the centre. */
    LatLng fromScreen(float x, float y) {
        double degrees = degreesPerPixel(cameraPosition.zoom);
        return new LatLng(cameraPosition.target.latitude - (y - view.getHeight() / 2f) * degrees,
                cameraPosition.target.longitude + (x - view.getWidth() / 2f) * degrees);
    }

    /** The view pixel x of a longitude. */
    float toScreenX(double longitude) {
        return (float) (view.getWidth() / 2f
                + (longitude - cameraPosition.target.longitude) / degreesPerPixel(cameraPosition.zoom));
    }

    /** The view pixel y of a latitude. */
    float toScreenY(double latitude) {
        return (float) (view.getHeight() / 2f
                - (latitude - cameraPosition.target.latitude) / degreesPerPixel(cameraPosition.zoom));
    }

    // Inner methods

    /** Degrees (of longitude, and here of latitude too) per pixel: 360 / (256 * 2^zoom). */
    private static double degreesPerPixel(float zoom) {
        // The real map projects latitude by Web Mercator, so this linear scale matches it only
        // near the equator.
        return 360.0 / (256.0 * Math.pow(2.0, zoom));
    }

    /** The centre of the bounds, at the largest zoom at which both spans fit inside the padding. */
    private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        // Bounds that cross the 180th meridian, with the southwest longitude above the northeast
        // one, give a negative span and a centre on the far side of the globe, where the real map
        // fits the wrapped span.
        LatLng target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        // A zero-sized view counts as one pixel, so a fit before layout gives zoom 0 instead of an
        // exception: a 10 degree span over 1 pixel gives log2(360 / 2560), below 0.
        double width = Math.max(view.getWidth() - 2 * padding, 1);
        double height = Math.max(view.getHeight() - 2 * padding, 1);
        double degrees = Math.max(
                (bounds.northeast.longitude - bounds.southwest.longitude) / width,
                (bounds.northeast.latitude - bounds.southwest.latitude) / height);
        float zoom = MAX_ZOOM;
        if (degrees > 0) {
            zoom = (float) Math.min(MAX_ZOOM,
                    Math.max(0, Math.log(360.0 / (256.0 * degrees)) / Math.log(2)));
        }
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    private void postMapLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = onMapLoadedCallback;
                onMapLoadedCallback = null;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }
}
