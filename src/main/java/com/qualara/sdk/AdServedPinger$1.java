package com.qualara.sdk;

import org.apache.http.HttpResponse;

public final class AdServedPinger$1 implements Runnable {
    final AdServedPinger this$0;
    final String val$requestId;
    final String val$id;

    public AdServedPinger$1(AdServedPinger adservedpinger, String s, String s1) {
        this.this$0 = adservedpinger;
        this.val$requestId = s;
        this.val$id = s1;
    }

    @Override
    public final void run() {
        HttpResponse httpresponse = null;
        try {
            String s = String.format("%s/adServed?requestId=%s&id=%s&%s=%d", new Object[]{this.this$0.getBaseUrl(), this.val$requestId, this.val$id, "v", Integer.valueOf(3)});
            httpresponse = this.this$0.executeRequest(AdClient.AdRequestSpec.fromClickUrl(s), null);
        } catch (Throwable throwable) {
            Log2.logError(throwable, "Error during ack");
        } finally {
            AdClient.consumeResponse(httpresponse);
        }
    }
}
