/*
 * Reports to the ad server that an ad was served and how much of it completed, sending one request
 * built from the stored fields and discarding the response.
 */
package com.qualara.sdk;

import com.qualara.sdk.video.VideoDataSource;

import org.apache.http.HttpResponse;

final class AdServedCompletionAck implements Runnable {
    final AdServerClient client;
    final String requestId;
    final String adId;
    final double completed;
    final VideoDataSource.SourceType source;

    AdServedCompletionAck(AdServerClient client, String requestId, String adId, double completed, VideoDataSource.SourceType source) {
        this.client = client;
        this.requestId = requestId;
        this.adId = adId;
        this.completed = completed;
        this.source = source;
    }

    @Override
    public final void run() {
        HttpResponse httpResponse = null;
        try {
            // The query carries the request and ad ids, a fixed "v=3" pair, the completed value
            // with two decimals (0.756 gives 0.76) and the source's numeric type.
            httpResponse = this.client.executeRequest(AdClient.AdRequestSpec.fromClickUrl(String.format("%s/adServed?requestId=%s&id=%s&%s=%d&completed=%.2f&sourceType=%d", this.client.getBaseUrl(), this.requestId, this.adId, "v", 3, this.completed, this.source.sourceType)), null);
        } catch (Throwable th) {
            // Failures are only logged, so a lost ack is never reported to the caller.
            Log2.logError(th, "Error during ack");
        } finally {
            // Runs whether or not the request threw, so httpResponse may still be null here.
            AdServerClient.consumeResponse(httpResponse);
        }
    }
}
