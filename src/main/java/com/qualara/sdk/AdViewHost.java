/*
 * Holds only the AdViewListener interface with its single onReady callback.
 */
package com.qualara.sdk;

public interface AdViewHost {
	interface AdViewListener {
		void onReady();
	}
}
