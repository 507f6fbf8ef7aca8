/*
 * Callbacks an ad view raises when it asks to be dismissed or is pinned or unpinned.
 */
package com.qualara.sdk.display;

public interface AdControlListener {
    void onAdDidRequestDismissal(AdView adView);

    void onAdPinned(AdView adView);

    void onAdUnpinned(AdView adView);
}
