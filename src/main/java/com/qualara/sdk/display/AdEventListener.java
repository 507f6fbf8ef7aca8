/*
 * Callbacks for an ad request's progress, typed by the ad view class that raises them.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public interface AdEventListener<T extends AdView> {
    void onAdReady(T adView);

    void onAdReceived(T adView);

    void onNoAdReceived(T adView, NoAdReason noAdReason);

    void onWillRequestAd(T adView);
}
