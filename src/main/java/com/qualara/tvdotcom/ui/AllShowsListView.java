/*
 * Lists every show in list or gallery mode and lets each list row add the show to, or remove it
 * from, My TV. Both setup paths replace and close the old adapter, register this controller for
 * item clicks and context menus, and start an async query for all shows. A click opens the show's
 * detail only while MoreViewController.showContent is true; the click clears that flag and a
 * one-second Delay sets it again, so rapid repeat clicks are dropped. Favorite toggles go through
 * DbUIHelper, then requery the cursor and wipe the list adapter's cache.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.flurry.android.FlurryAgent;
import com.qualara.android.cache.ImgFromCacheView;
import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.DbUIHelper;
import com.qualara.db.RnmdAsyncQueryHandler;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TVDotComConstants;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.AdapterView;
import rhythm.android.widget.Gallery;

public class AllShowsListView extends BaseListViewController {

	private static final int CONTEXT_MENU_ID_DETAILS = 101;
	private static final int CONTEXT_MENU_ID_ADD_MYTV = 102;
	
	
	private boolean bSupportsAd = false;
	private boolean bSupportsAdTuck = false;

	public AllShowsListView() {
	}

	@Override
	public boolean isContentStatic(){
		return false;
	}
	
	@Override
	public String getZone() {
		return TVDotComConstants.ZONE_ALL_SHOWS;
	}
	
	/**
	 * The context menu listener is registered on both views, but no items are added here.
	 */
	@Override
	protected void populateMenu(ContextMenu menu, final String elementId,
			final String alias, Context ctx) {
		// Do nothing for All Shows list view
		
	}

	/**
	 * Switches to gallery mode. Selecting an item moves the shared cursor to that position before
	 * updateClipInfo reads the title and network text from it.
	 */
	@Override
	protected void setupGallery(Gallery gallery) {
		if (gallery.getAdapter() != null)
			((BaseAsyncAdapter) gallery.getAdapter()).close();

		Activity ctx = handler.getContext();
		TVDotComApp app = (TVDotComApp) ctx.getApplicationContext();

		GalleryAdapter adapter = new GalleryAdapter(ctx, null, app);
		gallery.setAdapter(adapter);

		GalleryUtilViewHolder gh = new GalleryUtilViewHolder();
		gh.gallery = gallery;

		gallery.setOnItemClickListener(this);
		gallery.setOnCreateContextMenuListener(this);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					final int pos, long id) {

				final CursorWrapperDataElement cursor = (CursorWrapperDataElement) ((CursorAdapter) adapterView
						.getAdapter()).getCursor();

				cursor.moveToPosition(pos);

				updateClipInfo(cursor);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				updateClipInfo(null);
			}
		});

		View v = getView();
		gh.clipTitle = (TextView) v.findViewById(R.id.list_item_title);
		gh.clipChannel = (TextView) v
				.findViewById(R.id.list_item_network__duration);
		gh.detailIcons = (TextView) v.findViewById(R.id.details_icons);
		gh.clipChannel.setVisibility(View.GONE);
		gh.detailIcons.setVisibility(View.GONE);

		galleryHolder = gh;

		// Setting listView to null marks gallery mode, which also makes clearAdapterCache do
		// nothing.
		galleryHolder.gallery.requestFocus();

		listView = null;

		setupCursor(adapter.getAsyncHandler());
	}

	/**
	 * Both ad flags are false throughout this class, so the old adapter is closed directly and
	 * never unwrapped.
	 */
	@Override
	protected void setupListView(ListView l) {

		if (l.getAdapter() != null) {
			if (bSupportsAd && bSupportsAdTuck) {
				WrapperListAdapter wrapper = (WrapperListAdapter) l
						.getAdapter();
				((BaseAsyncAdapter) wrapper.getWrappedAdapter()).close();
			} else
				((BaseAsyncAdapter) l.getAdapter()).close();
		}

		Activity ctx = handler.getContext();
		TVDotComApp app = (TVDotComApp) ctx.getApplicationContext();

		ListViewAdapter adapter = new ListViewAdapter(ctx, null, app);
		l.setAdapter(adapter);

		this.listView = l;

		l.setOnItemClickListener(this);
		l.setOnCreateContextMenuListener(this);
		galleryHolder = null;

		setupCursor(adapter.getAsyncHandler());
		FlurryAgent.onPageView();

	}

	private void setupCursor(RnmdAsyncQueryHandler asyncHandler) {
		handler.getDatabase().asyncQueryForAllShows(asyncHandler);
	}

	/**
	 * Only runs in gallery mode. A null cursor hides the caption; otherwise it fills the title and
	 * the network/duration text.
	 */
	protected void updateClipInfo(CursorWrapperDataElement cursor) {
		if (galleryHolder != null) {
			if (cursor == null) {
				galleryHolder.hideAll();
			} else {
				galleryHolder.enableAll();
				galleryHolder.clipTitle.setText((cursor != null) ? cursor
						.getName() : "");
				galleryHolder.clipChannel.setText(UiUtilities
						.buildNetworkAndDuration(cursor, false));
			}
		}
	}

	/**
	 * Casts the list's adapter straight to ListViewAdapter, which matches what setupListView
	 * installs; in gallery mode listView is null and nothing happens.
	 */
	private void clearAdapterCache() {
		if (this.listView != null) {
			((ListViewAdapter) this.listView.getAdapter()).wipeCache();
			((ListViewAdapter) this.listView.getAdapter()).wipeCache();
		}
	}

	/**
	 * Acts as a one-second gate. With showContent true, the flag is cleared, Delay is started, a
	 * page-view stat is recorded and the show's list opens. A second click within that second
	 * finds the flag false and is ignored until Delay sets it back to true.
	 */
	@Override
	protected void itemClick(CursorWrapperDataElement c) {

		if (MoreViewController.showContent) {
			MoreViewController.showContent = false;
			new Delay().execute("");
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_SHOW_DETAIL, c.getElementId(), 
					RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
			handler.startListView(UiUtilities.buildShowAttributes(c.getAlias()),
					false);
		}

	}

	private class ListViewAdapter extends BaseAsyncAdapter {

		public ListViewAdapter(Context context, Cursor c, TVDotComApp app) {
			super(AllShowsListView.this, context, c, app);
		}

		/**
		 * Reads the favorite state from the database on every bind so the button shows delete when
		 * the show is already in My TV and add when it is not.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder tag = (ViewHolder) view.getTag();

			final CursorWrapperDataElement w = (CursorWrapperDataElement) cursor;
			tag.title.setText(w.getName());

			if (handler.getDatabase().isFavoriteShow(
					w.getAlias())) {
				tag.addShowToMyTV.setImageResource(R.drawable.delete_mytv_btn);
			} else {
				tag.addShowToMyTV.setImageResource(R.drawable.add_mytv_btn);
			}

			// A new listener is made on each bind so it captures this row's cursor position; the
			// shared cursor moves on as other rows bind.
			tag.addShowToMyTV.setOnClickListener(new MyOnClickListener(w));
		}

		/**
		 * Reuses the simple list row, hiding its thumbnail and showing the My TV button in its
		 * place.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = View.inflate(context, R.layout.simpleflistitem, null);

			final ViewHolder vh = new ViewHolder();
			vh.title = (TextView) v.findViewById(R.id.list_item_title);

			// Hide the thumbnail.
			ImgFromCacheView thumb = (ImgFromCacheView) v
					.findViewById(R.id.thumbnail);
			thumb.setVisibility(View.GONE);

			// Show the add-to-My-TV button.
			v.findViewById(R.id.add_show_to_myTV).setVisibility(View.VISIBLE);

			vh.addShowToMyTV = (ImageView) v.findViewById(R.id.add_show_to_myTV);

			v.setTag(vh);

			return v;
		}

		private class ViewHolder {
			TextView title;
			ImageView addShowToMyTV;
		}

	}

	private class GalleryAdapter extends BaseAsyncAdapter {

		public GalleryAdapter(Context context, Cursor c, TVDotComApp app) {
			super(AllShowsListView.this, context, c, app);
		}

		/**
		 * A null cursor or null thumbnail string clears the image with recycle(null). An "http"
		 * value loads as a URL, and a numeric value loads as a resource id. Unlike the channel
		 * gallery, any other value also clears the image.
		 */
		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {
			final ImgFromCacheView img = (ImgFromCacheView) view.getTag();
			final CursorWrapperDataElement cw = (CursorWrapperDataElement) cursor;
			if (cw != null && cw.getThumbnailURL() != null) {
				if (cw.getThumbnailURL().startsWith("http")) {
					img.recycle(cw.getThumbnailURL());
				} else {
					try {
						int resId = Integer.parseInt(cw.getThumbnailURL());
						img.recycle(resId);
					} catch (Exception e) {
						img.recycle(null);
					}
				}
			} else {
				img.recycle(null);
			}

		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			View c = View.inflate(ctx, R.layout.gallerylayout, null);

			c.setTag(c.findViewById(R.id.thumbnail));
			c.setBackgroundResource(R.drawable.clip_browser_clip_background);

			return c;
		}

	}

	/**
	 * Sleeps one second on the background thread, then sets MoreViewController.showContent back to
	 * true so itemClick accepts clicks again. If the sleep is interrupted, the flag stays false.
	 */
	class Delay extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(1000);

				MoreViewController.showContent = true;

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Holds the shared cursor plus the row position seen at bind time, because by click time the
	 * cursor will point at some other row.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		final private CursorWrapperDataElement w;
		final private int position;

		public MyOnClickListener(CursorWrapperDataElement wrapperData) {
			this.w = wrapperData;
			position = wrapperData.getPosition();
		}

		@Override
		public void onClick(View v) {
			// Returns the cursor to the clicked row before any name, alias or type is read from
			// it.
			w.moveToPosition(position);
			switch (v.getId()) {

			case R.id.add_show_to_myTV:
				// For a show not yet in My TV, it records the add stat and then swaps to the
				// delete icon only if addToMyShows reports success, so a failed add leaves the add
				// icon.
				if (!handler.getDatabase().isFavoriteShow(w.getAlias())) {
					RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_CLIP_ADDED_TO_FAV, w.getElementId(),
							"4", null, null, null, null);
					if (DbUIHelper.addToMyShows(
							w.getName(),
							w.getAlias(),
							w.getType(),
							handler.getDatabase(),v.getContext())) {
						((ImageView) v)
								.setImageResource(R.drawable.delete_mytv_btn);
					}

				} else {
					((ImageView) v).setImageResource(R.drawable.add_mytv_btn);
					// The add icon is set before the delete call, then cursor is requeried and the
					// list adapter's cache wiped through clearAdapterCache.
					DbUIHelper.deleteFromMyShows(w.getName(), w.getAlias(), w
							.getType(), handler.getDatabase(), v.getContext());
					cursor.requery();
					clearAdapterCache();
				}
				break;
			default:
				break;

			}
		}

	}

}
