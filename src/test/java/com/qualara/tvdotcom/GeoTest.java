/*
 * Checks that a clip the server marks as geo-blocked is not played. After Most Popular is opened
 * and the clip is tapped, the started player must show the server's region notice in an alert
 * dialog. Its ad request must name content ID v202, and the player must then finish itself.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25: the geo-restriction notice when the server answers geo/fail. */
@Config(shadows = TextToastShadow.class)
public class GeoTest extends AppTestBase {
	@Test
	public void geoBlockedClipShowsTheServersNotice() {
		launchToHome();
		DetailsTest.openMostPopular(main);
		PlaybackTest.tapRow(main, "The Flatmates: Rooftop Party");
		ActivityController<MediaPlayerActivity> player = PlaybackTest.startPlayer(mainController, PlaybackTest.nextStarted(main));
		// The notice appears only after the asynchronous ad request is answered, so the latest
		// Robolectric alert is polled for instead of read at once.
		waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals("Sorry, this video is not available in your region.", shadowOf(notice).getMessage().toString());
		assertTrue(server.recorded("getAds").get(0).contains("contentID=v202"));
		waitFor("the player to close", () -> player.get().isFinishing());
	}
}
