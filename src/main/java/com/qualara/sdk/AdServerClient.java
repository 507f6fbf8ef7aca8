/*
 * Public subclass that builds an ad client from an Android context and adds nothing.
 */
package com.qualara.sdk;

import android.content.Context;

public class AdServerClient extends AdClient {
    public AdServerClient(Context context) {
        super(context);
    }
}
