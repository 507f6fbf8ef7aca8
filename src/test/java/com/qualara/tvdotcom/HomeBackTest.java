/*
 * Tests leaving screens of MainActivity. The logo returns to Featured, and back steps down from a
 * pushed screen and then asks to exit. The sixth launch asks for a rating that opens the market
 * page, leaving by the logo releases each left screen's view, and the options panel keeps its
 * items inside an inset frame. The private menu, back and pause helpers drive the options panel,
 * the back key and the passing of wall-clock time.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.qualara.tvdotcom.ui.IViewController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeBackTest extends AppTestBase {
	@Test
	public void logoGoesHome() {
		launchToHome();
		menu(R.id.menu_more);
		waitFor("More", () -> findText(main, "Send Feedback") != null);
		main.findViewById(R.id.tvcomlogo).performClick();
		waitFor("Featured home", () -> findText(main, "Featured") != null && findText(main, "Send Feedback") == null);
	}

	@Test
	public void backPopsScreensThenExitQuits() {
		launchToHome();
		menu(R.id.menu_popular);
		waitFor("Most Popular", () -> findText(main, "Most Popular") != null);
		// Lets 1.5 s of wall-clock time pass before the back key; pause reads
		// System.currentTimeMillis, not the looper's clock.
		pause(1500);
		back();
		waitFor("Featured home", () -> findText(main, "Featured") != null && findText(main, "Most Popular") == null);
		back();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		// In this dialog the negative button is the one that quits: after it and an idle, the
		// activity must be finishing.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void sixthLaunchAsksForARating() {
		launchToHome();
		// The loop runs for launches 2 to 6, so together with the first call the app has been
		// launched six times before back is pressed.
		for (int i = 2; i <= 6; i++) {
			main.finish();
			mainController.pause().stop().destroy();
			launchToHome();
		}
		back();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate the app", shadowOf(rate).getTitle().toString());
		// Here the rating dialog's negative button opens the store page, which is checked through
		// the next started intent's data.
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.qualara.tvdotcom", market.getDataString());
	}

	/** Chooses an item of the app's own options panel, laid out as the host does before showing it. */
	private void menu(int item) {
		View panel = main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		// measure(0, 0) passes UNSPECIFIED specs on both axes, giving the panel a measure pass
		// before one of its items is clicked.
		panel.measure(0, 0);
		panel.findViewById(item).performClick();
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void pause(long ms) {
		// end is fixed before the lambda is built, so the wait ends once that many milliseconds of
		// real time have gone by.
		long end = System.currentTimeMillis() + ms;
		waitFor("a pause", () -> System.currentTimeMillis() >= end);
	}

	@Test
	public void logoReleasesEveryScreenItLeaves() {
		launchToHome();
		menu(R.id.menu_popular);
		waitFor("Most Popular", () -> findText(main, "Most Popular") != null);
		IViewController popular = main.peek();
		pause(1500);
		menu(R.id.menu_more);
		waitFor("More", () -> findText(main, "Send Feedback") != null);
		IViewController more = main.peek();
		main.findViewById(R.id.tvcomlogo).performClick();
		waitFor("Featured home", () -> findText(main, "Featured") != null && findText(main, "Send Feedback") == null);
		// Views are released after Featured shows, so this is polled on its own. Null from getView
		// on both controllers means each screen the logo left dropped its view.
		waitFor("the left screens released", () -> popular.getView() == null && more.getView() == null);
	}

	@Test
	public void optionsPanelInsetInItsFrameKeepsItsItemsInside() {
		launchToHome();
		View panel = main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		FrameLayout frame = new FrameLayout(main);
		// 60 px of left padding leaves the panel 480 of the frame's 540 px.
		frame.setPadding(60, 0, 0, 0);
		frame.addView(panel);
		main.addContentView(frame, new ViewGroup.LayoutParams(540, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		frame.layout(0, 0, 540, frame.getMeasuredHeight());
		// In the panel's coordinates, the More item's right edge must meet the panel's right edge
		// and not pass it after the inset.
		assertEquals(panel.getWidth(), panel.findViewById(R.id.menu_more).getRight());
	}
}
