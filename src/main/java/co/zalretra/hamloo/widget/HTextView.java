package co.zalretra.hamloo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;

/**
 * HTextView class.
 * <p>
 * a custom title wrapper with custom typeface
 * </p>
 *
 */
public class HTextView extends TextView {

  /**
   * constructor.
   * @param context Context.
   */
  public HTextView(Context context) {
    super(context);
    applyTypeface();
  }

  /**
   * Constructor.
   * @param context Context.
   * @param attrs Attributes.
   */
  public HTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTypeface();
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs Attributes.
   * @param defStyle Style.
   */
  public HTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyTypeface();
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs Attributes.
   * @param defStyle Style
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public HTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    // This constructor exists only on API 21 and later, hence the TargetApi annotation.
    super(context, attrs, defStyle, defStyleRes);
    applyTypeface();
  }

  /**
   * Called from every constructor so views built in code or from XML get the same font. It is
   * skipped in the layout editor preview.
   */
  private void applyTypeface() {
    if (!isInEditMode()) {
      this.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
    }
  }

  /**
   * Clear default font.
   */
  public void clearTypeface() {
    if (!isInEditMode()) {
      // A null typeface falls back to the platform default.
      this.setTypeface(null);
    }
  }
}
