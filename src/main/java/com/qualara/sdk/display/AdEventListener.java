package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public interface AdEventListener<T extends AdView> {
    void onAdReady(T t);

    void onAdReceived(T t);

    void onNoAdReceived(T t, NoAdReason noAdReason);

    void onWillRequestAd(T t);
}
