package rhythm.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view showing a bitmap fitted to the view, which the user can zoom (pinch, double tap) and,
 * once zoomed in, pan with scroll gestures.
 */
public class ImageViewTouch extends ImageView implements GestureDetector.OnGestureListener {

	private static final float MAX_ZOOM = 4.0f;
	private static final float DOUBLE_TAP_ZOOM = 2.0f;

	/** Fits the bitmap into the view. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and pan on top of the fitted bitmap. */
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private Bitmap bitmap;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setTouchImageBitmap(Bitmap bmp) {
		bitmap = bmp;
		setImageBitmap(bmp);
		initialize();
	}

	public void recycleBitmaps() {
		bitmap = null;
		setImageDrawable(null);
		zoomMatrix.reset();
	}

	/** Fits the current bitmap to the view's size and drops any zoom. */
	public void initialize() {
		zoomMatrix.reset();
		fitBitmap();
		applyMatrix();
	}

	@Override
	public boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = super.setFrame(left, top, right, bottom);
		if (changed && bitmap != null) {
			fitBitmap();
			keepInView();
			applyMatrix();
		}
		return changed;
	}

	public void zoomIn(float rate) {
		zoomTo(Math.min(MAX_ZOOM, getScale() * rate));
	}

	public void zoomOutWithOutGlobalRate(float rate) {
		zoomTo(Math.max(1.0f, getScale() / rate));
	}

	/** Double-tap toggle: back to the fitted size when zoomed in, else zoom in around the centre. */
	public void zoom() {
		if (getScale() > 1.0f) {
			zoomTo(1.0f);
		} else {
			zoomTo(DOUBLE_TAP_ZOOM);
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (bitmap == null || getScale() <= 1.0f) {
			return false;
		}
		zoomMatrix.postTranslate(-distanceX, -distanceY);
		keepInView();
		applyMatrix();
		return true;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	private float getScale() {
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale) {
		if (bitmap == null) {
			return;
		}
		float delta = scale / getScale();
		zoomMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
		keepInView();
		applyMatrix();
	}

	private void fitBitmap() {
		baseMatrix.reset();
		int w = getWidth();
		int h = getHeight();
		if (bitmap == null || w <= 0 || h <= 0) {
			return;
		}
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
	}

	/** Centres the image on an axis where it is smaller than the view, else keeps the view covered. */
	private void keepInView() {
		if (bitmap == null) {
			return;
		}
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(zoomMatrix);
		m.mapRect(r);
		zoomMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
	}

	private static float offset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void applyMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(zoomMatrix);
		setImageMatrix(displayMatrix);
	}
}
