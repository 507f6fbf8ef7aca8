package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.qualara.tvdotcom.R;

import rhythm.android.widget.AdapterView;
import rhythm.android.widget.RecycleBin;

/**
 * Lays out the views of an adapter in a grid with a fixed number of columns and reports item clicks.
 */

public class PartsGridView extends ViewGroup implements RecycleBin.RecycableViewGroup, GestureDetector.OnGestureListener {

	/**
	 * Returned by pointToPosition when no visible child contains the point, and stored in
	 * downTouchPosition in that case.
	 */
	public final static int INVALID_POSITION = -1;

	public PartsGridView(Context context) {
		this(context, null);
	}

	public PartsGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PartsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PartsGridView, defStyle, 0);

		// Defaults are two columns and a spacing of 5. The column count divides in both measure
		// and layout, so a value of zero throws ArithmeticException as soon as there are items.
		numberOfColumns = a.getInt(R.styleable.PartsGridView_numColumns, 2);
		verticalSpacing = a.getDimension(R.styleable.PartsGridView_verticalSpacing, 5);

		a.recycle();

		// This view is its own gesture listener, so down, tap and up events arrive through the
		// OnGestureListener methods below.
		gestures = new GestureDetector(this);

		observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// The count is refreshed before requestLayout so the next measure and layout see
				// the new size.
				resetItemCount();

				requestLayout();
				invalidate();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();

				invalidate();

				resetItemCount();
			}
		};
	}

	/**
	 * Measure and layout read this cached count rather than asking the adapter. A null adapter
	 * counts as zero items.
	 */
	protected void resetItemCount() {
		if (adapter != null) {
			itemCount = adapter.getCount();
		} else {
			itemCount = 0;
		}
	}

	public Adapter getAdapter() {
		return this.adapter;
	}

	public void setAdapter(Adapter newAdapter) {
		// Unregister from the old adapter so its changes no longer trigger a relayout of this
		// view.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}

		adapter = newAdapter;

		itemCount = ((adapter != null) ? adapter.getCount() : 0);

		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}

		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int height = getPaddingTop() + getPaddingBottom();

		if (itemCount > 0) {
			// This is ceiling division: 7 items in 3 columns give 2 full rows and a remainder, so
			// 3 rows.
			int rows = itemCount / numberOfColumns;

			if ((itemCount % numberOfColumns) > 0) {
				rows++;
			}

			// The first item's height stands for every row. With 3 rows, a 100 px child and
			// spacing 5, the height is 315 plus padding.
			View firstChild = obtainView(0);

			final int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					0, LayoutParams.WRAP_CONTENT);

			final int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
					LayoutParams.WRAP_CONTENT);

			firstChild.measure(childWidthSpec, childHeightSpec);

			height += (int) (rows * (firstChild.getMeasuredHeight() + verticalSpacing));
		}

		// The width is taken from the spec whatever its mode.
		setMeasuredDimension(widthSize, height);
	}

	private View obtainView(int position) {
		// Hand an attached or recycled view to the adapter to reuse.
		View childView = getChildAt(position);

		if (childView == null && recycler.size() > 0) {
			childView = recycler.peek(position);
		}

		if ((adapter != null) && adapter.getCount() > 0) {
			childView = adapter.getView(position, childView, this);

			// Each view handed out is parked under its position. Layout then takes it back out
			// once it has been placed.
			recycler.put(position, childView);
		}

		return childView;
	}

	@Override
	public void requestLayout() {
		// Children are added during layout. Ignoring requests while isInLayout is set keeps a
		// layout pass from scheduling another one.
		if (!isInLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		isInLayout = true;

		performLayout(l, t, r, b);

		isInLayout = false;
	}

	private void performLayout(int l, int t, int r, int b) {
		// Remove the views until we are done laying out.
		final int count = getChildCount();
		// Current children are parked by index before they are detached, so the adapter can
		// receive them back as convert views.
		for (int index = 0; index < count; index++) {
			View child = getChildAt(index);
			recycler.put(index, child);
		}
		removeAllViewsInLayout();

		int childrenLeft = getPaddingLeft();
		int childrenTop = getPaddingTop();
		if (itemCount > 0) {
			int rows = itemCount / numberOfColumns;

			if ((itemCount % numberOfColumns) > 0) {
				rows++;
			}

			// Cells split the full view size, not the size inside the padding. A width of 600 with
			// 3 columns gives cells 200 wide.
			int cellWidth = getWidth() / numberOfColumns;
			int cellHeight = getHeight() / rows;

			for (int index = 0; index < itemCount; index++) {
				View view = obtainView(index);

				// Clear it as we have found it and will put it back when finished.
				recycler.get(index);

				final int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						0, LayoutParams.WRAP_CONTENT);

				final int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						0, LayoutParams.WRAP_CONTENT);

				view.measure(childWidthSpec, childHeightSpec);

				// Get the row.
				int row = index / numberOfColumns;
				// Index 7 with 3 columns is row 2, column 1.
				int column = index - (row * numberOfColumns);

				int viewLeft = childrenLeft + cellWidth * column;

				// Narrower views are centred in their cell: a 150 px view in a 200 px cell is
				// offset by 25. Wider views start at the cell's left edge.
				if (view.getMeasuredWidth() < cellWidth) {
					viewLeft += ((cellWidth - view.getMeasuredWidth()) / 2);
				}

				// Views are top-aligned within their row, not centred vertically.
				int viewTop = childrenTop + cellHeight * row;

				// Children are added in adapter order, so a child's index equals its adapter
				// position. Touch handling relies on this.
				addViewInLayout(view, -1, generateDefaultLayoutParams());
				view.layout(viewLeft, viewTop, viewLeft + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
			}
		}

		// Any parked view not reattached during this pass is dropped here.
		recycler.clear();
	}

	@Override
	public void removeDetachedView(View child, boolean animate) {
		super.removeDetachedView(child, animate);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retValue = gestures.onTouchEvent(ev);

		// Let go of our initial down event so it can update its state.
		final int action = ev.getAction();
		// Pressed state is cleared on both up and cancel, whether or not a tap was recognised.
		if (action == MotionEvent.ACTION_UP) {
			onUp();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			onUp();
		}

		return retValue;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
		if (downTouchPosition >= 0) {
			downTouchView = getChildAt(downTouchPosition);
			downTouchView.setPressed(true);
		}

		// Returning true claims the gesture, so the detector keeps receiving the rest of the event
		// stream.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean isItemClicked;

		// The click goes to the item found on the down event, not to the one under the up
		// location.
		if (downTouchPosition >= 0) {
			performItemClick(downTouchView, downTouchPosition, adapter.getItemId(downTouchPosition));
			isItemClicked = true;
		} else {
			isItemClicked = false;
		}

		return isItemClicked;
	}

	/**
	 * Maps a point to a position in the list.
	 * 
	 * @param x
	 *            X in local coordinate
	 * @param y
	 *            Y in local coordinate
	 * @return The position of the item which contains the specified point, or
	 *         {@link #INVALID_POSITION} if the point does not intersect an item.
	 */
	public int pointToPosition(int x, int y) {
		Rect frame = touchFrame;
		if (frame == null) {
			touchFrame = new Rect();
			frame = touchFrame;
		}

		final int count = getChildCount();
		// Children are searched from last to first, so where frames overlap the one drawn on top
		// wins. Invisible children are skipped.
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(frame);
				if (frame.contains(x, y)) {
					return i;
				}
			}
		}
		return INVALID_POSITION;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public final AdapterView.OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	/**
	 * Call the OnItemClickListener, if it is defined.
	 * 
	 * @param view
	 *            The view within the AdapterView that was clicked.
	 * @param position
	 *            The position of the view in the adapter.
	 * @param id
	 *            The row id of the item that was clicked.
	 * @return True if there was an assigned OnItemClickListener that was called, false otherwise is returned.
	 */
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = false;

		if (onItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			// A null parent is passed because this view is not an AdapterView.
			onItemClickListener.onItemClick(null, view, position, id);
			handled = true;
		}

		return handled;
	}

	public void onUp() {
		dispatchUnpress();
	}

	/**
	 * Helper method to dispatch unpress events to all the children
	 * 
	 * This is needed to indicate that the touch is coming up.
	 */
	private void dispatchUnpress() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	final RecycleBin recycler = new RecycleBin(this);
	private GestureDetector gestures;
	private AdapterView.OnItemClickListener onItemClickListener;
	private Adapter adapter;

	private int itemCount = 0;
	private int numberOfColumns;
	private float verticalSpacing;
	private boolean isInLayout;
	private DataSetObserver observer;

	private Rect touchFrame;

	/**
	 * This is the view that is initially under the push down. This is the one we do drawable state on.
	 */
	private View downTouchView;

	/**
	 * This is the child index of the view under the push down.
	 */
	private int downTouchPosition;
}
