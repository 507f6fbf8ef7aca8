/*
 * Makes the feed announce version 1.1 and launches the app. It checks that an upgrade alert is
 * shown, that its positive button starts an ACTION_VIEW intent for a market search of the app's
 * package, and that the main activity then finishes.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpgradeTest extends AppTestBase {
	@Test
	public void newerVersionInFeedOffersUpgradeAndYesOpensMarket() {
		server.setUpgrade("1.1", false);
		launch();
		// The dialog must both exist and be showing, since it appears only after the feed has been
		// read.
		waitFor("upgrade notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().startsWith("A new version of TV.com is available"));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.qualara.tvdotcom", market.getDataString());
		// After handing the user to the market, the app closes itself.
		assertTrue(main.isFinishing());
	}
}
