package rhythm.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.util.ElementUtils;

/**
 * The list is built once in the constructor; later changes to the walker are not reflected.
 */
public class ElementAdapter extends BaseAdapter {
	protected final Context mContext;
	protected final ArrayList<Element> mList;
	protected final ElementWalker mWalker;
	protected final ViewBuilder mBuilder;

	public static interface ViewBuilder {
		public View buildView(int position, EpgEntity entity, View convertView, View parent);

	}

	public ElementAdapter(Context context, ElementWalker w, ViewBuilder builder) {
		mContext = context;
		mWalker = w;
		mBuilder = builder;
		// The walker is consumed here; hasNext is false afterwards.
		mList = new ArrayList<Element>(24);
		while (w.hasNext()) {
			Element e = w.next();
			// Content elements get the walker's root as their parent
			if (ElementUtils.isContent(e)) {
				e.setParent((Element) w.getRoot());
			}
			mList.add(e);
		}
	}

	/**
	 * Use this method if you have received an EPG but you want to build an
	 * ElementWalker on each distinctive element in the EPG
	 */
	public ElementAdapter(Context context, Element epg, ViewBuilder builder, ElementWalker w) {
		mContext = context;
		mWalker = w;
		mBuilder = builder;
		mList = new ArrayList<Element>(24);
		for (Element e : epg.getElements()) {
			// Only elements with a non-null, non-empty child list are kept. The walker is stored
			// but not walked.
			if (e.getElements() != null && e.getElements().isEmpty() == false) {
				mList.add(e);
			}
		}
	}

	/**
	 * this allows you to only include Elements that you are interested in. It
	 * needs only one walk through the ElementWalker.
	 */
	public ElementAdapter(Context context, ElementWalker w, ViewBuilder builder, ArrayList<String> ignoreIds) {
		mContext = context;
		mWalker = w;
		mBuilder = builder;
		mList = new ArrayList<Element>(24);
		while (w.hasNext()) {
			Element e = w.next();
			// ignoreIds must be non-null; ids are matched with equals.
			if (ignoreIds.contains(e.getId())) {
				continue;
			}
			if (ElementUtils.isContent(e)) {
				e.setParent((Element) w.getRoot());
			}
			mList.add(e);

		}

	}
	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable if the list changes.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions get a blank View instead of an exception. The gallery can ask for
		// one past the end.
		if (position < 0 || (position > (mList.size() - 1))) { return new View(mContext); }
		return mBuilder.buildView(position, mList.get(position), convertView, parent);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	public ElementWalker getElementWalker() {
		return mWalker;
	}
}
