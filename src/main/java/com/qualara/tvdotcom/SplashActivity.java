/*
 * Shows a splash image for at least three seconds while an interstitial ad is requested, then
 * either displays the ad or finishes with result code 4101. Two event sources drive the flow: the
 * SplashHandler timers and the ad SDK listener callbacks. They meet through the shared flags
 * bSplashDone, bAdsLoad, bAdsFail and bAdsShown, so whichever of splash end or ad result arrives
 * second decides what happens. With no network, no ad is requested and a dialog hands control to
 * MainActivity.quitApp. MainActivity.getInstance() is read in onCreate, so that activity must
 * already exist.
 */
package com.qualara.tvdotcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity{
    final static String TAG = SplashActivity.class.getSimpleName();
    
    /**
     * Message codes for SplashHandler; each is sent once per path, delayed by one of the times
     * below.
     */
    static final int MSG_END_SPLASH_TIME = 0;
    static final int MSG_END_ADS_TIME = 1;
    static final int MSG_END_ADS_LODING_TIME = 2;
    static final int MSG_ADS_LOAD = 3;
    static final int MSG_ADS_FAIL = 4;
    
    /**
     * Times in milliseconds. TIME_ADS_SHOW is 0, so the end-of-ad message is queued right after
     * the display request and finishAndStart follows almost at once. The worst-case wait with no
     * ad result is 3000 + 4000 = 7000 ms.
     */
    static final int TIME_SPLASH = 3000;
    static final int TIME_ADS_SHOW = 0;
    static final int TIME_ADS_LOAD_MORE = 4000;
    
    /**
     * Set by the interstitial listener when the SDK launches its ad activity, so
     * onCloseInterstitialAd can finish it.
     */
    private AdMarvelActivity adMarvelActivity=null;
    private AdMarvelVideoActivity adMarvelVideoActivity=null;
    
    private ImageView ivSplash;
    private TextView tvLoading;
    private AdMarvelView adMarvelView;
    SplashHandler splashHandler = new SplashHandler();
    private AdMarvelInterstitialAds adMarvelInterstitialAds;
    /**
     * Set by either listener when an ad arrives; read by the handler to decide whether to show the
     * ad or keep waiting.
     */
    private boolean bAdsLoad = false;
    private boolean bAdsFail = false;
    /**
     * True once the 3 s splash timer has fired; tells listener callbacks whether they may show or
     * finish immediately.
     */
    private boolean bSplashDone = false;
    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    static SplashActivity mInstance;
    MainActivity main;
    public static SplashActivity getInstance() {
    	return mInstance;
    }

    /**
     * Once true, showAds does nothing. It is also set by the back key and by the loading timeout,
     * so an ad arriving late is never displayed.
     */
    private boolean bAdsShown = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        mInstance = this;
        main = MainActivity.getInstance();
        initSplash();
    }
    
    private void initSplash(){
    	// Showing the splash screen with a timer
        setContentView(R.layout.splash);
        ivSplash = (ImageView) findViewById(R.id.iv_splash);
        ivSplash.setVisibility(View.VISIBLE);
     // check network
        if (!TVDotComUtilities.checkNetworkStatus(this))
        {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.network_error);
            b.setPositiveButton("Done", new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    main.quitApp(false);
                }
            });
            
            b.show();
            
        } else {
            
            // We get a sharedpreference for our X launches
            SharedPreferences settings = getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
            int appLaunches;
    
            // Launch counter cycles 1..6: stored 0 becomes 1, 5 becomes 6, and 6 wraps to 1. The
            // value is only written here.
            appLaunches = settings.getInt("appLaunchesCount", 0);
            
            if ( appLaunches >= 6) {
                appLaunches = 1;
            } else {
                appLaunches++;
                
            }
            
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putInt("appLaunchesCount", appLaunches);
            // Commit the edits
            editor.commit();
            
            tvLoading = (TextView) findViewById(R.id.tv_loading);
            adMarvelView = (AdMarvelView) findViewById(R.id.ad_marvel_load);
            adMarvelView.setDisableAnimation(true);
            
            
            adMarvelInterstitialAds = new AdMarvelInterstitialAds(this, 0, 7499117, 0xff00,0);
    
            adMarvelView.setListener(new AdmarvelViewListener()); 
    
            Map<String, String> targetParams = new HashMap<String, String>();
            
    
            targetParams.put("INT_TYPE", "AppOpen");
            // The "AppOpen" INT_TYPE target parameter is sent with the interstitial request.
            adMarvelInterstitialAds.requestNewInterstitialAd(this, targetParams, "YOUR_PARTNER_ID","YOUR_SITE_ID",this);
            // The interstitial listener is registered through a static setter on the SDK class,
            // not on the instance created above.
            AdMarvelInterstitialAds.setListener(new AdMarvelInterstitialAdListener());
            
            // Starts the minimum splash period; nothing finishes the activity before this fires
            // except an ad failure after it, or the back key.
            splashHandler.sendEmptyMessageDelayed(MSG_END_SPLASH_TIME, TIME_SPLASH);
        }
    }
    
    // handler for splash
    class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_END_SPLASH_TIME:
                Log.d(TAG, "splash time end...");
                
                // Example: if an ad arrived at 2 s, bAdsLoad is already true and it is shown now;
                // if it arrives at 5 s, the listener sees bSplashDone and shows it itself.
                bSplashDone = true;
                
                if (bAdsLoad) {
                    // ads laod done, show it and finish
                    Log.d(TAG, "...ads ready, show it");
                    showAds();
                    sendEmptyMessageDelayed(MSG_END_ADS_TIME, TIME_ADS_SHOW);
                } else if (bAdsFail) {
                    Log.d(TAG, "...ads load fail, finish");
                    finishAndStart();
                } else {
                    Log.d(TAG, "...ads loading, wait little more");
                    // Neither loaded nor failed yet: grant 4 s more and show the loading text;
                    // MSG_END_ADS_LODING_TIME then makes the final decision.
                    splashHandler.sendEmptyMessageDelayed(MSG_END_ADS_LODING_TIME, TIME_ADS_LOAD_MORE);
                    
                    tvLoading.setVisibility(View.VISIBLE);
                }
                
                break;
                
            case MSG_END_ADS_TIME:
                Log.d(TAG, "ads show time end, finish");
                finishAndStart();
                break;
                
            case MSG_END_ADS_LODING_TIME:
                Log.d(TAG, "ads loading time end...");
                
                if (!bAdsShown) {
                    if (bAdsLoad) {
                        // still not show, show it
                        Log.d(TAG, "..ads load, show it");
                        showAds();
                        sendEmptyMessageDelayed(MSG_END_ADS_TIME, TIME_ADS_SHOW);
                    } else {
                        Log.d(TAG, "..ads load fail or still loading, finish");
                        // Marking the ad as shown before finishing blocks any listener callback
                        // that arrives later from calling showAds.
                        bAdsShown = true;
                        finishAndStart();
                    }
                } else {
                    Log.d(TAG, "..ads already show");
                }
                
                break;
            }
        }
    };
    
    /**
     * Detaching the banner listener stops its later callbacks from calling back into this
     * finishing activity. Result 4101 goes to whichever activity started this one for a result.
     */
    void finishAndStart() 
    {
        
        adMarvelView.setListener(null);
        setResult(4101);
        finish();
    }

    /**
     * Synchronized check-and-set of bAdsShown limits display to a single call, even though three
     * paths (handler, banner listener, interstitial listener) can reach it. It uses the network,
     * publisher id and ad stored by onReceiveInterstitialAd.
     */
    private synchronized void showAds() 
    {
        if (!bAdsShown) {
            bAdsShown = true;
        	adMarvelInterstitialAds.displayInterstitial(this, sdkAdNetwork, publisherid, adMarvelAd);
        }
    }
    
    /**
     * Filled in by onReceiveInterstitialAd and passed unchanged to displayInterstitial.
     */
    AdMarvelAd adMarvelAd; 
    SDKAdNetwork sdkAdNetwork ;
    String publisherid;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the ad as shown, so a pending show is skipped, then quits through
        // MainActivity. Other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bAdsShown = true;

            MainActivity.getInstance().quitApp(false);

            
            return true;
        }
        
        return false;
    }
    
    /**
     * Banner listener on adMarvelView; receiving or failing updates the same flags as the
     * interstitial listener.
     */
    private class AdmarvelViewListener implements
            AdMarvelView.AdMarvelViewListener {

        @Override
        public void onRequestAd(AdMarvelView arg0) {

        }

        @Override
        public void onReceiveAd(AdMarvelView arg0) {
            Log.d(TAG, "onReceiveAd");
            bAdsLoad = true;
            if (bSplashDone) {
                // ads laod done, show it and finish
                showAds();
                splashHandler.sendEmptyMessageDelayed(MSG_END_ADS_TIME, TIME_ADS_SHOW);
            }
        }

        @Override
        public void onClickAd(AdMarvelView arg0, String arg1) {

        }

        @Override
        public void onFailedToReceiveAd(AdMarvelView arg0, int arg1,
                ErrorReason errorReason) {

            Log.d(TAG, "onFailedToReceiveAd, reason " + errorReason.name());
            // After the splash has ended, a failure finishes at once; before it, the splash timer
            // reads bAdsFail and finishes then.
            bAdsFail = true;
            
            if (bSplashDone) {
                finishAndStart();
            }

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onExpand() {

        }
    };

    private class AdMarvelInterstitialAdListener implements
            AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

        @Override
        public void onAdMarvelVideoActivityLaunched(
                AdMarvelVideoActivity adActivityObject) {
            adMarvelVideoActivity = adActivityObject;

        }

        @Override
        public void onAdmarvelActivityLaunched(
                AdMarvelActivity adMarvelActivityObject) {
            adMarvelActivity = adMarvelActivityObject;

        }

        @Override
        public void onClickInterstitialAd(String arg0) {


        }

        @Override
        public void onCloseInterstitialAd() {

            // Finishes the ad activity the SDK launched; if both are set, only the non-video one
            // is finished.
            if (adMarvelActivity != null) {
                adMarvelActivity.finish();
            } else if (adMarvelVideoActivity != null) {
                adMarvelVideoActivity.finish();
            }

        }

        @Override
        public void onFailedToReceiveInterstitialAd(SDKAdNetwork arg0,
                String arg1, int arg2, ErrorReason errorReason) {
            Log.d(TAG, "onFailedToReceiveInterstitialAd, reason " + errorReason.name());
            // Unlike the banner failure, this only records the flag. If the splash has already
            // ended, the 4 s loading timeout is what finishes the activity.
            bAdsFail = true;
            
        }

        @Override
        public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
                String pubId, AdMarvelAd adMarvelAd) {
        	Log.d(TAG, "onReceiveInterstitialAd, network  " + sdkAdNetwork + " some " + pubId);
        	// Stored for showAds, which may run later from the splash timer rather than from this
        	// callback.
        	SplashActivity.this.sdkAdNetwork = sdkAdNetwork;
        	SplashActivity.this.publisherid = pubId;
        	SplashActivity.this.adMarvelAd = adMarvelAd;
            bAdsLoad = true;
            if (bSplashDone) {
                // ads laod done, show it and finish
                showAds();
                splashHandler.sendEmptyMessageDelayed(MSG_END_ADS_TIME, TIME_ADS_SHOW);
            }
        }

        @Override
        public void onRequestInterstitialAd() {

            Log.d(TAG, "onRequestInterstitialAd");
        }

    };


    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session spans onStart to onStop and uses the API key from string resources.
        FlurryAgent.onStartSession(this, getString(R.string.project_api_key));
    }
 
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    } 
}
