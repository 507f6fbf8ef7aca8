/*
 * Tabs are the children added through addView(View). Each gets an equal-weight slot unless it
 * already has layout params, and captures its index when added. setCurrentTab moves the selected
 * state between children, and removeAllViews forgets which tab is current.
 */
package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Strip of tab indicators. Each added view becomes a clickable tab that reports taps to the
 * {@link OnTabSelectionChanged} listener; the current tab is drawn selected.
 */
public class TabWidget extends LinearLayout {

	public interface OnTabSelectionChanged {
		void onTabSelectionChanged(int tabIndex, boolean clicked);
	}

	private OnTabSelectionChanged selectionListener;
	private int currentTab = -1;

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setTabSelectionListener(OnTabSelectionChanged listener) {
		selectionListener = listener;
	}

	@Override
	public void addView(View child) {
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}
		child.setFocusable(true);
		child.setClickable(true);
		// Read before the add, so it equals the new child's position, e.g. 0 for the first tab.
		final int index = getChildCount();
		super.addView(child);
		child.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (selectionListener != null) {
					selectionListener.onTabSelectionChanged(index, true);
				}
			}
		});
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		currentTab = -1;
	}

	public void setCurrentTab(int index) {
		// Out-of-range and repeated indexes are ignored, so the current tab stays selected.
		if (index < 0 || index >= getChildCount() || index == currentTab) {
			return;
		}
		if (currentTab >= 0 && currentTab < getChildCount()) {
			getChildAt(currentTab).setSelected(false);
		}
		currentTab = index;
		getChildAt(index).setSelected(true);
	}

	public void focusCurrentTab(int index) {
		setCurrentTab(index);
		// Focus moves only when the strip already holds focus and the index turned out valid.
		if (hasFocus() && index == currentTab) {
			getChildAt(index).requestFocus();
		}
	}
}
