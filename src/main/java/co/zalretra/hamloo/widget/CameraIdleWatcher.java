/*
 * Turns a map's camera-change callbacks and touch down/up events into onGestureStart,
 * onGestureEnd, onMove and onIdle. A camera change or touch-up captures the camera position and
 * schedules a check 500 ms later, which reports idle only if the camera still equals that capture.
 * Touch-down cancels any pending check, and camera changes schedule none until touch-up, so idle
 * is never reported mid-gesture.
 */
package co.zalretra.hamloo.widget;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Timer;
import java.util.TimerTask;

/**
 * CameraIdleWatcher.java
 *
 */
public abstract class CameraIdleWatcher {

  private Activity activity;
  private CameraPosition lastPosition;
  /**
   * Holds the one pending idle check; a new Timer is built per check because a cancelled Timer
   * accepts no further tasks.
   */
  private Timer idleTimer;
  private GoogleMap map;
  private boolean touching = false;
  /**
   * Starts false, so onMove fires only after an onIdle has been reported.
   */
  private boolean idle = false;

  /**
   * Constructor.
   *
   * @param map             Map.
   * @param touchableMapFragment Touchable map fragment.
   * @param activity        Activity.
   */
  public CameraIdleWatcher(GoogleMap map,
                           TouchableMapFragment touchableMapFragment,
                           Activity activity) {
    this.map = map;
    this.activity = activity;

    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition cameraPosition) {
        markMoving();

        if (!touching) {
          scheduleIdleCheck();
        }
      }
    });

    touchableMapFragment.setTouchListener(new TouchInterceptLayout.TouchListener() {
      @Override
      public void onTouchDown() {
        beginGesture();
        markMoving();
      }

      @Override
      public void onTouchUp() {
        endGesture();
        scheduleIdleCheck();
      }
    });
  }

  // Inner methods

  private void captureCameraPosition() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        lastPosition = map.getCameraPosition();
      }
    });
  }

  private void scheduleIdleCheck() {
    captureCameraPosition();

    if (idleTimer != null) {
      idleTimer.cancel();
      idleTimer.purge();
    }
    idleTimer = new Timer();
    idleTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The Timer thread doesn't touch the map; the comparison is posted back to the UI
            // thread.
            if (map.getCameraPosition().equals(lastPosition)) {
              markIdle();
            }
          }
        });
      }
    }, 500);
  }

  private synchronized void endGesture() {
    if (touching) {
      touching = false;
      onGestureEnd();
    }
  }

  private void beginGesture() {
    // Only the first touch-down of a gesture cancels the pending check and reports onGestureStart.
    if (!touching) {
      if (idleTimer != null) {
        idleTimer.cancel();
        idleTimer.purge();
      }
      touching = true;
      onGestureStart();
    }
  }

  // Public methods

  /**
   * Mark moving.
   */
  public void markMoving() {
    if (idle) {
      if (idleTimer != null) {
        idleTimer.cancel();
        idleTimer.purge();
      }

      idle = false;
      // Cleared so a check comparing against it can't match until a new position is captured.
      lastPosition = null;
      onMove();
    }
  }

  /**
   * Mark idle.
   */
  public void markIdle() {
    if (!idle) {
      idle = true;
      onIdle();
    }
  }

  // Abstract methods
  public abstract void onGestureStart();

  public abstract void onGestureEnd();

  public abstract void onIdle();

  public abstract void onMove();
}
