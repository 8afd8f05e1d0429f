/*
 * Stand-in for Google Maps' MapView (play-services-maps). The real Maps SDK needs Google Play
 * services and a host, and renders map tiles; its one served build is on AndroidX, which the
 * app's support-library fragments can't host. This view draws a plain light background with a
 * dot for each marker, and stands in for the map's gestures: a drag moves the camera so the map
 * follows the finger, a tap (down and up without moving past the touch slop) is a map click at
 * that point. With all gestures disabled it ignores touches.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        markerPaint.setColor(Color.rgb(0xD0, 0x30, 0x30));
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        setWillNotDraw(false);
    }

    /**
     * The real view must be given its host's onCreate; the stand-in keeps no saved state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Calls back with the map from the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // There is no main-thread check: the real getMapAsync throws when not called on the main
        // thread, while this one posts from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            canvas.drawCircle(map.toScreenX(marker.getPosition().longitude),
                    map.toScreenY(marker.getPosition().latitude), radius, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.gesturesEnabled()) {
            return false;
        }
        // Only the first pointer is followed, so pinch zoom, double-tap zoom, flings, rotation and
        // tilt, which the real map handles, do nothing here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.drag(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    map.click(event.getX(), event.getY());
                } else if (event.getX() != lastX || event.getY() != lastY) {
                    map.drag(event.getX() - lastX, event.getY() - lastY);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }
}
