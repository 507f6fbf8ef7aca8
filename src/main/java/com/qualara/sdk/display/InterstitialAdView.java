/*
 * AdView built for the interstitial unit, passing null as the second constructor argument.
 */
package com.qualara.sdk.display;

import android.content.Context;

public class InterstitialAdView extends AdView {
	public InterstitialAdView(Context context) {
		super(context, null, AdUnit.interstitial);
	}
}
