/*
 * Lays adapter views out in a horizontal row with the selected position centred, and moves them
 * under touch. onLayout calls layout, which rebuilds the children around the selected one through
 * makeAndAddView and setUpChild and fills both sides, so child i shows adapter position
 * mFirstPosition + i. Drags call trackMotionScroll directly, while flings, taps and settling start
 * FlingRunnable, which calls it once per frame. Each step shifts the children, parks those that
 * left the screen in mRecycler, fills the side that opened and re-picks the selection from the
 * centre. When motion stops, scrollIntoSlots animates the selected child into the centre and
 * onFinishedMovement delivers any held-back selection callback.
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
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * Horizontal strip that keeps its selected item in the centre. Dragging and
 * flinging move the items; when they stop, the item nearest the centre slides
 * into it and becomes the selection.
 */
public class Gallery extends AdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {

	/** android:gravity, android:animationDuration, android:spacing, android:unselectedAlpha, in ascending id order */
	private static final int[] ATTRS = { android.R.attr.gravity, android.R.attr.animationDuration, android.R.attr.spacing,
			android.R.attr.unselectedAlpha };
	/** Milliseconds between two steps of a scroll animation. */
	static final int FRAME_DELAY = 16;

	/**
	 * Carries nothing beyond the base class; checkLayoutParams accepts only this type, so a child
	 * added with other params has them converted through
	 * generateLayoutParams(ViewGroup.LayoutParams).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/**
	 * Gap in pixels between neighbouring children, used by both fill methods; setSpacing changes
	 * it without a new layout, so the new gap applies only to children placed afterwards.
	 */
	int mSpacing;
	/**
	 * Length in milliseconds of scrolls started by startUsingDistance (settling, taps,
	 * smoothHorizontalScroll); flings take their length from the Scroller instead.
	 */
	private int mAnimationDuration;
	/**
	 * Alpha given by getChildStaticTransformation to every child other than mSelectedChild; the
	 * default 1.0 leaves them unfaded.
	 */
	private float mUnselectedAlpha;
	/**
	 * Only the vertical bits are read, by setUpChild.
	 */
	private int mGravity;
	/** Left and right edges of the views placed by the last layout. */
	protected int mLeftMost;
	protected int mRightMost;

	private final GestureDetector mGestureDetector;
	/**
	 * Adapter position under the last down event as pointToPosition reported it; tap and long
	 * press act only when it lies in 0..mItemCount-1.
	 */
	private int mDownTouchPosition = INVALID_POSITION;
	private View mDownTouchView;
	/**
	 * Child showing mSelectedPosition, recomputed by updateSelectedItemMetadata; null when that
	 * position has no attached child, which makes setSelectionToCenterChild and scrollIntoSlots do
	 * nothing.
	 */
	private View mSelectedChild;
	private AdapterContextMenuInfo mContextMenuInfo;
	private boolean mShouldCallbackDuringFling = true;
	private boolean mFocusSelectedChild = true;
	/**
	 * Set by onScroll and onFling when callbacks during motion are off; while set,
	 * selectionChanged is swallowed, and onFinishedMovement clears it and fires one callback.
	 */
	boolean mSuppressSelectionChanged;
	/**
	 * Raised by a fill method that found no child to grow from; FlingRunnable.run clears it each
	 * frame and ends the motion when a step raised it.
	 */
	boolean mShouldStopFling;
	/**
	 * The one animation driver for flings, settling, taps and smoothHorizontalScroll; starting a
	 * new motion drops the pending frame of the old one.
	 */
	final FlingRunnable mFlingRunnable = new FlingRunnable();

	public Gallery(Context context) {
		this(context, null);
	}

	public Gallery(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Indices 0 to 3 follow the order of ATTRS; defaults are vertical centring, 400 ms, no
		// spacing and full alpha.
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
		mGravity = a.getInt(0, Gravity.CENTER_VERTICAL);
		mAnimationDuration = a.getInt(1, 400);
		mSpacing = a.getDimensionPixelOffset(2, 0);
		mUnselectedAlpha = a.getFloat(3, 1.0f);
		a.recycle();
		mGestureDetector = new GestureDetector(context, this);
		// Without this the framework does not call getChildStaticTransformation, and unselected
		// children would keep full alpha.
		setStaticTransformationsEnabled(true);
	}

	public void setSpacing(int spacing) {
		mSpacing = spacing;
	}

	public void setGravity(int gravity) {
		if (mGravity != gravity) {
			mGravity = gravity;
			requestLayout();
		}
	}

	public void setUnselectedAlpha(float unselectedAlpha) {
		mUnselectedAlpha = unselectedAlpha;
	}

	/** Whether selection callbacks come while a scroll or fling is still moving. */
	public void setCallbackDuringFling(boolean shouldCallback) {
		mShouldCallbackDuringFling = shouldCallback;
	}

	/** Draws the selected child last, over its neighbours. */
	public void enableChildDrawingOrder(boolean enable) {
		setChildrenDrawingOrderEnabled(enable);
	}

	/** Whether the selected child is made focusable and takes the focus. */
	protected void setEnableFocusingOfSelectedChild(boolean enable) {
		mFocusSelectedChild = enable;
	}

	/** Animated scroll by px; negative moves on to the next items. */
	public void smoothHorizontalScroll(int px) {
		mFlingRunnable.startUsingDistance(px);
	}

	View getDownView() {
		return mDownTouchView;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Maps draw slot i to a child index so the selected child is drawn last: earlier slots keep
	 * their index and later ones shift up by one. With 5 children and the selected one at index 2,
	 * slots 0 to 4 draw children 0, 1, 3, 4, 2; with no selected child attached the order is
	 * unchanged.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		int selected = mSelectedPosition - mFirstPosition;
		if (selected < 0 || selected >= childCount) {
			return i;
		}
		return i == childCount - 1 ? selected : i >= selected ? i + 1 : i;
	}

	/**
	 * Clears any earlier transformation and sets only alpha; returning true makes the framework
	 * apply it.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setAlpha(child == mSelectedChild ? 1.0f : mUnselectedAlpha);
		return true;
	}

	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		return mContextMenuInfo;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mInLayout = true;
		layout(0, false);
		mInLayout = false;
	}

	/** Puts the selected item in the centre and fills both sides with its neighbours. */
	void layout(int delta, boolean animate) {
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
		// Current children go to the recycler and are detached so makeAndAddView can take them
		// back by position; mDataChanged stays true until the end, so after a data change every
		// view comes fresh from the adapter instead.
		recycleAllViews();
		detachAllViewsFromParent();
		mLeftMost = 0;
		mRightMost = 0;
		mFirstPosition = mSelectedPosition;
		View selected = makeAndAddView(mSelectedPosition, 0, 0, true);
		int width = getRight() - getLeft() - mSpinnerPadding.left - mSpinnerPadding.right;
		// The child was laid out from x 0, so this shift centres it between the spinner paddings:
		// a 1000 px inner width, left padding 0 and a 200 px child give a shift of 500 - 100 =
		// 400, spanning 400 to 600.
		selected.offsetLeftAndRight(mSpinnerPadding.left + width / 2 - selected.getWidth() / 2);
		fillToGalleryRight();
		fillToGalleryLeft();
		// Views left in the recycler were not reused and are dropped.
		mRecycler.clear();
		invalidate();
		checkSelectionChanged();
		mDataChanged = false;
		mNeedSync = false;
		// setSelectedPositionInt above ran against the old children, so mSelectedChild is
		// refreshed now that the new ones exist.
		setNextSelectedPositionInt(mSelectedPosition);
		updateSelectedItemMetadata();
	}

	/** Adds the view of a position, reused from the recycler when the data is unchanged. */
	protected View makeAndAddView(int position, int offset, int x, boolean fromLeft) {
		// A view taken back from the recycler still has its old bounds, which widen mLeftMost and
		// mRightMost before setUpChild moves it; otherwise the adapter builds one with no view to
		// convert.
		View child = mDataChanged ? null : mRecycler.get(position);
		if (child != null) {
			mRightMost = Math.max(mRightMost, child.getLeft() + child.getMeasuredWidth());
			mLeftMost = Math.min(mLeftMost, child.getLeft());
		} else {
			child = mAdapter.getView(position, null, this);
		}
		setUpChild(child, offset, x, fromLeft);
		return child;
	}

	/**
	 * Adds, measures and places a child: offset is its distance from the
	 * selection, x its left edge if fromLeft, else its right edge.
	 */
	void setUpChild(View child, int offset, int x, boolean fromLeft) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// Index -1 appends and 0 prepends, keeping children in adapter order; the parameters are
		// read back because adding may replace them.
		addViewInLayout(child, fromLeft ? -1 : 0, lp == null ? generateDefaultLayoutParams() : lp, true);
		lp = child.getLayoutParams();
		child.setSelected(offset == 0);
		child.measure(getChildMeasureSpec(mWidthMeasureSpec, mSpinnerPadding.left + mSpinnerPadding.right, lp.width),
				getChildMeasureSpec(mHeightMeasureSpec, mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height));
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		int top;
		// Only vertical gravity matters and anything but TOP or BOTTOM centres: a measured height
		// of 300, paddings of 10 and a 100 px child give top = 10 + (300 - 20 - 100) / 2 = 100.
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP:
			top = mSpinnerPadding.top;
			break;
		case Gravity.BOTTOM:
			top = getMeasuredHeight() - mSpinnerPadding.bottom - height;
			break;
		default:
			top = mSpinnerPadding.top + (getMeasuredHeight() - mSpinnerPadding.top - mSpinnerPadding.bottom - height) / 2;
		}
		int left = fromLeft ? x : x - width;
		child.layout(left, top, left + width, top + height);
	}

	/**
	 * Prepends earlier positions, each ending mSpacing before the current first child, until the
	 * left padding is passed or position 0 is placed. With no children it places position 0 with
	 * its right edge at the right padding and raises mShouldStopFling.
	 */
	protected void fillToGalleryLeft() {
		int galleryLeft = getPaddingLeft();
		View prev = getChildAt(0);
		int position;
		int right;
		if (prev != null) {
			position = mFirstPosition - 1;
			right = prev.getLeft() - mSpacing;
		} else {
			position = 0;
			right = getRight() - getLeft() - getPaddingRight();
			mShouldStopFling = true;
		}
		while (right > galleryLeft && position >= 0) {
			prev = makeAndAddView(position, position - mSelectedPosition, right, false);
			mFirstPosition = position--;
			right = prev.getLeft() - mSpacing;
		}
	}

	/**
	 * Appends later positions from mSpacing after the last child (a right edge of 600 with spacing
	 * 10 puts the next left edge at 610) until the right padding or the last item is reached. With
	 * no children it places the last item at the left padding and raises mShouldStopFling.
	 */
	protected void fillToGalleryRight() {
		int galleryRight = getRight() - getLeft() - getPaddingRight();
		int count = getChildCount();
		View prev = getChildAt(count - 1);
		int position;
		int left;
		if (prev != null) {
			position = mFirstPosition + count;
			left = prev.getRight() + mSpacing;
		} else {
			mFirstPosition = position = mItemCount - 1;
			left = getPaddingLeft();
			mShouldStopFling = true;
		}
		while (left < galleryRight && position < mItemCount) {
			prev = makeAndAddView(position, position - mSelectedPosition, left, true);
			left = prev.getRight() + mSpacing;
			position++;
		}
	}

	/** Moves the items by deltaX, no further than the first or last item reaching the centre. */
	void trackMotionScroll(int deltaX) {
		if (getChildCount() == 0) {
			return;
		}
		boolean toLeft = deltaX < 0;
		int limited = getLimitedMotionScrollAmount(toLeft, deltaX);
		// When the limit cut the move, the motion ends here without settling and any held-back
		// selection callback is delivered.
		if (limited != deltaX) {
			mFlingRunnable.endFling(false);
			onFinishedMovement();
		}
		// Shift first, then detach what left the screen, then fill the side that opened: a move to
		// the left opens the right side.
		offsetChildrenLeftAndRight(limited);
		detachOffScreenChildren(toLeft);
		if (toLeft) {
			fillToGalleryRight();
		} else {
			fillToGalleryLeft();
		}
		mRecycler.clear();
		setSelectionToCenterChild();
		invalidate();
	}

	/**
	 * Uses the child of the last item when moving left or the first item when moving right; if it
	 * is not attached, deltaX passes unchanged. Otherwise the move stops once that item's centre
	 * reaches the gallery centre: centre 500, last item's centre 560 and deltaX -100 give room -60
	 * and a result of -60. An item already at or past the centre gives 0.
	 */
	int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
		View extreme = getChildAt((motionToLeft ? mItemCount - 1 : 0) - mFirstPosition);
		if (extreme == null) {
			return deltaX;
		}
		int room = getCenterOfGallery() - getCenterOfView(extreme);
		if (motionToLeft) {
			return room >= 0 ? 0 : Math.max(room, deltaX);
		}
		return room <= 0 ? 0 : Math.min(room, deltaX);
	}

	void offsetChildrenLeftAndRight(int offset) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).offsetLeftAndRight(offset);
		}
	}

	/**
	 * Uses the view padding, not the spinner padding: width 1000 with paddings of 20 gives 20 +
	 * 960 / 2 = 500.
	 */
	int getCenterOfGallery() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

	static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/** Detaches the children that went past the left (toLeft) or right edge, keeping them in the recycler. */
	void detachOffScreenChildren(boolean toLeft) {
		int count = getChildCount();
		int start;
		int n = 0;
		if (toLeft) {
			int edge = getPaddingLeft();
			// Counts from the front the children whose right edge lies left of the left padding; a
			// child touching the edge stays.
			while (n < count && getChildAt(n).getRight() < edge) {
				n++;
			}
			start = 0;
		} else {
			int edge = getWidth() - getPaddingRight();
			while (n < count && getChildAt(count - 1 - n).getLeft() > edge) {
				n++;
			}
			start = count - n;
		}
		for (int i = start; i < start + n; i++) {
			// Each is parked under its adapter position so a fill in the same step can take it
			// back.
			mRecycler.put(mFirstPosition + i, getChildAt(i));
		}
		detachViewsFromParent(start, n);
		// Only detaching from the front changes which position child 0 shows.
		if (toLeft) {
			mFirstPosition += n;
		}
	}

	/** Selects the child over the centre, or else the one nearest to it. */
	private void setSelectionToCenterChild() {
		View selected = mSelectedChild;
		int center = getCenterOfGallery();
		// Nothing changes while the selected child is attached and spans the centre, or when there
		// is no selected child.
		if (selected == null || selected.getParent() == this && selected.getLeft() <= center && selected.getRight() >= center) {
			return;
		}
		int index = 0;
		int nearest = Integer.MAX_VALUE;
		// A child spanning the centre wins at once; otherwise the nearest edge decides, and the
		// backwards scan with a strict comparison keeps the higher index on a tie: centre 500 with
		// children at 300-480 and 520-700 picks index 1.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getLeft() <= center && child.getRight() >= center) {
				index = i;
				break;
			}
			int distance = Math.min(Math.abs(child.getLeft() - center), Math.abs(child.getRight() - center));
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

	/** Slides the selected item into the centre. */
	void scrollIntoSlots() {
		if (getChildCount() == 0 || mSelectedChild == null) {
			return;
		}
		// Positive distance moves the items right; at zero no animation will end the motion, so
		// onFinishedMovement is called here.
		int distance = getCenterOfGallery() - getCenterOfView(mSelectedChild);
		if (distance != 0) {
			mFlingRunnable.startUsingDistance(distance);
		} else {
			onFinishedMovement();
		}
	}

	protected void onFinishedMovement() {
		if (mSuppressSelectionChanged) {
			// The flag is cleared before selectionChanged, which would otherwise swallow the
			// held-back callback.
			mSuppressSelectionChanged = false;
			selectionChanged();
		}
		invalidate();
	}

	@Override
	protected void selectionChanged() {
		if (!mSuppressSelectionChanged) {
			super.selectionChanged();
		}
	}

	@Override
	protected void setSelectedPositionInt(int position) {
		super.setSelectedPositionInt(position);
		updateSelectedItemMetadata();
	}

	/** Marks the selected child as selected (and focusable) and the previous one as not. */
	protected void updateSelectedItemMetadata() {
		View old = mSelectedChild;
		// When the new position has no child, mSelectedChild becomes null and the old child keeps
		// its selected state.
		View child = mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
		if (child == null) {
			return;
		}
		child.setSelected(true);
		if (mFocusSelectedChild) {
			child.setFocusable(true);
			if (hasFocus()) {
				child.requestFocus();
			}
		}
		if (old != null && old != child) {
			old.setSelected(false);
			if (mFocusSelectedChild) {
				old.setFocusable(false);
			}
		}
	}

	private boolean scrollToChild(int childIndex) {
		View child = getChildAt(childIndex);
		if (child == null) {
			return false;
		}
		mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(child));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// OnGestureListener has no callback for up or cancel, so these are handled after the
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
		// Stops any running motion without settling, so the finger catches the items where they
		// are; returning true claims the down event and the rest of the gesture.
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

	/** Centres the tapped item and reports the click with this gallery as the parent. */
	public boolean onSingleTapUp(MotionEvent e) {
		if (mDownTouchPosition < 0 || mDownTouchPosition >= mItemCount) {
			return false;
		}
		// When the tapped item has no attached child, only the click is reported.
		scrollToChild(mDownTouchPosition - mFirstPosition);
		performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mSuppressSelectionChanged = !mShouldCallbackDuringFling;
		// distanceX is the previous minus the current position, so it is negated: a finger moving
		// left shifts the items left.
		trackMotionScroll(-(int) distanceX);
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mSuppressSelectionChanged = !mShouldCallbackDuringFling;
		mFlingRunnable.startUsingVelocity((int) velocityX);
		return true;
	}

	/** Builds the menu info of the pressed item and opens the context menu. */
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
		// A running fling or animation settles itself through endFling(true) when it ends, so
		// settling starts here only when the scroller is idle.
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
	class FlingRunnable implements Runnable {
		/**
		 * Every motion starts the scroller at 0; mLastX holds the position already applied, so
		 * each frame moves by the difference.
		 */
		final Scroller mScroller = new Scroller(getContext());
		private int mLastX;

		void startUsingVelocity(int velocity) {
			if (velocity != 0) {
				start();
				// The fling range is unbounded; the limit in trackMotionScroll is what stops the
				// items at the ends.
				mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				postDelayed(this, FRAME_DELAY);
			}
		}

		void startUsingDistance(int distance) {
			if (distance != 0) {
				start();
				mScroller.startScroll(0, 0, distance, 0, mAnimationDuration);
				postDelayed(this, FRAME_DELAY);
			}
		}

		private void start() {
			removeCallbacks(this);
			mLastX = 0;
		}

		void stop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			endFling(scrollIntoSlots);
		}

		void endFling(boolean scrollIntoSlots) {
			// A forced finish makes the next run see computeScrollOffset return false and end with
			// endFling(true); a frame already posted is not removed here.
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
			mShouldStopFling = false;
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			// steps shorter than the gallery, so that some child stays to fill from
			int limit = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 1);
			// Splits the frame's movement into steps no longer than limit: an inner width of 500
			// gives 499, and a delta of -1200 becomes -499, -499 and -202.
			for (int d = x - mLastX; d != 0;) {
				int step = Math.max(-limit, Math.min(limit, d));
				trackMotionScroll(step);
				d -= step;
			}
			mLastX = x;
			// Continues while the scroller has more and no fill ran out of children; otherwise the
			// items settle.
			if (more && !mShouldStopFling) {
				postDelayed(this, FRAME_DELAY);
			} else {
				endFling(true);
			}
		}
	}
}
