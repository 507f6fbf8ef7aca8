package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public abstract class AdEventAdapter<T extends AdView> implements AdEventListener<T> {
    @Override // com.qualara.sdk.display.AdEventListener
    public void onAdReceived(T t) {
    }

    @Override // com.qualara.sdk.display.AdEventListener
    public void onAdReady(T t) {
    }

    @Override // com.qualara.sdk.display.AdEventListener
    public void onNoAdReceived(T t, NoAdReason noAdReason) {
    }

    @Override // com.qualara.sdk.display.AdEventListener
    public void onWillRequestAd(T t) {
    }
}
