// Stand-in for the AdMarvel SDK's banner view, not the real thing: it serves no ad and answers each request,
// asynchronously on the main looper, through the listener's onFailedToReceiveAd.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout {
	private static final String TAG = "AdMarvelView";

	public interface AdMarvelViewListener {
		void onRequestAd(AdMarvelView adMarvelView);

		void onReceiveAd(AdMarvelView adMarvelView);

		void onClickAd(AdMarvelView adMarvelView, String url);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onClose();

		void onExpand();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;

	public AdMarvelView(Context context) {
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, Object options) {
		Log.d(TAG, "initialize " + publisherIds);
	}

	public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		Log.d(TAG, "uninitialize");
	}

	// No ad is ever shown, so there is nothing to animate or to redirect.
	public void setDisableAnimation(boolean disable) {
	}

	public void setEnableClickRedirect(boolean enable) {
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		Log.d(TAG, "requestNewAd site " + siteId + ": no ad");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onFailedToReceiveAd(AdMarvelView.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
