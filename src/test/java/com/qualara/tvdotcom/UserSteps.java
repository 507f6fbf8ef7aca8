package com.qualara.tvdotcom;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.tvdotcom.ui.MoreViewController;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the screen, for MyTvTest, SearchTest and MoreTest. */
final class UserSteps {
	private UserSteps() {
	}

	/** Opens the app's options panel and taps one of its items (the panel hands out its listeners on measure). */
	static void menu(MainActivity main, int itemId) {
		View panel = main.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL);
		// Width exactly 480, height unspecified. Item listeners are only set during measure, so
		// without this the click does nothing.
		panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		panel.findViewById(itemId).performClick();
		// Runs the work the click posted, so callers see its result.
		ShadowLooper.idleMainLooper();
	}

	/** Taps a shown view: its own click listener, or the row of the list holding it. */
	static void tap(View v) {
		// Climbs through View parents until one has a click listener or sits directly in an
		// AdapterView. At a non-View parent the loop ends, and nothing is tapped.
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners()) {
				c.performClick();
				break;
			}
			ViewParent p = c.getParent();
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				// The position comes from the child directly under the list, not from the view
				// first passed in.
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				break;
			}
		}
		// Idles even when nothing was tapped, so a missed tap shows up only as a later wait timing
		// out.
		ShadowLooper.idleMainLooper();
	}

	/** Taps an item of the More list, once the app takes taps again. */
	static void more(MainActivity main, String item) {
		AppTestBase.waitFor("More: " + item, () -> MoreViewController.showContent && exact(main, item) != null);
		tap(exact(main, item));
	}

	/** Long-presses the list row holding the view, then picks an item of the context menu that opens. */
	static void longPressAndChoose(View v, String item) {
		View row = row(v);
		Dialog before = ShadowDialog.getLatestDialog();
		row.performLongClick();
		ShadowLooper.idleMainLooper();
		Dialog menu = ShadowDialog.getLatestDialog();
		// The latest dialog must differ from the one before the long press; a stale dialog would
		// otherwise pass as the context menu.
		assertNotNull("context menu", menu != before ? menu : null);
		chooseItem((AlertDialog) menu, item);
	}

	/** The list row holding a view. */
	static View row(View v) {
		// Fails with an exception if no ancestor is a ListView.
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		return v;
	}

	/** Clicks the item of a dialog's list that has this text. */
	static void chooseItem(AlertDialog dialog, String item) {
		ListView list = dialog.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (item.equals(String.valueOf(adapter.getItem(i)))) {
				shadowOf(list).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		// An unmatched item fails the test rather than being skipped.
		throw new AssertionError("no item " + item);
	}

	/**
	 * The back key, once the app takes taps again (it ignores them for a moment after each screen change), then
	 * until it takes them again (its static flags would otherwise stay set into the next test).
	 */
	static void back(MainActivity main) {
		// Waits first, because a back key sent while taps are ignored would be dropped.
		AppTestBase.waitFor("taps taken", () -> MoreViewController.showContent);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestBase.waitFor("back handled", () -> MoreViewController.showContent && !MainActivity.backPressed);
	}

	/** A shown TextView with exactly this text. */
	static TextView exact(View root, String text) {
		// Only shown views count, and the first match in texts order wins.
		for (TextView t : AppTestBase.texts(root))
			if (t.isShown() && t.getText().toString().equals(text))
				return t;
		return null;
	}

	static TextView exact(MainActivity main, String text) {
		return exact(main.getWindow().getDecorView(), text);
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
