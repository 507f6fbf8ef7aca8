/*
 * Overlay for one AdMedia, built fully in the constructor in one of two ways. With an overlay URL
 * it is a transparent JavaScript WebView loading that URL; otherwise it is a bottom-right bar with
 * one button per legacy element. Link taps and action buttons go to ExternalOverlayDelegate.open,
 * which reports the click through overlayClicked and then starts an activity in a new task. The
 * delegate is told through overlayViewReady once the view is built.
 */
package com.qualara.sdk.video.overlay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qualara.sdk.video.model.AdMedia;
import com.qualara.sdk.video.model.LegacyAdOverlayElement;

import java.util.ArrayList;
import java.util.List;

public class AdOverlayView extends FrameLayout {
	private static final String TAG = AdOverlayView.class.getSimpleName();

	public static abstract class ExternalOverlayDelegate {
		protected final Context context;
		protected final String requestId;
		protected final AdMedia media;

		public ExternalOverlayDelegate(Context context, String requestId, AdMedia media) {
			this.context = context;
			this.requestId = requestId;
			this.media = media;
		}

		public abstract void overlayViewReady(AdOverlayView adOverlayView);

		protected abstract void overlayClicked();

		/**
		 * overlayClicked runs before the activity starts, so the click is reported even when no
		 * app handles the intent; that case is only logged.
		 */
		final void open(String intentAction, Uri uri) {
			Log.i(TAG, "overlay clicked, request " + requestId + ", ad " + media.id + ": " + uri);
			overlayClicked();
			try {
				// FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
				context.startActivity(new Intent(intentAction, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "no activity for " + uri, e);
			}
		}
	}

	private final ExternalOverlayDelegate delegate;
	private final List<View> actionButtons = new ArrayList<View>();
	/**
	 * Until the first page finishes, URL loads stay inside the web view, so redirects during the
	 * initial load are not treated as clicks. After that, each navigation opens externally
	 * instead.
	 */
	private boolean pageLoaded;

	public AdOverlayView(Context context, ExternalOverlayDelegate delegate, AdMedia media) {
		super(context);
		this.delegate = delegate;
		if (media.getOverlayUrl() != null) {
			final WebView webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!pageLoaded)
						return false;
					AdOverlayView.this.delegate.open(Intent.ACTION_VIEW, Uri.parse(url));
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					pageLoaded = true;
				}
			});
			addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			webView.loadUrl(media.getOverlayUrl());
		} else {
			final LinearLayout bar = new LinearLayout(context);
			for (LegacyAdOverlayElement element : media.getElements())
				bar.addView(createButton(element));
			addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		}
		// Called last, so the delegate receives a view whose children are already added.
		delegate.overlayViewReady(this);
	}

	private Button createButton(final LegacyAdOverlayElement element) {
		final Button button = new Button(getContext());
		switch (element.type) {
			case url:
				button.setText("Website");
				break;
			case call:
				button.setText("Call");
				break;
			default:
				button.setText("Info");
				break;
		}
		// Website and call buttons start hidden and are kept in actionButtons. Each tap on an info
		// button flips all of them between gone and visible.
		if (element.type != LegacyAdOverlayElement.Type.info) {
			button.setVisibility(View.GONE);
			actionButtons.add(button);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (element.type == LegacyAdOverlayElement.Type.url)
					delegate.open(Intent.ACTION_VIEW, Uri.parse(element.action));
				else if (element.type == LegacyAdOverlayElement.Type.call)
					delegate.open(Intent.ACTION_DIAL, Uri.fromParts("tel", element.action, null));
				else
					for (View action : actionButtons)
						action.setVisibility(action.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		return button;
	}
}
