package com.qualara.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TextToastShadow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** My TV: what DbUIHelper and TVDotComDatabase accept, refuse and tell, as the lists and the My TV picker call them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class MyShowsRulesTest {
	/**
	 * Set in setUp from the app running for this test.
	 */
	private TVDotComApp app;
	private TVDotComDatabase db;

	@Before
	public void setUp() {
		app = (TVDotComApp) RuntimeEnvironment.getApplication();
		db = app.getDatabase();
	}

	@Test
	public void aShowIsAddedOnceThenRefusedAsAlreadyAdded() {
		assertTrue(add("Harbor Lights", "harbor_lights", TVDotComDBConstants.TYPE_SHOW));
		assertTrue(db.isFavoriteShow("harbor_lights"));
		assertFalse(add("Harbor Lights", "harbor_lights", TVDotComDBConstants.TYPE_SHOW));
		assertEquals("Harbor Lights Already Added", ShadowToast.getTextOfLatestToast());
		// The refused second add must leave a single row, so the refusal is checked in the table
		// itself and not only through isFavoriteShow.
		assertEquals(List.of("harbor_lights"), myShowsTable());
	}

	@Test
	public void onlyShowsCanBeAdded() {
		// A channel is refused even under its own alias; nothing is written to myshows.
		assertFalse(add("Drama Net", "DramaNet", TVDotComDBConstants.TYPE_CHANNEL));
		assertFalse(db.isFavoriteShow("DramaNet"));
		assertEquals(List.of(), myShowsTable());
	}

	@Test
	public void theThirtyFirstShowIsRefused() {
		// Thirty shows fill My TV exactly; isMyShowsFull must already be true at that count.
		for (int i = 1; i <= 30; i++)
			assertTrue(add("Show " + i, "show_" + i, TVDotComDBConstants.TYPE_SHOW));
		assertTrue(db.isMyShowsFull());
		assertFalse(add("Show 31", "show_31", TVDotComDBConstants.TYPE_SHOW));
		assertEquals(app.getString(R.string.my_tv_too_many_shows), ShadowToast.getTextOfLatestToast());
		assertFalse(db.isFavoriteShow("show_31"));
		assertEquals(30, myShowsTable().size());
	}

	@Test
	public void removingAShowThatIsNotInMyTvSaysSo() {
		add("Harbor Lights", "harbor_lights", TVDotComDBConstants.TYPE_SHOW);
		DbUIHelper.deleteFromMyShows("Night Shift", "night_shift", TVDotComDBConstants.TYPE_SHOW, db, app);
		assertEquals("Night Shift is not one of your shows", ShadowToast.getTextOfLatestToast());
		DbUIHelper.deleteFromMyShows("Harbor Lights", "harbor_lights", TVDotComDBConstants.TYPE_SHOW, db, app);
		assertFalse(db.isFavoriteShow("harbor_lights"));
		assertEquals(List.of(), myShowsTable());
		// Only the refusal for Night Shift shows a toast; the add before it and the removal after
		// it show none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void savingThePickerReplacesMyShows() {
		add("Harbor Lights", "harbor_lights", TVDotComDBConstants.TYPE_SHOW);
		// The picker's whole selection replaces the table: shows left out are dropped, and rows
		// follow the list's order.
		db.saveMyShows(new ArrayList<String>(List.of("night_shift", "open_mic")));
		assertFalse(db.isFavoriteShow("harbor_lights"));
		assertTrue(db.isFavoriteShow("night_shift") && db.isFavoriteShow("open_mic"));
		assertEquals(2, db.getMyShowsSize());
		assertEquals(List.of("night_shift", "open_mic"), myShowsTable());
	}

	@Test
	public void aShowSavedBeforeARestartCanBeRemoved() {
		add("Harbor Lights", "harbor_lights", TVDotComDBConstants.TYPE_SHOW);
		// destroy then onCreate reopens the database as a restart would, so the row written before
		// must still be found by its alias.
		app.destroy();
		app.onCreate();
		db = app.getDatabase();
		db.deleteFromMyShows("harbor_lights");
		assertFalse(db.isFavoriteShow("harbor_lights"));
		assertEquals(List.of(), myShowsTable());
	}

	private boolean add(String name, String alias, int type) {
		return DbUIHelper.addToMyShows(name, alias, type, db, app);
	}

	private List<String> myShowsTable() {
		List<String> out = new ArrayList<String>();
		// Reads the table directly, ordered by _id, so the checks do not lean on the database's
		// own queries.
		Cursor c = db.rawQuery("SELECT alias FROM myshows ORDER BY _id", null);
		while (c.moveToNext())
			out.add(c.getString(0));
		// Closed here because every caller reads the whole result at once.
		c.close();
		return out;
	}
}
