/*
 * An AdClient built from a Context that adds no behaviour of its own.
 */
package com.qualara.sdk;

import android.content.Context;

public class AdServedPinger extends AdClient {

	public AdServedPinger(final Context context) {
		super(context);
	}
	
}
