/*
 * Wraps an AdView so that its unpin call can be run later as a Runnable.
 */
package com.qualara.sdk;

import com.qualara.sdk.display.AdView;

public final class AdUnpinTask implements Runnable {

	final AdView adView;
	
	public AdUnpinTask(final AdView inAdView) {
		this.adView = inAdView;
	}

	@Override
	public final void run() {
		adView.unpin();
	}
}
