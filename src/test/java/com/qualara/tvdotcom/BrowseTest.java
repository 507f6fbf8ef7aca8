/*
 * Drives MainActivity as a user would through options-menu items, the More screen's channel list,
 * the channel strip with its spinner of shows, and direct startListView calls. The helpers find
 * shown TextViews by exact trimmed text, collect the titles of shown list rows in order, and wait
 * 1.1 s after each tap so the app's tap guards are reset before the next one.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.qualara.db.bean.ChannelBean;
import com.qualara.tvdotcom.ui.UiUtilities;
import com.qualara.tvdotcom.widget.ChannelsGallery;
import com.qualara.tvdotcom.widget.ChannelsGallery.ChannelsGalleryAdapter.ViewHolder;

public class BrowseTest extends AppTestBase {

	@Test
	public void mostPopularListsClipsByViews() {
		launchToHome();
		menu(main, R.id.menu_popular);
		waitFor("most popular", () -> titles(main).size() >= 4 && titles(main).get(0).equals("Harbor Lights: Season Trailer"));
		assertNotNull(exact(main, "Most Popular"));
		assertEquals(Arrays.asList("Harbor Lights: Season Trailer", "The Flatmates: Moving Day", "Harbor Lights: Pilot",
				"Morning Brief: Tuesday Headlines"), titles(main).subList(0, 4));
		// The popular list must be requested sorted by view count, descending.
		assertTrue(server.recorded("vsnaxepg/iphonerss.do").toString().contains("order=content.number_views+desc"));
	}

	@Test
	public void channelsListThenAChannelsClips() {
		launchToHome();
		menu(main, R.id.menu_more);
		waitFor("More list", () -> exact(main, "Channels") != null);
		tap(exact(main, "Channels"));
		waitFor("channel list", () -> exact(main, "Comedy Lane") != null && exact(main, "News Desk") != null
				&& exact(main, "Drama Net") != null);
		tap(exact(main, "Comedy Lane"));
		waitFor("Comedy Lane clips", () -> titles(main).equals(Arrays.asList("The Flatmates: Moving Day",
				"The Flatmates: Rooftop Party", "Open Mic: Best of Week 45")));
		UserSteps.back(main);
		waitFor("back on the channel list", () -> titles(main).containsAll(Arrays.asList("Comedy Lane", "News Desk", "Drama Net")));
	}

	@Test
	public void channelStripPicksAShowAndBackRestores() {
		launchToHome();
		waitFor("featured clips", () -> exact(main, "Harbor Lights: Pilot") != null);
		ChannelsGallery strip = (ChannelsGallery) main.findViewById(R.id.main_channels_gallery);
		// The strip is filled asynchronously.
		waitFor("channel strip", () -> strip.getChildCount() >= 3);
		View tile = null;
		// Picks the tile by the channel name in its view holder tag; if no tile matches, tile
		// stays null and touch fails.
		for (int i = 0; i < strip.getChildCount(); i++)
			if ("Comedy Lane".equals(((ViewHolder) strip.getChildAt(i).getTag()).channel.getName()))
				tile = strip.getChildAt(i);
		touch(tile);
		Spinner shows = findSpinner(tile);
		// Comedy Lane's spinner offers three shows.
		waitFor("spinner of shows", () -> shows.isShown() && shows.getCount() == 3);
		waitFor("the channel's list", () -> titles(main).contains("The Flatmates: Rooftop Party"));
		// Lets the tap guard reset before the spinner is clicked.
		pause();
		shows.performClick();
		idle();
		// The spinner's choices open as a dialog, taken here as the latest one.
		tap(exactIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open Mic"));
		waitFor("Open Mic clips", () -> titles(main).equals(Arrays.asList("Open Mic: Best of Week 45")));
		// Back is sent as a key event on the activity, not through UserSteps.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("featured restored", () -> exact(main, "Harbor Lights: Pilot") != null);
		assertNull(exact(main, "Open Mic: Best of Week 45"));
	}

	/** Opens the app's options panel and taps one of its items. */
	static void menu(MainActivity main, int itemId) {
		main.openOptionsMenu();
		idle();
		// performClick returns true only when a listener handled the click.
		assertTrue(main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(itemId).performClick());
		pause();
	}

	/** Waits as a user would between taps, so that the app's tap guards (up to 1 s) have been reset. */
	static void pause() {
		// 1100 ms leaves 100 ms beyond the longest 1 s guard.
		long end = System.currentTimeMillis() + 1100;
		waitFor("the tap guards", () -> System.currentTimeMillis() > end);
	}

	/** Taps a shown view: its own click listener, or the row of the list holding it. */
	static void tap(View v) {
		UserSteps.tap(v);
		pause();
	}

	/** A finger down and up on the middle of the view, sent through its parent. */
	static void touch(View v) {
		View parent = (View) v.getParent();
		// getLeft and getTop are relative to the parent, so this is the centre in the parent's
		// coordinates; left 100 and width 50 give x = 125.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger lifts 50 ms after it touches down.
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static TextView exact(MainActivity main, String text) {
		return exactIn(main.getWindow().getDecorView(), text);
	}

	static TextView exactIn(View root, String text) {
		for (TextView t : texts(root))
			if (t.isShown() && t.getText().toString().trim().equals(text))
				return t;
		return null;
	}

	/** Titles of the rows shown in the current list, in order. */
	static List<String> titles(MainActivity main) {
		List<String> out = new ArrayList<String>();
		for (TextView t : texts(main.getWindow().getDecorView()))
			if (t.getId() == R.id.list_item_title && t.isShown() && inList(t))
				out.add(t.getText().toString());
		return out;
	}

	private static boolean inList(View v) {
		for (ViewParent p = v.getParent(); p != null; p = p.getParent())
			if (p instanceof ListView)
				return true;
		return false;
	}

	private static Spinner findSpinner(View v) {
		// Depth first; the first Spinner met is returned.
		if (v instanceof Spinner)
			return (Spinner) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Spinner s = findSpinner(((ViewGroup) v).getChildAt(i));
				if (s != null)
					return s;
			}
		return null;
	}

	@Test
	public void mostPopularNamedByAnEqualString() {
		launchToHome();
		// The SPECIALLIST value becomes an equal but distinct String, so the list must be
		// recognised by equality, not identity.
		main.handlerWrapper.startListView(withCopied(UiUtilities.buildMostPopularAttributes(), "SPECIALLIST"), true);
		waitFor("most popular", () -> titles(main).size() >= 4 && titles(main).get(0).equals("Harbor Lights: Season Trailer"));
		assertNotNull(exact(main, "Most Popular"));
	}

	@Test
	public void showPageOfAShowNoLongerInTheFeedsOpens() {
		launchToHome();
		main.handlerWrapper.startListView(UiUtilities.buildShowAttributes("gone_show"), false);
		// A show missing from the feeds opens as an empty list while the channel strip still
		// fills.
		waitFor("the show page and its channel strip", () -> titles(main).isEmpty()
				&& ((ChannelsGallery) main.findViewById(R.id.main_channels_gallery)).getChildCount() >= 3);
	}

	@Test
	public void channelStripTileWithoutAChannelTakesAClick() {
		ChannelsGallery strip = new ChannelsGallery(app);
		// An adapter over no channels, so position 0 has no channel behind it.
		ChannelsGallery.ChannelsGalleryAdapter adapter = new ChannelsGallery.ChannelsGalleryAdapter(new ArrayList<ChannelBean>(), null);
		adapter.onItemClick(strip, adapter.getView(0, null, strip), 0, 0);
		// Clicking position 0 still makes it the expanded one.
		assertEquals(0, adapter.getCurrentlyExpandedPosition());
	}

	/** The attributes with the value under this key as an equal but separate string, as a Parcel or the database gives it. */
	static Bundle withCopied(Bundle attributes, String key) {
		// new String yields a separate object with the same characters; the bundle is changed in
		// place and returned.
		attributes.putString(key, new String(attributes.getString(key)));
		return attributes;
	}
}
