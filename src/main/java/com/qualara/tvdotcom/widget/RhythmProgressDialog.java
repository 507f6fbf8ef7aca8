/*
 * Builds its views in code in onCreate and keeps the clamped progress in a field. setProgress can
 * therefore be called before the dialog is shown, and onCreate applies the stored value once the
 * views exist.
 */
package com.qualara.tvdotcom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog with a horizontal bar and the percentage (0-100) of the content loaded so far.
 * The content is built in onCreate, so window features may still be requested after construction.
 */
public class RhythmProgressDialog extends Dialog {

	private static final int MAX = 100;

	private ProgressBar progressBar;
	private TextView percentView;
	private int progress;

	public RhythmProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context ctx = getContext();
		// Example: at density 2.0 the padding is 20 px, so the bar is 20 * 20 = 400 px wide.
		final int pad = (int) (10 * ctx.getResources().getDisplayMetrics().density + 0.5f);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(pad, pad, pad, pad);

		progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(MAX);
		layout.addView(progressBar, new LinearLayout.LayoutParams(20 * pad, ViewGroup.LayoutParams.WRAP_CONTENT));

		percentView = new TextView(ctx);
		percentView.setPadding(0, pad / 2, 0, 0);
		layout.addView(percentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
		showProgress();
	}

	public void setProgress(int value) {
		// Example: 150 is clamped to 100 and -5 to 0.
		progress = Math.max(0, Math.min(MAX, value));
		showProgress();
	}

	private void showProgress() {
		// Before onCreate the views are null, so the value is only stored; onCreate shows it
		// later.
		if (progressBar != null) {
			progressBar.setProgress(progress);
			percentView.setText(progress + "%");
		}
	}
}
