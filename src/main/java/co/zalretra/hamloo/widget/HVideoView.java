package co.zalretra.hamloo.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * HVideoView.java
 *
 */
public class HVideoView extends VideoView {

  private int videoHeight;
  private int videoWidth;

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs   Attributes.
   */
  public HVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor.
   *
   * @param context Context.
   * @param attrs   Attributes.
   * @param defStyle Style.
   */
  public HVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Constructor.
   *
   * @param context Context.
   */
  public HVideoView(Context context) {
    super(context);
  }

  /**
   * Notes the video's size once it is prepared, for onMeasure, then calls the given listener.
   */
  @Override
  public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
    super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer player) {
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        requestLayout();
        if (listener != null) {
          listener.onPrepared(player);
        }
      }
    });
  }

  // Here we override the measuring function to keep the video's aspect ratio
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // getDefaultSize uses the spec size unless the spec is UNSPECIFIED.
    int width = getDefaultSize(videoWidth, widthMeasureSpec);
    int height = getDefaultSize(videoHeight, heightMeasureSpec);
    // Without a known video size, both spec sizes are used as they are.
    if (videoWidth > 0 && videoHeight > 0) {
      // Aspect ratios are compared by cross-multiplying, and one side is shrunk to fit. Example: a
      // 1920x1080 video in 1000x1000 gives height 1080*1000/1920 = 562.
      if (videoWidth * height > videoHeight * width) {
        height = videoHeight * width / videoWidth;
      } else if (videoWidth * height < videoHeight * width) {
        width = videoWidth * height / videoHeight;
      }
    }
    setMeasuredDimension(width, height);
  }
}
