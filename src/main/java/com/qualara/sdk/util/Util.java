/*
 * Static helpers: the device's Settings.Secure ANDROID_ID, the http.agent system property as the
 * user agent, UTF-8 URL encoding and decoding that return null for null, and a WebView script
 * bridge that forwards strings to a ProcessCallback.
 */
package com.qualara.sdk.util;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Util {

	public interface ProcessCallback {
		void process(String s);
	}

	private Util() {
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	public static String urlEncode(String s) {
		try {
			return s == null ? null : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void registerCallback(WebView webView, ProcessCallback callback) {
		// Page script reaches the bridge as window.RhythmJSBridge.process(s).
		webView.addJavascriptInterface(new Bridge(callback), "RhythmJSBridge");
	}

	public static final class Bridge {
		private final ProcessCallback callback;

		Bridge(ProcessCallback callback) {
			this.callback = callback;
		}

		/**
		 * From API 17 on, only methods with this annotation can be called from page script.
		 */
		@JavascriptInterface
		public void process(String s) {
			callback.process(s);
		}
	}
}
