/*
 * Contract for an AdView's script side: injecting the bridge, ready, visible and state calls, and
 * turning URIs into AdResults.
 */
package com.qualara.sdk;

import android.net.Uri;

import com.qualara.sdk.display.AdView;

public interface AdJsHandler {
	String getReadyFunctionName();

	void injectBridgeScript(AdView adView);

	void injectReadyCall(AdView adView);

	void injectVisibleCall(AdView adView);

	void injectStateChange(AdView adView);

	AdResult handleUri(Uri uri, AdView adView, String zoneId, String placementId);

	boolean logMessage(String message, AdView adView);
}
