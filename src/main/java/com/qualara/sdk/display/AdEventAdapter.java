package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public abstract class AdEventAdapter<T extends AdView> implements AdEventListener<T> {
    @Override
    public void onAdReceived(T t) {
    }

    @Override
    public void onAdReady(T t) {
    }

    @Override
    public void onNoAdReceived(T t, NoAdReason noAdReason) {
    }

    @Override
    public void onWillRequestAd(T t) {
    }
}
