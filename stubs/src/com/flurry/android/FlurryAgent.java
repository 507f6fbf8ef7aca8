// Stand-in for the Flurry analytics SDK, not the real thing: it sends nothing anywhere and only logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event: " + eventId + " " + parameters);
	}

	public static void onPageView() {
		Log.i(TAG, "page view");
	}
}
