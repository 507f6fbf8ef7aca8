/*
 * Tests My TV. The first tests add and remove a show from a clip's context menu and check the
 * Already Added toast from a Details button drawn before the show was saved elsewhere. Others
 * cover the no-shows dialog leading to the show picker, then My Shows and My Feed, and the limit
 * of thirty saved shows. The private helpers reach picker rows by selecting, measuring and laying
 * out the dialog's list, because only laid-out rows exist as child views.
 */
package com.qualara.tvdotcom;

import static com.qualara.tvdotcom.UserSteps.back;
import static com.qualara.tvdotcom.UserSteps.exact;
import static com.qualara.tvdotcom.UserSteps.lastToast;
import static com.qualara.tvdotcom.UserSteps.longPressAndChoose;
import static com.qualara.tvdotcom.UserSteps.menu;
import static com.qualara.tvdotcom.UserSteps.row;
import static com.qualara.tvdotcom.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = TextToastShadow.class)
public class MyTvTest extends AppTestBase {

	@Test
	public void addAndRemoveFromContextMenu() {
		launchToHome();
		waitFor("featured clips", () -> exact(main, "Harbor Lights: Pilot") != null);
		// Adding from the clip saves its show, so My Shows then lists the show name "Harbor
		// Lights", not the clip title.
		longPressAndChoose(exact(main, "Harbor Lights: Pilot"), main.getString(R.string.context_add_to_my_tv));
		menu(main, R.id.menu_mytv);
		waitFor("Harbor Lights in My Shows", () -> exact(main, "Harbor Lights") != null);
		longPressAndChoose(exact(main, "Harbor Lights"), main.getString(R.string.context_delete_from_my_tv));
		waitFor("My Shows emptied", () -> exact(main, "Harbor Lights") == null);
	}

	/** The Details page's button was drawn before the show was added elsewhere. */
	@Test
	public void addingASavedShowAgainSaysAlreadyAdded() {
		launchToHome();
		waitFor("featured clips", () -> exact(main, "Harbor Lights: Pilot") != null);
		longPressAndChoose(exact(main, "Harbor Lights: Pilot"), main.getString(R.string.context_details));
		waitFor("details", () -> main.findViewById(R.id.add_to_mytv_button) != null
				&& main.findViewById(R.id.add_to_mytv_button).isShown());
		menu(main, R.id.menu_shows);
		waitFor("All Shows", () -> exact(main, "Harbor Lights") != null);
		// The same show is added from its All Shows row, so back on Details the button drawn
		// earlier still offers to add it.
		tap(row(exact(main, "Harbor Lights")).findViewById(R.id.add_show_to_myTV));
		back(main);
		waitFor("back on details", () -> main.findViewById(R.id.add_to_mytv_button) != null);
		tap(main.findViewById(R.id.add_to_mytv_button));
		// The toast joins the show name with "Already Added".
		assertEquals("Harbor Lights Already Added", lastToast());
	}

	@Test
	public void myShowsMyFeedAndThePickerWhenNoShowsYet() {
		launchToHome();
		menu(main, R.id.menu_mytv);
		AlertDialog noShows = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.my_tv_no_shows), shadowOf(noShows).getMessage().toString());
		noShows.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick your shows", shadowOf(picker).getTitle().toString());
		// The picker's positive button stays disabled until a show is checked.
		assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Position 4 is The Flatmates; checking positions 4 and 3 saves it and, as the later wait
		// shows, Open Mic.
		assertEquals("The Flatmates", pickerName(picker, 4));
		check(picker, 4);
		check(picker, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("the saved shows in My Shows", () -> exact(main, "The Flatmates") != null && exact(main, "Open Mic") != null);
		tap(exact(main, main.getString(R.string.my_feed)));
		waitFor("My Feed", () -> exact(main, "The Flatmates: Moving Day") != null
				&& exact(main, "The Flatmates: Rooftop Party") != null && exact(main, "Open Mic: Best of Week 45") != null);
		// My Feed lists clips of saved shows only, so the Harbor Lights clip must be absent.
		assertNull(exact(main, "Harbor Lights: Pilot"));
		tap(exact(main, main.getString(R.string.my_shows)));
		waitFor("My Shows again", () -> exact(main, "The Flatmates") != null && exact(main, "Open Mic") != null);
	}

	/** 31 shows on the server: the picker takes 30 and refuses the next; Add to My TV then refuses too. */
	@Test
	public void moreThanThirtyShowsRefused() {
		launchToHome();
		menu(main, R.id.menu_mytv);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		int shows = picker.getListView().getAdapter().getCount();
		assertEquals(31, shows);
		// This checks positions 30 down to 1, which is thirty shows, leaving position 0, Harbor
		// Lights, as the 31st.
		for (int i = shows - 1; i >= 1; i--)
			check(picker, i);
		assertEquals("Harbor Lights", pickerName(picker, 0));
		// The app undoes the 31st check: check returns false and the too-many-shows toast is
		// shown.
		assertFalse(check(picker, 0));
		assertEquals(main.getString(R.string.my_tv_too_many_shows), lastToast());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(main, R.id.menu_featured);
		waitFor("featured clips", () -> exact(main, "Harbor Lights: Pilot") != null);
		int toasts = ShadowToast.shownToastCount();
		longPressAndChoose(exact(main, "Harbor Lights: Pilot"), main.getString(R.string.context_add_to_my_tv));
		// The toast count grows by exactly one, and that toast is the limit message; the show is
		// not added.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.my_tv_too_many_shows), lastToast());
		menu(main, R.id.menu_mytv);
		waitFor("My Shows", () -> exact(main, "The Flatmates") != null);
		// Harbor Lights is missing from My Shows after both refusals.
		assertNull(exact(main, "Harbor Lights"));
	}

	/** Scrolls the picker to a show and taps its check box; returns whether it stays checked. */
	private static boolean check(AlertDialog picker, int position) {
		// The result is read after the click and an idle, so false means the app unchecked the box
		// again.
		CheckBox box = (CheckBox) pickerRow(picker, position).findViewById(R.id.checkbox);
		box.performClick();
		idle();
		return box.isChecked();
	}

	private static String pickerName(AlertDialog picker, int position) {
		return ((TextView) pickerRow(picker, position).findViewById(R.id.name)).getText().toString();
	}

	private static View pickerRow(AlertDialog picker, int position) {
		ListView list = picker.getListView();
		list.setSelection(position);
		// setSelection alone only requests a layout, so the list is measured and laid out at its
		// current size to create the child rows before getChildAt is called.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Children are counted from the first visible position: for position 4 with first visible
		// 2, the row is child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A null row means the position still has no laid-out view; the failure message names the
		// position.
		assertTrue("picker row " + position, row != null);
		return row;
	}
}
