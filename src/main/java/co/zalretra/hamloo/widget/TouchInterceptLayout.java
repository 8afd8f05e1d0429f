/*
 * Wraps content in a FrameLayout that tells one optional listener when a touch goes down and up,
 * then passes every event on unchanged.
 */
package co.zalretra.hamloo.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * TouchInterceptLayout.java
 *
 */
public class TouchInterceptLayout extends FrameLayout {

  private TouchListener touchListener;

  /**
   * Constructor.
   *
   * @param context Context.
   */
  public TouchInterceptLayout(Context context) {
    super(context);
  }

  /**
   * Set touch listener.
   *
   * @param touchListener Touch listener.
   */
  public void setTouchListener(TouchListener touchListener) {
    this.touchListener = touchListener;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent motionEvent) {
    switch (motionEvent.getAction()) {
      // Only ACTION_DOWN and ACTION_UP are reported; moves, cancels and extra-finger events
      // produce no callback.
      case MotionEvent.ACTION_DOWN:
        if (touchListener != null) {
          touchListener.onTouchDown();
        }
        break;
      case MotionEvent.ACTION_UP:
        if (touchListener != null) {
          touchListener.onTouchUp();
        }
        break;
    }
    // Events are always passed on, so the wrapped views still get the whole gesture.
    return super.dispatchTouchEvent(motionEvent);
  }

  public interface TouchListener {
    void onTouchDown();

    void onTouchUp();
  }
}
