/*
 * Turns touch events into drag deltas and pinch-scale factors for an OnGestureListener.
 * newInstance picks MultiTouchDetector from API level 8, where ScaleGestureDetector exists, and
 * SingleTouchDetector below it. The single-touch version reports the change between successive
 * move points; the multi-touch one feeds every event to a ScaleGestureDetector, follows one
 * tracked finger and withholds drags while a pinch is in progress.
 */
package rhythm.android.widget;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into drag and pinch-scale callbacks, using what the platform offers:
 * single-finger drags everywhere, and pinch scaling where multi-touch scale detection exists.
 */
public abstract class VersionedGestureDetector {

	public interface OnGestureListener {
		void onDrag(float dx, float dy);

		void onScale(float scaleFactor);
	}

	protected final OnGestureListener listener;

	VersionedGestureDetector(OnGestureListener listener) {
		this.listener = listener;
	}

	public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
		if (Build.VERSION.SDK_INT >= 8) {
			return new MultiTouchDetector(context, listener);
		}
		return new SingleTouchDetector(listener);
	}

	public abstract boolean onTouchEvent(MotionEvent ev);

	private static class SingleTouchDetector extends VersionedGestureDetector {

		float lastX;
		float lastY;

		SingleTouchDetector(OnGestureListener listener) {
			super(listener);
		}

		float touchX(MotionEvent ev) {
			return ev.getX();
		}

		float touchY(MotionEvent ev) {
			return ev.getY();
		}

		boolean isDragging() {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastX = touchX(ev);
				lastY = touchY(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				float x = touchX(ev);
				float y = touchY(ev);
				if (isDragging()) {
					// lastX and lastY move on even when no drag is reported, so a drag resuming
					// after a pinch starts without a jump.
					listener.onDrag(x - lastX, y - lastY);
				}
				lastX = x;
				lastY = y;
				break;
			}
			return true;
		}
	}

	private static class MultiTouchDetector extends SingleTouchDetector {

		private final ScaleGestureDetector scaleDetector;
		private int activePointerId;

		MultiTouchDetector(Context context, final OnGestureListener listener) {
			super(listener);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					listener.onScale(detector.getScaleFactor());
					return true;
				}
			});
		}

		@Override
		float touchX(MotionEvent ev) {
			int index = ev.findPointerIndex(activePointerId);
			// Falls back to pointer index 0 when the tracked finger is not in the event.
			return ev.getX(index < 0 ? 0 : index);
		}

		@Override
		float touchY(MotionEvent ev) {
			int index = ev.findPointerIndex(activePointerId);
			return ev.getY(index < 0 ? 0 : index);
		}

		@Override
		boolean isDragging() {
			return !scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			scaleDetector.onTouchEvent(ev);
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				activePointerId = ev.getPointerId(0);
			} else if (action == MotionEvent.ACTION_POINTER_UP) {
				int upIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (ev.getPointerId(upIndex) == activePointerId) {
					// If the tracked finger lifted, the other of the first two takes over and the
					// last point is reset to it, so the next move does not report the gap between
					// fingers as a drag.
					int newIndex = upIndex == 0 ? 1 : 0;
					activePointerId = ev.getPointerId(newIndex);
					lastX = ev.getX(newIndex);
					lastY = ev.getY(newIndex);
				}
				// Pointer-up never reaches the drag logic.
				return true;
			}
			return super.onTouchEvent(ev);
		}
	}
}
