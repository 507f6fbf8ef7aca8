/*
 * Shows a banner ad in a WebView container that sits in the portrait or landscape root view,
 * depending on orientation. requestNewAd records the top view controller's zone and starts an
 * AdFetcher thread. That thread asks the app's server for the ad page, and AdHandler passes the
 * reply to loadAd, which reads the body and posts it into the WebView. When the page finishes,
 * showAd animates the container in. The request flag, the zone and the thread reference are
 * changed only inside synchronized methods. The host forwards content, pause, resume and
 * configuration changes to the public methods.
 */
package com.qualara.tvdotcom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualara.tvdotcom.ui.IViewController;
import com.qualara.tvdotcom.ui.ViewStackDistributor;
import com.qualara.tvdotcom.widget.CustomWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

import rhythm.android.app.Server;
import rhythm.android.stats.RhythmStatsGatherer;

public class AdView {
	private static final String TAG = "AdView";
	
	private CustomWebView webView;
	private View webViewContainer;
	/**
	 * Zone of the top controller when the pending request began; loadAd compares it with the
	 * current zone, and it is set back to null when the request ends.
	 */
	private String outstandingZone;
	/**
	 * Keeps at most one fetch in flight. requestNewAd sets it, and loadAd or handleError clears
	 * it.
	 */
	private boolean bOutstandingAdRequest;
	private Animation shrinkDownAnimation;
	private Animation growUpAnimation;
	/**
	 * Decides which root holds the container, and whether tuckAd may run (portrait only).
	 */
	private int currentOrientation;
	private Timer tuckingTimer;
	private Thread adFetchingThread;
	private TimerTask currentTuckTask;
	
	private ViewStackDistributor viewStack;
	private Context ctx;
	private ViewGroup mainScreenViewPortrait;
	private ViewGroup mainScreenViewLandscape;
	
	public AdView(Context context, ViewGroup vgPortrait, ViewGroup vgLandscape, ViewStackDistributor vStack) {
		ctx = context;
		mainScreenViewPortrait = vgPortrait;
		mainScreenViewLandscape = vgLandscape;
		viewStack = vStack;
		init();
	}
	
	private void init() {		
		// Inflated with no parent; init and onConfigurationChange attach it to a root that matches
		// the orientation.
		webViewContainer = View.inflate(ctx, R.layout.ad_view, null);
		
		webView = (CustomWebView)webViewContainer.findViewById(R.id.webview);
		webView.setBackgroundColor(0xFF000000);
		// Starts hidden; only showAd makes it visible, after an ad page has loaded.
		webViewContainer.setVisibility(View.GONE);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setFocusable(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_CLICKED, "-1", "1", null);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				
				// Starting an activity from a non-Activity Context requires NEW_TASK, so this
				// keeps the call valid whatever Context was passed in.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				//we need to catch any exceptions thrown when the activity can't be found
				try {
					ctx.startActivity(i);
				} catch (Throwable error) {
					Log.e(TAG, "Error starting new url loading..", error);
				}
				
				RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_CLICKED, null, null, null);
				// Returning true stops the WebView from loading the link itself, so the link opens
				// only in the external activity.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The ad is revealed only once its page has finished, so it never grows in over
				// empty content.
				showAd();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Errors are only recorded; showAd is not called, so nothing new is shown.
				RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_REQUEST_FAILED, "-1", "1", null);
			}
		});
		
		// This runs before the animations are loaded. hideAd leaves them alone here because the
		// container was just set to GONE, so isShown() is false.
		requestNewAd();
		
		shrinkDownAnimation = AnimationUtils.loadAnimation(ctx, R.anim.shrink_down);
		growUpAnimation = AnimationUtils.loadAnimation(ctx, R.anim.grow_up);
		
		currentOrientation = ctx.getResources().getConfiguration().orientation; 
		tuckingTimer = new Timer();
		
		// Any other orientation value leaves the container unattached until onConfigurationChange
		// sees portrait or landscape.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mainScreenViewLandscape.addView(webViewContainer);
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mainScreenViewPortrait.addView(webViewContainer);
		}
	}

	private void showAd() {
		// With no top controller, or one that refuses ads, the container stays as it is.
		if (viewStack.peek() == null || !viewStack.peek().supportsAd()) {
			return;
		}
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_SHOWN, "-1", "1", null);
		growUpAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				webViewContainer.invalidate();
			}
			public void onAnimationRepeat(Animation animation) {}
		});
		webViewContainer.startAnimation(growUpAnimation);
		webViewContainer.setVisibility(View.VISIBLE);
	}
	private void hideAd() {
		if (webViewContainer.isShown()) {
			shrinkDownAnimation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// GONE is set only when the shrink ends, so the animation stays visible while
					// it plays.
					webViewContainer.setVisibility(View.GONE);
				}
				public void onAnimationRepeat(Animation animation) {}
			});
			webViewContainer.startAnimation(shrinkDownAnimation);
		}
	}
	
	private void scheduleRequestAd() {
		// This runs on the fetcher thread inside synchronized loadAd. Posting to the UI queue
		// keeps hideAd's view work on the UI thread, and it lets loadAd release the lock before
		// requestNewAd takes it.
		webViewContainer.post(new Runnable() {public void run() {
				requestNewAd();
			}});
	}
	
	private void detachWebViewContainer() {
		// Removes every child of the parent, not only this container.
		if (webViewContainer.getParent() != null) {
			((ViewGroup)webViewContainer.getParent()).removeAllViews();
		}
	}
	
	/**
	 * A call made while a request is in flight does nothing; a zone change in the meantime is
	 * caught by zonesMatch in loadAd.
	 */
	private synchronized void requestNewAd() {
		if (!bOutstandingAdRequest) {
			hideAd();
			bOutstandingAdRequest = true;
			
			// getAdUrl puts this zone in the URL, and loadAd later compares it with the current
			// zone.
			outstandingZone = getCurrentZone();
			
			adFetchingThread = new Thread(new AdFetcher());
			adFetchingThread.start();
		}
	}
	
	public void onContentChanged() {
		//if the current view controller supports ads, then create a new ad request
		if (viewStack.peek().supportsAd()) {
			requestNewAd();
		} else {
			hideAd();
		}
	}
	
	public void onPause() {
		if (currentTuckTask != null) {
			currentTuckTask.cancel();
			currentTuckTask = null;
		}
	}
	public void onResume() {
		resetTimer();
	}
	
	private void tuckAd() {
		IViewController currVC = viewStack.peek();
		// Runs only in portrait, and only when the top controller offers a tuckable container;
		// otherwise nothing happens.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT &&
				currVC != null && currVC.getTuckableAdContainer() != null) {
			shrinkDownAnimation.setAnimationListener(new AnimationListener() {
				
				public void onAnimationEnd(Animation animation) {
					detachWebViewContainer();
					growUpAnimation.setAnimationListener(new AnimationListener() {
						
						public void onAnimationEnd(Animation animation) {
							webViewContainer.invalidate();
						}
						
						public void onAnimationRepeat(Animation animation) {}
						
						// The container moves at the start of the grow, so the grow plays inside
						// the tuckable container. That container is emptied first.
						public void onAnimationStart(Animation animation) {
							if (currVC != null && currVC.getTuckableAdContainer() != null) {
								currVC.getTuckableAdContainer().removeAllViews();
								currVC.getTuckableAdContainer().addView(webViewContainer);
							}
						}
					});
					webViewContainer.startAnimation(growUpAnimation);
				}
				
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationStart(Animation animation) {}
			});
			webViewContainer.startAnimation(shrinkDownAnimation);
		}
	}
	
	public void onConfigurationChange(Configuration config) {
		// Stops any running shrink or grow before the container is moved.
		webViewContainer.clearAnimation();
		int newOrientation = config.orientation;
		// Repeated reports of the same orientation change nothing.
		if (newOrientation != currentOrientation) {
			currentOrientation = newOrientation;
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				detachWebViewContainer();
				mainScreenViewLandscape.addView(webViewContainer);
			} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				detachWebViewContainer();
				mainScreenViewPortrait.addView(webViewContainer);
				resetTimer();
			}
		}
	}

	private void resetTimer() {
	}
	
	private void scheduleAdTuck() {
		mainScreenViewLandscape.post(new TuckRunnable());
	}
	
	/**
	 * Treats null and "" as the same zone. For example, (null, "") is true, ("a", "a") is true,
	 * and ("a", null) is false.
	 */
	private boolean zonesMatch(String z1, String z2) {
		return ((z1 == null && z2 == null) || (z1 == null && z2 != null && z2.equals("")) ||
				(z1 != null && z1.equals("") && z2 == null) || (z1 != null && z2 != null && z1.equals(z2)));
	}
	
	/**
	 * Runs on the fetcher thread, because AdHandler was created there after Looper.prepare. This
	 * is why the WebView update is posted.
	 */
	private synchronized void loadAd(HttpResponse resp) {
		String currentZone = getCurrentZone();
		boolean bCleanCurrentRequest = true;
		if (resp.getStatusLine().getStatusCode() == 200) {
			long len = resp.getEntity().getContentLength(); 

			// A content length of 0, or -1 when unknown, counts as no ad; the body is drained.
			if (len <= 0) {
				RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_REQUEST_RETURNED_NO_AD, "-1", "1", null);
				try { resp.getEntity().consumeContent(); } catch (Exception ignored) {}
				bCleanCurrentRequest = true;
			} else {
				RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_REQUEST_RETURNED_AD, "-1", "1", null);
				bCleanCurrentRequest = true;
				// For example, if the request went out for zone "a" and the top controller now
				// reports "b", the ad is discarded and a new request is queued.
				if (!zonesMatch(currentZone, outstandingZone)) {
					// zone has changes since the request was initiated... we should throw the
					// received ad away and start a new ad-fetching cycle instantly
					try { resp.getEntity().consumeContent(); } catch (Exception ignored) {}
					
					adFetchingThread = null;
					bOutstandingAdRequest = false;
					outstandingZone = null;
					
					scheduleRequestAd();
					return;
				} else {
					InputStream is = null;
					try {
						is = resp.getEntity().getContent();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buff = new byte[4096];
						int lenRead = -1;
						long lenTotalRead = 0;
						// Reads no more than the declared length, in chunks of up to 4096 bytes.
						// For len 10000 it reads 4096, 4096, then 1808, and it stops early at end
						// of stream.
						while (lenTotalRead < len && 
								(lenRead = is.read(buff, 0, (int)Math.min(buff.length, len - lenTotalRead))) != -1) {
							bytes.write(buff, 0, lenRead);
							lenTotalRead += lenRead;
						}
						String cType = "text/html";
						String enc = "UTF-8";
						if (resp.getEntity().getContentType() != null) {
							cType = resp.getEntity().getContentType().getValue();
						}
						// The Content-Encoding value is used as the charset name. If the name is
						// unsupported, new String throws, the catch below handles it, and no ad
						// loads.
						if (resp.getEntity().getContentEncoding() != null) {
							enc = resp.getEntity().getContentEncoding().getValue();
						}
						final String html = new String(bytes.toByteArray(), enc);
						final String mimeType = cType, encoding = enc;
						// loadData is posted to the WebView's own thread.
						webView.post(new Runnable() {public void run() {
								webView.loadData(html, mimeType, encoding);
							}});
					}
					catch (Exception ex) {
						ex.printStackTrace();
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						if (is != null) {
							try {is.close();} catch (Exception ignored) {};
						}
					}
				}
			}
		} else {
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_REQUEST_FAILED, "-1", "1", null);
		}
		// Clears the request state so that the next requestNewAd can start a fetch.
		if (bCleanCurrentRequest) {
			adFetchingThread = null;
			bOutstandingAdRequest = false;
			outstandingZone = null;
			resetTimer();
		}
	}
	
	/**
	 * outstandingZone is kept; the next requestNewAd overwrites it.
	 */
	private synchronized void handleError() {
		adFetchingThread = null;
		bOutstandingAdRequest = false;
	}
	
	private String getCurrentZone() {
		IViewController top = viewStack.peek();
		return (top != null) ? top.getZone() : null;
	}
	
	/**
	 * Reads outstandingZone under the same lock that requestNewAd and loadAd use to write it.
	 */
	private synchronized String getAdUrl() {
		String baseURL = TVDotComUtilities.getBaseServerUri(ctx) + TVDotComConstants.URL_AD_PAGE;
		StringBuffer sbUserAgent = new StringBuffer("&user-agent=Rhythm-RhythmBanner-");
		sbUserAgent.append("Android-");
		sbUserAgent.append(Build.VERSION.RELEASE);
		sbUserAgent.append("-1.0");
		
		String tag = "&tag=html";
		String zone = "";
		String carrier = "&carrier=TVCOM";
		// An empty zone, a null zone or the literal "null" adds no s parameter; zone "news" adds
		// "&s=news".
		if (outstandingZone != null && !outstandingZone.equals("") && !outstandingZone.equals("null")) {
			zone = "&s=" + outstandingZone;
		}
		// Spaces anywhere in the URL, including those in Build.VERSION.RELEASE, become '+'.
		return (baseURL + sbUserAgent.toString() + tag + zone + carrier).replace(' ', '+');
	}
	
	/**
	 * Runs on a Timer thread; scheduleAdTuck hands the tuck to the UI thread, because tuckAd
	 * changes views.
	 */
	private class TuckingTimerTask extends TimerTask {
		@Override
		public void run() {
			scheduleAdTuck();
		}
	}
	
	private class TuckRunnable implements Runnable {

		public void run() {
			tuckAd();
		}
	}
	
	private class AdFetcher implements Runnable {
		public void run() {
			try {
				// Preparing a Looper lets AdHandler, created on this thread, receive the server's
				// messages here. loop() blocks until the handler quits it.
				Looper.prepare();
				((TVDotComApp)ctx.getApplicationContext()).getServer().requestUntouchedXML(getAdUrl(), new AdHandler());
				Looper.loop();
			} catch (Exception e) {
				Log.e(TAG, "Exception is " + e.getMessage());
				// An exception clears the in-flight flag, so later requests can start.
				handleError();
			}
		}
	}
	
	private class AdHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored, and the looper keeps running.
			switch (msg.what) {
			case Server.MSG_XML:
				loadAd((HttpResponse)msg.obj);
				// Quitting the looper ends loop() and lets this thread finish.
				Looper.myLooper().quit();
				break;
				
			case Server.MSG_ERROR:
				handleError();
				Looper.myLooper().quit();
				break;
			}
		}
	}
}
