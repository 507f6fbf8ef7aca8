/*
 * Covers the first start of the app. Agreeing on the agreement screen leads to the featured home.
 * With no network, the splash screen shows an error dialog, and its OK button finishes the main
 * activity. On a slow structure answer, a progress dialog shows 0% and closes once content
 * arrives, while the Featured loading dialog ends closed at 100%.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualara.tvdotcom.widget.RhythmProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
		// Clearing the active network info makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric does not start the next activity itself, so the splash is built from the
		// intent that MainActivity started for a result.
		Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no error dialog", error);
		assertEquals(app.getString(R.string.network_error), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Idling first runs the work that the button posted, so the finish is visible.
		assertTrue(main.isFinishing());
	}

	@Test
	public void loadingDialogShowsProgressWhileTheFirstContentComes() {
		server.holdStructure(); // a slow network: the structure is still on its way when the user agrees
		Dialog loading;
		try {
			launch();
			main.findViewById(R.id.agree_btn).performClick();
			idle();
			loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof RhythmProgressDialog && loading.isShowing());
			// The structure has not arrived yet, so the progress still reads 0%.
			assertNotNull(findText(loading.getWindow().getDecorView(), "0%"));
		} finally {
			// The held structure is released even when an assertion above fails, so the answer is
			// not left pending.
			server.releaseStructure();
		}
		waitFor("featured clips", () -> findText(main, "Harbor Lights: Pilot") != null);
		// Once the content is in, the structure's loading dialog has closed.
		assertFalse(loading.isShowing());
		Dialog content = ShadowDialog.getLatestDialog(); // the Featured clips' loading, once the structure was in
		assertTrue(content instanceof RhythmProgressDialog && !content.isShowing());
		// The percent label is the dialog's first TextView, and the progress bar is the first
		// child of that label's parent.
		TextView percent = texts(content.getWindow().getDecorView()).get(0);
		assertEquals("100%", percent.getText().toString());
		assertEquals(100, ((ProgressBar) ((ViewGroup) percent.getParent()).getChildAt(0)).getProgress());
	}
}
