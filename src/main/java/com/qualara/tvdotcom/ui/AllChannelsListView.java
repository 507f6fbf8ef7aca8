/*
 * Lists every channel, either as a plain list or as a gallery with a caption. Both setup paths
 * close the old adapter, attach a new BaseAsyncAdapter subclass, register this controller for
 * clicks, and start an async query for all channels that feeds the adapter's query handler. A
 * click opens that channel's detail list, but a static click counter and the showContentBack flag
 * let only one click through; later clicks start a one-second Delay that resets both. The back key
 * goes to the More view when MoreViewController.showContent is set.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.flurry.android.FlurryAgent;
import com.qualara.android.cache.ImgFromCacheView;
import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.RnmdAsyncQueryHandler;
import com.qualara.db.TVDotComDBConstants;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TVDotComConstants;

import java.util.HashMap;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.AdapterView;
import rhythm.android.widget.Gallery;

public class AllChannelsListView extends BaseListViewController implements
		BaseAsyncAdapter.OnCursorChangedListener, AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemClickListener {


	/**
	 * Static, so the count is shared by every instance and lives on after this view goes away;
	 * itemClick, Delay and handleBack read and reset it.
	 */
	public static int channelsClickCount = 0;

	private boolean bSupportsAd = false;
	private boolean bSupportsAdTuck = false;

	/**
	 * Set by handleBack and cleared by Delay; while it is true, itemClick will not open a channel.
	 */
	boolean showContentBack = false;


	public AllChannelsListView() {
	}

	@Override
	public boolean isContentStatic(){
		return false;
	}
	@Override
	public String getZone() {
		return TVDotComConstants.ZONE_ALL_CHANNELS;
	}


	/**
	 * Reports to the base controller that this view offers no gallery mode.
	 */
	@Override
	protected boolean supportsGallery() {
		return false;
	}

	@Override
	protected void populateMenu(ContextMenu menu, final String elementId,
			final String alias, Context ctx) {
		// Do nothing for Channels list view
	}

	/**
	 * Starts the all-channels query on the app database; results arrive through the adapter's
	 * async handler, not as a return value.
	 */
	private void setupCursor(RnmdAsyncQueryHandler asyncHandler) {
		handler.getDatabase().asyncQueryForAllChannels(asyncHandler);
	}

	/**
	 * Acts only in gallery mode, because setupListView sets galleryHolder to null. A null cursor
	 * hides the caption; otherwise the caption shows the channel name.
	 */
	protected void updateClipInfo(CursorWrapperDataElement cursor) {
		if (galleryHolder != null) {
			if (cursor == null) {
				galleryHolder.hideAll();
			} else {
				galleryHolder.enableAll();
				galleryHolder.clipTitle.setText((cursor != null) ? cursor
						.getName() : "");
			}
		}
	}

	/**
	 * Worked trace: the first click raises the count to 1 and, if showContentBack is false, opens
	 * the channel. A second click makes the count 2 and starts Delay instead, which after one
	 * second sets it back to 0. After handleBack (count 0, showContentBack true), the next click
	 * makes the count 1 but still goes to Delay, so only the click after the reset opens a
	 * channel.
	 */
	@Override
	protected void itemClick(CursorWrapperDataElement cursor) {
		
		channelsClickCount++;
	
		if(channelsClickCount == 1 && showContentBack== false){
			
			
			// Cleared before the channel opens, so a later back press from here does not jump to
			// the More view.
			MoreViewController.showContent = false;
			HashMap<String, String> parameters = new HashMap<String,String>();
			parameters.put("Channel Name",cursor.getAlias());
			FlurryAgent.onEvent("Channel Selected",parameters);
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_CHANNEL_DETAIL, cursor.getElementId(), 
															RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
			// Builds the channel attributes from a VideoClipBean read from the cursor's current
			// row, which is the clicked one.
			handler.startListView(UiUtilities.buildChannelAttributes(VideoClipBean.populateFromCursor(cursor)),false);
			
			
		}else{
			new Delay().execute("");
			
		}
	}

	
	
	 /**
	  * Sleeps one second on the AsyncTask background thread, then re-arms itemClick by clearing
	  * showContentBack and the click count. If the sleep is interrupted, both reset lines are
	  * skipped and the values stay as they were.
	  */
	 class Delay extends AsyncTask<String, String, String> {

	        @Override
	        protected String doInBackground(String... params) {
	            try {
	                Thread.sleep(1000);
	               
	                showContentBack= false;
	                channelsClickCount = 0;
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }

	            return null;
	        }
	    }

	/**
	 * Switches to gallery mode. The previous adapter is closed before it is replaced, and the
	 * query is started last, after the new adapter is attached, so its handler has a target.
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
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					final int pos, long id) {

				// The adapter and the selection share one cursor, so it is moved to the selected
				// position before the caption reads from it.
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
		// Channels have no network/duration or detail icons, so both views are hidden and only the
		// title shows.
		gh.clipChannel.setVisibility(View.GONE);
		gh.detailIcons.setVisibility(View.GONE);

		galleryHolder = gh;

		galleryHolder.gallery.requestFocus();

		// Setting listView to null marks gallery mode for other code that checks it.
		listView = null;

		setupCursor(adapter.getAsyncHandler());
	}

	/**
	 * Switches to list mode and clears galleryHolder so updateClipInfo does nothing.
	 */
	@Override
	protected void setupListView(ListView l) {

		if (l.getAdapter() != null) {
			// Both ad flags start false and are never set in this class, so the existing adapter
			// is always closed directly rather than through a WrapperListAdapter.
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
		galleryHolder = null;

		setupCursor(adapter.getAsyncHandler());
		FlurryAgent.onPageView();

	}

	/**
	 * Gallery cells show only a thumbnail, taken from each channel's thumbnail string.
	 */
	private class GalleryAdapter extends BaseAsyncAdapter {

		public GalleryAdapter(Context context, Cursor c, TVDotComApp app) {
			super(AllChannelsListView.this, context, c, app);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {
			final ImgFromCacheView img = (ImgFromCacheView) view.getTag();
			final CursorWrapperDataElement cw = (CursorWrapperDataElement) cursor;

			// A value starting with "http" is loaded as a URL. Otherwise it is tried as an integer
			// drawable resource id, so "42" would load resource 42. A value that does not parse is
			// passed back to recycle as a plain string.
			if (cw.getThumbnailURL().startsWith("http")) {
				img.recycle(cw.getThumbnailURL());
			} else {
				try {
					int resId = Integer.parseInt(cw.getThumbnailURL());
					img.recycle(resId);
				} catch (Exception e) {
					img.recycle(cw.getThumbnailURL());
				}
			}
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			View c = View.inflate(ctx, R.layout.gallerylayout, null);
			// The thumbnail view is stored as the cell's tag so bindView can reach it without
			// another lookup.
			c.setTag(c.findViewById(R.id.thumbnail));
			c.setBackgroundResource(R.drawable.clip_browser_channels_background);
			return c;
		}

	}

	private class ListViewAdapter extends BaseAsyncAdapter {

		public ListViewAdapter(Context context, Cursor c, TVDotComApp app) {
			super(AllChannelsListView.this, context, c, app);
		}

		/**
		 * Sets the channel name and a tile background, then loads the thumbnail at the fixed icon
		 * size through the cache typed as channel.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder tag = (ViewHolder) view.getTag();

			final CursorWrapperDataElement w = (CursorWrapperDataElement) cursor;
			tag.title.setText(w.getName());
			tag.img.setBackgroundResource(R.drawable.show_tile_button);

			tag.img.setDBCacheType(TVDotComDBConstants.TYPE_CHANNEL);
			tag.img.recycle(w.getThumbnailURL(), TVDotComConstants.ICON_WIDTH, TVDotComConstants.ICON_HEIGHT);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = View.inflate(context, R.layout.simpleflistitem, null);

			final ViewHolder vh = new ViewHolder();
			vh.title = (TextView) v.findViewById(R.id.list_item_title);
			vh.img = (ImgFromCacheView) v.findViewById(R.id.thumbnail);
			v.setTag(vh);

			return v;
		}

		private class ViewHolder {
			TextView title;
			ImgFromCacheView img;
		}

	}
	/**
	 * When MoreViewController.showContent is set, it resets the counter, sets showContentBack so
	 * the next click is absorbed, and opens the More view. It returns true in every case, so the
	 * back press counts as handled even when nothing is done.
	 */
	@Override
	public boolean handleBack() {

		if( MoreViewController.showContent)
		{
			
			channelsClickCount = 0;
			showContentBack = true;
			handler.startMoreView();
		}
		
		
		
		return true;
		
	}
	
}
