/*
 * Drives the search screen end to end against the test server. Each test opens search from the
 * home screen through the options menu, types a query and taps the search button, then checks the
 * shown results, the last toast and the search requests the server recorded.
 */
package com.qualara.tvdotcom;

import static com.qualara.tvdotcom.UserSteps.exact;
import static com.qualara.tvdotcom.UserSteps.lastToast;
import static com.qualara.tvdotcom.UserSteps.menu;
import static com.qualara.tvdotcom.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Toast.makeText is swapped for a shadow that gives each toast a TextView holding its text.
 */
@Config(shadows = TextToastShadow.class)
public class SearchTest extends AppTestBase {

	@Test
	public void searchListsTheServersResults() {
		search("storm");
		waitFor("results", () -> exact(main, "Harbor Lights: Pilot") != null
				&& exact(main, "Harbor Lights: Behind the Scenes") != null);
		// A title that isn't among the expected results must stay off the list.
		assertNull(exact(main, "Harbor Lights: Season Trailer"));
		// The query matches the term against the title, or against the description with a trailing
		// wildcard, URL-encoded: %3A is a colon and + is a space.
		assertTrue(server.recorded("vsnaxepg/iphonesearch.do").get(0).contains("q=title%3Astorm+OR+description%3Astorm*"));
	}

	@Test
	public void emptyQueryIsRefused() {
		// A query of only blanks counts as empty, so it is refused with a toast before any request
		// goes out.
		search("  ");
		assertEquals("Please enter a valid input", lastToast());
		assertTrue(server.recorded("vsnaxepg/iphonesearch.do").isEmpty());
	}

	@Test
	public void noMatchSaysNoResults() {
		search("zebra");
		waitFor("no results", () -> "No results found right now, come back soon!".equals(lastToast()));
		// A search with no match still sends exactly one request.
		assertEquals(1, server.recorded("vsnaxepg/iphonesearch.do").size());
	}

	private void search(String query) {
		launchToHome();
		menu(main, R.id.menu_search);
		// The field is looked up again until it is shown, so the text is never set on a view that
		// is not yet on screen.
		waitFor("search bar", () -> main.findViewById(R.id.search_field) != null && main.findViewById(R.id.search_field).isShown());
		((TextView) main.findViewById(R.id.search_field)).setText(query);
		tap(main.findViewById(R.id.search_button));
	}
}
