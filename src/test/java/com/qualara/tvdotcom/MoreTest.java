/*
 * Drives each item of the More screen: feedback checks and upload, the share chooser, About and
 * its legal pages, and the Relay web view's back history. It also covers the Debug screen's server
 * address, aging value and database wipe. Other tests check that page views and plays reach the
 * stats endpoint, that a tap made while back is handled is dropped, and that Relay after a
 * relaunch uses the new activity. openMore is the shared way into an item, and many waits also
 * poll the static MoreViewController.showContent or MainActivity.backPressed flags.
 */
package com.qualara.tvdotcom;

import static com.qualara.tvdotcom.UserSteps.back;
import static com.qualara.tvdotcom.UserSteps.exact;
import static com.qualara.tvdotcom.UserSteps.lastToast;
import static com.qualara.tvdotcom.UserSteps.menu;
import static com.qualara.tvdotcom.UserSteps.more;
import static com.qualara.tvdotcom.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = TextToastShadow.class)
public class MoreTest extends AppTestBase {

	@Test
	public void sendFeedback() {
		openMore("Send Feedback");
		// The feedback screen is started for a result, so its intent comes from the for-result
		// queue and a separate controller builds the activity with it.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SendFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SendFeedbackActivity> c = Robolectric.buildActivity(SendFeedbackActivity.class, intent).setup();
		SendFeedbackActivity feedback = c.get();
		EditText text = (EditText) feedback.findViewById(R.id.send_feedback_input_msg);
		EditText email = (EditText) feedback.findViewById(R.id.send_feedback_input_email);
		feedback.findViewById(R.id.send_feedback_btn).performClick();
		// Sending with no message only shows a toast; lastToast reads it with the TextToastShadow
		// configured on this class.
		assertEquals(feedback.getString(R.string.send_feedback_no_feedback), lastToast());
		text.setText("The player skips after the ad");
		// An address without a dot after the @ is refused with its own toast, and the screen stays
		// open.
		email.setText("viewer@example");
		feedback.findViewById(R.id.send_feedback_btn).performClick();
		assertEquals(feedback.getString(R.string.send_feedback_invalid_email), lastToast());
		assertFalse(feedback.isFinishing());
		email.setText("viewer@example.com");
		feedback.findViewById(R.id.send_feedback_btn).performClick();
		assertTrue(feedback.isFinishing());
		waitFor("feedback received", () -> !server.recorded("vsnaxepg/feedback.do").isEmpty());
		List<String> got = server.recorded("vsnaxepg/feedback.do");
		assertEquals(1, got.size());
		// The recorded request must carry the URL-encoded address, with @ sent as %40, and must
		// end with the message text.
		assertTrue(got.get(0), got.get(0).contains("email=viewer%40example.com")
				&& got.get(0).endsWith("The player skips after the ad"));
	}

	@Test
	public void shareTheApp() {
		openMore("Share This App");
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the EXTRA_TEXT of the inner ACTION_SEND intent, which the chooser wraps as
		// EXTRA_INTENT, is checked for the market link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://market.android.com/details?id=com.qualara.tvdotcom"));
	}

	@Test
	public void aboutAndItsPages() {
		openMore("About");
		waitFor("About", () -> exact(main, "TV.com 1.0") != null);
		String[][] pages = { { "Privacy Policy", "http://www.tvnetwork-corp.example/privacy.php" },
				{ "Terms of Service", "http://www.tvnetwork-corp.example/terms_of_use.php" },
				{ "User Agreement", "http://www.tvnetwork-corp.example/mobile_b.php" } };
		for (String[] page : pages) {
			// The wait also needs MoreViewController.showContent to be true before the page's row
			// is tapped.
			waitFor(page[0], () -> com.qualara.tvdotcom.ui.MoreViewController.showContent && exact(main, page[0]) != null);
			tap(exact(main, page[0]));
			// The page counts as open once the shown web view's last loadUrl, as Robolectric
			// records it, is the expected address.
			waitFor(page[1], () -> webView() != null && page[1].equals(shadowOf(webView()).getLastLoadedUrl()));
			back(main);
			waitFor("About again", () -> exact(main, "TV.com 1.0") != null);
		}
	}

	@Test
	public void relayBackWalksItsHistory() {
		openMore("TV.com Relay");
		waitFor("portal", () -> webView() != null && "http://portal.showsite.example/".equals(webView().getUrl()));
		// the web engine's part: the portal page is loaded, then the user follows a link in it
		shadowOf(webView()).pushEntryToHistory("http://portal.showsite.example/");
		shadowOf(webView()).pushEntryToHistory("http://portal.showsite.example/shows/harbor_lights");
		// With the two pushed entries, the first back returns to the portal entry instead of
		// leaving; the second back leaves the web view.
		back(main);
		assertEquals("http://portal.showsite.example/", webView().getUrl());
		back(main);
		waitFor("More again", () -> webView() == null && exact(main, "TV.com Relay") != null);
	}

	@Test
	public void debugScreen() {
		openMore("Debug");
		waitFor("Debug", () -> main.findViewById(R.id.set_baseurl_btn) != null);
		SharedPreferences prefs = main.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
		SharedPreferences sdk = main.getSharedPreferences("rnmdSDKPrefs", Context.MODE_PRIVATE);
		EditText url = (EditText) main.findViewById(R.id.debug_text_entry);
		// An empty address must leave both preference files untouched: neither baseurl nor
		// rnmdAdServer is written.
		url.setText("");
		tap(main.findViewById(R.id.set_baseurl_btn));
		assertFalse(prefs.contains("baseurl") || sdk.contains("rnmdAdServer"));
		String address = "127.0.0.1:" + server.port() + "/";
		url.setText(address);
		tap(main.findViewById(R.id.set_baseurl_btn));
		assertEquals("http://127.0.0.1:" + server.port(), prefs.getString("baseurl", null));
		assertEquals(address, sdk.getString("rnmdAdServer", null));
		((EditText) main.findViewById(R.id.aging_value)).setText("5");
		tap(main.findViewById(R.id.aging_value_btn));
		// The aging value is typed in minutes and stored in milliseconds: 5 becomes 5 × 60 × 1000
		// = 300000.
		assertEquals(5 * 60 * 1000L, prefs.getLong("agingvalue", 0));
		tap(main.findViewById(R.id.aging_value_reset_btn));
		assertFalse(prefs.contains("agingvalue"));
		// After the wipe and the quit, app.onCreate and launch start the app again, and the test
		// expects the agreement to be asked again.
		tap(main.findViewById(R.id.wipe_db_btn));
		back(main);
		waitFor("app quits", () -> main.isFinishing());
		app.onCreate();
		launch();
		assertNotNull("agreement asked again", main.findViewById(R.id.agree_btn));
		main.findViewById(R.id.agree_btn).performClick();
		waitFor("featured clips from the server", () -> exact(main, "Harbor Lights: Pilot") != null);
	}

	@Test
	public void pageViewsAndPlaysReachTheStatsServer() {
		launchToHome();
		waitFor("featured clips", () -> exact(main, "Harbor Lights: Pilot") != null
				&& com.qualara.tvdotcom.ui.MoreViewController.showContent);
		tap(exact(main, "Harbor Lights: Pilot"));
		assertEquals(MediaPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Five menu taps, with Most Popular tapped twice; each tap waits on showContent before the
		// next one.
		for (int item : new int[] { R.id.menu_popular, R.id.menu_shows, R.id.menu_more, R.id.menu_mytv, R.id.menu_popular }) {
			menu(main, item);
			waitFor("taps taken", () -> com.qualara.tvdotcom.ui.MoreViewController.showContent);
		}
		// Every recorded asyncContent/a body is joined, so the two markers may arrive in separate
		// uploads.
		waitFor("stats received", () -> String.join("\n", server.recorded("asyncContent/a")).contains(",41,v101,")
				&& String.join("\n", server.recorded("asyncContent/a")).contains(",70,101,"));
	}

	@Test
	public void debugScreenKeepsASecureAddress() {
		openMore("Debug");
		waitFor("Debug", () -> main.findViewById(R.id.set_baseurl_btn) != null);
		((EditText) main.findViewById(R.id.debug_text_entry)).setText("https://127.0.0.1:" + server.port() + "/");
		tap(main.findViewById(R.id.set_baseurl_btn));
		assertEquals("https://127.0.0.1:" + server.port(),
				main.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE).getString("baseurl", null));
		// An https address keeps its scheme in baseurl, and DBUpdater.getBaseUrl returns it with
		// the trailing slash restored.
		assertEquals("https://127.0.0.1:" + server.port() + "/", com.qualara.db.DBUpdater.getBaseUrl(main));
	}

	private void openMore(String item) {
		launchToHome();
		menu(main, R.id.menu_more);
		more(main, item);
	}

	private WebView webView() {
		WebView w = (WebView) main.findViewById(R.id.webview);
		// A web view that exists but is hidden counts as none, so waits for "no web view" pass
		// once the page is left even if its view stays in the hierarchy.
		return w != null && w.isShown() ? w : null;
	}

	@Test
	public void itemTappedWhileBackIsHandledLeavesTheListWorking() {
		openMore("About");
		waitFor("About", () -> exact(main, "TV.com 1.0") != null && com.qualara.tvdotcom.ui.MoreViewController.showContent);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// After the wait below, MainActivity.backPressed is false again, and only then is Channels
		// chosen through more().
		tap(exact(main, "Channels")); // too soon: the back is still being handled, so the tap is ignored
		waitFor("back handled", () -> !MainActivity.backPressed);
		more(main, "Channels");
		waitFor("channel list", () -> exact(main, "Comedy Lane") != null);
	}

	@Test
	public void relayOfAnAppStartedAgainIsOnItsNewScreen() {
		openMore("TV.com Relay");
		waitFor("portal", () -> webView() != null);
		back(main);
		waitFor("More again", () -> webView() == null && exact(main, "TV.com Relay") != null);
		main.finish();
		mainController.pause().stop().destroy();
		openMore("TV.com Relay");
		waitFor("portal", () -> webView() != null);
		// The relaunched activity must be the web view's context, not the destroyed first one.
		assertSame(main, webView().getContext());
	}
}
