/*
 * Lays adapter views out in a vertical column with the selected position in the middle, using the
 * same flow as Gallery turned on its side. layout rebuilds the children around the selected one
 * and fills above and below; onScroll calls trackMotionScroll directly, and FlingRunnable calls it
 * once per frame for flings, taps, smoothScrollToItem and settling. Each step shifts the children,
 * parks those off screen in mRecycler, fills the side that opened and moves the selection to the
 * child in the middle. Unlike Gallery it has no unselected alpha, no held-back selection callbacks
 * and no focus handling, and its frames run until the Scroller finishes.
 */
package rhythm.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * Vertical strip that keeps its selected item in the middle: the vertical
 * counterpart of {@link Gallery}. Children may bring any LayoutParams.
 */
public class VerticalGallery extends AdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {

	/** android:gravity, android:animationDuration, android:spacing, in ascending id order */
	private static final int[] ATTRS = { android.R.attr.gravity, android.R.attr.animationDuration, android.R.attr.spacing };

	/**
	 * Gap in pixels between neighbouring children; smoothScrollToItem also uses it to estimate
	 * distances.
	 */
	private int mSpacing;
	private int mAnimationDuration;
	/**
	 * Only the horizontal bits are read, by setUpChild.
	 */
	private int mGravity;

	private final GestureDetector mGestureDetector;
	/**
	 * Adapter position under the last down event; tap and long press act only when it is in
	 * 0..mItemCount-1.
	 */
	private int mDownTouchPosition = INVALID_POSITION;
	private View mDownTouchView;
	/**
	 * Child showing mSelectedPosition, or null when that position is not attached; null makes
	 * scrollIntoSlots and setSelectionToCenterChild do nothing.
	 */
	private View mSelectedChild;
	private AdapterContextMenuInfo mContextMenuInfo;
	private final FlingRunnable mFlingRunnable = new FlingRunnable();

	public VerticalGallery(Context context) {
		this(context, null);
	}

	public VerticalGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Indices follow ATTRS; defaults are horizontal centring, 400 ms and no spacing. The
		// two-argument constructor passes defStyle 0, so no theme default style is looked up.
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
		mGravity = a.getInt(0, Gravity.CENTER_HORIZONTAL);
		mAnimationDuration = a.getInt(1, 400);
		mSpacing = a.getDimensionPixelOffset(2, 0);
		a.recycle();
		mGestureDetector = new GestureDetector(context, this);
	}

	/** Animated scroll that brings the item at position into the middle. */
	public void smoothScrollToItem(int position) {
		View selected = getChildAt(mSelectedPosition - mFirstPosition);
		// Needs the selected child attached and a position within the data.
		if (selected == null || position < 0 || position >= mItemCount) {
			return;
		}
		View target = getChildAt(position - mFirstPosition);
		int distance;
		if (target != null) {
			distance = getCenterOfGallery() - getCenterOfView(target);
		} else {
			// For an unattached target the distance is estimated as if every item were as tall as
			// the selected one: with the selected child centred, 100 px tall and spacing 10, going
			// from position 5 to 8 gives (5 - 8) * 110 = -330, shifting the items up 330 px.
			distance = getCenterOfGallery() - getCenterOfView(selected) + (mSelectedPosition - position) * (selected.getHeight() + mSpacing);
		}
		mFlingRunnable.startUsingDistance(distance);
	}

	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		return mContextMenuInfo;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mInLayout = true;
		layout();
		mInLayout = false;
	}

	/** Puts the selected item in the middle and fills above and below it. */
	private void layout() {
		if (mDataChanged) {
			handleDataChanged();
		}
		if (mItemCount == 0) {
			resetList();
			return;
		}
		if (mNextSelectedPosition >= 0) {
			setSelectedPositionInt(mNextSelectedPosition);
		}
		// Current children go to the recycler and are detached; as mDataChanged stays true until
		// the end, after a data change every view comes fresh from the adapter.
		recycleAllViews();
		detachAllViewsFromParent();
		mFirstPosition = mSelectedPosition;
		View selected = makeAndAddView(mSelectedPosition, 0, 0, true);
		int height = getBottom() - getTop() - mSpinnerPadding.top - mSpinnerPadding.bottom;
		// Centres the child, laid out from y 0, between the spinner paddings: an inner height of
		// 800, top padding 0 and a 100 px child give a shift of 400 - 50 = 350.
		selected.offsetTopAndBottom(mSpinnerPadding.top + height / 2 - selected.getHeight() / 2);
		fillToGalleryBottom();
		fillToGalleryTop();
		mRecycler.clear();
		invalidate();
		checkSelectionChanged();
		mDataChanged = false;
		mNeedSync = false;
		setNextSelectedPositionInt(mSelectedPosition);
		// The selection was set before the new children existed, so mSelectedChild is refreshed
		// now.
		updateSelectedItemMetadata();
	}

	private View makeAndAddView(int position, int offset, int y, boolean fromTop) {
		// Reuses a parked view only when the data is unchanged; otherwise the adapter builds one
		// with no view to convert.
		View child = mDataChanged ? null : mRecycler.get(position);
		if (child == null) {
			child = mAdapter.getView(position, null, this);
		}
		setUpChild(child, offset, y, fromTop);
		return child;
	}

	/** Adds, measures and places a child: y is its top edge if fromTop, else its bottom edge. */
	private void setUpChild(View child, int offset, int y, boolean fromTop) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// Index -1 appends and 0 prepends, keeping child i at position mFirstPosition + i; the
		// parameters are read back since adding may replace them.
		addViewInLayout(child, fromTop ? -1 : 0, lp == null ? generateDefaultLayoutParams() : lp, true);
		lp = child.getLayoutParams();
		child.setSelected(offset == 0);
		child.measure(getChildMeasureSpec(mWidthMeasureSpec, mSpinnerPadding.left + mSpinnerPadding.right, lp.width),
				getChildMeasureSpec(mHeightMeasureSpec, mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height));
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		int left;
		// Only horizontal gravity matters and anything but LEFT or RIGHT centres: measured width
		// 400, no padding and a 100 px child give left = 150.
		switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.LEFT:
			left = mSpinnerPadding.left;
			break;
		case Gravity.RIGHT:
			left = getMeasuredWidth() - mSpinnerPadding.right - width;
			break;
		default:
			left = mSpinnerPadding.left + (getMeasuredWidth() - mSpinnerPadding.left - mSpinnerPadding.right - width) / 2;
		}
		// y is the top edge when filling downwards and the bottom edge when filling upwards.
		int top = fromTop ? y : y - height;
		child.layout(left, top, left + width, top + height);
	}

	/**
	 * Prepends earlier positions, each ending mSpacing above the first child, until the top
	 * padding is passed or position 0 is placed; with no children, position 0 goes against the
	 * bottom padding.
	 */
	private void fillToGalleryTop() {
		View prev = getChildAt(0);
		int position;
		int bottom;
		if (prev != null) {
			position = mFirstPosition - 1;
			bottom = prev.getTop() - mSpacing;
		} else {
			position = 0;
			bottom = getBottom() - getTop() - getPaddingBottom();
		}
		while (bottom > getPaddingTop() && position >= 0) {
			prev = makeAndAddView(position, position - mSelectedPosition, bottom, false);
			mFirstPosition = position--;
			bottom = prev.getTop() - mSpacing;
		}
	}

	/**
	 * Appends later positions from mSpacing below the last child until the bottom padding or the
	 * last item; with no children, the last item goes at the top padding and becomes the first
	 * position.
	 */
	private void fillToGalleryBottom() {
		int galleryBottom = getBottom() - getTop() - getPaddingBottom();
		int count = getChildCount();
		View prev = getChildAt(count - 1);
		int position;
		int top;
		if (prev != null) {
			position = mFirstPosition + count;
			top = prev.getBottom() + mSpacing;
		} else {
			mFirstPosition = position = mItemCount - 1;
			top = getPaddingTop();
		}
		while (top < galleryBottom && position < mItemCount) {
			prev = makeAndAddView(position, position - mSelectedPosition, top, true);
			top = prev.getBottom() + mSpacing;
			position++;
		}
	}

	/** Moves the items by deltaY, no further than the first or last item reaching the middle. */
	private void trackMotionScroll(int deltaY) {
		if (getChildCount() == 0) {
			return;
		}
		boolean up = deltaY < 0;
		// The first or last item, whichever the move brings towards the middle, limits it once
		// attached: middle 400, last item's centre 450 and deltaY -80 give room -50, so the items
		// move only 50 px up.
		View extreme = getChildAt((up ? mItemCount - 1 : 0) - mFirstPosition);
		int limited = deltaY;
		if (extreme != null) {
			int room = getCenterOfGallery() - getCenterOfView(extreme);
			limited = up ? (room >= 0 ? 0 : Math.max(room, deltaY)) : (room <= 0 ? 0 : Math.min(room, deltaY));
		}
		// A cut move ends the fling without settling the items.
		if (limited != deltaY) {
			mFlingRunnable.endFling(false);
			invalidate();
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).offsetTopAndBottom(limited);
		}
		// Detach what left the screen, then fill the side that opened: an upward move opens the
		// bottom.
		detachOffScreenChildren(up);
		if (up) {
			fillToGalleryBottom();
		} else {
			fillToGalleryTop();
		}
		// Parked views the fill did not reuse are dropped after each step.
		mRecycler.clear();
		setSelectionToCenterChild();
		invalidate();
	}

	private int getCenterOfGallery() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
	}

	private static int getCenterOfView(View view) {
		return view.getTop() + view.getHeight() / 2;
	}

	private void detachOffScreenChildren(boolean up) {
		int count = getChildCount();
		int start;
		int n = 0;
		// From the front, counts children entirely above the top padding; from the back, those
		// entirely below the bottom padding.
		if (up) {
			while (n < count && getChildAt(n).getBottom() < getPaddingTop()) {
				n++;
			}
			start = 0;
		} else {
			int edge = getHeight() - getPaddingBottom();
			while (n < count && getChildAt(count - 1 - n).getTop() > edge) {
				n++;
			}
			start = count - n;
		}
		for (int i = start; i < start + n; i++) {
			// Parked under adapter position; only removal from the front shifts mFirstPosition.
			mRecycler.put(mFirstPosition + i, getChildAt(i));
		}
		detachViewsFromParent(start, n);
		if (up) {
			mFirstPosition += n;
		}
	}

	private void setSelectionToCenterChild() {
		View selected = mSelectedChild;
		int center = getCenterOfGallery();
		// Keeps the selection while its child is attached and spans the middle; does nothing
		// without a selected child.
		if (selected == null || selected.getParent() == this && selected.getTop() <= center && selected.getBottom() >= center) {
			return;
		}
		int index = 0;
		int nearest = Integer.MAX_VALUE;
		// A child spanning the middle wins; otherwise the nearest edge decides, and the backwards
		// scan with a strict comparison keeps the lower child on a tie.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getTop() <= center && child.getBottom() >= center) {
				index = i;
				break;
			}
			int distance = Math.min(Math.abs(child.getTop() - center), Math.abs(child.getBottom() - center));
			if (distance < nearest) {
				nearest = distance;
				index = i;
			}
		}
		int position = mFirstPosition + index;
		if (position != mSelectedPosition) {
			setSelectedPositionInt(position);
			setNextSelectedPositionInt(position);
			checkSelectionChanged();
		}
	}

	private void scrollIntoSlots() {
		if (getChildCount() > 0 && mSelectedChild != null) {
			// A selected child already in the middle gives distance 0, which startUsingDistance
			// ignores.
			mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(mSelectedChild));
		}
	}

	@Override
	protected void setSelectedPositionInt(int position) {
		super.setSelectedPositionInt(position);
		updateSelectedItemMetadata();
	}

	private void updateSelectedItemMetadata() {
		View old = mSelectedChild;
		View child = mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
		if (child != null) {
			child.setSelected(true);
			if (old != null && old != child) {
				old.setSelected(false);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// OnGestureListener has no callback for up or cancel, so those are handled after the
		// detector sees the event.
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			onUp();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			onCancel();
		}
		return handled;
	}

	public boolean onDown(MotionEvent e) {
		// Stops motion without settling; returning true claims the down event and the rest of the
		// gesture.
		mFlingRunnable.stop(false);
		mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
		mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
		if (mDownTouchPosition >= 0 && mDownTouchView != null) {
			mDownTouchView.setPressed(true);
		}
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	/** Brings the tapped item into the middle and reports the click with this gallery as the parent. */
	public boolean onSingleTapUp(MotionEvent e) {
		if (mDownTouchPosition < 0 || mDownTouchPosition >= mItemCount) {
			return false;
		}
		View child = getChildAt(mDownTouchPosition - mFirstPosition);
		if (child != null) {
			mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(child));
		}
		performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// distanceY is the previous minus the current position, hence negated: a finger moving up
		// shifts the items up.
		trackMotionScroll(-(int) distanceY);
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Positive velocity is a downward swipe and moves the items down; zero starts nothing.
		mFlingRunnable.startUsingVelocity((int) velocityY);
		return true;
	}

	public void onLongPress(MotionEvent e) {
		if (mDownTouchPosition < 0 || mDownTouchPosition >= mItemCount) {
			return;
		}
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		mContextMenuInfo = new AdapterContextMenuInfo(mDownTouchView, mDownTouchPosition, getItemIdAtPosition(mDownTouchPosition));
		showContextMenu();
	}

	/** End of a touch: settles the items unless a fling goes on, and unpresses them. */
	public void onUp() {
		// A running motion settles itself through endFling(true), so settling starts here only
		// when the scroller is idle.
		if (mFlingRunnable.mScroller.isFinished()) {
			scrollIntoSlots();
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	public void onCancel() {
		onUp();
	}

	/** Drives trackMotionScroll from a Scroller, one step a frame. */
	private class FlingRunnable implements Runnable {
		final Scroller mScroller = new Scroller(getContext());
		private int mLastY;

		void startUsingVelocity(int velocity) {
			if (velocity != 0) {
				start();
				// Unbounded range: the limit in trackMotionScroll stops the items at the ends.
				mScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
				postDelayed(this, Gallery.FRAME_DELAY);
			}
		}

		void startUsingDistance(int distance) {
			if (distance != 0) {
				start();
				mScroller.startScroll(0, 0, 0, distance, mAnimationDuration);
				postDelayed(this, Gallery.FRAME_DELAY);
			}
		}

		private void start() {
			removeCallbacks(this);
			mLastY = 0;
		}

		void stop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			endFling(scrollIntoSlots);
		}

		void endFling(boolean scrollIntoSlots) {
			// A forced finish makes the next run see no more movement and end by settling the
			// items.
			mScroller.forceFinished(true);
			if (scrollIntoSlots) {
				scrollIntoSlots();
			}
		}

		public void run() {
			if (mItemCount == 0) {
				endFling(true);
				return;
			}
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			// steps shorter than the gallery, so that some child stays to fill from
			int limit = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom() - 1);
			// Splits the frame's movement into steps below the inner height: an inner height of
			// 300 gives 299, and a delta of 700 becomes 299, 299 and 102.
			for (int d = y - mLastY; d != 0;) {
				int step = Math.max(-limit, Math.min(limit, d));
				trackMotionScroll(step);
				d -= step;
			}
			mLastY = y;
			// Frames continue as long as the scroller reports more; a cut move has already forced
			// it finished.
			if (more) {
				postDelayed(this, Gallery.FRAME_DELAY);
			} else {
				endFling(true);
			}
		}
	}
}
