/*
 * Places the map view inside a TouchInterceptLayout so touches on the map can be reported to a
 * listener.
 */
package co.zalretra.hamloo.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * TouchableMapFragment.java
 *
 */
public class TouchableMapFragment extends SupportMapFragment {

  private TouchInterceptLayout touchLayout;
  private View contentView;

  /**
   * Set touch listener.
   *
   * @param touchListener Touch listener.
   */
  public void setTouchListener(TouchInterceptLayout.TouchListener touchListener) {
    // touchLayout exists only after onCreateView, so the listener must be set once the view is
    // created.
    touchLayout.setTouchListener(touchListener);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater,
                           ViewGroup viewGroup,
                           Bundle bundle) {
    contentView = super.onCreateView(layoutInflater, viewGroup, bundle);
    touchLayout = new TouchInterceptLayout(getActivity());
    touchLayout.addView(contentView);

    return touchLayout;
  }

  @Override
  public View getView() {
    // Returns the map's own view rather than the wrapping layout that was returned from
    // onCreateView.
    return contentView;
  }
}
