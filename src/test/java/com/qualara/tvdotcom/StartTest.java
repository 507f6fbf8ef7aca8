package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsAgreementThenFeaturedHome() {
		launch();
		assertNotNull(main.findViewById(R.id.agree_btn));
		main.findViewById(R.id.agree_btn).performClick();
		waitFor("featured clips", () -> findText(main, "Harbor Lights: Pilot") != null);
	}

	@Test
	public void noNetworkShowsSplashErrorThenQuits() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no error dialog", error);
		assertEquals(app.getString(R.string.network_error), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}
}
