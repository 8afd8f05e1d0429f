package co.zalretra.hamloo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.zalretra.hamloo.R;

/**
 * CustomActionbar class.
 * <p>
 * a view with custom actionbar xml layout
 * </p>
 *
 */
public class CustomActionbar extends RelativeLayout {

  /**
   * Kept for inflating the child layout in onFinishInflate.
   */
  private Context context;
  private HTextView titleView;
  private ImageView iconView;
  private ImageView menuView;
  /**
   * One instance is shared by the icon and the menu view. It fades from full to half opacity.
   */
  private AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
  /**
   * Constructor.
   *
   * @param context Context.
   */
  public CustomActionbar(Context context) {
    super(context);

    this.context = context;
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs Attributes.
   */
  public CustomActionbar(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs Attributes.
   * @param defStyle Style.
   */
  public CustomActionbar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    this.context = context;

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The child views exist only after this inflation. The setters below dereference null if
    // called before this view's XML inflation finishes.
    View view = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, this, true);
    titleView = (HTextView) view.findViewById(R.id.title);
    iconView = (ImageView) view.findViewById(R.id.icon);
    menuView = (ImageView) view.findViewById(R.id.menu);
  }

  /**
   * Set title.
   */
  public void setTitle(String title) {
    titleView.setText(title);
  }

  /**
   * Set left icon.
   */
  public void setIcon(int resId) {
    iconView.setImageResource(resId);
  }

  /**
   * Set menu icon.
   */
  public void setMenu(int resId) {
    // A resId of 0 means no menu, and GONE also frees the space it took.
    if (resId != 0) {
      menuView.setImageResource(resId);
      menuView.setVisibility(View.VISIBLE);
    } else {
      menuView.setVisibility(View.GONE);
    }
  }

  /**
   * On icon click listener.
   */
  public void setIconOnClickListener(OnClickListener listener) {
    // The fade plays once when the listener is set, not on each click.
    if (fadeAnimation != null) {
      iconView.startAnimation(fadeAnimation);
    }
    iconView.setOnClickListener(listener);
  }

  /**
   * On menu icon click listener.
   */
  public void setMenuOnClickListener(OnClickListener listener) {
    if (fadeAnimation != null) {
      menuView.startAnimation(fadeAnimation);
    }
    menuView.setOnClickListener(listener);
  }
}
