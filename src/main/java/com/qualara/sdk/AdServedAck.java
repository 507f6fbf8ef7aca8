/*
 * Sends one "ad served" ping for a request id and ad id, as a Runnable meant to run off the main
 * thread; any failure is only logged.
 */
package com.qualara.sdk;

import org.apache.http.HttpResponse;

public final class AdServedAck implements Runnable {
    final AdServedPinger pinger;
    final String requestId;
    final String adId;

    public AdServedAck(AdServedPinger pinger, String requestId, String adId) {
        this.pinger = pinger;
        this.requestId = requestId;
        this.adId = adId;
    }

    @Override
    public final void run() {
        HttpResponse httpresponse = null;
        try {
            String url = String.format("%s/adServed?requestId=%s&id=%s&%s=%d", this.pinger.getBaseUrl(), this.requestId, this.adId, "v", 3);
            httpresponse = this.pinger.executeRequest(AdClient.AdRequestSpec.fromClickUrl(url), null);
        } catch (Throwable throwable) {
            Log2.logError(throwable, "Error during ack");
        } finally {
            // Runs on success and failure alike, with httpresponse still null if the request
            // threw.
            AdClient.consumeResponse(httpresponse);
        }
    }
}
