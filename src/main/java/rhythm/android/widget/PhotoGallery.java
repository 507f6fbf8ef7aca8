/*
 * Pages full-screen through the photos of an element, lets the selected photo be pinch-zoomed and
 * panned, and reports a single tap through a callback only after a delay, so that a double tap can
 * zoom instead. onTouchEvent feeds a scale detector that zooms the selected ImageViewTouch and
 * stamps lastZoomingEvent, and scrolls and flings within 500 ms of that stamp are left unconsumed.
 * The first onScroll of a drag decides whether the photo pans or the gallery scrolls, and
 * currentScroll keeps that choice until onUp or onCancel. The adapter takes bitmaps from its
 * soft-reference map, then ImageCache, and otherwise loads them asynchronously; each result comes
 * back on a Handler and sets shouldRelayout, and the relayout waits until movement finishes or
 * layout blocking ends. populate must run before taps or the back key, because it sets callback
 * and tapTask.
 */
package rhythm.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import rhythm.android.app.RhythmApplication;
import rhythm.android.cache.ImageCache;
import rhythm.android.epg.Element;
import rhythm.android.epg.EpgEntity;
import rhythm.android.util.CommonConstants;
import rhythm.android.util.ElementUtils;

public class PhotoGallery extends AdGallery {

	private static final String TAG = PhotoGallery.class.getSimpleName();

	/**
	 * Resolved by name with getIdentifier against the app package in the constructor; a missing
	 * resource yields 0.
	 */
	private int RES_LAYOUT_PHOTO_ITEM;
	private int RES_ID_PHOTO_IMG;
	private int RES_ID_PHOTO_PROGRESS;
	private int RES_IMG_LOAD_ERROR;

	/**
	 * Two taps closer than this in event time count as a double tap; the single-tap task is posted
	 * 50 ms after this window.
	 */
	private static final long DOUBLE_TAP_TIMEOUT = 500;
	private long lastTapTime;

	private PhotoTapCallback tapCallback;
	private ShowHideTask tapTask;

	/**
	 * Set when an async bitmap arrives and cleared by every layout pass; onFinishedMovement and
	 * setBlockLayoutRequests(false) turn it into a requestLayout once motion stops.
	 */
	boolean shouldRelayout = false;

	/**
	 * Handler passed to populate; it is null until then, so back-key and tap handling depend on
	 * populate having run.
	 */
	private Handler callback;

	private final RhythmApplication app;

	protected VersionedGestureDetector gestureDetector;
	protected VersionedGestureDetector.OnGestureListener zoomListener;
	/**
	 * elapsedRealtime of the last scale step, used to ignore scrolls and flings for 500 ms after a
	 * zoom.
	 */
	protected long lastZoomingEvent;

	/**
	 * Owner of the current drag: null before the first scroll, this gallery, or the selected
	 * ImageViewTouch.
	 */
	private GestureDetector.OnGestureListener currentScroll;

	public PhotoGallery(final Context context, final AttributeSet attrs, final int defStyle) {

		super(context, attrs, defStyle);

		// The cast requires the application object to be a RhythmApplication.
		app = (RhythmApplication) context.getApplicationContext();
		// Alpha 1 keeps neighbouring photos from being dimmed.
		setUnselectedAlpha(1.0F);

		Resources r = context.getResources();
		String pName = context.getPackageName();

		setCallbackDuringFling(true);
		setBackgroundResource(r.getIdentifier("screen_background_black", "drawable", pName));

		RES_IMG_LOAD_ERROR = r.getIdentifier("img_load_error", "string", pName);
		RES_LAYOUT_PHOTO_ITEM = r.getIdentifier("photo_item", "layout", pName);
		RES_ID_PHOTO_IMG = r.getIdentifier("photo_img", "id", pName);
		RES_ID_PHOTO_PROGRESS = r.getIdentifier("photo_progress", "id", pName);

		zoomListener = new VersionedGestureDetector.OnGestureListener() {

			@Override
			public void onScale(final float scaleFactor) {

				View selected = PhotoGallery.this.getSelectedView();
				if (selected != null) {
					ImageViewTouch img = (ImageViewTouch) selected.findViewById(RES_ID_PHOTO_IMG);
					if (img != null) {
						lastZoomingEvent = SystemClock.elapsedRealtime();
						// Factors of 1 or more zoom in directly; smaller ones are inverted, so 0.8
						// becomes zoomOutWithOutGlobalRate(1.25).
						if (scaleFactor >= 1) {
							img.zoomIn(scaleFactor);
						} else {
							img.zoomOutWithOutGlobalRate(1 / scaleFactor);
						}
					}
				}
			}

			@Override
			public void onDrag(final float dx, final float dy) {

			}

		};

		// Receives every touch event from onTouchEvent before the gallery handles it.
		gestureDetector = VersionedGestureDetector.newInstance(context, zoomListener);
	}

	public PhotoGallery(final Context context) {

		this(context, null);

	}

	public PhotoGallery(final Context context, final AttributeSet attrs) {

		this(context, attrs, 0);

	}

	@Override
	public void onCancel() {

		super.onCancel();
		// Clearing the owner makes the next drag decide afresh between panning the photo and
		// scrolling the gallery.
		currentScroll = null;

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {

		boolean consumed = true;

		long t = SystemClock.elapsedRealtime();
		if (t - lastZoomingEvent < 500) {

			// ignore flings right after a zoom gesture
			consumed = false;
		} else {

			// Snapping happens only while the gallery owns the drag; if the photo owns it, the
			// fling still reports consumed but moves nothing.
			if (currentScroll == this) {

				// only move to the adjacent slot
				float distance = e2.getX() - e1.getX();
				View downView = getDownView();

				View selected = getSelectedView();

				// Only a drag that started on the selected photo moves to a neighbour.
				if (downView == selected) {
					int index = indexOfChild(selected);
					int targetIndex;
					// A positive distance means the finger moved right, so the previous child
					// becomes the target.
					if (distance > 0) {
						targetIndex = index - 1;
					} else {
						targetIndex = index + 1;
					}

					// getChildAt returns null past the last child, which guards the right edge.
					if (targetIndex >= 0 && getChildAt(targetIndex) != null) {
						View targetView = getChildAt(targetIndex);
						int off;
						if (targetIndex > index) {
							// With left 1080 and width 1080 this gives -(1080-540)-5 = -545; the
							// leftward case with right 0 gives -(0-540)+5 = 545.
							off = -(targetView.getLeft() - targetView.getWidth() / 2) - 5;
						} else {
							off = -(targetView.getRight() - targetView.getWidth() / 2) + 5;
						}
						trackMotionScroll(off);
					}
				}
			}

		}
		return consumed;
	}

	@Override
	public void scrollIntoSlots() {

		View v = getSelectedView();
		if (getChildCount() != 0 && v != null) {
			int selectedCenter = getCenterOfView(v);
			int targetCenter = getCenterOfGallery();
			// Offsets under a fifth of the width are applied at once; with width 1080 the slop is
			// 216, and larger offsets animate through mFlingRunnable.
			int slop = getWidth() / 5;
			int off = targetCenter - selectedCenter;
			if (Math.abs(off) < slop) {
				trackMotionScroll(off);
				onFinishedMovement();
			} else {
				// Reached with a zero offset only when the slop is 0, that is when the width is
				// under 5 px.
				if (off != 0) {
					mFlingRunnable.startUsingDistance(off);
				} else {
					onFinishedMovement();
				}
			}
		}
	}

	@Override
	public View getSelectedView() {

		// Converts the adapter position to a child index by subtracting the first visible
		// position; it returns null when the adapter is empty or nothing is selected.
		return mItemCount > 0 && mSelectedPosition >= 0 ? getChildAt(mSelectedPosition - mFirstPosition) : null;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is forwarded to the populate handler as CMD_BACK and always consumed.
			callback.sendEmptyMessage(CommonConstants.CMD_BACK);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			previous();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			next();
			break;
		default:
			consume = false;
			break;
		}

		return consume;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {

		// An exception from the scale detector is logged, so the gallery still gets the event.
		try {
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(ev);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

		boolean consumed = true;

		long t = SystemClock.elapsedRealtime();
		if (t - lastZoomingEvent < 500) {
			// ignore scrolls right after a zoom gesture
			consumed = false;
		} else if (currentScroll != null) {
			if (currentScroll == this) {
				consumed = super.onScroll(e1, e2, distanceX, distanceY);
			} else {
				consumed = currentScroll.onScroll(e1, e2, distanceX, distanceY);
			}
		} else {
			// First scroll of a drag: the photo gets the first chance to pan.
			ImageViewTouch img = null;
			if (getSelectedView() != null) {
				img = (ImageViewTouch) this.getSelectedView().findViewById(RES_ID_PHOTO_IMG);
			} else {
				// With no selected view, a layout is requested to rebuild the children, and this
				// drag falls to the gallery.
				requestLayout();
			}
			// If the photo consumes the scroll it keeps the drag; otherwise the gallery takes it.
			if (img != null && img.onScroll(e1, e2, distanceX, distanceY)) {
				currentScroll = img;
			} else {
				currentScroll = this;
				consumed = super.onScroll(e1, e2, distanceX, distanceY);
			}
		}

		return consumed;
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {

		long t = e.getEventTime();
		// Taps at 1000 and 1300 ms differ by 300, under 500, so the pending single-tap task is
		// cancelled and the photo toggles its zoom.
		if (t - lastTapTime < DOUBLE_TAP_TIMEOUT) {
			callback.removeCallbacks(tapTask);
			View v = getSelectedView();
			if (v != null) {
				ImageViewTouch img = (ImageViewTouch) v.findViewById(RES_ID_PHOTO_IMG);
				if (img != null) {
					img.zoom();
				}
			}
			// Storing this tap's time lets a third quick tap count as a double tap too.
			lastTapTime = t;

		} else {
			lastTapTime = t;

			boolean showHide = true;

			// Once hasBeenFullyShown is set and adView is a child, a tap inside the ad's hit rect
			// does not show or hide anything.
			if (hasBeenFullyShown) {

				if (indexOfChild(adView) >= 0) {
					Rect adRc = new Rect();
					adView.getHitRect(adRc);

					int x = (int) e.getX();
					int y = (int) e.getY();

					if (adRc.contains(x, y)) {
						showHide = false;
					}
				}
			}

			if (showHide) {
				// Posted 550 ms ahead so that a second tap within the window can remove it first.
				callback.postDelayed(tapTask, DOUBLE_TAP_TIMEOUT + 50);
			}
		}

		return true;
	}

	@Override
	public void onUp() {

		// The end of a gesture releases the drag owner.
		currentScroll = null;
		super.onUp();
	}

	public void populate(final Element element, final Handler callback) {

		List<EpgEntity> content;
		// A link element supplies its content entities, a content element becomes a one-item list,
		// and anything else becomes an empty list.
		if (ElementUtils.isLink(element)) {
			content = element.getContentEntities();
		} else {
			if (ElementUtils.isContent(element)) {
				content = new ArrayList<EpgEntity>(1);
				content.add(element);
			} else {
				content = new ArrayList<EpgEntity>(0);
			}
		}

		setAdapter(new ImgAdapter(content));
		this.callback = callback;

		tapTask = new ShowHideTask();
	}

	public void setOnPhotoTapCallback(final PhotoTapCallback listener) {

		tapCallback = listener;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// While layout requests are blocked the pass is skipped completely; shouldRelayout brings
		// it back when blocking ends.
		if (!mBlockLayoutRequests) {
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	protected void layout(final int delta, final boolean animate) {

		super.layout(delta, animate);
		// Any completed layout settles a pending relayout.
		shouldRelayout = false;
	}

	@Override
	protected void onFinishedMovement() {

		super.onFinishedMovement();
		// A relayout deferred by a bitmap arrival runs once the scroll has settled.
		if (shouldRelayout) {
			requestLayout();
		}
	}

	@Override
	protected void setBlockLayoutRequests(final boolean block) {

		super.setBlockLayoutRequests(block);
		if (!block) {
			if (shouldRelayout) {
				requestLayout();
			}
		}
	}

	/**
	 * Runs on the populate handler after the tap delay; any Throwable from the listener is caught
	 * and discarded.
	 */
	private class ShowHideTask implements Runnable {

		@Override
		public void run() {

			try {
				if (tapCallback != null) {
					tapCallback.onPhotoTapped();
				}
			} catch (Throwable e) {
			}
		}
	}

	public interface PhotoTapCallback {

		void onPhotoTapped();

	}

	private class ImgAdapter extends BaseAdapter implements ImageCache.ImageCacheCallback {

		/**
		 * Soft references keyed by URL; a cleared reference falls back to ImageCache and then to
		 * an async load.
		 */
		private final ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache;

		/**
		 * The Handler binds to the looper of the thread that builds the adapter, so loader
		 * callbacks from any thread update the cache and the views there.
		 */
		private Handler h = new Handler() {

			@Override
			public void handleMessage(final Message msg) {

				BitmapCacheBean bcb = (BitmapCacheBean) msg.obj;
				// A failed or cancelled load stores a reference to null, which getView treats as a
				// miss and loads again.
				imageCache.put(bcb.url, new SoftReference<Bitmap>(bcb.bmp));

				// Only a real bitmap triggers a refresh of the views and a deferred relayout.
				if (bcb.bmp != null) {
					PhotoGallery.this.shouldRelayout = true;
					notifyDataSetChanged();
				}
			}
		};

		private final ArrayList<EpgEntity> photoElements;

		public ImgAdapter(final List<EpgEntity> contents) {

			imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
			photoElements = new ArrayList<EpgEntity>();
			// Copying the list keeps later changes to the caller's list out of the adapter.
			for (EpgEntity e : contents) {
				photoElements.add(e);
			}
		}

		@Override
		public int getCount() {

			return photoElements.size();
		}

		@Override
		public Object getItem(final int position) {

			return photoElements.get(position);
		}

		@Override
		public long getItemId(final int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			View v = null;
			// Positions outside the list return a null view.
			if (position >= 0 && position <= photoElements.size() - 1) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = (FrameLayout) LayoutInflater.from(app).inflate(RES_LAYOUT_PHOTO_ITEM, null);
					convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));

					ImageViewTouch img = (ImageViewTouch) convertView.findViewById(RES_ID_PHOTO_IMG);
					ProgressBar progress = (ProgressBar) convertView.findViewById(RES_ID_PHOTO_PROGRESS);

					holder = new ViewHolder(img, progress);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The reused view's previous bitmaps are released before the new URL is bound.
				holder.img.recycleBitmaps();

				String url = photoElements.get(position).getStringAttribute("url");

				Bitmap bmp = null;
				SoftReference<Bitmap> ref = imageCache.get(url);
				if (ref != null) {
					bmp = ref.get();
				}
				if (bmp == null) {
					// Decoded at the gallery's current size.
					bmp = ImageCache.getInstance().getBitmap(url, getWidth(), getHeight());
					if (bmp != null) {
						imageCache.put(url, new SoftReference<Bitmap>(bmp));
					}
				}
				// On a miss, the progress bar replaces the image, and the async result returns
				// through notifyUi to h.
				if (bmp == null) {

					holder.img.setVisibility(View.INVISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setProgress(2);
					ImageCache.getInstance().loadImage(url, this, getWidth(), getHeight());
				} else {
					holder.progress.setVisibility(View.INVISIBLE);
					ImageViewTouch img = holder.img;
					img.setTouchImageBitmap(bmp);
					img.setVisibility(View.VISIBLE);
					// Sizes the touch image to the gallery bounds before it sets up its zoom
					// state.
					img.setFrame(PhotoGallery.this.getLeft(), PhotoGallery.this.getTop(), PhotoGallery.this.getRight(),
							PhotoGallery.this.getBottom());
					img.initialize();
					img.invalidate();
				}
				holder.img.setTag(url);
				v = convertView;
			}
			return v;
		}

		@Override
		public void imageLoadCancelled(final String imageUrl) {

			notifyUi(imageUrl, null);
		}

		@Override
		public void imageLoadCompleted(final String imageUrl, final Bitmap bitmap) {

			notifyUi(imageUrl, bitmap);
		}

		private void notifyUi(final String imageUrl, final Bitmap bitmap) {

			BitmapCacheBean bean = new BitmapCacheBean();
			bean.bmp = bitmap;
			bean.url = imageUrl;
			// Wraps the result in a what=1 message so the cache update and the notify run on h's
			// thread and not on the loader's.
			Message msg = h.obtainMessage(1, bean);
			msg.sendToTarget();
		}

		@Override
		public void imageLoadFailed(final String imageUrl, final int reason) {

			notifyUi(imageUrl, null);
		}

		@Override
		public void imageLoadStarted(final String imageUrl) {

		}

	}

	/**
	 * Carries a URL and its bitmap, which is null on failure, from the loader callbacks to h.
	 */
	private static class BitmapCacheBean {

		public Bitmap bmp;
		public String url;

	}

	/**
	 * Cached on each inflated item through setTag, so a recycled view skips findViewById.
	 */
	private class ViewHolder {

		ImageViewTouch img;
		ProgressBar progress;

		public ViewHolder(final ImageViewTouch img, final ProgressBar progress) {

			this.img = img;
			this.progress = progress;
		}

	}
}
