/*
 * On each broadcast it receives, starts or updates the app's background service with
 * TVDotComConstants.UPDATE_PERIOD.
 */
package com.qualara.tvdotcom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualara.tvdotcom.ui.UiUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		UiUtilities.startOrUpdateService(context, TVDotComConstants.UPDATE_PERIOD);
	}

}
