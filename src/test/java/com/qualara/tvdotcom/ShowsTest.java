/*
 * Walks the Shows menu against the test server: the A to Z list, one show's clip page and back,
 * and the Full Episodes tab, where one show is added to My TV. It also checks that a tap made
 * while a back press is still being handled is ignored without leaving the page stuck. Every step
 * waits for the expected titles, because lists fill in after the menu tap returns.
 */
package com.qualara.tvdotcom;

import static com.qualara.tvdotcom.BrowseTest.exact;
import static com.qualara.tvdotcom.BrowseTest.menu;
import static com.qualara.tvdotcom.BrowseTest.tap;
import static com.qualara.tvdotcom.BrowseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

import com.qualara.tvdotcom.ui.MoreViewController;

public class ShowsTest extends AppTestBase {

	@Test
	public void allShowsAtoZThenAShowsClips() {
		launchToHome();
		menu(main, R.id.menu_shows);
		waitFor("all shows", () -> titles(main).size() >= 5);
		// Only the first five rows are compared, so further rows may follow.
		assertEquals(Arrays.asList("Harbor Lights", "Morning Brief", "Night Shift", "Open Mic", "The Flatmates"),
				titles(main).subList(0, 5));
		tap(exact(main, "The Flatmates"));
		waitFor("show page", () -> titles(main).equals(Arrays.asList("The Flatmates: Moving Day", "The Flatmates: Rooftop Party")));
		UserSteps.back(main);
		// Going back must rebuild the full list, starting again at "Harbor Lights".
		waitFor("back on all shows", () -> titles(main).size() >= 5 && titles(main).get(0).equals("Harbor Lights"));
	}

	@Test
	public void fullEpisodesListsShowsInPartsAndAddsOneToMyTv() {
		launchToHome();
		menu(main, R.id.menu_shows);
		waitFor("all shows", () -> titles(main).size() >= 5);
		tap(exact(main, "Full Episodes"));
		waitFor("full episode shows", () -> titles(main).equals(Arrays.asList("Harbor Lights")));
		View row = exact(main, "Harbor Lights");
		// The row is found by climbing from the title view through its parents until one holds the
		// add_show button.
		while (row.findViewById(R.id.add_show) == null)
			row = (View) row.getParent();
		row.findViewById(R.id.add_show).performClick();
		// The click writes the favourite at once, so the database is checked before any wait,
		// under the show's id "harbor_lights".
		assertTrue(app.getDatabase().isFavoriteShow("harbor_lights"));
		menu(main, R.id.menu_mytv);
		waitFor("My TV shows", () -> exact(main, "My Shows") != null && titles(main).equals(Arrays.asList("Harbor Lights")));
	}

	@Test
	public void viewShowPageTappedTooSoonLeavesItWorking() {
		launchToHome();
		menu(main, R.id.menu_shows);
		waitFor("all shows", () -> titles(main).size() >= 5);
		tap(exact(main, "Full Episodes"));
		waitFor("full episode shows", () -> exact(main, "View Show Page") != null);
		tap(exact(main, "View Show Page"));
		waitFor("show page", () -> titles(main).contains("Harbor Lights: Season Trailer"));
		// The back key is sent directly instead of through UserSteps.back, which would wait until
		// the back is handled. The next tap must arrive while it is still pending.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		UserSteps.tap(exact(main, "View Show Page")); // while the back is still handled: ignored
		// Waits until taps are taken again and the back flag is cleared, so the ignored tap has
		// left no flag set.
		waitFor("taps taken", () -> MoreViewController.showContent && !MainActivity.backPressed);
		// This tap must now open the show page again, which proves the early tap did not break the
		// screen.
		tap(exact(main, "View Show Page"));
		waitFor("show page again", () -> titles(main).contains("Harbor Lights: Season Trailer"));
	}
}
