/*
 * Draws a circular progress indicator as a View in one of two modes: a fixed arc showing progress
 * out of max, or a spinner whose arc grows and shrinks while it rotates. The view reads its color,
 * size, mode, stroke width and max from XML attributes, then hands drawing to one of two inner
 * drawables that share its color and stroke width. Each drawable insets its arc by half the stroke
 * from the view bounds given in onSizeChanged. The spinner's animators run only while the view is
 * indeterminate, attached and visible; attach, detach, visibility changes and setIndeterminate
 * start or stop them.
 */
package co.zalretra.hamloo.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import co.zalretra.hamloo.R;

/**
 * Circular progress bar/spinner to indicate some progress.
 */
public class CircularProgress extends View {

  /**
   * Canvas.drawArc measures angles clockwise from three o'clock, so -90 places the arc's start at
   * the top.
   */
  private static final float START_ANGLE_POINT = -90f;

  private int color;
  private int size;
  private boolean indeterminate;
  private IndeterminateDrawable indeterminateDrawable;
  private StaticArcDrawable staticDrawable;
  /**
   * Set true only after onAttachedToWindow has started the spinner, and false after detach; it
   * gates starts from setIndeterminate and visibility changes.
   */
  private boolean attached;
  /**
   * Stays at 0 or above; setMax turns a negative value into 0.
   */
  private int max;
  private int progress;
  private int borderWidth;
  private int duration;
  /**
   * Lazily built by getArcRectF and then reused.
   */
  private RectF arcRect;

  // Constructor section

  /**
   * Constructor.
   *
   * @param context Context.
   */
  public CircularProgress(Context context) {
    this(context, null);
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs Attributes.
   */
  public CircularProgress(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs Attributes.
   * @param defStyle Style.
   */
  public CircularProgress(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray typedArray
        = context.obtainStyledAttributes(attrs, R.styleable.CircularProgress);
    color = typedArray.getColor(R.styleable.CircularProgress_cp_color,
        getResources().getColor(android.R.color.white));
    // Defaults to 1; values other than 0, 1 or 2 make onMeasure report 0 by 0 when both sides wrap
    // content.
    size = typedArray.getInt(R.styleable.CircularProgress_cp_size, 1);
    indeterminate =
        typedArray.getBoolean(R.styleable.CircularProgress_cp_indeterminate,
            getResources().getBoolean(R.bool.circular_progress_indeterminate));
    borderWidth = typedArray.getDimensionPixelSize(R.styleable.CircularProgress_cp_border_width,
        getResources().getDimensionPixelSize(R.dimen.circular_progress_border_width));
    duration = typedArray.getInteger(R.styleable.CircularProgress_cp_duration,
        200);
    max = typedArray.getInteger(R.styleable.CircularProgress_cp_max,
        getResources().getInteger(R.integer.circular_progress_max));
    // The TypedArray is returned to the pool once every attribute has been read, so it can't be
    // used after this.
    typedArray.recycle();

    // Both drawables are created, so setIndeterminate can switch the mode chosen here.
    indeterminateDrawable = new IndeterminateDrawable(color, borderWidth);
    indeterminateDrawable.setCallback(this);
    staticDrawable = new StaticArcDrawable(color, borderWidth, 0);
    staticDrawable.setCallback(this);
  }

  // Public methods

  /**
   * Set color.
   *
   * @param color Color.
   */
  public void setColor(int color) {
    this.color = color;
    // Both paints change so the new color holds in either mode, even after a later
    // setIndeterminate.
    indeterminateDrawable.paint.setColor(color);
    staticDrawable.paint.setColor(color);
    this.invalidate();
  }

  /**
   * Set indeterminate mode.
   *
   * @param indeterminate Indeterminate mode.
   */
  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
    // The spinner runs only in indeterminate mode, and only while shown on a window.
    if (indeterminate && attached) {
      startIndeterminate();
    } else {
      stopIndeterminate();
    }
    this.invalidate();
  }

  /**
   * Start indeterminate animation.
   */
  public void startIndeterminate() {
    // A hidden view starts nothing here; onVisibilityChanged starts the spinner once the view
    // becomes visible.
    if (getVisibility() == View.VISIBLE) {
      indeterminateDrawable.start();
    }
  }

  /**
   * Stop indeterminate animation.
   */
  public void stopIndeterminate() {
    indeterminateDrawable.stop();
  }

  /**
   * Set current progress.
   */
  public void setProgress(int progress) {
    // Out-of-range values are ignored, not clamped: with max 100, setProgress(150) leaves the old
    // progress in place, and any call is ignored while indeterminate.
    if (indeterminate || progress > max || progress < 0) {
      return;
    }
    this.progress = progress;
    this.invalidate();
  }

  /**
   * Get current progress.
   */
  public synchronized int getProgress() {
    // Indeterminate mode reports 0 whatever progress was last stored.
    return this.indeterminate ? 0 : this.progress;
  }

  /**
   * Get max.
   */
  public synchronized int getMax() {
    return this.max;
  }

  /**
   * Set max.
   */
  public synchronized void setMax(int max) {
    if (max < 0) {
      max = 0;
    }
    if (max != this.max) {
      this.max = max;
      // postInvalidate, unlike invalidate, may be called off the UI thread.
      postInvalidate();

      // Lowering max below the stored progress pulls progress down, so setMax(50) with progress 80
      // leaves progress 50.
      if (this.progress > max) {
        this.progress = max;
      }
    }
  }

  // Protected methods

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // The size attribute only applies when both dimensions are AT_MOST, as with wrap_content; any
    // other parent constraint gets the default View measurement.
    if (widthMode != MeasureSpec.AT_MOST || heightMode != MeasureSpec.AT_MOST) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    int size = 0;
    // 0: small, 1: normal, 2: large
    switch (this.size) {

      case 0:
        size = getResources().getDimensionPixelSize(R.dimen.circular_progress_small_size);
        break;
      case 1:
        size = getResources().getDimensionPixelSize(R.dimen.circular_progress_normal_size);
        break;
      case 2:
        size = getResources().getDimensionPixelSize(R.dimen.circular_progress_large_size);
        break;
    }

    // The same size is used for both specs, so the view measures as a square.
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void draw(Canvas canvas) {
    // The arc is drawn after the view itself, so it sits on top of any background.
    super.draw(canvas);
    if (indeterminate) {
      indeterminateDrawable.draw(canvas);
    } else {
      staticDrawable.draw(canvas);
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (indeterminate) {
      // A detached view starts nothing: onAttachedToWindow does, and onDetachedFromWindow stops it.
      if (visibility == VISIBLE && attached) {
        indeterminateDrawable.start();
      } else {
        indeterminateDrawable.stop();
      }
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Only the drawable for the current mode is accepted, so invalidateSelf from the other one
    // doesn't redraw this view.
    if (indeterminate) {
      return who == indeterminateDrawable || super.verifyDrawable(who);
    } else {
      return who == staticDrawable || super.verifyDrawable(who);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Each drawable gets the full view area and insets itself by half its stroke.
    indeterminateDrawable.setBounds(0, 0, w, h);
    staticDrawable.setBounds(0, 0, w, h);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // startIndeterminate checks only visibility, so it can run here before attached is set.
    if (indeterminate) {
      startIndeterminate();
    }
    attached = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    // The spinner is stopped before detaching so its animators don't keep invalidating a view that
    // is no longer attached.
    if (indeterminate) {
      stopIndeterminate();
    }
    super.onDetachedFromWindow();
    attached = false;
  }

  // Private methods

  private RectF getArcRectF() {
    // Built once from the size at the first call: with width 100, height 60 and border 4, arcDiff
    // is min(92, 52) = 52, giving left 24, top 4, right 76, bottom 56, a 52 px square centred in
    // the view.
    if (arcRect == null) {
      int arcDiff = Math.min(getWidth() - (borderWidth * 2), getHeight() - (borderWidth * 2));
      arcRect = new RectF();
      arcRect.left = (getWidth() - arcDiff) / 2;
      arcRect.top = (getHeight() - arcDiff) / 2;
      arcRect.right = getWidth() - (getWidth() - arcDiff) / 2;
      arcRect.bottom = getHeight() - (getHeight() - arcDiff) / 2;
    }
    return arcRect;
  }

  // Inner classes

  /**
   * Indeterminate drawable.
   */
  private class IndeterminateDrawable extends Drawable implements Animatable {

    private final Interpolator linearInterpolator = new LinearInterpolator();
    private final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    // Paint used to draw the progress spinner.
    private Paint paint;
    /**
     * True while the visible arc is growing; flipped on each repeat of the sweep animator.
     */
    private boolean growing;
    private float strokeWidth;
    private boolean running;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator sweepAnimator;
    /**
     * Rotation offset subtracted from angle; advances by 60 degrees each time growing turns true,
     * so each new cycle starts further round.
     */
    private float baseAngle;
    private float arcLength;
    private float angle;
    // Used to draw the progress spinner.
    private final RectF bounds = new RectF();
    /**
     * Animator property that controls the sweep size of the arc.
     */
    private Property<IndeterminateDrawable, Float> arcProperty =
        new Property<IndeterminateDrawable, Float>(Float.class, "arc") {
          @Override
          public Float get(IndeterminateDrawable object) {
            return object.getArcLength();
          }

          @Override
          public void set(IndeterminateDrawable object, Float value) {
            object.setArcLength(value);
          }
        };
    /**
     * Animator property that controls the start angle of the arc.
     */
    private Property<IndeterminateDrawable, Float> angleProperty =
        new Property<IndeterminateDrawable, Float>(Float.class, "angle") {
          @Override
          public Float get(IndeterminateDrawable object) {
            return object.getAngle();
          }

          @Override
          public void set(IndeterminateDrawable object, Float value) {
            object.setAngle(value);
          }
        };

    /**
     * Constructor.
     *
     * @param color Color.
     * @param strokeWidth Stroke width.
     */
    public IndeterminateDrawable(int color, float strokeWidth) {
      this.strokeWidth = strokeWidth;
      this.paint = new Paint();
      this.paint.setAntiAlias(true);
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setStrokeWidth(strokeWidth);
      this.paint.setColor(color);
      setupAnimators();
    }

    // Public methods

    @Override
    public void draw(Canvas canvas) {
      // Growing draws arcLength + 30 degrees from angle - baseAngle; shrinking starts where that
      // grown arc ended and draws the rest minus 30. With angle 90, baseAngle 60 and arcLength
      // 100, growing draws from 30 sweeping 130 degrees, and shrinking draws from 130 sweeping
      // 230. The arc thus spans between 30 and 330 degrees.
      float startAngle = angle - baseAngle;
      float sweepAngle = arcLength;

      if (!growing) {
        startAngle += sweepAngle;
        sweepAngle = 360 - sweepAngle - 30;
      } else {
        sweepAngle += 30;
      }

      canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
      paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    // Private methods

    private void toggleDirection() {
      growing = !growing;
      if (growing) {
        // The modulo keeps baseAngle within 0 to 359: 330 + 60 gives 30.
        baseAngle = (baseAngle + 60) % 360;
      }
    }

    // Protected methods

    @Override
    protected void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      // With stroke 4 and bounds 0 to 100, left becomes 2.5 and right 97.5: half the stroke plus
      // half a pixel, so the whole stroke lands inside the bounds.
      this.bounds.left = bounds.left + strokeWidth / 2f + 0.5f;
      this.bounds.right = bounds.right - strokeWidth / 2f - 0.5f;
      this.bounds.top = bounds.top + strokeWidth / 2f + 0.5f;
      this.bounds.bottom = bounds.bottom - strokeWidth / 2f - 0.5f;
    }

    private void setupAnimators() {
      // Given one value, each animator starts from the property's current value via its getter and
      // runs to that value: angle to 360 over 2 s linearly, arc length to 300 over 600 ms
      // decelerating, both repeating forever.
      rotateAnimator = ObjectAnimator.ofFloat(this, angleProperty, 360f);
      rotateAnimator.setInterpolator(linearInterpolator);
      rotateAnimator.setDuration(2000);
      rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
      rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);

      sweepAnimator = ObjectAnimator.ofFloat(this, arcProperty, 300f);
      sweepAnimator.setInterpolator(decelerateInterpolator);
      sweepAnimator.setDuration(600);
      sweepAnimator.setRepeatMode(ObjectAnimator.RESTART);
      sweepAnimator.setRepeatCount(ObjectAnimator.INFINITE);
      sweepAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {
          // Every 600 ms sweep repeat swaps between growing and shrinking, so the arc alternately
          // lengthens and shortens.
          toggleDirection();
        }
      });
    }

    @Override
    public void start() {
      // The running flag keeps a second start from restarting the animators mid-cycle.
      if (!isRunning()) {
        running = true;
        rotateAnimator.start();
        sweepAnimator.start();
        invalidateSelf();
      }
    }

    @Override
    public void stop() {
      if (isRunning()) {
        running = false;
        rotateAnimator.cancel();
        sweepAnimator.cancel();
        invalidateSelf();
      }
    }

    @Override
    public boolean isRunning() {
      return running;
    }

    /**
     * Called by the animators on each frame; invalidateSelf asks the callback view, checked by
     * verifyDrawable, to redraw.
     */
    public void setAngle(float angle) {
      this.angle = angle;
      invalidateSelf();
    }

    public float getAngle() {
      return angle;
    }

    public void setArcLength(float arcLength) {
      this.arcLength = arcLength;
      invalidateSelf();
    }

    public float getArcLength() {
      return arcLength;
    }
  }

  /**
   * Static arc drawable.
   */
  private class StaticArcDrawable extends Drawable {

    /**
     * Constructed with 0 here, so the arc always starts at the top.
     */
    private float startOffset;
    private float strokeWidth;
    private final RectF bounds = new RectF();
    private Paint paint;

    /**
     * Constructor.
     *
     * @param color Color.
     * @param strokeWidth Stroke width.
     * @param startAngleOffset Start offset angle.
     */
    public StaticArcDrawable(int color, int strokeWidth, int startAngleOffset) {
      this.paint = new Paint();
      this.paint.setAntiAlias(true);
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setStrokeWidth(strokeWidth);
      this.paint.setColor(color);
      this.strokeWidth = strokeWidth;
      this.startOffset = startAngleOffset;
    }

    // Public methods

    @Override
    public void draw(Canvas canvas) {
      // The arc starts at twelve o'clock plus the offset and covers progress out of max.
      float startAngle = START_ANGLE_POINT + startOffset;
      // progress is multiplied by a float first, so there is no integer truncation: progress 25 of
      // max 100 gives 90 degrees, and 1 of 3 gives 120.
      float sweepAngle = 360f * progress / max;
      canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
      paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    // Protected methods
    @Override
    protected void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      this.bounds.left = bounds.left + strokeWidth / 2f + 0.5f;
      this.bounds.right = bounds.right - strokeWidth / 2f - 0.5f;
      this.bounds.top = bounds.top + strokeWidth / 2f + 0.5f;
      this.bounds.bottom = bounds.bottom - strokeWidth / 2f - 0.5f;
    }
  }
}
