/*
 * A frame layout that hosts a JavaScript-enabled WebView, fetches an HTML ad through AdClient and
 * reports progress to an AdEventListener. requestNewAd passes the targeting, the WebView's user
 * agent and the ad unit's channel and size. The stream callback reads the body in full on the
 * calling thread, then loads it and notifies on the main looper through mainHandler. expand,
 * close, hide and show move the view between AdState values; close restores the layout saved by
 * expand.
 */
package com.qualara.sdk.display;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.qualara.sdk.AdClient;
import com.qualara.sdk.Log2;
import com.qualara.sdk.NoAdReason;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdView extends FrameLayout {

	public enum AdState { DEFAULT, EXPANDED, HIDDEN }

	public static final class ExpandFrame {
		public int x, y, width, height;
	}

	public static final class ExpandProperties {
		public boolean useBackground;
		/**
		 * RGB white only; expand takes the alpha from backgroundOpacity when it builds the color.
		 */
		public int backgroundColor = 0xFFFFFF;
		public float backgroundOpacity = 1;

		public static ExpandProperties fromUri(Uri uri) {
			final ExpandProperties props = new ExpandProperties();
			props.useBackground = "true".equals(uri.getQueryParameter("useBackground"));
			final String color = uri.getQueryParameter("backgroundColor");
			// Accepts "#RRGGBB" as hex or a plain decimal integer, so "#FF0000" gives 0xFF0000. A
			// malformed value throws NumberFormatException to the caller.
			if (color != null)
				props.backgroundColor = color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : Integer.parseInt(color);
			final String opacity = uri.getQueryParameter("backgroundOpacity");
			if (opacity != null)
				props.backgroundOpacity = Float.parseFloat(opacity);
			return props;
		}
	}

	private final AdUnit adUnit;
	private final AdClient adClient;
	private final WebView webView;
	private final String userAgent;
	/**
	 * Listener calls and WebView work are posted here so they run on the UI thread, whatever
	 * thread AdClient calls back on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdEventListener listener;
	private String targeting;
	private AdState state = AdState.DEFAULT;
	private ViewGroup.LayoutParams defaultLayoutParams;

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, AdUnit.banner);
	}

	protected AdView(Context context, AttributeSet attrs, AdUnit adUnit) {
		super(context, attrs);
		this.adUnit = adUnit;
		adClient = new AdClient(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// Read once so every ad request reports the same agent as the WebView that will render the
		// ad.
		userAgent = webView.getSettings().getUserAgentString();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("unchecked")
			public void onPageFinished(WebView view, String url) {
				if (listener != null)
					listener.onAdReady(AdView.this);
			}
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTargeting(String targeting) {
		this.targeting = targeting;
	}

	public void setAdEventListener(AdEventListener listener) {
		this.listener = listener;
	}

	public int getAdWidth() {
		return adUnit.getWidth();
	}

	public int getAdHeight() {
		return adUnit.getHeight();
	}

	public AdState getState() {
		return state;
	}

	@SuppressWarnings("unchecked")
	public void requestNewAd() {
		if (listener != null)
			listener.onWillRequestAd(this);
		adClient.requestAd(new AdClient.AdRequest() {
			private AdClient.ContentType contentType;

			public String getTargetId() {
				return targeting;
			}

			public String getUserAgent() {
				return userAgent;
			}

			public String getExtraUrl() {
				return String.format("&channel=%s&w=%d&h=%d", adUnit.getChannelType(), adUnit.getWidth(), adUnit.getHeight());
			}

			// onContentType has to come before onStream; if it never arrives, contentType stays
			// null and the stream is rejected as unsupported.
			public void onContentType(AdClient.ContentType type) {
				contentType = type;
			}

			public void onError(final AdClient.AdError error) {
				// Only AdError.noAd maps to NoAdReason.noAd; any other error is reported as
				// NoAdReason.error.
				noAd(error == AdClient.AdError.noAd ? NoAdReason.noAd : NoAdReason.error);
			}

			public void onStream(InputStream in) {
				if (contentType != AdClient.ContentType.html) {
					Log2.logError("Unsupported ad content type %s", contentType);
					noAd(NoAdReason.error);
					return;
				}
				try {
					// Read on the calling thread so that only the finished string crosses to the
					// main thread.
					final String html = readFully(in);
					mainHandler.post(new Runnable() {
						public void run() {
							webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
							if (listener != null)
								listener.onAdReceived(AdView.this);
						}
					});
				} catch (IOException e) {
					Log2.logError(e, "Could not read ad");
					noAd(NoAdReason.error);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void noAd(final NoAdReason reason) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onNoAdReceived(AdView.this, reason);
			}
		});
	}

	private static String readFully(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// Stops when read returns 0 or -1. Bytes are decoded as UTF-8 only after the whole body is
		// buffered, so a multi-byte character split across two reads stays intact.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	public void injectJavascript(String js) {
		webView.loadUrl("javascript:" + js);
	}

	public void expand(ExpandFrame frame, ExpandProperties props) {
		if (state == AdState.EXPANDED)
			return;
		// Saved so close can restore the collapsed size; the EXPANDED guard above keeps a second
		// expand from overwriting it with the expanded params.
		defaultLayoutParams = getLayoutParams();
		final float density = getResources().getDisplayMetrics().density;
		// Frame sizes are in density-independent units, so width 320 at density 2.0 becomes 640
		// px. A null frame fills the parent.
		setLayoutParams(frame == null ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
				: new LayoutParams((int) (frame.width * density), (int) (frame.height * density)));
		if (props != null && props.useBackground)
			setBackgroundColor(((int) (props.backgroundOpacity * 255) << 24) | (props.backgroundColor & 0xFFFFFF));
		state = AdState.EXPANDED;
	}

	public void close() {
		if (state != AdState.EXPANDED)
			return;
		// A close without an earlier expand has already returned at the state check.
		if (defaultLayoutParams != null)
			setLayoutParams(defaultLayoutParams);
		setBackgroundDrawable(null);
		state = AdState.DEFAULT;
	}

	public void hide() {
		// GONE also gives up the view's layout space, unlike INVISIBLE.
		setVisibility(View.GONE);
		state = AdState.HIDDEN;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		state = AdState.DEFAULT;
	}

	public void unpin() {
		// nothing pins an ad view
	}
}
