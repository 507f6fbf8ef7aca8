/*
 * Checks AdController against the ad answers the local feed server gives for clips v102 and v101.
 * The tests cover the overlay's visibility while progress lies in the ad, how seeks and skips are
 * moved, which part a media position falls in, the call button's dial intent, and how
 * totalDuration is summed. adsFor fetches a clip's answer through Server.requestLongformVideoUrl
 * and starts a controller on a new FrameLayout. That layout is kept in the overlay field so a test
 * can check it. timeline parses inline XML without the server.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ParsedXmlResponse;

/** AdController on the getAds answers of the feed server: v102 has a 15 s ad before its 95 s clip, v101 is in three parts. */
public class AdControllerTest extends AppTestBase {
	/**
	 * Replaced on each adsFor call, so it always belongs to the latest controller.
	 */
	private FrameLayout overlay;

	@Test
	public void adTimeShowsTheOverlayAndContentTimeAcksTheAd() {
		AdController ads = adsFor("v102");
		// 5000 ms lies inside v102's opening 15 s ad, so the progress update reports an ad.
		assertTrue(ads.updateProgress(5000));
		assertTrue(ads.isAdPlaying());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// A skip from 5 s into the ad lands at 15000, the first moment after the 15 s ad.
		assertEquals(15000, ads.skipAdForContent(5000));
		// 16000 is past the ad's 15000 ms end, so progress now belongs to the content.
		assertFalse(ads.updateProgress(16000));
		assertFalse(ads.isAdPlaying());
		assertEquals(View.GONE, overlay.getVisibility());
		// Outside an ad there is nothing to skip, which the controller signals with -1.
		assertEquals(-1, ads.skipAdForContent(16000));
		// The ack reaches the server asynchronously, so the main looper has to be run until it is
		// recorded.
		waitFor("ad ack", () -> server.recorded("adServed").size() == 1);
		// The ad is reported with its id as played in full.
		assertTrue(server.recorded("adServed").get(0).contains("&id=ad-1&completed=100.0&"));
		waitFor("ad tracking", () -> server.recorded("track").size() == 2);
	}

	@Test
	public void seekingPastAnUnplayedAdLandsOnTheAd() {
		AdController ads = adsFor("v102");
		// Before any progress, a seek to 60 s in the content is pulled back to 0, the start of the
		// unplayed ad.
		assertEquals(0, ads.adjustSeekPosition(60000, 0));
		ads.updateProgress(5000);
		assertEquals(0, ads.adjustSeekPosition(60000, 5000));
		ads.updateProgress(16000);
		// Once progress has passed the ad's end at 15000, the seek is left as asked.
		assertEquals(60000, ads.adjustSeekPosition(60000, 16000));
	}

	@Test
	public void partsFollowOneAnotherInTheTimeline() {
		AdController ads = adsFor("v101");
		// v101 has no ad at 1 s.
		assertFalse(ads.updateProgress(1000));
		// The part boundaries lie between 600000 and 700000 ms and between 700000 and 1400000 ms,
		// giving parts 0, 1 and 2.
		assertEquals(0, ads.findContentBeanForMediaPosition(600000));
		assertEquals(1, ads.findContentBeanForMediaPosition(700000));
		assertEquals(2, ads.findContentBeanForMediaPosition(1400000));
	}

	/** Asks the server for the clip's ad response as MediaPlayerActivity does and starts the controller on it. */
	private AdController adsFor(String clip) {
		// A one-element array lets the anonymous handler hand the parsed answer back to this
		// method.
		Element[] response = { null };
		// The handler is on the main looper, so the answer only arrives while waitFor idles that
		// looper.
		app.getServer().requestLongformVideoUrl(clip, "progressiveDownload", "wifi", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Other message kinds are ignored; without an XML message the wait below times out
				// after 20 s.
				if (msg.what == Server.MSG_XML)
					response[0] = ((ParsedXmlResponse) msg.obj).getContent();
			}
		});
		waitFor("getAds", () -> response[0] != null);
		overlay = new FrameLayout(app);
		AdController ads = new AdController(overlay);
		ads.startAd(response[0]);
		return ads;
	}

	@Test
	public void callButtonOnTheAdOpensTheDialer() {
		AdController ads = adsFor("v102");
		// The ad must be on screen before its call button is clicked.
		ads.updateProgress(5000);
		View call = new View(app);
		// Only the clicked view's id is set, and the test expects that id alone to select the dial
		// action.
		call.setId(R.id.ad_overlay_call);
		ads.onClick(call);
		// Robolectric records the started activity instead of launching it.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertTrue(dial.getDataString(), dial.getDataString().endsWith("5551234"));
	}

	@Test
	public void progressPastAllPartsAfterTheAdShowsNoAd() {
		AdController ads = adsFor("v102");
		assertTrue(ads.updateProgress(5000));
		// 15000 + 95000 = 110000, the end of the whole timeline.
		assertFalse(ads.updateProgress(110000)); // the end of the 15 s ad and 95 s clip
		assertFalse(ads.isAdPlaying());
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void otherElementsAndAdsWithoutDurationKeepTheTimeline() throws Exception {
		// 15 s + 95 s = 110000 ms; the companion element adds nothing.
		assertEquals(110000, timeline("<ad id=\"a\" duration=\"15\"/><companion/><content id=\"0\" duration=\"95\"/>").totalDuration);
		// An ad without a duration adds 0, leaving only the content's 95000 ms.
		assertEquals(95000, timeline("<ad id=\"a\"/><content id=\"0\" duration=\"95\"/>").totalDuration);
	}

	/** An ad response with these elements, read as the server's answers are read. */
	private static AdController.AdResponseBean timeline(String elements) throws Exception {
		BasicHttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// Wraps the elements in an adresponse root carrying the url and requestId attributes of a
		// server answer.
		answer.setEntity(new StringEntity("<adresponse url=\"u\" requestId=\"r\">" + elements + "</adresponse>", "UTF-8"));
		return AdController.populateFromElement(new ParsedXmlResponse(answer, 0, null).getContent());
	}
}
