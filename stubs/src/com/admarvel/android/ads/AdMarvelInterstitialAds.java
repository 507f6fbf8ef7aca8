// Stand-in for the AdMarvel SDK's interstitial ads, not the real thing: it serves no ad and answers each request,
// asynchronously on the main looper, through the listener's onFailedToReceiveInterstitialAd.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class AdMarvelInterstitialAds {
	private static final String TAG = "AdMarvelInterstitialAds";

	public interface AdMarvelInterstitialAdListener {
		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

		void onAdmarvelActivityLaunched(AdMarvelActivity activity);

		void onClickInterstitialAd(String url);

		void onCloseInterstitialAd();

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode,
				AdMarvelUtils.ErrorReason errorReason);

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd adMarvelAd);

		void onRequestInterstitialAd();
	}

	private static AdMarvelInterstitialAdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor, int textBorderColor) {
	}

	public static void setListener(AdMarvelInterstitialAdListener adListener) {
		listener = adListener;
	}

	// The listener is read when the answer is delivered, so it may be set right after the request.
	public void requestNewInterstitialAd(Context context, Map<String, String> targetParams, final String partnerId, final String siteId,
			Activity activity) {
		Log.d(TAG, "requestNewInterstitialAd site " + siteId + ": no ad");
		handler.post(new Runnable() {
			@Override
			public void run() {
				final AdMarvelInterstitialAdListener current = listener;
				if (current != null)
					current.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId, 204,
							AdMarvelUtils.ErrorReason.NO_AD_FOUND);
			}
		});
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd adMarvelAd) {
		Log.d(TAG, "displayInterstitial: no ad to display");
	}
}
