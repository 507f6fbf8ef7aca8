/*
 * Lays out an ad response as ad and content segments played back to back in one stream, tracks
 * which segment the playback position is in, shows an ad overlay while an ad segment plays and
 * sends acknowledgements to the server. startAd parses an Element tree into an AdResponseBean,
 * giving each segment a startPosition equal to the summed durations before it, in milliseconds.
 * The player then calls updateProgress with positions; when the position leaves a segment, that
 * segment is acknowledged and the overlay is shown or hidden for the next one. The seek helpers
 * map positions and clips back to segment boundaries. All methods share adResponse,
 * currentlyPlayingContent, lastAckBean and adIsPlaying, so startAd must run before the position
 * methods do anything, and clearOldData resets them.
 */
package com.qualara.tvdotcom;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.sdk.video.model.AdMedia;
import com.qualara.sdk.video.model.LegacyAdOverlayElement;
import com.qualara.sdk.video.overlay.AdOverlayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.stats.RhythmStatsGatherer;

/**
 * Buttons wired through setupButton report clicks here.
 */
public class AdController implements View.OnClickListener {
	private static final String TAG = AdController.class.getSimpleName();

	/**
	 * Taken from the container's application context and provides the server used for pings and
	 * acknowledgements.
	 */
	private final TVDotComApp app;
	private final MyHandler handler;
	private Animation comingUpExitAnimation;
	private ViewGroup container;
	TextView up_next;
	private Runnable upNextRemover;
	/**
	 * Set by showAdUI and cleared by hide, adFinished and clearOldData; hide uses it to record the
	 * close statistic only once.
	 */
	private boolean adIsPlaying;
	/**
	 * The segment of adResponse.beans that covers the last reported position. It is null before
	 * the first lookup, after a negative progress, or when no segment covers the position.
	 */
	private BaseBean currentlyPlayingContent;
	private AdResponseBean adResponse;
	/**
	 * Every ack path compares against this by reference and skips when equal, so repeated calls
	 * for the same segment send one ack.
	 */
	private BaseBean lastAckBean;
	private boolean videoContentStarted=false;

	/**
	 * Uses the no-argument Handler, so messages run on the thread that built the controller.
	 * CLOSE_AD_OVERLAY finishes the current segment; HIDE_ACTION_CMD is accepted and does nothing
	 * here.
	 */
	private class MyHandler extends Handler {
		protected static final int HIDE_ACTION_CMD = 0;
		protected static final int CLOSE_AD_OVERLAY = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HIDE_ACTION_CMD:
					break;
				case CLOSE_AD_OVERLAY:
					adFinished(currentlyPlayingContent);
					break;
			}
		}
	}

	public AdController(ViewGroup container) {
		this.container = container;
		// The cast requires the container to belong to a TVDotComApp.
		app = (TVDotComApp) container.getContext().getApplicationContext();
		handler = new MyHandler();
	}

	/**
	 * Pings each tracking URL collected by populateAdBean; the new Handler receives the responses
	 * on the calling thread.
	 */
	void adStarted(Ad ad) {
		Handler trackingHandler = new Handler();
		for (String trackingUrl : ad.getTrackingUrls()) {
			app.getServer().pingUrl(trackingUrl, trackingHandler);
		}
	}

	/**
	 * Sends a 100 percent ack for bean unless it was the last one acknowledged, and also fires
	 * tracking pings when it is an ad. It then hides the overlay. bean must be non-null whenever a
	 * response is loaded.
	 */
	void adFinished(BaseBean bean) {
		synchronized (this) {
			adIsPlaying = false;
		}
		if (adResponse!=null && bean != lastAckBean) {
			app.getServer().ackVideo(adResponse.requestId, bean.id, 100,
					new Handler());
			if (bean.isAd()) {
				adStarted((Ad) bean);
			}
			lastAckBean = bean;
		}
		hide();
		handler.removeMessages(MyHandler.HIDE_ACTION_CMD);
	}

	/**
	 * Takes the playback position in milliseconds and returns true only when this call raised the
	 * ad overlay. Example: ad 0–15000 and content 15000–75000, current is the ad, progress 16000.
	 * The check 0+15000 <= 16000 triggers a lookup that finds the content, adFinished acks the ad,
	 * no overlay is shown, and the result is false.
	 */
	boolean updateProgress(long progress) {
		boolean result = false;
		if (adResponse == null) {
			// nothing to do without an ad.
		} else if (progress < 0) {
			if (currentlyPlayingContent != null
					&& currentlyPlayingContent.isAd() && adIsPlaying) {
				adFinished(currentlyPlayingContent);
			}
			currentlyPlayingContent = null;
		} else if (currentlyPlayingContent == null) {
			// First lookup after startAd or a reset; the overlay goes up only if the position
			// lands inside an ad.
			findCurrentlyPlayingContentByProgress(progress);
			if (currentlyPlayingContent != null
					&& currentlyPlayingContent.isAd()) {
			
				showAdUI();
				result = true;
			} else if (currentlyPlayingContent != null
					&& !currentlyPlayingContent.isAd()) {
			
				hide();
				videoContentStarted = true;
				
                FlurryAgent.onEvent("VideoView Started");
			} else {
				hide();
			}
		} else { // some other beam was currently playing

			// The position is at or past the current segment's end.
			if (currentlyPlayingContent.startPosition
					+ currentlyPlayingContent.duration <= progress) {

				// Moving on from watched content logs a completed event and a started event for
				// what follows.
				if (currentlyPlayingContent.isAd() == false &&videoContentStarted) {
					
                    FlurryAgent.onEvent("VideoView Completed");
                    FlurryAgent.onEvent("VideoView Started");
					videoContentStarted = true;
				}
			}

			// The position is outside the half-open range [start, start+duration), either by
			// playing past the end or by seeking before the start.
			if (currentlyPlayingContent.startPosition > progress
					|| currentlyPlayingContent.startPosition
							+ currentlyPlayingContent.duration <= progress) {
				// Keeps the old segment, because the lookup overwrites currentlyPlayingContent.
				BaseBean oldBean = currentlyPlayingContent;
				findCurrentlyPlayingContentByProgress(progress);
				// The previous bean is over: ack it and hide any
				// interaction UI that belonged to it.
				
				if (oldBean.isAd()) {

					adFinished(oldBean);//Ad completed
					FlurryAgent.onEvent("AddView Completed");
				} else if (oldBean != lastAckBean) {
					
					// Content segments are acknowledged directly, without going through adFinished
					// and its hide.
					app.getServer().ackVideo(adResponse.requestId, oldBean.id,
							100, new Handler());
					lastAckBean = oldBean;

				}
				// The new segment can be null when progress is beyond totalDuration.
				if (currentlyPlayingContent != null && currentlyPlayingContent.isAd()) {
				
					showAdUI();
					result = true;
				}

			}

		}
		return result;
	}

	/**
	 * Builds the overlay model from the current ad: one element per web or call action, plus an
	 * info element when there is at least one. It then creates an AdOverlayView whose delegate
	 * places the view into the container once it is ready. currentlyPlayingContent must be an Ad,
	 * because of the cast.
	 */
	private synchronized void showAdUI() {
		final Ad ad = (Ad) currentlyPlayingContent;
		adIsPlaying = true;
		// Clamps to 5000 ms; for example 15000 gives 5000 and 3000 stays 3000.
		final long durationMillis = (long) (ad.duration < 5000 ? ad.duration
				: 5000);

		AdMedia adBean = new AdMedia(ad.id, null, null, 0);
		adBean.setOverlayUrl(ad.overlayUrl);
		// Action keys other than WEB_TYPE and CALL_TYPE add no element.
		for (Map.Entry<Byte, String> entry : ad.actions.entrySet()) {
			LegacyAdOverlayElement legacyAdOverlayElement = new LegacyAdOverlayElement();

			if (entry.getKey() == Ad.WEB_TYPE) {
				legacyAdOverlayElement.type = LegacyAdOverlayElement.Type.url;
				legacyAdOverlayElement.action = entry.getValue();
				adBean.addElement(legacyAdOverlayElement);
			} else if (entry.getKey() == Ad.CALL_TYPE) {
				legacyAdOverlayElement.type = LegacyAdOverlayElement.Type.call;
				legacyAdOverlayElement.action = entry.getValue();
				adBean.addElement(legacyAdOverlayElement);
			}
		}

		if (null != adBean.getElements() && adBean.getElements().size() > 0) {
			//add info  if an ad has url or call
			LegacyAdOverlayElement legacyAdOverlayElement = new LegacyAdOverlayElement();
			legacyAdOverlayElement.type = LegacyAdOverlayElement.Type.info;
			adBean.addElement(legacyAdOverlayElement);
		}

		AdOverlayView.ExternalOverlayDelegate delegate = new AdOverlayView.ExternalOverlayDelegate(
				container.getContext(), adResponse.requestId, adBean) {

			@Override
			public void overlayViewReady(AdOverlayView adOverlayView) {
				// Clears any earlier overlay so only one is shown.
				container.removeAllViews();
				container.addView(adOverlayView);
				container.setVisibility(View.VISIBLE);
			}

			@Override
			protected void overlayClicked() {
				try {
					// Stores the ad's end as the resume point; for example an ad at 0 lasting
					// 15000 gives 15000. If the segment was cleared before the click, the null
					// access hides the overlay instead.
					TVDotComConstants.startPositionAfterAdOverlayClick = (int) (currentlyPlayingContent.startPosition + currentlyPlayingContent.duration);
					TVDotComConstants.adOverlayClickResume = true;
					TVDotComConstants.adOverlayClick=true;
				} catch (NullPointerException e) {
					hide();
				}
			}
		};

		// The view is delivered through overlayViewReady, so the constructed object is not kept
		// here.
		new AdOverlayView(container.getContext(), delegate, adBean);
	}

	/**
	 * Linear scan for the first segment whose half-open range contains the position; otherwise
	 * leaves null. A zero-duration segment never matches.
	 */
	void findCurrentlyPlayingContentByProgress(long currentVideoProgress) {
		ArrayList<BaseBean> beans = adResponse.beans;
		currentlyPlayingContent = null;
		for (int i = 0, end = beans.size(); i < end; i++) {
			BaseBean bean = beans.get(i);
			if (bean.startPosition <= currentVideoProgress
					&& bean.startPosition + bean.duration > currentVideoProgress) {
				currentlyPlayingContent = bean;
				break;
			}
		}
	}

	/**
	 * Returns the end of the ad that covers the position, so the player can jump to the content
	 * after it. Example: ad 0–15000 and paused at 4000 gives 15000. It returns -1 when there is no
	 * response, only one segment, or the position is in content.
	 */
	int skipAdForContent(int positionWhenPaused) {
		if (adResponse != null && adResponse.beans != null
				&& adResponse.beans.size() > 1) {
			ArrayList<BaseBean> beans = adResponse.beans;

			for (int i = 0, end = beans.size(); i < end; i++) {
				BaseBean bean = beans.get(i);
				
				if (bean.startPosition <= positionWhenPaused //content is found
						&& bean.startPosition + bean.duration > positionWhenPaused){
					
					if (bean.isAd()) { // if the content is ad, skip this ad that means navigate to content

						return (int) (bean.startPosition + bean.duration);

					}
				}
			}
		}
		return -1;
	}

	/**
	 * Acks the current segment with the share watched up to currentPosition, unless it was already
	 * acked, and records an aborted statistic below 100. Example: content start 15000, duration
	 * 60000, position 45000 gives (30000/60000)*100 = 50.
	 */
	public void acknowledgePartial(int currentPosition) {
		BaseBean bean = currentlyPlayingContent;
		if (bean != lastAckBean) {
			// A position at or before the segment start sends nothing, but the overlay is still
			// hidden.
			if (bean != null && currentPosition > bean.startPosition) {
				double duration = bean.duration;
				double currentAdjustedPosition = currentPosition
						- bean.startPosition;
				double percentage = (currentAdjustedPosition / duration) * 100;
				if (percentage > 100) {// just in case, we want to make sure no
										// one sends us > 100%
					percentage = 100;
				}
				app.getServer().ackVideo(adResponse.requestId, bean.id,
						percentage, new Handler());
				if (bean.isAd() && percentage > 0) {
					adStarted((Ad) bean);
				}
				lastAckBean = bean;
				
				// Exactly 100 counts as finished, so it records no aborted statistic.
				if (percentage < 100d) { 

					if (bean.isAd()) { // ad start, media played < 100%
						RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_ABORTED_BY_USER_DURING_AD, bean.id, null, null, null);
					} else { // content play start, media played < 100%
						RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_ABORTED_BY_USER_DURING_CONTENT, bean.id, null, null, null);
					}
				}
			}
			hide();
		}
	}

	/**
	 * Drops the response and the current segment; position methods then do nothing until startAd
	 * runs again.
	 */
	public synchronized void clearOldData() {
		adIsPlaying = false;
		adResponse = null;
		currentlyPlayingContent = null;
	}

	private void hideView(View v) {
	}

	public synchronized boolean isAdPlaying() {
		return adIsPlaying;
	}

	@Override
	public void onClick(View v) {
		// Taps arriving after hide or adFinished are ignored.
		if (isAdPlaying() == false) {
			return;
		}

		switch (v.getId()) {
		case R.id.ad_overlay_website:
			performWebAction();
			break;
		case R.id.ad_overlay_call:
			performCallAction();
			break;
		case R.id.ad_overlay_info:
			showAction();
			break;
		}
	}

	/**
	 * Same steps as performWebAction() but opens the given url instead of the ad's stored web
	 * action.
	 */
	private void performWebAction(String url) {
		BaseBean bean = currentlyPlayingContent;
		if (bean != null && bean.isAd()) {
			Ad ad = (Ad) bean;
			String webAction = ad.actions.get(Ad.WEB_TYPE);

			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_AD_TAPPED, ad.id, RhythmStatsGatherer.HCODE_CLICK_TO_URL, null, null);//statistics manager
			app.getServer().ackAdClick(adResponse.requestId, ad.id,
					Ad.WEB_TYPE, new Handler());
			showMiniSite(url);
	    	hide();
		}
	}
	
	/**
	 * Records the tap, acks the click as WEB_TYPE and opens the ad's web action. showMiniSite
	 * already hides, so the hide call here finds adIsPlaying false and records no second close
	 * statistic.
	 */
	private void performWebAction() {
		BaseBean bean = currentlyPlayingContent;
		if (bean != null && bean.isAd()) {
			Ad ad = (Ad) bean;
			String action = ad.actions.get(Ad.WEB_TYPE);
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_AD_TAPPED, ad.id, RhythmStatsGatherer.HCODE_CLICK_TO_URL, null, null);//statistics manager
			app.getServer().ackAdClick(adResponse.requestId, ad.id,
					Ad.WEB_TYPE, new Handler());
			showMiniSite(action);
	    	hide();
		}
	}

	/**
	 * Dials the ad's call action; ACTION_DIAL only opens the dialer with the number filled in.
	 */
	private void performCallAction() {
		BaseBean bean = currentlyPlayingContent;
		if (bean != null && bean.isAd()) {
			Ad ad = (Ad) bean;
			String action = ad.actions.get(Ad.CALL_TYPE);

			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel://" + action);
			intent.setData(data);
			// A new task is needed because the container context is not known to be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Send some information abut the call action to the statistics manager
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_AD_TAPPED, ad.id, RhythmStatsGatherer.HCODE_CLICK_TO_CALL, null, null);

			app.getServer().ackAdClick(adResponse.requestId, ad.id,
					Ad.CALL_TYPE, new Handler());
			container.getContext().startActivity(intent);
			hide();
		}
	}

	/**
	 * Removing first leaves at most one pending hide message.
	 */
	private void scheduleHideOfAction() {
		handler.removeMessages(MyHandler.HIDE_ACTION_CMD);
		handler.sendEmptyMessageDelayed(MyHandler.HIDE_ACTION_CMD, RhythmConstants.HIDE_ACTION_DELAY);
	}

	/**
	 * The view must contain an ImageButton with that id, because of the cast.
	 */
	private ImageButton setupButton(View v, int id) {
		ImageButton button = (ImageButton) v.findViewById(id);
		button.setOnClickListener(this);
		return button;
	}

	private void showAction() {
		
			// The initial-tap statistic is recorded only while an ad is marked playing; the hide
			// timer restarts in either case.
			if (adIsPlaying) {
				// Send some information abut the information action to the statistics manager
				String adID = null;
				if (currentlyPlayingContent != null) {
					adID = currentlyPlayingContent.id;
				}
				RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_AD_TAPPED, adID, RhythmStatsGatherer.HCODE_INITIAL_TAP, null, null);
			}
			scheduleHideOfAction();
		
	}

	private void showView(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Installs the new response and clears the current segment, so the next updateProgress does a
	 * fresh lookup; any earlier overlay is hidden.
	 */
	public synchronized void startAd(Element adresponse) {
		adResponse = populateFromElement(adresponse);
		currentlyPlayingContent = null;

		hide();
	}

	/**
	 * Opens the URL in whatever activity handles ACTION_VIEW, using a new task for the same reason
	 * as the call action.
	 */
	private void showMiniSite(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri data = Uri.parse(url);
		intent.setData(data);
		container.getContext().startActivity(intent);
		hide();
	}

	public void hide() {
		
		// The close statistic needs adIsPlaying, so repeated hides record it once.
		if (adIsPlaying) {
			// Send some information abut the closing action to the statistics manager
			String adID = null;
			if (currentlyPlayingContent != null) {
				adID = currentlyPlayingContent.id;
			}
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_AD_TAPPED, adID, RhythmStatsGatherer.HCODE_CLOSE_AD_OVERLAY, null, null);

		}
		container.setVisibility(View.GONE);
		container.removeAllViews();
		adIsPlaying=false;
	}

	public AdResponseBean getAdResponse() {
		return adResponse;
	}

	/**
	 * Children named ad or content, in document order, are placed end to end. Example: ad 15 s,
	 * content 60 s, ad 10 s gives startPositions 0, 15000 and 75000, and totalDuration 85000.
	 * Other elements, and content without an id, are logged, skipped and take no time.
	 */
	static AdResponseBean populateFromElement(Element adresponse) {
		AdResponseBean bean = new AdResponseBean();
		// stuff it into bean and return
		bean.url = TVDotComUtilities.urlDecode(adresponse
				.getStringAttribute("url"));
		bean.requestId = adresponse.getStringAttribute("requestId");
		List<Element> elements = adresponse.getElements();

		bean.beans = new ArrayList<BaseBean>(elements.size());
		bean.contentOnlyBeans = new ArrayList<>();
		BaseBean baseBean = null;
		bean.hasAds = false;
		for (int i = 0, end = elements.size(); i < end; i++) {
			Element element = elements.get(i);
			baseBean = null;
			if ("ad".equalsIgnoreCase(element.getElementName())) {
				baseBean = populateAdBean(element);
				bean.hasAds = true;
			} else if ("content".equalsIgnoreCase(element.getElementName())) {
				baseBean = populateContentBean(element);
				if (baseBean != null) {
					// Content is also kept in its own list, whose index is what
					// getSeekPositionForContent and findContentBeanForMediaPosition use.
					bean.contentOnlyBeans.add((ContentBean)baseBean);
				}
			}
			if (baseBean != null) {
				baseBean.startPosition = bean.totalDuration;
				bean.totalDuration += baseBean.duration;
				bean.beans.add(baseBean);
			} else {
				Log.w(TAG, "unexpected element in adresponse, skipping it: "
						+ element.getElementName());
			}
		}
		return bean;
	}

	/**
	 * Returns null when there is no id, which the caller treats as a skipped element. A missing
	 * duration becomes 0, so the segment takes no time and position lookups never match it.
	 */
	static ContentBean populateContentBean(Element element) {
		ContentBean content = null;
		String id = element.getStringAttribute("id");
		if (id != null) {
			content = new ContentBean();
			content.id = id;
			Double duration = element.getNumericAttribute("duration");
			content.duration = (duration != null ? duration * 1000 : 0);
		
			content.videoUrl = element.getStringAttribute("url");
			
		}
		return content;
	}

	/**
	 * Always returns an Ad, even without an id. Tracking URLs come from the trackingUrl attribute
	 * and from trimmed, non-blank url children under trackingUrls. Actions come from ad-element
	 * descendants of type url or call; the map is keyed by type, so a later action replaces an
	 * earlier one of the same type.
	 */
	static BaseBean populateAdBean(Element element) {

		Ad ad = new Ad();

		ad.id = element.getStringAttribute("id");
		Double duration = element.getNumericAttribute("duration");
		ad.duration = (duration != null ? duration * 1000 : 0);// *
																		// 1000
																		// to
																		// convert
																		// seconds
																		// to
																		// millis
		ad.addTrackingUrl(element.getStringAttribute("trackingUrl"));
		// Only direct children are checked for overlay and trackingUrls.
		for (Element e : element.getElements()) {

			if ("overlay".equals(e.getElementName())) {
				ad.overlayUrl = e.getStringAttribute("url");
				Log.d("**************Overlay URL**********","ad.overlayUrl "+ad.overlayUrl);
			}

			if ("trackingUrls".equals(e.getElementName())) {
				for (Element trackingUrlElement : e.getElements()) {
					if ("url".equals(trackingUrlElement.getElementName())) {
						String url = trackingUrlElement.getElementBody();
						if (url != null && url.trim().length() > 0) {
							ad.addTrackingUrl(url.trim());
						}
					}
				}
			}
		}

		AdElementWalker walker = new AdElementWalker(element);
		while (walker.hasNext()) {
			Element adElement = walker.next();
			if ("url".equals(adElement.getStringAttribute("type"))) {
				for (Element e : adElement.getElements()) {
					if ("action".equals(e.getElementName())) {
						String url = TVDotComUtilities.urlDecode(e
								.getStringAttribute("info"));
						// Web actions are URL-decoded; call actions are stored as given.
						ad.actions.put(Ad.WEB_TYPE, url);
					}
				}
			} else if ("call".equals(adElement.getStringAttribute("type"))) {
				for (Element e : adElement.getElements()) {
					if ("action".equals(e.getElementName())) {
						ad.actions.put(Ad.CALL_TYPE,
								e.getStringAttribute("info"));
					}
				}
			}
		}

		return ad;
	}

	/**
	 * Adjusts only forward seeks that leave the current segment. It seeks to the start of the
	 * first content from the current index whose end is past progress, or to the ad just before
	 * that content and stores the ad's end as the resume point. Example: ad 0–15000, content
	 * 15000–75000, ad 75000–85000, content 85000–145000, current is the first content, seek to
	 * 100000. Index 3 matches, bean 2 is an ad, so the result is 75000 and the resume point is
	 * 85000.
	 */
	public int adjustSeekPosition(int progress, int currentPosition) {
		if (progress > currentPosition && adResponse != null) {
			if (currentlyPlayingContent != null
					&& (progress < (currentlyPlayingContent.startPosition + currentlyPlayingContent.duration))) {
				// progress is less than the end of the current beam, so there
				// are no
				// content skips, nothing to adjust.
			} else {
				// the user is trying to jump at least past the current beam, so
				// we need to figure out what is the first content beam to jump
				// to.
				// intervening ads will be handled by the ad logic itself.
				ArrayList<BaseBean> beans = adResponse.beans;
				int currentIndex = 0;
				if (currentlyPlayingContent != null) {
					// BaseBean keeps Object.equals, so this finds the segment by identity.
					currentIndex = beans.indexOf(currentlyPlayingContent);
				}
				ContentBean partContent = null;
				Ad nextAd = null;

				for (int i = currentIndex, end = beans.size(); i < end; i++) {
					
					BaseBean bean = beans.get(i);
					if (!bean.isAd()) {
						partContent = (ContentBean)bean; // assume we will just jump to the
										// content even if we started in the
										// middle of an ad

						if (progress < (bean.startPosition + bean.duration)) {

							// the progress is somewhere in this beam, lets jump
							// there.
							// Figure out if before jumping we need to adjust
							// ads. If there was an ad in the middle of the
							// video we skipped, present it as a start
							// point. If it was within a few ms that is fine, if
							// not it will get adjusted again.
							if (i > 0 && beans.get(i - 1).isAd()) {
								nextAd = (Ad) beans.get(i-1);
							}
							break;
						}
					}
				}
				if (nextAd != null) {
					progress = (int) nextAd.startPosition;
					TVDotComConstants.startPositionAfterAdOverlayClick = (int) (nextAd.startPosition + nextAd.duration);
				} else if (partContent != null) {
					progress = (int) partContent.startPosition;
					// Acks the share of the segment being left before the jump.
					acknowledgePartial(currentPosition);
				}
			}
		}
		return progress;
	}

	/**
	 * Parses the clip's element id as an index into contentOnlyBeans. It returns the start of the
	 * ad before that content if the ad lies ahead of currentPosition, otherwise the content's
	 * start; it returns -1 with no response or clip, and 0 when the id is out of range or not a
	 * number. Example: content at 85000 after an ad at 75000 gives 75000 from position 20000 and
	 * 85000 from 80000.
	 */
	public int getSeekPositionForContent(VideoClipBean content,
			int currentPosition) {
		int seekPosition = -1;
		if (adResponse != null && adResponse.beans != null
				&& adResponse.beans.size() != 0 && content != null) {
			seekPosition = 0;

			try {
				// determine position of the requested content
				ArrayList<BaseBean> beans = adResponse.beans;
				ArrayList<ContentBean> contentBeans=adResponse.contentOnlyBeans;
				ContentBean cb = null;
				int contentIndex=Integer.parseInt(content.getElementId());
				if (contentIndex >=0 && contentIndex < contentBeans.size()) {
					
					cb = contentBeans.get(contentIndex);
					
				}
				Ad ad = null;

				// we found the content bean. Expecting first thing before
				// should be an ad - lets use that as our start position
				if (cb != null) {
					int index = beans.indexOf(cb);
				
					if (index > 0) {
						BaseBean bean = beans.get(index - 1);
						if (bean.isAd()) {
							ad = (Ad) bean;
						}
					}
				}
				if (ad != null && ad.startPosition > currentPosition) {
                     // the ad lies ahead of the current position, navigate to ad
					seekPosition = (int) ad.startPosition;
				}

				else if (content != null && cb != null) {
					// no ad we will just start here.

					seekPosition = (int) cb.startPosition;

				}
			} catch (Throwable e) {
				Log.e(TAG,
						"Error finding seek position for content element "
								+ content, e);
			}
		}
		return seekPosition;
	}

	/**
	 * The end is inclusive, so a position exactly on a boundary matches the earlier content;
	 * returns -1 with fewer than two content segments.
	 */
	public int findContentBeanForMediaPosition(int positionWhenPaused) {
		if (adResponse != null && adResponse.contentOnlyBeans != null
				&& adResponse.contentOnlyBeans.size() > 1) {
			ArrayList<ContentBean> beans = adResponse.contentOnlyBeans;

			for (int i = 0, end = beans.size(); i < end; i++) {
				ContentBean content = beans.get(i);
				if (content.startPosition <= positionWhenPaused
						&& positionWhenPaused <= content.startPosition + content.duration) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Acks the current content at 100 unless it was already acked; ads are left to adFinished.
	 */
	public void ackFinishedContent() {
		BaseBean oldBean = currentlyPlayingContent;
		if (oldBean != null && !oldBean.isAd() && oldBean != lastAckBean) {
			app.getServer().ackVideo(adResponse.requestId, oldBean.id,
					100, new Handler());
			lastAckBean = oldBean;
		}
	}

	private class BaseAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation a) {
			// Detaching the listener at the end stops the animation holding a reference to it.
			a.setAnimationListener(null);
		}

		@Override
		public void onAnimationRepeat(Animation a) {
		}

		@Override
		public void onAnimationStart(Animation a) {
		}
	}

	static private class AdElementWalker extends ElementWalker {

		public AdElementWalker(Element root) {
			super(root);
		}

		@Override
		protected boolean includeElement(Element e) {
			// Restricts the walk to ad-element elements.
			return "ad-element".equals(e.getElementName());
		}
	}

	/**
	 * beans holds every segment in playback order, contentOnlyBeans the content subset in the same
	 * order, and totalDuration their summed milliseconds.
	 */
	static class AdResponseBean {
		String url;
		public boolean hasAds;
		String requestId;
		long totalDuration;
		ArrayList<BaseBean> beans;
		ArrayList<ContentBean> contentOnlyBeans;
	}

	static private class Ad extends BaseBean {
		static final byte WEB_TYPE = 0x1;
		static final byte CALL_TYPE = 0x2;
		/**
		 * Keyed by WEB_TYPE or CALL_TYPE; each type has at most one action.
		 */
		HashMap<Byte, String> actions = new HashMap<Byte, String>();
		private final List<String> trackingUrls = new ArrayList<String>();

		public Ad() {
			super(BaseBean.TYPE_AD);
		}

		void addTrackingUrl(String url) {
			// A missing trackingUrl attribute arrives as null and is dropped here.
			if (url != null) {
				trackingUrls.add(url);
			}
		}

		Iterable<String> getTrackingUrls() {
			return trackingUrls;
		}

	}

	/**
	 * duration and startPosition are in milliseconds; startPosition is set by populateFromElement.
	 */
	private abstract static class BaseBean {
		static final byte TYPE_AD = 0x1;
		static final byte TYPE_CONTENT = 0x0;
		final byte type;

		double duration;
		String overlayUrl;
		public BaseBean(byte type) {
			this.type = type;
		}

		boolean isAd() {
			return type == TYPE_AD;
		}

		public String id;
		double startPosition;
	}

	static private class ContentBean extends BaseBean {
		String videoUrl;

		public ContentBean() {
			super(BaseBean.TYPE_CONTENT);
		}
	}

}
