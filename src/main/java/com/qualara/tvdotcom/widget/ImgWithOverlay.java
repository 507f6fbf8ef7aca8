package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.qualara.android.cache.ImgFromCacheView;

/**
 * Cached image view that can draw a colored text label along its bottom edge.
 */
public class ImgWithOverlay extends ImgFromCacheView {

  private static final int LIGHT_GREY = 0xffa7a7a7;

  private static final int GREEN_COLOR = 0xff0b921b;

  private static final int BLUE_COLOR = 0xff76ddf3;

  /**
   * Pixel size given to Paint.setTextSize. It also sets the label band height: 12 + 7 = 19 px.
   */
  private static final int TEXT_SIZE = 12;

  private Paint paint;

  private float centerOfViewX;

  private String text;

  private int fillColor;

  /**
   * Constructor
   *
   * @param ctx the context
   */
  public ImgWithOverlay(final Context ctx) {
    super(ctx);

  }

  /**
   * Constructor
   *
   * @param ctx the context
   * @param attr the attr
   */
  public ImgWithOverlay(final Context ctx, final AttributeSet attr) {
    super(ctx, attr);

  }

  /**
   * Constructor
   *
   * @param ctx the context
   * @param attr the attributes
   * @param defStyle the style
   */
  public ImgWithOverlay(final Context ctx, final AttributeSet attr, final int defStyle) {
    super(ctx, attr, defStyle);

  }

  /**
   * Recycles the view with the given icon and clears the label.
   *
   * @param expired_icon Icon to display
   */
  @Override
  public synchronized void recycle(final int expired_icon) {
    super.recycle(expired_icon);
    resetState();
  }

  /**
   * Sets up for a new imgurl to be displayed in this view and clears the label.
   *
   * @param imgurl The new Image Url
   * @param width The width
   * @param height The height
   */
  @Override
  public synchronized void recycle(final String imgurl, final int width, final int height) {
    super.recycle(imgurl, width, height);
    resetState();
  }

  /**
   * Sets up for a new imgurl to be displayed in this view and clears the label.
   *
   * @param imgurl The new Image Url
   */
  @Override
  public synchronized void recycle(final String imgurl) {
    super.recycle(imgurl);
    resetState();
  }

  /**
   * A null paint turns off label drawing in dispatchDraw. fillColor is left as it was.
   */
  private void resetState() {
    this.text = null;
    this.paint = null;
  }

  /**
   * Skips resetState because initPaint overwrites both text and paint. "Now Playing" takes
   * priority over the episode and WiFi labels.
   */
  public void recycle(final String videoThumbnailUrl, final boolean isFullEp,
      final boolean isWifiOnly, final boolean isNowPlaying) {
    super.recycle(videoThumbnailUrl);
    initPaint(isFullEp, isWifiOnly, isNowPlaying);
  }

  private void initPaint(final boolean isFullEp, final boolean isWifiOnly,
      final boolean isNowPlaying) {
    if (isNowPlaying) {
      text = "Now Playing";
      fillColor = BLUE_COLOR;
    } else if (isFullEp && isWifiOnly) {
      text = "Full Ep. WiFi Only";
      fillColor = GREEN_COLOR;
    } else if (isFullEp) {
      text = "Full Episode";
      fillColor = GREEN_COLOR;
    } else if (isWifiOnly) {
      text = "WiFi Only";
      fillColor = GREEN_COLOR;
    } else {
      // fillColor keeps its old value here, but it is never drawn because paint becomes null.
      text = null;
    }
    initTextPaint();
  }

  private void initTextPaint() {
    if (text != null) {
      this.paint = new Paint();
      paint.setAntiAlias(true);
      paint.setTextSize(TEXT_SIZE);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setColor(Color.WHITE);
    } else {
      this.paint = null;
    }
  }

  @Override
  protected void dispatchDraw(final Canvas canvas) {
    // Only one restoreToCount is needed, because it unwinds this save and the inner one below.
    final int saveCount = canvas.save();
    super.dispatchDraw(canvas);

    if (this.paint != null) {
      // draw label
      canvas.save();
      // The band is clipped to the superclass clipPath and to the bottom strip. For a height of
      // 100, the strip runs from y 81 to 100.
      canvas.clipPath(this.clipPath);
      canvas.clipRect(0, getHeight() - TEXT_SIZE - 7, getWidth(), getHeight());
      canvas.drawColor(this.fillColor);

      // The text is drawn after the restore, so it is not clipped to the band. Its baseline sits 6
      // px above the bottom, at y 94 for a height of 100.
      canvas.restore();
      // draw text
      canvas.drawText(this.text, this.centerOfViewX, getHeight() - 6, this.paint);
    }

    canvas.restoreToCount(saveCount);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // Horizontal anchor for the centered text, e.g. 40 for an 80 px wide view.
    this.centerOfViewX = w * 0.5f;
  }

  /**
   * Labels set this way always use grey. Passing null removes the label.
   */
  public void setLabelText(final String text) {
    this.text = text;
    fillColor = LIGHT_GREY;
    initTextPaint();
  }
}
