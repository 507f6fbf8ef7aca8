package rhythm.android.widget;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo strip's gallery: its items cover the whole strip at layout and while the user drags it. */
@RunWith(RobolectricTestRunner.class)
public class AdGalleryTest {

	@Test
	public void itemsCoverTheStripAtLayoutAndWhileDragged() {
		AdGallery strip = strip();
		assertCovered(strip);
		long now = SystemClock.uptimeMillis();
		// Coordinates are the strip's own: the first drag moves 170 px left, the next goes past
		// its left edge to -40, and the last comes back right.
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 30, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 130, 30, 0));
		assertCovered(strip);
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, -40, 30, 0));
		assertCovered(strip);
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_MOVE, 130, 30, 0));
		assertCovered(strip);
	}

	/** A strip 380 px wide, 100 px in from its parent's left edge, of 20 items 60 px wide. */
	static AdGallery strip() {
		Context context = RuntimeEnvironment.getApplication();
		final int[] count = { 1 };
		BaseAdapter items = new BaseAdapter() {
			public int getCount() {
				return count[0];
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = new View(parent.getContext());
				v.setLayoutParams(new Gallery.LayoutParams(60, 60));
				return v;
			}
		};
		AdGallery strip = new AdGallery(context);
		// one item first: with more, setAdapter asks the ad SDK for an interstitial, which has no app id here
		strip.setAdapter(items);
		count[0] = 20;
		items.notifyDataSetChanged();
		FrameLayout parent = new FrameLayout(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(380, 60);
		lp.leftMargin = 100;
		parent.addView(strip, lp);
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		// A margin of 100 plus a width of 380 reaches the parent's 480 px edge, and 20 items of 60
		// px make 1200 px, more than the strip shows.
		parent.layout(0, 0, 480, 60);
		return strip;
	}

	/** The items reach both ends of the strip, or the first or last item is shown. */
	static void assertCovered(AdGallery strip) {
		View first = strip.getChildAt(0), last = strip.getChildAt(strip.getChildCount() - 1);
		// One pixel in from an item's left edge lies inside it, so this gives that item's adapter
		// position.
		int firstPosition = strip.pointToPosition(first.getLeft() + 1, 30);
		int lastPosition = strip.pointToPosition(last.getLeft() + 1, 30);
		String items = "items " + firstPosition + ".." + lastPosition + " at " + first.getLeft() + ".." + last.getRight();
		// A gap is allowed only at an end of the list: before item 0 or after item 19, the last of
		// 20.
		assertTrue(items, first.getLeft() <= 0 || firstPosition == 0);
		assertTrue(items, last.getRight() >= strip.getWidth() || lastPosition == 19);
	}
}
