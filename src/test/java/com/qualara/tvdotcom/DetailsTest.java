/*
 * Tests a clip's details view, reached by long-pressing a Most Popular row and choosing Details
 * from the context menu. The tests check its title, channel, description, three parts and related
 * videos. An unknown id gives a toast and leaves the current list on screen. PartsGridView must
 * show its adapter's new items after the data changes. The helpers open Most Popular, long-press a
 * row and choose a context-menu item.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.tvdotcom.ui.UiUtilities;
import com.qualara.tvdotcom.widget.ImgWithOverlay;
import com.qualara.tvdotcom.widget.PartsGridView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9: a clip's details, from a list row's long press. */
@Config(shadows = TextToastShadow.class)
public class DetailsTest extends AppTestBase {
	@Test
	public void longPressDetailsShowsTheClip() {
		launchToHome();
		openMostPopular(main);
		longPress(findText(main, "Harbor Lights: Pilot"));
		choose(ShadowDialog.getLatestDialog(), "Details");
		// The air date marks that the details have been filled in.
		waitFor("details", () -> findText(main, "Air date: 11/13/2011") != null);
		assertEquals("Harbor Lights: Pilot", text(R.id.clip_title));
		// The channel name is followed by the clip's length.
		assertEquals("Drama Net (33:20)", text(R.id.clip_channel_name));
		assertEquals("A storm brings a stranger to the lighthouse keeper's door.", text(R.id.clip_details));
		ViewGroup parts = (ViewGroup) main.findViewById(R.id.detail_gridview);
		// The parts are added asynchronously; this clip has three.
		waitFor("the parts", () -> parts.getChildCount() == 3);
		assertTrue(parts.isShown() && parts.getChildAt(2) instanceof ImgWithOverlay);
		View related = main.findViewById(R.id.details_container);
		assertNotNull(findText(related, "Related Videos"));
		assertNotNull(findText(related, "Harbor Lights: Season Trailer"));
		assertNotNull(findText(related, "Harbor Lights: Behind the Scenes"));
	}

	@Test
	public void unknownClipIdGivesToast() {
		launchToHome();
		// v999 is not in the catalog.
		main.handlerWrapper.startDetailsView(UiUtilities.buildBasicDetailsAttributes("v999", false));
		idle();
		assertEquals("Unable to show details for: v999", ShadowToast.getTextOfLatestToast());
		// No details view is inflated, and the Featured list stays.
		assertNull(main.findViewById(R.id.clip_title));
		assertNotNull(findText(main, "Harbor Lights: Pilot"));
	}

	private String text(int id) {
		return ((android.widget.TextView) main.findViewById(id)).getText().toString();
	}

	/** The user picks Most Popular in the app's options panel. */
	static void openMostPopular(MainActivity main) {
		// Passes the panel's item view straight to onMenuItemSelected rather than clicking it.
		main.onMenuItemSelected(main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(R.id.menu_popular));
		waitFor("most popular", () -> findText(main, "Most Popular") != null && findText(main, "Harbor Lights: Pilot") != null);
	}

	/** The user's long press on a list row (the row holding the given view). */
	static void longPress(View inRow) {
		// performLongClick returns true only when a listener handled the long press.
		assertTrue(UserSteps.row(inRow).performLongClick());
		idle();
	}

	/** The user's choice of an item of a menu dialog (a context menu). */
	static void choose(Dialog menu, String item) {
		View row = UserSteps.row(findText(menu.getWindow().getDecorView(), item));
		// The row's position and id in the menu's list are passed to performItemClick, as a tap on
		// that row would give them.
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
		idle();
	}

	@Test
	public void partsGridShowsItsAdaptersNewData() {
		PartsGridView grid = new PartsGridView(app);
		ArrayAdapter<String> parts = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("Part 1 of 2", "Part 2 of 2")));
		grid.setAdapter(parts);
		layOut(grid);
		// The adapter's data is replaced after the first layout, so the second layout must show
		// the new items.
		parts.clear();
		parts.addAll("Part 1 of 3", "Part 2 of 3", "Part 3 of 3");
		layOut(grid);
		assertEquals("Part 1 of 3", ((TextView) grid.getChildAt(0)).getText().toString());
	}

	private static void layOut(View v) {
		// The width is fixed at 480 and the height is left unspecified, so the grid measures the
		// full height of its content before being laid out at that size.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, 480, v.getMeasuredHeight());
	}
}
