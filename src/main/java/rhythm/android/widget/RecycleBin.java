/*
 * Keeps views that are detached from a RecycableViewGroup, keyed by an int position so that they
 * can be reused, with at most one view per key. get hands a view out and removes it, while peek
 * leaves it in place. clear passes each held view to removeDetachedView and then empties the
 * store.
 */
package rhythm.android.widget;

import android.util.SparseArray;
import android.view.View;

/*
 * Holds detached views by position so they can be reused.
 */
public class RecycleBin {

	private final RecycableViewGroup viewGroup;

	public RecycleBin(final RecycableViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	private SparseArray<View> mScrapHeap = new SparseArray<View>();

	public void put(final int position, final View v) {

		// A put on an occupied position replaces the earlier view.
		mScrapHeap.put(position, v);
	}

	public int size() {

		return mScrapHeap.size();
	}

	public View get(final int position) {

		// Check to see if we have a candidate.
		View result = mScrapHeap.get(position);
		if (result != null) {
			// Removing the view on hand-out stops the same view from being returned twice.
			mScrapHeap.delete(position);
		}
		return result;
	}

	public View peek(final int position) {

		return mScrapHeap.get(position);
	}

	public void clear() {

		final SparseArray<View> scrapHeap = mScrapHeap;
		final int count = scrapHeap.size();
		for (int i = 0; i < count; ++i) {
			final View view = scrapHeap.valueAt(i);
			if (view != null) {
				// Each held view is passed to the owning group with animate set to true before the
				// map is cleared.
				viewGroup.removeDetachedView(view, true);
			}
		}
		scrapHeap.clear();
	}

	public boolean containsView(final View v) {

		return mScrapHeap.indexOfValue(v) >= 0;
	}

	public interface RecycableViewGroup {

		void removeDetachedView(View v, boolean animate);

	}

}
