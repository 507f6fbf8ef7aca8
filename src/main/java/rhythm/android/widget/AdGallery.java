/*
 * Extends a Gallery so that one interstitial ad view can be spliced between adapter items, and so
 * that taps on a fully shown ad are passed to that view. Each distinct item selection counts a
 * view in the shared ad unit. When the unit says an ad should show and the ad view has reported
 * ready, onFinishedMovement anchors the ad at the selection, and both fill routines then place the
 * ad view beside that anchor in place of an adapter view. drawChild marks the ad as fully shown,
 * and the next layout hides it, steps the selection back one and requests another ad. Because the
 * ad takes a child slot with no adapter position, several methods subtract one from positions that
 * lie past it.
 */
package rhythm.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SpinnerAdapter;

import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdView;
import com.qualara.sdk.display.InterstitialAdView;

import rhythm.android.stats.RhythmStatsGatherer;

/**
 * Gallery that inserts an interstitial ad view between its items and forwards
 * taps on a fully shown ad to the ad view.
 */
public class AdGallery extends Gallery {
	private static final String TAG = "RNM/" + AdGallery.class.getSimpleName();

	/**
	 * The single ad view reused for every insertion; the fill routines place it like any other
	 * child.
	 */
	protected InterstitialAdView adView;
	/**
	 * Null when InterstitialAdUnit.instance() returned null; noAdUnit records that case.
	 */
	InterstitialAdUnit adUnit;
	/**
	 * Set by setAdReady and cleared by prepareNextAd; onFinishedMovement anchors an ad only while
	 * it is true.
	 */
	private boolean isReadyToDisplay = false;
	/**
	 * Adapter position beside which the ad is inserted. At -100 both neighbours (-101 and -99) are
	 * negative, and the fill loops only visit positions from 0 up, so no ad is placed.
	 */
	private int nextAdAnchorPosition = -100;
	/**
	 * Scaled touch slop in pixels; an up within this distance of the stored down on both axes
	 * counts as a tap on the ad.
	 */
	private int mTouchSlop;
	/**
	 * Copy of the down that was forwarded to the ad, kept so the matching up can be checked
	 * against the slop; every up or cancel clears it.
	 */
	private MotionEvent webViewDownEvent;
	/**
	 * Last counted item position; -1 after the ad is selected, so the next item selection is
	 * counted again.
	 */
	private int prevSelection = -1;
	/**
	 * Set by drawChild, then consumed and reset by layout, which retires the ad.
	 */
	protected boolean hasBeenFullyShown = false;
	boolean noAdUnit = false;
	/**
	 * Stops the fill routines from requesting an ad again while the view count stays on the same
	 * multiple of the spacing.
	 */
	boolean addReuested = false;

	public AdGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AdGallery(Context context) {
		super(context);
		init();
	}

	public AdGallery(Context context, AttributeSet as) {
		super(context, as);
		init();
	}

	/**
	 * Only the ad child is checked; it counts as fully shown when the clip covers all four of its
	 * edges and its content is unscrolled, so an ad that is only partly scrolled in is not marked.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean ret = super.drawChild(canvas, child, drawingTime);
		if (child == adView) {
			InterstitialAdView visibleAdView = (InterstitialAdView) child;
			Rect clipBounds = canvas.getClipBounds();
			if (clipBounds.left <= visibleAdView.getLeft() && clipBounds.top <= visibleAdView.getTop() && clipBounds.right >= visibleAdView.getRight()
					&& clipBounds.bottom >= visibleAdView.getBottom() && visibleAdView.getScrollY() == 0 && visibleAdView.getScrollX() == 0) {
				hasBeenFullyShown = true;
				if (adUnit != null) {
					adUnit.setHasBeenShown();
				}
			}
		}
		return ret;
	}

	private void init() {
		Log.i(TAG, "init");
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		InterstitialAdView adView = new InterstitialAdView(getContext());
		float density = getContext().getResources().getDisplayMetrics().density;

		// Converts 320 by 400 dp to pixels, rounding to the nearest pixel; at density 1.5 this
		// gives 480 by 600.
		Gallery.LayoutParams params = new Gallery.LayoutParams((int) (320 * density + 0.5f), (int) (400 * density + 0.5f));

		adView.setLayoutParams(params);
		adView.setBackgroundColor(Color.BLACK);
		adView.setTargeting("photo");
		adView.setAdEventListener(new AdEventAdapter() {
			public void onAdReady(AdView view) {
				Log.i(TAG, "setAdEventListener onAdReady");
				// Readiness only makes the view visible; the ad is placed once onFinishedMovement
				// sets an anchor.
				setAdReady();
			}

			@Override
			public void onAdReceived(AdView view) {
				Log.i(TAG, "setAdEventListener onAdReceived");
				recordStat(RhythmStatsGatherer.CODE_INTERSTISIAL_AD_ACTION, "1", "-1", "1", null);
			}

			@Override
			public void onNoAdReceived(AdView view, NoAdReason reason) {
				// Default reason code for a missing ad; only the error reason replaces it.
				String statReason = "2";
				Log.i(TAG, "setAdEventListener onNoAdReceived");
				switch(reason){
				case error:{
					statReason = "5";
				}
				}
				Log.i(TAG, "setAdEventListener onNoAdReceived statReason:: " + statReason);
				recordStat(RhythmStatsGatherer.CODE_INTERSTISIAL_AD_ACTION, statReason, "-1", "1", null);
			}

			@Override
			public void onWillRequestAd(AdView view) {
				super.onWillRequestAd(view);
				Log.i(TAG, "setAdEventListener onWillRequestAd");
			}
		});
		this.adView = adView;
		adUnit = InterstitialAdUnit.instance();
		if (adUnit != null) {
			// With no ad unit, fill routines skip their requests and isItTimeForNextAd is false,
			// so no ad is ever anchored.
			adUnit.setNewGallery();
		} else {
			noAdUnit = true;
		}
	}
	/**
	 * A call from a thread other than the main looper's is posted to this view so the stat is
	 * recorded on the UI thread; a Throwable thrown while recording is swallowed on both paths and
	 * never reaches the caller.
	 */
	protected void recordStat(final int code, final String data1, final String data2, final String data3, final String caller) {
		if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
			super.post(new Runnable() {
				@Override
				public void run() {
					try {
						RhythmStatsGatherer.recordStat(code, data1, data2, data3, caller);
					} catch (Throwable t) {
					}
				}
			});
		} else {
			try {
				RhythmStatsGatherer.recordStat(code, data1, data2, data3, caller);
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		Log.i(TAG, "setAdapter");
		super.setAdapter(adapter);
		// A gallery with zero or one item never requests an ad here.
		if (adapter != null && adapter.getCount() > 1) {
			prepareNextAd();
		}
	}

	@Override
	protected void layout(int delta, boolean animate) {
		Log.i(TAG, "layout");
		int childrenLeft = mSpinnerPadding.left;
		int childrenWidth = getRight() - getLeft() - mSpinnerPadding.left - mSpinnerPadding.right;

		int idxOfAd = indexOfChild(adView);

		Log.i(TAG, "layout hasBeenFullyShown:: " + hasBeenFullyShown);
		Log.i(TAG, "layout mSelectedPosition:: " + mSelectedPosition);
		Log.i(TAG, "layout idxOfAd:: " + idxOfAd);

		if (hasBeenFullyShown) {
			hasBeenFullyShown = false;
			if (idxOfAd >= 0) {
				// Retiring the ad removes its slot, so a selection counted past it moves back one
				// (clamped at 0), e.g. from 5 to 4; the next-selected position follows.
				mSelectedPosition--;
				if (mSelectedPosition < 0) {
					mSelectedPosition = 0;
				}
				mNextSelectedPosition = mSelectedPosition;
			}
			adView.setVisibility(View.GONE);
			Log.i(TAG, "layout mNextSelectedPosition:: " + mNextSelectedPosition);
			prepareNextAd();
		}
		Log.i(TAG, "layout mDataChanged:: " + mDataChanged);
		if (mDataChanged) {
			handleDataChanged();
		}

		// Handle an empty gallery by removing all views.
		if (mItemCount == 0) {
			resetList();
			return;
		}

		// Clear out old views
		detachAllViewsFromParent();

		/*
		 * These will be used to give initial positions to views entering the
		 * gallery as we scroll
		 */
		mRightMost = 0;
		mLeftMost = 0;

		// Make selected view and center it

		/*
		 * mFirstPosition will be decreased as we add views to the left later
		 * on. The 0 for x will be offset in a couple lines down.
		 */
		if (mSelectedPosition == mItemCount) {
			// Positions that counted the ad slot can reach mItemCount, one past the last item, so
			// the selection is pulled back onto the last item.
			mSelectedPosition--;
		}
		mFirstPosition = mSelectedPosition;
		View sel = makeAndAddView(mSelectedPosition, 0, 0, true);

		// Put the selected child in the center
		int selectedOffset = childrenLeft + (childrenWidth / 2) - (sel.getWidth() / 2);
		sel.offsetLeftAndRight(selectedOffset);

		fillToGalleryRight();
		fillToGalleryLeft();

		// Flush any cached views that did not get reused above
		mRecycler.clear();

		invalidate();
		checkSelectionChanged();

		mDataChanged = false;
		mNeedSync = false;
		setNextSelectedPositionInt(mSelectedPosition);

		updateSelectedItemMetadata();
	}

	public void next() {
		Log.i(TAG, "next");
		int selection = getSelectedItemPosition();

		// The ad slot is not an item, so advancing is allowed at the last position when the ad is
		// selected.
		if (selection < mItemCount - 1 || getSelectedView() == adView) {

			View sv = getSelectedView();
			if (sv != null) {
				// Half the selected width plus 10 pixels moves the next child across the centre
				// before scrollIntoSlots settles it; a 480 px child gives -250. With no selected
				// view, a layout is requested instead.
				final int left = -(sv.getWidth() / 2) - 10;
				trackMotionScroll(left);
				scrollIntoSlots();
			} else {
				requestLayout();
			}
		}
	}

	public void previous() {
		Log.i(TAG, "previous");
		int selection = getSelectedItemPosition();
		// Mirrors next(), scrolling right by half the selected width plus 10 pixels.
		if (selection > 0) {
			View sv = getSelectedView();
			if (sv != null) {
				final int left = (sv.getWidth() / 2) + 10;
				trackMotionScroll(left);
				scrollIntoSlots();
			} else {
				requestLayout();
			}
		} else {
			Log.e(TAG, "previous, getSelectedItemPosition ==0   ");
		}
	}

	@Override
	protected void handleDataChanged() {
		int count = mItemCount;
		boolean found = false;

		if (count > 0) {
			int newPos;

			// Start from the current selection, not counting the ad view if it
			// sits before the selection
			int selectedItemPosition = getSelectedItemPosition();

			// If the ad's position (mFirstPosition plus its child index) lies before the
			// selection, the selection counted the ad slot and is reduced by one; e.g. first 3, ad
			// index 1, selection 6 becomes 5.
			int adIdx = indexOfChild(adView);
			if (adIdx >= 0) {

				if (mFirstPosition + adIdx < selectedItemPosition) {
					selectedItemPosition--;
				}

			}
			newPos = selectedItemPosition;

			// Range check
			newPos = newPos > count - 1 ? count - 1 : newPos;

			// After clamping to count - 1 above, a negative selection is raised to 0.
			if (newPos < 0) {
				newPos = 0;
			}

			// Pin position to the available range
			int selectablePos = lookForSelectablePosition(newPos, true);
			// Looks forward first, then backward if nothing forward is selectable.
			if (selectablePos < 0) {
				selectablePos = lookForSelectablePosition(newPos, false);
			}
			if (selectablePos >= 0) {
				setNextSelectedPositionInt(selectablePos);
				checkSelectionChanged();
				found = true;
			}
		}
		if (!found) {
			// Nothing is selected
			mSelectedPosition = INVALID_POSITION;
			mSelectedRowId = INVALID_ROW_ID;
			mNextSelectedPosition = INVALID_POSITION;
			mNextSelectedRowId = INVALID_ROW_ID;
			mNeedSync = false;
			checkSelectionChanged();
		}
	}

	@Override
	protected View makeAndAddView(int position, int offset, int x, boolean fromLeft) {

		View child;

		if (!mDataChanged) {
			child = mRecycler.get(position);
			if (child != null) {
				// Can reuse an existing view
				int childLeft = child.getLeft();

				// Remember left and right edges of where views have been placed
				mRightMost = Math.max(mRightMost, childLeft + child.getMeasuredWidth());
				mLeftMost = Math.min(mLeftMost, childLeft);

				// Position the view
				setUpChild(child, offset, x, fromLeft);

				return child;
			}
		}

		// Nothing found in the recycler -- ask the adapter for a view
		child = mAdapter.getView(position, null, this);

		// Position the view
		if (child != null) {
			// The recycler is used only while data is unchanged; otherwise the adapter supplies
			// the view. The ad view never comes from this method.
			setUpChild(child, offset, x, fromLeft);
		}

		return child;
	}

	@Override
	public void requestLayout() {
		// Layout requests are dropped while the ad is selected or a fling is still scrolling, so
		// children are not rebuilt under the ad or mid-scroll.
		if (getSelectedView() != adView && mFlingRunnable.mScroller.isFinished()) {
			super.requestLayout();
		}
	}

	private void prepareNextAd() {
		Log.i(TAG, "prepareNextAd");
		// Clearing readiness and the anchor keeps the ad out of the fill loops until the new ad
		// reports ready and onFinishedMovement chooses a new anchor.
		isReadyToDisplay = false;
		nextAdAnchorPosition = -100;
		if (adUnit != null) {
			Log.i(TAG, "adUnit NOT NULL - requestNewAd");
			adView.requestNewAd();
		}
	}

	@Override
	protected void fillToGalleryLeft() {

		// adUnit is only dereferenced when noAdUnit is false. With spacing 4, counts of 8 and 12
		// request an ad, but 4 does not, since it is not above 5; the flag is cleared once the
		// count leaves the multiple.
		if (!noAdUnit && !addReuested && !hasBeenFullyShown && adUnit.getViewsSinceLastAd() > adUnit.getSpacing() + 1
				&& adUnit.getViewsSinceLastAd() % adUnit.getSpacing() == 0) {
			prepareNextAd();
			addReuested = true;
		} else if (!noAdUnit && adUnit.getViewsSinceLastAd() % adUnit.getSpacing() != 0) {
			addReuested = false;

		}

		int itemSpacing = mSpacing;
		int galleryLeft = getPaddingLeft();
		View prevIterationView = getChildAt(0);

		int curPosition;
		int curRightEdge;

		// Filling continues leftward from the current first child; with no children it starts from
		// position 0 at the right edge.
		if (prevIterationView != null) {
			curPosition = mFirstPosition - 1;
			curRightEdge = prevIterationView.getLeft() - itemSpacing;
		} else {
			// No children available!
			curPosition = 0;
			curRightEdge = getRight() - getLeft() - getPaddingRight();
			mShouldStopFling = true;
		}

		while (curRightEdge > galleryLeft && curPosition >= 0) {

			// At either neighbour of the anchor the ad view is placed, and curPosition is left
			// unchanged so that position still gets its own view on the next pass; the
			// prevIterationView check stops two ads in a row.
			if (prevIterationView != adView && (curPosition == nextAdAnchorPosition - 1 || curPosition == nextAdAnchorPosition + 1)) {
				prevIterationView = adView;
				setUpChild(adView, curPosition - mSelectedPosition, curRightEdge, false);
				// Reruns selection bookkeeping, which resets or increments the ad unit's view
				// count.
				selectionChanged();

			} else {
				prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curRightEdge, false);
				// mFirstPosition tracks the leftmost adapter position placed; the ad does not move
				// it.
				mFirstPosition = curPosition--;
			}

			curRightEdge = prevIterationView.getLeft() - itemSpacing;
		}
	}

	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Measured separately so the ad has a size even while it is not a child.
		adView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void fillToGalleryRight() {
		// Same request rule as in fillToGalleryLeft.
		if (!noAdUnit && !addReuested && !hasBeenFullyShown && adUnit.getViewsSinceLastAd() > adUnit.getSpacing() + 1
				&& adUnit.getViewsSinceLastAd() % adUnit.getSpacing() == 0) {
			prepareNextAd();
			addReuested = true;
		} else if (!noAdUnit && adUnit.getViewsSinceLastAd() % adUnit.getSpacing() != 0) {
			addReuested = false;
		}

		int itemSpacing = mSpacing;
		int galleryRight = (getRight() - getLeft()) - getPaddingRight();
		int numChildren = getChildCount();
		int numItems = mItemCount;
		View prevIterationView = getChildAt(numChildren - 1);
		int curPosition;
		int curLeftEdge;
		if (prevIterationView != null) {
			// Next position is mFirstPosition plus the child count, a count that includes any ad
			// child.
			curPosition = mFirstPosition + numChildren;
			curLeftEdge = prevIterationView.getRight() + itemSpacing;
		} else {
			// With no children, filling starts at the last item from the left padding.
			curPosition = mItemCount - 1;
			mFirstPosition = curPosition;
			curLeftEdge = getPaddingLeft();
			mShouldStopFling = true;
		}

		// Adjust position/leftEdge if the view has been sent off in the middle
		if (prevIterationView == adView) {
			int adidx = indexOfChild(adView);
			if (adidx < numChildren - 1) {
				curPosition--;

			}
		}

		while (curLeftEdge < galleryRight && curPosition < numItems) {
			// As on the left, the ad is placed without advancing curPosition, so the anchor's
			// neighbour is laid out right after it.
			if (prevIterationView != adView && (curPosition == nextAdAnchorPosition - 1 || curPosition == nextAdAnchorPosition + 1)) {
				prevIterationView = adView;
				setUpChild(adView, curPosition - mSelectedPosition, curLeftEdge, true);


			} else {
				prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curLeftEdge, true);
				curPosition++;
			}
			
			
			curLeftEdge = prevIterationView.getRight() + itemSpacing;
		}
		// If the loop ended on the ad, one more adapter view is added after it so the ad does not
		// end the row.
		if (prevIterationView == adView) {

			makeAndAddView(curPosition, curPosition - mSelectedPosition, curLeftEdge, true);

		}
	}

	@Override
	protected void selectionChanged() {
		if (!mSuppressSelectionChanged) {
			super.selectionChanged();
			int position = getSelectedItemPosition();
			View sv = getSelectedView();
			// Selecting the ad resets the unit's view count; each distinct item position selected
			// afterwards increments it once, and reselecting the same position adds nothing.
			if (sv == adView) {
				if (adUnit != null) {
					adUnit.resetViews();
				}
				prevSelection = -1;
			} else {
				if (prevSelection != position) {
					prevSelection = position;
					if (adUnit != null) {
						adUnit.incrementViewsSinceLastAd();
					}
				}
			}
		}
	}

	public void setOffscreenPrefetchXDetla(int offscreenPrefetchXDetla) {}

	protected void setAdReady() {
		isReadyToDisplay = true;
		adView.setVisibility(View.VISIBLE);
	}

	protected void onFinishedMovement() {
		super.onFinishedMovement();

		int idxOfAd = indexOfChild(adView);

		if (hasBeenFullyShown) {

				// A fully shown ad that has scrolled wholly off either side gets a relayout, which
				// retires it, and the anchor is cleared.
				if (adView.getRight() <= 0 || adView.getLeft() >= getWidth()) {

					requestLayout();
					nextAdAnchorPosition = -100;
				}
		}

		// An anchor is set only when the unit says it is time, no ad child is attached and the ad
		// is ready.
		if (isItTimeForNextAd() && idxOfAd < 0 && isReadyToDisplay) {
			nextAdAnchorPosition = getSelectedItemPosition();
		}

	}

	private boolean isItTimeForNextAd() {

		return adUnit != null ? adUnit.shouldShow() : false;
	}

	@Override
	protected void fireOnSelected() {
		if (mOnItemSelectedListener != null) {
			int selection = getSelectedItemPosition();
			int idx = indexOfChild(adView);
			View v = getSelectedView();
			// Turns the selection into an adapter index by subtracting one when the ad child sits
			// before the selected child; e.g. first 2, ad index 1, selection 5 gives 5 - 2 = 3 >
			// 1, so 4.
			if (idx >= 0 && selection - mFirstPosition > idx) {
				selection--;
			}
			if (v == adView) {
				mOnItemSelectedListener.onNothingSelected(this);
			} else if (selection >= 0) {
				mOnItemSelectedListener.onItemSelected(this, v, selection, getAdapter().getItemId(selection));
			} else {
				mOnItemSelectedListener.onNothingSelected(this);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (hasBeenFullyShown) {
			int idx = indexOfChild(adView);
			if (idx >= 0) {
				Rect visibleRect = new Rect();
				adView.getHitRect(visibleRect);
				// Only presses inside the attached, fully shown ad's hit rect are forwarded.
				if (visibleRect.contains((int) e.getX(), (int) e.getY())) {
					// The event is shifted into the ad's coordinates, dispatched, then shifted
					// back so super.onDown sees gallery coordinates.
					e.offsetLocation(-adView.getLeft(), -adView.getTop());
					adView.dispatchTouchEvent(e);
					e.offsetLocation(adView.getLeft(), adView.getTop());
					webViewDownEvent = MotionEvent.obtain(e);
				}

			}
		}

		return super.onDown(e);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch goes through the gallery's own handling; the ad receives only the events
		// forwarded explicitly.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (webViewDownEvent != null && hasBeenFullyShown) {
				int idx = indexOfChild(adView);

				// The up is compared with the stored down in raw coordinates, so a drag that
				// starts on the ad is not delivered to it.
				if (idx >= 0 && webViewDownEvent != null && Math.abs(webViewDownEvent.getRawX() - event.getRawX()) <= mTouchSlop
						&& Math.abs(webViewDownEvent.getRawY() - event.getRawY()) <= mTouchSlop) {

					Rect visibleRect = new Rect();
					adView.getHitRect(visibleRect);

					if (visibleRect.contains((int) event.getX(), (int) event.getY())) {
						event.offsetLocation(-adView.getLeft(), -adView.getTop());
						adView.dispatchTouchEvent(event);
						event.offsetLocation(adView.getLeft(), adView.getTop());
					}
				}
			}
			webViewDownEvent = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (hasBeenFullyShown) {
				if (indexOfChild(adView) >= 0 && webViewDownEvent != null) {
					// The cancel is forwarded unshifted so the ad can end the press it received.
					adView.dispatchTouchEvent(event);
				}
			}
			webViewDownEvent = null;
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void setSelectedPositionInt(int position) {
		super.setSelectedPositionInt(position);
		// Refreshes metadata on every selection set, including those from
		// setSelectionToCenterChildAdVersion.
		updateSelectedItemMetadata();
	}

	@Override
	public void trackMotionScroll(int deltaX) {

		if (getChildCount() == 0) {
			return;
		}

		final boolean toLeft = deltaX < 0;

		int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);

		// While the ad is selected, the end-of-list limit is bypassed so the user can scroll off
		// the ad even at either end.
		if ((getSelectedView() == adView)) {
			limitedDeltaX = deltaX;
		}

		if (limitedDeltaX != deltaX) {
			// The above call returned a limited amount, so stop any
			// scrolls/flings
			mFlingRunnable.endFling(false);
		}

		// Runs before the offset, so the off-screen and anchor checks use positions from before
		// this step.
		onFinishedMovement();

		offsetChildrenLeftAndRight(limitedDeltaX);

		detachOffScreenChildren(toLeft);

		if (toLeft) {
			// If moved left, there will be empty space on the right
			fillToGalleryRight();
		} else {
			// Similarly, empty space on the left
			fillToGalleryLeft();
		}

		// Clear unused views
		mRecycler.clear();

		setSelectionToCenterChildAdVersion();

		invalidate();
	}

	@Override
	int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
		int extremeItemPosition = motionToLeft ? mItemCount - 1 : 0;
		// The extreme item's child index is derived from positions; when scrolling left and that
		// slot holds the ad, the following child is used.
		View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);

		if (motionToLeft) {
			if (extremeChild == adView) {
				int nextViewIdx = extremeItemPosition - mFirstPosition + 1;
				if (nextViewIdx < getChildCount()) {
					extremeChild = getChildAt(nextViewIdx);
				}
				Log.v(TAG, "adjusting idx of extremeItem, from ad to next " + extremeChild);
			}

		}
		if (extremeChild == null) {
			return deltaX;
		}

		int extremeChildCenter = getCenterOfView(extremeChild);
		int galleryCenter = getCenterOfGallery();

		// Once the extreme child's centre has passed the gallery centre, no further scroll is
		// allowed.
		if (motionToLeft) {
			if (extremeChildCenter <= galleryCenter) {

				// The extreme child is past his boundary point!
				return 0;
			}
		} else {
			if (extremeChildCenter >= galleryCenter) {

				// The extreme child is past his boundary point!
				return 0;
			}
		}

		// Otherwise delta is clamped to the remaining distance; centre 240, child centre 300 and
		// delta -100 give max(-60, -100) = -60.
		int centerDifference = galleryCenter - extremeChildCenter;

		return motionToLeft ? Math.max(centerDifference, deltaX) : Math.min(centerDifference, deltaX);
	}

	@Override
	protected void detachOffScreenChildren(boolean toLeft) {
		int numChildren = getChildCount();
		int start = 0;
		int count = 0;
		View selectedView = getSelectedView();

		// Nothing is detached while the ad is selected.
		if (selectedView != adView) {

			// Ad index is taken before detaching so its removal from the front can be detected
			// below.
			int webViewIdx = indexOfChild(adView);
			if (toLeft) {
				final int galleryLeft = getPaddingLeft();
				for (int i = 0; i < numChildren; i++) {
					final View child = getChildAt(i);
					if (child.getRight() > galleryLeft) {
						break;
					} else {
						count++;
					}
				}
			} else {
				final int galleryRight = (getRight() - getLeft()) - getPaddingRight();
				for (int i = numChildren - 1; i >= 0; i--) {
					final View child = getChildAt(i);
					if (child.getLeft() < galleryRight) {
						break;
					} else {
						start = i;
						count++;
					}
				}
			}

			detachViewsFromParent(start, count);

			if (toLeft) {
				mFirstPosition += count;
			}
			// If the ad was the first child and has been detached, positions counted from it are
			// one too high, so the selection, old selection, prevSelection and mFirstPosition are
			// each lowered by one.
			if (webViewIdx == 0 && indexOfChild(adView) == -1) {
				Log.v(TAG, "adjusting selection, as adView has been removed");
			
				mOldSelectedPosition--;
				prevSelection--;
				mSelectedPosition--;
				mFirstPosition--;
				
			}

		}
	}

	private void setSelectionToCenterChildAdVersion() {
		View selView = getSelectedView();

		if (selView != null) {
			int galleryCenter = getCenterOfGallery();
			// Common case where the current selected position is correct. We
			// can just
			// jump out of this method without worrying about finding the
			// correct position.
			if (selView != null && selView.getLeft() <= galleryCenter && selView.getRight() >= galleryCenter) {
				// The current selection still straddles the centre, so only change notification is
				// needed.
				checkSelectionChanged();
				return;
			}

			int newSelectedChildIndex = 0;
			int closestEdgeDistance = Integer.MAX_VALUE;

			for (int i = getChildCount() - 1; i >= 0; i--) {

				// Scans from the last child, taking the first child that straddles the centre,
				// else the one with the nearest edge; strict < keeps the higher index on ties.
				View child = getChildAt(i);

				if (child.getLeft() <= galleryCenter && child.getRight() >= galleryCenter) {
					newSelectedChildIndex = i;
					break;
				}

				int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() - galleryCenter), Math.abs(child.getRight() - galleryCenter));
				if (childClosestEdgeDistance < closestEdgeDistance) {
					closestEdgeDistance = childClosestEdgeDistance;
					newSelectedChildIndex = i;
				}
			}

			// This position counts the ad slot when the ad is among the children.
			int newPos = mFirstPosition + newSelectedChildIndex;

			if (newPos != mSelectedPosition) {
				setSelectedPositionInt(newPos);
				setNextSelectedPositionInt(newPos);
			}

			checkSelectionChanged();
		}

	}

}
