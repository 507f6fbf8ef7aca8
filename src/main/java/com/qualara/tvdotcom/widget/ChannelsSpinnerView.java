/*
 * Lays out a fixed-size ImgFromCacheView and an initially hidden Spinner in a row, and filters the
 * spinner's selection events before passing them on. setSelection records the shown position, so
 * the event the spinner raises for that position is swallowed. expand(true) marks the next event
 * as the user's pick even when it repeats the shown position.
 */
package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.qualara.android.cache.ImgFromCacheView;

/**
 * A tile of the channels strip: the channel icon, and beside it, while expanded, a spinner
 * of the channel's shows or categories.
 */
public class ChannelsSpinnerView extends LinearLayout {

	private static final int ICON_WIDTH_DIP = 74;
	private static final int ICON_HEIGHT_DIP = 50;
	private static final int PADDING_DIP = 2;
	private static final long EXPAND_DURATION = 250;

	private final ImgFromCacheView icon;
	private final Spinner spinner;
	/** The position set to show where the page is: the spinner's report of it is not a pick. */
	private int shownPosition = AdapterView.INVALID_POSITION;
	/** Set when the user opens the tile: the selection it then shows loads that content. */
	private boolean openedByUser;

	public ChannelsSpinnerView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. Example: 2 dip at density 1.5 gives (int)(3.0 +
		// 0.5) = 3 px.
		final int pad = (int) (PADDING_DIP * density + 0.5f);
		setPadding(pad, pad, pad, pad);

		icon = new ImgFromCacheView(context);
		// Example: at density 2.0 the 74 by 50 dip icon is 148 by 100 px.
		addView(icon, new LinearLayout.LayoutParams((int) (ICON_WIDTH_DIP * density + 0.5f),
				(int) (ICON_HEIGHT_DIP * density + 0.5f)));

		spinner = new Spinner(context);
		spinner.setVisibility(View.GONE);
		addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setIconDBCacheType(int type) {
		icon.setDBCacheType(type);
	}

	public void setIconUrl(String url) {
		icon.recycle(url);
	}

	public void setAdapter(SpinnerAdapter adapter) {
		spinner.setAdapter(adapter);
	}

	public void setSelection(int position) {
		shownPosition = position;
		spinner.setSelection(position);
	}

	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: after setSelection(3), a report of 3 is dropped, while a report of 5 is
				// passed on and becomes the new shownPosition. After expand(true), even a report
				// of 3 passes once.
				if (openedByUser || position != shownPosition) {
					openedByUser = false;
					shownPosition = position;
					listener.onItemSelected(parent, view, position, id);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(parent);
			}
		});
	}

	public void expand() {
		expand(false);
	}

	public void expand(boolean animate) {
		// When the spinner is already visible, returns without touching openedByUser or restarting
		// the animation.
		if (spinner.getVisibility() == View.VISIBLE) {
			return;
		}
		spinner.setVisibility(View.VISIBLE);
		openedByUser = animate;
		if (animate) {
			// Scales only horizontally, from 0 to full width, pivoting on the left edge and
			// vertical middle, so the spinner grows rightward from beside the icon.
			Animation grow = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			grow.setDuration(EXPAND_DURATION);
			spinner.startAnimation(grow);
		}
	}

	public void collapse() {
		// Stops any running grow animation before hiding. openedByUser is left as it is.
		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);
	}
}
