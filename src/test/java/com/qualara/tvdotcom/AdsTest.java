/*
 * Checks two ad paths. In the first, no ad arrives from the feed server: the splash finishes with
 * result 4101 without waiting, and the banner frames on the More screen stay hidden. In the
 * second, AdResolver turns a webcal command link into a started activity carrying that URL. The
 * splashShown override keeps the splash activity that launch creates.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.qualara.sdk.AdResolver;

import org.junit.Test;

public class AdsTest extends AppTestBase {
	private SplashActivity splash;

	@Override
	protected void splashShown(SplashActivity s) {
		// Called by the base class's launch before the splash is run to its end.
		splash = s;
	}

	@Test
	public void noAdArrivesSoBannersStayHiddenAndSplashMovesOn() {
		launchToHome();
		assertTrue(splash.isFinishing());
		assertEquals(4101, shadowOf(splash).getResultCode());
		// A visible loading view would mean the splash was still waiting for an ad.
		assertNotEquals("splash waited for a late ad", View.VISIBLE, splash.findViewById(R.id.tv_loading).getVisibility());

		View panel = main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		panel.measure(0, 0);
		panel.findViewById(R.id.menu_more).performClick();
		waitFor("More", () -> findText(main, "Send Feedback") != null);
		// Runs the looper for a further second of real time so a late banner answer would have
		// been handled.
		long end = System.currentTimeMillis() + 1000;
		waitFor("the banner's answer", () -> System.currentTimeMillis() >= end);
		assertEquals(View.GONE, main.findViewById(R.id.ad_frame_portrait).getVisibility());
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.ad_marvel_port).getVisibility());
	}

	@Test
	public void anAdsCalendarLinkOpensTheCalendar() {
		// The webcal URL is encoded as the url query value of the command link.
		new AdResolver().resolve("rhythm://rhythm.sdk?cmd=webcal&url=" + Uri.encode("webcal://shows.example/harbor_lights.ics"),
				app, null, null, null);
		Intent calendar = shadowOf(app).getNextStartedActivity();
		assertNotNull("calendar opened", calendar);
		assertEquals(Uri.parse("webcal://shows.example/harbor_lights.ics"), calendar.getData());
	}
}
