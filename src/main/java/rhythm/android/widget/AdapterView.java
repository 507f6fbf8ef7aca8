/*
 * Keeps two selections: mSelectedPosition, the one in effect, and mNextSelectedPosition, the
 * requested one. setSelection sets only the next one, and getSelectedItemPosition reports it.
 * Adapter changes reach mDataSetObserver, which sets mDataChanged so that onMeasure calls
 * handleDataChanged to clamp the next selection. checkSelectionChanged compares the current pair
 * with the last one reported and notifies the listener, posting the call while a layout runs or is
 * blocked. Detached children go to the RecycleBin under their adapter positions for onMeasure to
 * reuse.
 */
package rhythm.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the project's adapter-backed strips: holds the adapter, the selection
 * and the listeners, measures by the selected item and keeps detached children
 * in a {@link RecycleBin} for the next layout.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup implements RecycleBin.RecycableViewGroup {

	public static final int INVALID_POSITION = -1;
	/**
	 * Long.MIN_VALUE stands for no row id in every selection pair.
	 */
	public static final long INVALID_ROW_ID = Long.MIN_VALUE;

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}

	/** Menu info of a long-pressed item. */
	public static class AdapterContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public View targetView;
		public int position;
		public long id;

		public AdapterContextMenuInfo(View targetView, int position, long id) {
			this.targetView = targetView;
			this.position = position;
			this.id = id;
		}
	}

	/** Adapter position of the first child. */
	protected int mFirstPosition;
	protected int mSelectedPosition = INVALID_POSITION;
	/**
	 * Row id of mSelectedPosition; setSelectedPositionInt updates it together with the position.
	 */
	long mSelectedRowId = INVALID_ROW_ID;
	/** Position to select at the next layout. */
	int mNextSelectedPosition = INVALID_POSITION;
	long mNextSelectedRowId = INVALID_ROW_ID;
	/** Last selection reported to the listener. */
	int mOldSelectedPosition = INVALID_POSITION;
	/**
	 * Paired with mOldSelectedPosition. A change in either the position or the row id counts as a
	 * new selection, so a different item at the same position is reported too.
	 */
	long mOldSelectedRowId = INVALID_ROW_ID;
	/**
	 * Cached adapter count, updated by setAdapter and the observer. It is 0 with no adapter.
	 */
	protected int mItemCount;
	/**
	 * Set by the observer; while it is set, onMeasure clamps the next selection and skips recycled
	 * views. resetList clears it.
	 */
	protected boolean mDataChanged;
	protected boolean mNeedSync;
	protected boolean mInLayout;
	/**
	 * While true, requestLayout is swallowed and selection notices are posted instead of called
	 * directly.
	 */
	protected boolean mBlockLayoutRequests;

	OnItemSelectedListener mOnItemSelectedListener;
	OnItemClickListener mOnItemClickListener;

	T mAdapter;
	/**
	 * Refreshed from the view padding on every measure and added around the selected child's size.
	 */
	final Rect mSpinnerPadding = new Rect();
	protected final RecycleBin mRecycler = new RecycleBin(this);
	/**
	 * Last measure specs passed to onMeasure, kept for use after it returns.
	 */
	int mWidthMeasureSpec;
	int mHeightMeasureSpec;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			// mAdapter is non-null here, because the observer is registered only on a non-null
			// adapter and unregistered when that adapter is replaced.
			mItemCount = mAdapter.getCount();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mItemCount = 0;
			// Invalidation drops both selections and checks for a change immediately.
			setSelectedPositionInt(INVALID_POSITION);
			setNextSelectedPositionInt(INVALID_POSITION);
			checkSelectionChanged();
			requestLayout();
		}
	};

	/**
	 * A single shared Runnable, so removeCallbacks in selectionChanged drops an earlier pending
	 * notice and at most one stays queued.
	 */
	private final Runnable mSelectionNotifier = new Runnable() {
		public void run() {
			fireOnSelected();
		}
	};

	public AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public T getAdapter() {
		return mAdapter;
	}

	public void setAdapter(T adapter) {
		if (mAdapter != null) {
			// Unregistering before resetList stops the old adapter from marking data changes on
			// this view.
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		resetList();
		mAdapter = adapter;
		mItemCount = adapter == null ? 0 : adapter.getCount();
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		// A non-empty adapter starts at position 0; an empty or null one starts with no selection.
		int position = mItemCount > 0 ? 0 : INVALID_POSITION;
		setSelectedPositionInt(position);
		setNextSelectedPositionInt(position);
		if (mItemCount == 0) {
			checkSelectionChanged();
		}
		requestLayout();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/** Calls the click listener with this view as the parent; false if there is none. */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		// The click sound plays only when a listener is set.
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/** Selects the position at the next layout. */
	public void setSelection(int position) {
		setNextSelectedPositionInt(position);
		requestLayout();
		invalidate();
	}

	public int getCount() {
		return mItemCount;
	}

	public int getSelectedItemPosition() {
		// Returns the requested selection, which can differ from mSelectedPosition.
		return mNextSelectedPosition;
	}

	public View getSelectedView() {
		// Converts the adapter position to a child index by subtracting mFirstPosition. Example:
		// selection 7 with first position 5 gives child 2, or null if no such child exists.
		return mItemCount > 0 && mSelectedPosition >= 0 ? getChildAt(mSelectedPosition - mFirstPosition) : null;
	}

	public Object getSelectedItem() {
		return getItemAtPosition(getSelectedItemPosition());
	}

	public Object getItemAtPosition(int position) {
		return mAdapter == null || position < 0 || position >= mAdapter.getCount() ? null : mAdapter.getItem(position);
	}

	long getItemIdAtPosition(int position) {
		// Out-of-range positions and a missing adapter give INVALID_ROW_ID, so setting
		// INVALID_POSITION also clears the id.
		return mAdapter == null || position < 0 || position >= mAdapter.getCount() ? INVALID_ROW_ID : mAdapter.getItemId(position);
	}

	/** Adapter position of the child under the point, or INVALID_POSITION. */
	public int pointToPosition(int x, int y) {
		Rect frame = new Rect();
		// Walks from the last child back, so where children overlap, the one drawn on top wins.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE) {
				child.getHitRect(frame);
				if (frame.contains(x, y)) {
					// Example: with mFirstPosition 4, a hit on child 1 returns 5.
					return mFirstPosition + i;
				}
			}
		}
		return INVALID_POSITION;
	}

	protected void setSelectedPositionInt(int position) {
		mSelectedPosition = position;
		mSelectedRowId = getItemIdAtPosition(position);
	}

	protected void setNextSelectedPositionInt(int position) {
		mNextSelectedPosition = position;
		mNextSelectedRowId = getItemIdAtPosition(position);
	}

	int lookForSelectablePosition(int position, boolean lookDown) {
		// Every in-range position is accepted; anything else gives INVALID_POSITION.
		return position >= 0 && position < mItemCount ? position : INVALID_POSITION;
	}

	/** Brings the next selection within the new item count. */
	protected void handleDataChanged() {
		// Example: a next selection of 9 becomes 3 after the count drops to 4, and
		// INVALID_POSITION becomes 0 when items exist. A count of 0 gives INVALID_POSITION.
		int position = mItemCount > 0 ? lookForSelectablePosition(Math.max(0, Math.min(mNextSelectedPosition, mItemCount - 1)), true) : INVALID_POSITION;
		// Only an empty list clears the current selection. Otherwise mSelectedPosition is left as
		// it was.
		if (position < 0) {
			setSelectedPositionInt(INVALID_POSITION);
			mNeedSync = false;
		}
		setNextSelectedPositionInt(position);
		checkSelectionChanged();
	}

	protected void checkSelectionChanged() {
		if (mSelectedPosition != mOldSelectedPosition || mSelectedRowId != mOldSelectedRowId) {
			selectionChanged();
			// The pair is recorded after notifying, so a repeat call with the same selection
			// reports nothing.
			mOldSelectedPosition = mSelectedPosition;
			mOldSelectedRowId = mSelectedRowId;
		}
	}

	/** Tells the listener, later if a layout is under way. */
	protected void selectionChanged() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		// Example: during layout the notice is posted. A second change before it runs replaces the
		// first, and fireOnSelected reads the selection only when it finally runs.
		if (mInLayout || mBlockLayoutRequests) {
			removeCallbacks(mSelectionNotifier);
			post(mSelectionNotifier);
		} else {
			fireOnSelected();
		}
	}

	protected void fireOnSelected() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		// Reports the next selection together with the child found from mSelectedPosition. That
		// view can be null when no child is laid out at it.
		int position = getSelectedItemPosition();
		if (position >= 0 && mAdapter != null) {
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), position, mAdapter.getItemId(position));
		} else {
			mOnItemSelectedListener.onNothingSelected(this);
		}
	}

	void setBlockLayoutRequests(boolean block) {
		mBlockLayoutRequests = block;
	}

	@Override
	public void requestLayout() {
		if (!mBlockLayoutRequests) {
			super.requestLayout();
		}
	}

	/** Sizes to the selected item plus padding, unless the size is fixed. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mSpinnerPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		if (mDataChanged) {
			// Data changes are applied before the selection is read for sizing.
			handleDataChanged();
		}
		int width = 0;
		int height = 0;
		int position = getSelectedItemPosition();
		// When both specs are EXACTLY, the selected item is neither created nor measured, and
		// resolveSize returns the spec sizes.
		boolean fixedSize = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		if (!fixedSize && mAdapter != null && position >= 0 && position < mItemCount) {
			View view = getChildAt(position - mFirstPosition);
			if (view == null) {
				// Recycled views are skipped after a data change, since they may hold another
				// item's content.
				view = mDataChanged ? null : mRecycler.get(position);
				if (view == null) {
					view = mAdapter.getView(position, null, this);
				}
				if (view != null) {
					// A view made here goes into the recycler, so a later mRecycler.get(position)
					// can reuse it instead of calling getView again.
					mRecycler.put(position, view);
				}
			}
			if (view != null) {
				if (view.getLayoutParams() == null) {
					// setLayoutParams makes the child request a layout, which would reach this
					// view's requestLayout in the middle of measuring; the block swallows it.
					setBlockLayoutRequests(true);
					view.setLayoutParams(generateDefaultLayoutParams());
					setBlockLayoutRequests(false);
				}
				measureChild(view, widthMeasureSpec, heightMeasureSpec);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}
		}
		// Example: a child 100 px wide with 8 px padding on each side asks for 116 px, or the
		// suggested minimum if that is larger, before resolveSize applies the spec.
		width = Math.max(width + mSpinnerPadding.left + mSpinnerPadding.right, getSuggestedMinimumWidth());
		height = Math.max(height + mSpinnerPadding.top + mSpinnerPadding.bottom, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}

	/** Drops every child and the selection. */
	protected void resetList() {
		mDataChanged = false;
		mNeedSync = false;
		// removeAllViewsInLayout detaches the children without requesting another layout.
		removeAllViewsInLayout();
		mRecycler.clear();
		// With the last reported pair cleared, the next checkSelectionChanged treats any valid
		// selection as new.
		mOldSelectedPosition = INVALID_POSITION;
		mOldSelectedRowId = INVALID_ROW_ID;
		setSelectedPositionInt(INVALID_POSITION);
		setNextSelectedPositionInt(INVALID_POSITION);
		invalidate();
	}

	/** Puts every child in the recycler under its adapter position. */
	protected void recycleAllViews() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			// Each child is filed under mFirstPosition + i, its adapter position.
			mRecycler.put(mFirstPosition + i, getChildAt(i));
		}
	}

	@Override
	public void removeDetachedView(View child, boolean animate) {
		// A public override of the protected ViewGroup method, so code outside the view can call
		// it.
		super.removeDetachedView(child, animate);
	}
}
