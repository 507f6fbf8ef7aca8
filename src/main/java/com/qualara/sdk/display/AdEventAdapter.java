/*
 * Gives each AdEventListener callback an empty body, so a subclass overrides only the events it
 * needs.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public abstract class AdEventAdapter<T extends AdView> implements AdEventListener<T> {
    @Override
    public void onAdReceived(T adView) {
    }

    @Override
    public void onAdReady(T adView) {
    }

    @Override
    public void onNoAdReceived(T adView, NoAdReason noAdReason) {
    }

    @Override
    public void onWillRequestAd(T adView) {
    }
}
