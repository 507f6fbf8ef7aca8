package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ParsedXmlResponse;

/** AdController on the getAds answers of the feed server: v102 has a 15 s ad before its 95 s clip, v101 is in three parts. */
public class AdControllerTest extends AppTestBase {
	private FrameLayout overlay;

	@Test
	public void adTimeShowsTheOverlayAndContentTimeAcksTheAd() {
		AdController ads = adsFor("v102");
		assertTrue(ads.updateProgress(5000));
		assertTrue(ads.isAdPlaying());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(15000, ads.skipAdForContent(5000));
		assertFalse(ads.updateProgress(16000));
		assertFalse(ads.isAdPlaying());
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(-1, ads.skipAdForContent(16000));
		waitFor("ad ack", () -> server.recorded("adServed").size() == 1);
		assertTrue(server.recorded("adServed").get(0).contains("&id=ad-1&completed=100.0&"));
		waitFor("ad tracking", () -> server.recorded("track").size() == 2);
	}

	@Test
	public void seekingPastAnUnplayedAdLandsOnTheAd() {
		AdController ads = adsFor("v102");
		assertEquals(0, ads.adjustSeekPosition(60000, 0));
		ads.updateProgress(5000);
		assertEquals(0, ads.adjustSeekPosition(60000, 5000));
		ads.updateProgress(16000);
		assertEquals(60000, ads.adjustSeekPosition(60000, 16000));
	}

	@Test
	public void partsFollowOneAnotherInTheTimeline() {
		AdController ads = adsFor("v101");
		assertFalse(ads.updateProgress(1000));
		assertEquals(0, ads.findContentBeanForMediaPosition(600000));
		assertEquals(1, ads.findContentBeanForMediaPosition(700000));
		assertEquals(2, ads.findContentBeanForMediaPosition(1400000));
	}

	/** Asks the server for the clip's ad response as MediaPlayerActivity does and starts the controller on it. */
	private AdController adsFor(String clip) {
		Element[] response = { null };
		app.getServer().requestLongformVideoUrl(clip, "progressiveDownload", "wifi", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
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
}
