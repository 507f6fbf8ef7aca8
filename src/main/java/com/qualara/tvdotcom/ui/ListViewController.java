/*
 * Shows one content screen: a ListView of rows in portrait, or a horizontal Gallery of thumbnails
 * in landscape, both filled by asynchronous database queries. _performInit reads the attributes
 * that pick the query: a special list id, a content alias or a search query. The adapters are
 * built with this controller as their listener, and onCursorChanged stores each new cursor in the
 * shared cursor field that clicks, context menus and refreshData all move and requery. An optional
 * channels gallery is built on a background thread and posted back through myUiHandler, and the
 * "featured" alias adds an auto-scrolling carousel with dot indicators. _performInit must run
 * before a view is created, and _performRelease detaches adapters and listeners and closes
 * cursors.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.flurry.android.FlurryAgent;
import com.qualara.android.cache.ImgFromCacheView;
import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.DbUIHelper;
import com.qualara.db.FeatureWrapperDataElement;
import com.qualara.db.RnmdAsyncQueryHandler;
import com.qualara.db.SectionBean;
import com.qualara.db.SectionWrapperDataElement;
import com.qualara.db.TVDotComDBConstants;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.VideoWrapperDataElement;
import com.qualara.db.bean.ChannelBean;
import com.qualara.db.bean.FeaturedBean;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TVDotComConstants;
import com.qualara.tvdotcom.TVDotComUtilities;
import com.qualara.tvdotcom.widget.ChannelsGallery;

import java.util.ArrayList;
import java.util.HashMap;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;
import rhythm.android.widget.Gallery;

public class ListViewController extends BaseViewController implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		View.OnClickListener,
		rhythm.android.widget.AdapterView.OnItemClickListener,
		BaseAsyncAdapter.OnCursorChangedListener,
		TVDotComDatabase.SectionsChangedListener {
	private static final String TAG = "Rnmd/"
			+ ListViewController.class.getSimpleName();

	/**
	 * Holds the gallery and clip-info views only while the landscape gallery is the active
	 * collection. setupListView sets it to null and setupGallery fills it, so at most one of
	 * galleryHolder and listView is set at a time.
	 */
	protected GalleryUtilViewHolder galleryHolder;
	/**
	 * The latest query result, handed over through onCursorChanged. Item clicks and context menus
	 * move it to the clicked row index, so adapter positions must match cursor positions.
	 */
	private CursorWrapperDataElement cursor;

	/**
	 * Only one selector is used per query: setupCursor checks currentSpecialListID first, then
	 * currentContentListAlias, then currentSearchQuery.
	 */
	private String currentContentListAlias, currentSpecialListID;

	/**
	 * Sort column and direction for asyncQueryForChildrenByAlias; the query receives !bDescending
	 * as its ascending flag.
	 */
	private String sortType;
	private boolean bDescending;
	private String currentSearchQuery;

	private ListView listView;

	private Handler myUiHandler;

	private GestureDetector gestureDetector;
	GestureDetector.SimpleOnGestureListener listGestureDetector;

	/**
	 * One-shot request to select the current channel or show in the channels gallery.
	 * setupChannelsGallerySelection clears it on first use, and resetChannelsGallery sets it again
	 * only after reloadFromContentId has run.
	 */
	private boolean bRepositionChannelGallery;
	private boolean bHidePageBanner, bPartitionList, bShowSearchBar;
	private boolean bNoGallery, bSupportsAd;
	/**
	 * Set in _performInit only for alias lists and the POPULAR list. When set, each new cursor
	 * makes the adapters call handler.contentChanged, except the first cursor after a rotation.
	 */
	private boolean bContentChangeOnCursorChange;
	private boolean bShowDuration, bHideNetworkAndDuration;
	private boolean bShowVideoButton;
	private boolean bLoadChildVideos;
	private boolean bSupportFeaturedCarousal = false;

	private boolean bSupportsAdTuck = false;

	/**
	 * Set by updateCursors while the screen is hidden, so the requery happens in refreshData once
	 * the screen is shown again.
	 */
	private boolean requeryOnShow;
	private boolean aliasesChanged;

	/**
	 * Set by reloadFromContentId and cleared by handleBack, so only the first back press after an
	 * in-place reload rebuilds the original list.
	 */
	private boolean hasContentChangedAtLeastOnce = false;
	private boolean adViewNeedsRefresh = false;

	/**
	 * Set by configurationChanged when the orientation differs from the last one. The next
	 * changeCursor clears it instead of reporting a content change, because a rotation requery
	 * shows the same content.
	 */
	private boolean bOrientationChanged = false;
	
	private static int ICON_WIDTH;
	private static int ICON_HEIGHT;

	/**
	 * Static guard against double taps: the first click within 500 ms is handled, and a posted
	 * runnable resets the count to zero.
	 */
	private static int itemClickedCount = 0;

	/*
	 * Channel Gallery
	 */
	private boolean showChannelsGallery;
	private ChannelsGallery channelsGallery;
	private ChannelsGallery.ChannelsGalleryAdapter channelsGalleryAdapter;
	/**
	 * Section row for currentContentListAlias, placed on its first row when it has one. The page
	 * title, ad support, zone and channel-gallery selection read it, and refreshDataCursor reopens
	 * it after each new list cursor.
	 */
	private CursorWrapperDataElement dataCursor;

	/**
	 * Bridge handed to each ChannelsGalleryAdapter so the gallery can reach the context, database
	 * and UI handler and can reload this list.
	 */
	private ChannelsContext channelsContext = new ChannelsContext();

	/**
	 * Delay in milliseconds between automatic steps of the featured carousel once it is running.
	 */
	private static final int SCROLL_INTERVAL = 8000;

	/**
	 * Handles back only after reloadFromContentId has replaced the content. It records the back
	 * statistic, then tears the view down and rebuilds it. Because _performInit rereads the
	 * attributes, the rebuilt list is the one the screen opened with. It returns false otherwise,
	 * so the caller treats the press itself.
	 */
	public boolean handleBack() {
		boolean handled = false;
		if (hasContentChangedAtLeastOnce) {
			RhythmStatsGatherer.recordStat(
					RhythmStatsGatherer.CODE_PAGE_BACK,
					RhythmStatsGatherer.PAGE_NAVIGATION_ACTION_BACK,
					RhythmStatsGatherer
							.getOrientationDataArgument(handler.getContext()
									.getResources().getConfiguration()), null,
					null, null, null);

			// Cleared before the rebuild, so the next back press is handled by the caller.
			hasContentChangedAtLeastOnce = false;

			if (getView() != null) {
				// The current view is detached from its parent and the state is released and
				// reinitialised. show() is then called for the current configuration, and whatever
				// getView() returns afterwards is attached to the same parent.
				ViewGroup parent = (ViewGroup) getView().getParent();
				if (parent != null) {
					parent.removeAllViews();
					setContentView(null);
					_performRelease();
					_performInit();
					show(handler.getContext().getResources().getConfiguration());
					parent.addView(getView());
				}
			}

			handled = true;
		}
		return handled;
	}

	public ViewGroup getTuckableAdContainer() {
		return null;
	}

	/**
	 * Besides the base hide, stops the loading indicator and closes the soft keyboard when the
	 * search bar is in use.
	 */
	public void hide() {
		super.hide();

		if (handler != null) {
			handler.hideLoading();

			if (bShowSearchBar) {
				InputMethodManager imm = (InputMethodManager) handler
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Closes the adapter already on the list, attaches a new ListViewAdapter and wires the click,
	 * context-menu and scroll listeners. It then starts the query through setupCursor; rows appear
	 * when the adapter receives its cursor.
	 */
	private void setupListView(ListView l) {
		if (l.getAdapter() != null) {
			if (bSupportsAd && bSupportsAdTuck) {
				WrapperListAdapter wrapper = (WrapperListAdapter) l
						.getAdapter();
				((BaseAsyncAdapter) wrapper.getWrappedAdapter()).close();
			} else {
				((BaseAsyncAdapter) l.getAdapter()).close();
			}
		}
		Activity ctx = handler.getContext();
		TVDotComApp app = (TVDotComApp) ctx.getApplicationContext();

		// A partition size of 0 turns off the trailing "more" row, because getCount and
		// getItemViewType only add it when itemsShowing is greater than zero.
		BaseAsyncAdapter adapter = new ListViewAdapter(ctx, null,
				(!bPartitionList) ? 0 : TVDotComConstants.LIST_PARTITION_SIZE, app);
		l.setAdapter(adapter);
		listView = l;
		FlurryAgent.onPageView();

		ListAdapter listAdapter = l.getAdapter();

		if (listAdapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, l);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = l.getLayoutParams();
			// The height is the sum of the measured row heights plus one divider between each pair
			// of rows. For example, 3 rows of 80 px with 2 px dividers give 240 + 2 * 2 = 244 px.
			params.height = totalHeight
					+ (l.getDividerHeight() * (listAdapter.getCount() - 1));
			l.setLayoutParams(params);

			l.setOnItemClickListener(this);
			l.setOnCreateContextMenuListener(this);
			l.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Any change of scroll state on the featured screen folds the carousel away
					// and shows the "down" switch drawable, matching the state the featured button
					// toggle would set.
					if (isFeatured()
							&& featuredCarousal.getVisibility() == View.VISIBLE) {
						featuredCarousal.setVisibility(View.GONE);
						featuredButton.setBackgroundDrawable(getView()
								.getContext()
								.getResources()
								.getDrawable(
										R.drawable.featured_switch_down));
					}
				}
			});
			// Switching to the list path: with no gallery holder, updateClipInfo does nothing and
			// clearAdapterCache uses the list adapter.
			galleryHolder = null;
			setupCursor(adapter.getAsyncHandler());
		}

	}

	/**
	 * Landscape counterpart of setupListView. It closes the old gallery adapter, binds a
	 * GalleryAdapter, collects the clip-info views into a new holder and starts the query.
	 */
	private void setupGallery(Gallery gallery) {

		if (gallery.getAdapter() != null) {
			((BaseAsyncAdapter) gallery.getAdapter()).close();
		}
		Activity ctx = handler.getContext();
		TVDotComApp app = (TVDotComApp) ctx.getApplicationContext();

		GalleryAdapter adapter = new GalleryAdapter(ctx, null, app);
		gallery.setAdapter(adapter);
		GalleryUtilViewHolder gh = new GalleryUtilViewHolder();
		gh.gallery = gallery;

		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(new rhythm.android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(
					rhythm.android.widget.AdapterView<?> parent, View view,
					int position, long id) {
				// Selecting a thumbnail moves the adapter's cursor to that position, so
				// updateClipInfo reads the selected row's title, network and flags.
				CursorWrapperDataElement cursor = (CursorWrapperDataElement) ((CursorAdapter) parent
						.getAdapter()).getCursor();
				cursor.moveToPosition(position);
				updateClipInfo(cursor);
			}

			public void onNothingSelected(
					rhythm.android.widget.AdapterView<?> parent) {
				updateClipInfo(null);
			}
		});
		gallery.setOnCreateContextMenuListener(this);

		View v = getView();
		// The clip-info views come from the controller's root view, not from the gallery item, so
		// one title area describes whichever thumbnail is selected.
		gh.clipTitle = (TextView) v.findViewById(R.id.list_item_title);
		gh.clipChannel = (TextView) v
				.findViewById(R.id.list_item_network__duration);
		gh.detailIcons = (TextView) v.findViewById(R.id.details_icons);
		galleryHolder = gh;
		// Switching to the gallery path: clearAdapterCache and configurationChanged read the
		// gallery instead of a list.
		listView = null;
		setupCursor(adapter.getAsyncHandler());
	}

	/**
	 * Fills the landscape clip-info area from the cursor's current row, or hides it when the
	 * cursor is null. Icon slots are left, top, right, bottom: a full-episode, wifi-only row gets
	 * the episode icon on the left and the ribbon on the right; a row with one flag gets that icon
	 * on the left; a row with neither gets no icons.
	 */
	protected void updateClipInfo(CursorWrapperDataElement cursor) {
		if (galleryHolder != null) {
			if (cursor == null) {
				galleryHolder.hideAll();
			} else {
				galleryHolder.enableAll();
				galleryHolder.clipTitle
						.setText((cursor != null) ? cursor.getName() : "");
				if (!bHideNetworkAndDuration) {
					galleryHolder.clipChannel.setText(UiUtilities
							.buildNetworkAndDuration(cursor, true));
				}
				if(cursor != null){
					if (cursor.isWifiOnly() && cursor.isFullEp()) {
						galleryHolder.detailIcons
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.fulleps_icon, 0,
										R.drawable.tvcom_wifionly_ribbon_small,
										0);
					} else if (cursor.isWifiOnly()) {
						galleryHolder.detailIcons
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.tvcom_wifionly_ribbon_small,
										0, 0, 0);
					} else if (cursor.isFullEp()) {
						galleryHolder.detailIcons
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.fulleps_icon, 0, 0, 0);
	
					} else {
						galleryHolder.detailIcons
								.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
										0);
	
					}
				}
			}
		}
	}

	/**
	 * Counts calls since the last interstitial was shown. It goes back to 0 each time one is
	 * shown.
	 */
	private int interstitial_count = 0;
	
	/**
	 * Paces interstitials. For a count N greater than 1, call N-1 requests an ad and call N shows
	 * it. With N = 3: call 1 does nothing, call 2 requests, call 3 shows and resets the counter.
	 * The session-offset mode runs once and then switches itself off, so later calls follow the
	 * spacing count. A count of 1 shows and requests on every call, and a count of 0 or less does
	 * nothing.
	 */
	public void setAdmarvelInterstitial() {
		if (TVDotComConstants.INTERSTITIAL_SESSIONOFFSET) {
			if (getInterstitialSessionOffset() == 1 ) {
				handler.showInterstitial();
				handler.requestInterstitial();									
			} else if (getInterstitialSessionOffset() > 1) {
				interstitial_count ++;	
				if (interstitial_count == getInterstitialSessionOffset() - 1) {
					handler.requestInterstitial();
				} else if (interstitial_count == getInterstitialSessionOffset()) {
                    handler.showInterstitial();
                    TVDotComConstants.INTERSTITIAL_SESSIONOFFSET = false;
                    interstitial_count = 0;
				}
			}
		} else {
			if (getInterstitialSpacing() == 1) {
				handler.showInterstitial();
				handler.requestInterstitial();
			} else if (getInterstitialSpacing() > 1) {
				interstitial_count ++;	
				if (interstitial_count == getInterstitialSpacing() - 1) {
					handler.requestInterstitial();
				} else if (interstitial_count == getInterstitialSpacing()) {
                    handler.showInterstitial();
                    interstitial_count = 0;
				}
			}			
		}
	}
	
	/**
	 * Switches this screen to another alias without creating a new controller. It clears sort and
	 * special-list state, forces child videos with partitioning, hides the banner and featured
	 * controls on request, and rebuilds the collection for the current orientation.
	 * currentSearchQuery is left as it is, but setupCursor checks the alias before the search
	 * query, so the alias wins.
	 */
	public void reloadFromContentId(String newAlias, boolean hideTitleBanner) {
		hasContentChangedAtLeastOnce = true;

		sortType = null;
		bDescending = false;
		currentSpecialListID = null;
		currentContentListAlias = newAlias;
		// The old section cursor is dropped here. refreshDataCursor opens the one for the new
		// alias when the new list cursor arrives.
		if (dataCursor != null) {
			dataCursor.close();
			dataCursor = null;
		}
		bLoadChildVideos = true;
		bPartitionList = true;
		bHidePageBanner = hideTitleBanner;

		// Blanks the landscape clip info until rows for the new alias arrive.
		updateClipInfo(null);
		if (hideTitleBanner) {
			getView().findViewById(R.id.main_content_list_header).setVisibility(
					View.GONE);
			getView().findViewById(R.id.featured_carousal).setVisibility(
					View.GONE);
			getView().findViewById(R.id.featured_button_layout).setVisibility(
					View.GONE);
		}

		// Rebuilding the collection also starts the query for the new alias through setupCursor.
		setupViews();

		adViewNeedsRefresh = true;
	}

	/**
	 * Rebuilds only the collection widget, choosing the gallery or the list from
	 * currentOrientation, and leaves the rest of the layout in place.
	 */
	private void setupViews() {
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			Gallery g = (Gallery) getView().findViewById(R.id.collection_gallery);
			setupGallery(g);
		} else {
			ListView l = (ListView) getView().findViewById(R.id.collection);
			setupListView(l);
		}
	}

	/**
	 * Closes the previous list cursor and starts the asynchronous query chosen by the current
	 * state. The priority is special list id, then alias, then search query. An unrecognised
	 * special list id starts no query, and the alias branch also needs a non-null handler. For an
	 * alias, bLoadChildVideos loads every child video; otherwise children are sorted by sortType.
	 */
	private void setupCursor(RnmdAsyncQueryHandler asyncHandler) {
		if(cursor != null){
			// The close runs inside the cursor's own monitor, so it cannot overlap other code that
			// synchronizes on the same cursor object.
			synchronized (cursor) {
				if(!cursor.isClosed()){
					cursor.close();
				}
			}
		}
		
		TVDotComDatabase db = handler.getDatabase();
		if (currentSpecialListID != null) {
			if (currentSpecialListID.equals("ALLSHOWS")) {
				db.asyncQueryForAllShows(asyncHandler);
			} else if (currentSpecialListID.equals("MYSHOWS")) {
				db.asyncQueryForMyShows(asyncHandler);
			} else if (currentSpecialListID.equals("MYFEED")) {
				db.asyncQueryForMyFeed(asyncHandler);
			} else if (currentSpecialListID.equals("FULLEPISODES")) {
				db.asyncQueryForFullEpisodes(asyncHandler);
			} else if (currentSpecialListID.equals("POPULAR")) {
				db.asyncQueryForMostPopular(asyncHandler);
			}
		} else if (currentContentListAlias != null) {
			if (asyncHandler != null) {
				if (bLoadChildVideos) {
					db.asyncQueryForAllChildVideos(currentContentListAlias,
							asyncHandler);
				} else {
					db.asyncQueryForChildrenByAlias(currentContentListAlias,
							sortType, !bDescending, asyncHandler);
				}
			}
		} else if (currentSearchQuery != null) {
			db.asyncSearchQuery(currentSearchQuery, asyncHandler);
		}
	}

	/**
	 * Undoes setup. It gives the gallery an empty adapter, clears the list adapter, removes every
	 * listener set here, closes open cursors, unregisters the section listener and closes the
	 * channel and featured adapters. currentOrientation becomes Integer.MIN_VALUE, which no real
	 * orientation value equals.
	 */
	protected void _performRelease() {
		if (galleryHolder != null) {
			galleryHolder.gallery.setOnItemSelectedListener(null);
			galleryHolder.gallery.setAdapter(new EmptyAdapter());
			galleryHolder.gallery.setOnItemClickListener(null);
			galleryHolder.gallery.setOnCreateContextMenuListener(null);
		}

		galleryHolder = null;

		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
			listView.setOnCreateContextMenuListener(null);
		}

		listView = null;

		currentOrientation = Integer.MIN_VALUE;

		// A cursor is only set to null when it was still open; an already closed one stays
		// referenced.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}
		if (dataCursor != null && !dataCursor.isClosed()) {
			dataCursor.close();
			dataCursor = null;
		}

		// Matches the addSectionChangedListener call in _performInit, which runs under the same
		// flag.
		if (showChannelsGallery) {
			handler.getDatabase().removeSectionChangedListener(this);
		}

		if (channelsGallery != null) {
			channelsGallery.setAdapter(new EmptyAdapter());
		}

		if (channelsGalleryAdapter != null) {
			channelsGalleryAdapter.close();
			channelsGalleryAdapter = null;
		}

		if (isFeatured()) {
			if (featuredGallery != null) {
				featuredGallery.setAdapter(null);
				featuredGallery.setOnItemClickListener(null);
			}
			if (featuredImageAdapter != null) {
				featuredImageAdapter.close();
				featuredImageAdapter = null;
			}
		}
	}

	/**
	 * Adapter with zero items, swapped into galleries on release so they show nothing while no
	 * data adapter is attached.
	 */
	private class EmptyAdapter extends BaseAdapter {

		public int getCount() {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}

	/**
	 * Rebuilds all per-screen state from the attributes bundle. DESCEND counts by its presence
	 * alone, so any value means descending. SUPPORTSAD defaults to true, and HIDEDURATION is
	 * inverted into bShowDuration. When an alias is given, its section cursor is opened right away
	 * so the title and ad checks can read it before any list data arrives.
	 */
	protected void _performInit() {
		// Both handlers attach to the looper of the thread that runs _performInit. Channel data
		// and carousel scroll steps are posted through them.
		myUiHandler = new Handler();
		galleryHandler = new GalleryHandler();
		bOrientationChanged = false;

		currentContentListAlias = attributes.getString("CONTENTALIAS");
		currentSpecialListID = attributes.getString("SPECIALLIST");
		currentSearchQuery = attributes.getString("SEARCHQUERY");

		sortType = attributes.getString("SORTTYPE");
		bDescending = attributes.containsKey("DESCEND");

		bRepositionChannelGallery = attributes.getBoolean("SETCHANGALLERY");
		bHidePageBanner = attributes.getBoolean("HIDEPAGEBANNER");
		bPartitionList = attributes.getBoolean("PARTITIONLIST");
		bShowSearchBar = attributes.getBoolean("SHOWSEARCH");
		bNoGallery = attributes.getBoolean("NOGALLERY");
		bSupportsAd = attributes.getBoolean("SUPPORTSAD", true);
		bLoadChildVideos = attributes.getBoolean("LOADCHILDVIDS", false);
		bShowDuration = !attributes.getBoolean("HIDEDURATION", false);
		bHideNetworkAndDuration = attributes.getBoolean("HIDEANDDURATION",
				false);
		bShowVideoButton = attributes.getBoolean("SHOWVIDEOBUTTON", false);

		if (dataCursor != null && !dataCursor.isClosed()) {
			dataCursor.close();
			dataCursor = null;
		}
		if (currentContentListAlias != null) {
			dataCursor = handler.getDatabase().getSectionCursorByAlias(
					currentContentListAlias);
			// Moved to the first row only when one exists, so getName and similar reads work on
			// row 0.
			if (dataCursor.getCount() > 0) {
				dataCursor.moveToFirst();
			}
		}

		showChannelsGallery = attributes
				.getBoolean("INCLUDE_CHANNELS_GALLERY", false);

		// Section changes trigger onSectionsChanged only while the channels gallery is shown;
		// _performRelease removes the listener under the same flag.
		if (showChannelsGallery) {
			handler.getDatabase().addSectionChangedListener(this);
		}

		bContentChangeOnCursorChange = false;
		if (currentContentListAlias != null
				|| (currentSpecialListID != null && currentSpecialListID
						.equals("POPULAR"))) {
			bContentChangeOnCursorChange = true;
		}
	}

	/**
	 * Handles a tap on a row. MoreViewController.showContent acts as a global gate: it is cleared
	 * here and restored by Delay after one second, so further taps in that second are ignored.
	 * Detail rows open by database type: videos and episodes play, shows open a show list,
	 * channels open a channel list. The "more" row extends the partitioned list through showMore.
	 */
	private void itemClick(Adapter adapter, final int position, String alias,
			final int itemViewType, int itemDbType) {
		if (MoreViewController.showContent) {
			MoreViewController.showContent = false;
			new Delay().execute("");
			if (itemViewType == ListViewAdapter.SCREEN_TYPE_DETAILS) {
				switch (itemDbType) {
				case TVDotComDBConstants.TYPE_VIDEO:
				case TVDotComDBConstants.TYPE_EPISODE:
					// Moves the shared cursor to the tapped row, so the statistic and the playback
					// call read that row.
					cursor.moveToPosition(position);

					RhythmStatsGatherer
							.recordStat(
									RhythmStatsGatherer.CODE_VIDEO_PLAY,
									cursor.getElementId(),
									RhythmStatsGatherer.VIDEO_TAP_ACTION_PLAY,
									RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS,
									getLoggingSource(),
									RhythmStatsGatherer
											.getOrientationDataArgument(handler
													.getContext()
													.getResources()
													.getConfiguration()), null);
					// The overlay only appears when the clip can play now, meaning it is not
					// wifi-only or wifi is connected. Playback is started in either case.
					if (!cursor.isWifiOnly()
							|| TVDotComUtilities.isWifiConnected(handler
									.getContext())) {
						handler.overlay();
						TVDotComConstants.adOverlayClick = true;
					}
					TVDotComUtilities.startVideoPlayback(position,
							handler.getContext(), cursor, bShowSearchBar);
					break;
				case TVDotComDBConstants.TYPE_SHOW:
					RhythmStatsGatherer
							.recordStat(
									RhythmStatsGatherer.CODE_PAGE_VIEW,
									TVDotComConstants.PAGE_VIEW_SHOW_DETAIL,
									cursor.getElementId(),
									RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS,
									RhythmStatsGatherer
											.getOrientationDataArgument(handler
													.getContext()
													.getResources()
													.getConfiguration()), null,
									null);
					startSingleShowView(alias);
					break;
				case TVDotComDBConstants.TYPE_CHANNEL:
					RhythmStatsGatherer
							.recordStat(
									RhythmStatsGatherer.CODE_PAGE_VIEW,
									TVDotComConstants.PAGE_VIEW_CHANNEL_DETAIL,
									cursor.getElementId(),
									RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS,
									RhythmStatsGatherer
											.getOrientationDataArgument(handler
													.getContext()
													.getResources()
													.getConfiguration()), null,
									null);
					handler.startListView(
							UiUtilities.buildChannelAttributes(alias), false);
					break;
				}
			} else if (itemViewType == ListViewAdapter.SCREEN_TYPE_MORE) {
				if (bSupportsAd && bSupportsAdTuck) {
					WrapperListAdapter wrapper = (WrapperListAdapter) adapter;
					((ListViewAdapter) wrapper.getWrappedAdapter()).showMore();
				} else {
					((ListViewAdapter) adapter).showMore();
				}
			}
		}
	}

	/**
	 * Runs on a background thread, sleeps 1000 ms, then reopens the MoreViewController.showContent
	 * gate. If the sleep is interrupted, the flag is not restored.
	 */
	class Delay extends AsyncTask<String, String, String> {
		protected String doInBackground(String... strings) {
			try {
				Thread.sleep(1000);
				MoreViewController.showContent = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private void startSingleShowView(String alias) {
		handler.startListView(UiUtilities.buildShowAttributes(alias), false);
	}

	/**
	 * Tap handler for the portrait ListView. Only the first tap within the 500 ms window reaches
	 * itemClick. The type correction works like this: on the My Shows tab a non-show row is first
	 * typed as a show, but the second check goes back to the row's real type unless that type is
	 * category. So only category rows on My Shows open as shows.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		itemClickedCount++;
		if (position >= 0 && position < cursor.getCount()) {
			if(itemClickedCount == 1){
				cursor.moveToPosition(position);
				int type = cursor.getType();
				if (MyTvViewController.currentTab != null
						&& MyTvViewController.currentTab
								.equals(TVDotComConstants.PAGE_VIEW_MY_SHOWS)
						&& cursor.getType() != TVDotComDBConstants.TYPE_SHOW) {
					type = TVDotComDBConstants.TYPE_SHOW;
				}
				if (type != cursor.getType() && cursor.getType() != TVDotComDBConstants.TYPE_CATEGORY) {
					type = cursor.getType();
				}
				itemClick(parent.getAdapter(), position, cursor.getAlias(),
						parent.getAdapter().getItemViewType(position), type);
				
				view.postDelayed(new Runnable() {
					public void run() {
						itemClickedCount = 0;
					}
				}, 500);
				
			}
		}
	}

	/**
	 * When a gallery may be shown, rebuilds the whole view for the new configuration through
	 * createNewView. It keeps the selected position, taken from the gallery first and then from
	 * the list, with -1 when nothing is selected. It reopens the soft keyboard on the search field
	 * if it was active before. With NOGALLERY the view is not rebuilt here.
	 */
	public void configurationChanged(Configuration config) {
		if (currentOrientation != config.orientation) {
			bOrientationChanged = true;
		}
		super.configurationChanged(config);
		if (!bNoGallery) {
			InputMethodManager imm = (InputMethodManager) handler.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			boolean wasIMMActive = imm.isActive();

			/*
			 * We have two possible states that we're maintaining here. If we're
			 * maintaining a gallery, then we'll have a selection. If we're
			 * maintaining a ListView, then we'll have a selection there.If
			 * neither of those things are the case, then we're doing pretty much
			 * nothing, and so we should ignore it altogether.
			 */
			int previousPosition;
			if (galleryHolder != null) {
				previousPosition = galleryHolder.gallery
						.getSelectedItemPosition();
			} else {
				previousPosition = -1;
			}

			if (previousPosition == -1 && listView != null) {
				previousPosition = listView.getSelectedItemPosition();
			}

			// Both references are cleared so createNewView fills exactly one of them for the new
			// layout, and the saved position is applied to that one.
			galleryHolder = null;
			listView = null;
			createNewView(config);

			if (previousPosition >= 0) {
				if (galleryHolder != null) {
					galleryHolder.gallery.setSelection(previousPosition);
				} else if (listView != null) {
					listView.setSelection(previousPosition);
				}
			}

			if (bShowSearchBar && wasIMMActive) {
				AutoCompleteTextView txt = (AutoCompleteTextView) getView()
						.findViewById(R.id.search_field);
				imm.restartInput(txt);
				imm.showSoftInput(txt, 0);
			}
		}
	}

	/**
	 * Inflates a fresh layout and fills it in this order: channels gallery, page title, search
	 * bar, then the collection from maincollection (a gallery in landscape unless NOGALLERY,
	 * otherwise a list). On the featured screen it then sets up the carousel views, animations and
	 * toggle button.
	 */
	protected void createNewView(Configuration config) {
		Activity ctx = handler.getContext();
		View v = View.inflate(ctx, R.layout.list_layout, null);
		setContentView(v);

		channelsGallery = (ChannelsGallery) v
				.findViewById(R.id.main_channels_gallery);
		if (showChannelsGallery) {
			channelsGallery.setVisibility(View.VISIBLE);
			setupChannelsGallery();
		} else {
			channelsGallery.setVisibility(View.GONE);
		}

		setupPageTitle(v);

		if (bShowSearchBar) {
			v.findViewById(R.id.search_linlay).setVisibility(View.VISIBLE);
			setupSearch(v);
		}

		ViewGroup root = (ViewGroup) getView();
		// If the last child of the root is a view with the collection id, it is removed before the
		// newly inflated collection is appended, so the root holds a single collection.
		if (root.getChildAt(root.getChildCount() - 1).getId() == R.id.collection) {
			root.removeViewAt(root.getChildCount() - 1);
		}

		View collection = View.inflate(handler.getContext(),
				R.layout.maincollection, null);
		root.addView(collection);

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !bNoGallery) {
			Gallery g = (Gallery) collection
					.findViewById(R.id.collection_gallery);
			setupGallery(g);
		} else {
			ListView l = (ListView) collection.findViewById(R.id.collection);
			setupListView(l);
		}

		if (isFeatured()) {
			// Converts the icon size from dp to px, rounded to the nearest pixel. For example, 100
			// dp at density 1.5 gives (int)(150 + 0.5) = 150 px.
			ICON_WIDTH = (int) (TVDotComConstants.FEATURED_ICON_WIDTH * ctx.getResources().getDisplayMetrics().density + 0.5f); 
			ICON_HEIGHT = (int) (TVDotComConstants.FEATURED_ICON_HEIGHT * ctx.getResources().getDisplayMetrics().density + 0.5f);
			bSupportFeaturedCarousal = true;
			featuredCarousal = (ViewGroup) v
					.findViewById(R.id.featured_carousal);
			v.findViewById(R.id.featured_button_layout).setVisibility(
					View.VISIBLE);
			featuredButton = (Button) v.findViewById(R.id.featured_button);
			featuredGallery = (Gallery) v.findViewById(R.id.gallery);
			dotIndicatorLayoutHolder = (LinearLayout) v
					.findViewById(R.id.Dot_IndicatorLinearLayout);

			featuredCarousal.setVisibility(View.VISIBLE);
			featuredButton.setVisibility(View.VISIBLE);

			comingUpExitAnimation = AnimationUtils.loadAnimation(getView()
					.getContext(), R.anim.slide_top_out);
			comingDownAnimation = AnimationUtils.loadAnimation(getView()
					.getContext(), R.anim.slide_top_in);

			// Ending the exit animation hides the carousel and ending the enter animation shows
			// it, so visibility matches the last animation that finished.
			comingUpExitAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							featuredCarousal.setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
			comingDownAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							featuredCarousal.setVisibility(View.VISIBLE);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});

			// Toggles the carousel directly without animation. The button shows the "up" drawable
			// while the carousel is visible and "down" while it is hidden.
			v.findViewById(R.id.featured_button).setOnClickListener(

					new View.OnClickListener() {
						public void onClick(View v) {
							if (featuredCarousal.getVisibility() == View.VISIBLE) {
								featuredCarousal.setVisibility(View.GONE);
								featuredButton
										.setBackgroundDrawable(getView()
												.getContext()
												.getResources()
												.getDrawable(
														R.drawable.featured_switch_down));
							} else {
								featuredCarousal.setVisibility(View.VISIBLE);
								featuredButton
										.setBackgroundDrawable(getView()
												.getContext()
												.getResources()
												.getDrawable(
														R.drawable.featured_switch_up));
							}
						}
					});

		} else {
			// Screens other than featured hide the carousel and its button row.
			ViewGroup n = (ViewGroup) v.findViewById(R.id.featured_carousal);
			n.setVisibility(View.GONE);
			v.findViewById(R.id.featured_button_layout).setVisibility(
					View.GONE);
		}
	}

	/**
	 * True only for the exact, case-sensitive alias "featured"; a null alias gives false.
	 */
	private boolean isFeatured() {
		return currentContentListAlias != null
				&& currentContentListAlias
						.equals("featured");
	}

	/**
	 * Reuses the cached channels adapter when there is one. Otherwise ChannelsDataFetcher loads
	 * the channels in the background and posts showChannelsGallery.
	 */
	private void setupChannelsGallery() {
		ChannelsGallery.ChannelsGalleryAdapter adapter = channelsGalleryAdapter;
		if (adapter == null) {
			TVDotComApp app = (TVDotComApp) handler.getContext()
					.getApplicationContext();
			app.runInTheBackground(new ChannelsDataFetcher());
			// adapter will be shown once data has been fetched from database.
		} else {
			showChannelsGallery(adapter);
		}
	}

	/**
	 * Binds the adapter to the channels gallery, looking the gallery up in the current view if the
	 * field is null, and caches the adapter for reuse. It then either selects the current channel
	 * or show (after a reload) or centres the initial selection on screen.
	 */
	protected void showChannelsGallery(
			ChannelsGallery.ChannelsGalleryAdapter adapter) {
		try {
			ChannelsGallery gal = channelsGallery;
			if (gal == null && getView() != null) {
				channelsGallery = (ChannelsGallery) getView().findViewById(
						R.id.main_channels_gallery);
				gal = channelsGallery;
			}
			if (gal != null) {
				gal.setAdapter(adapter);
				gal.setOnItemClickListener(adapter);
			}
			channelsGalleryAdapter = adapter;
			if (bRepositionChannelGallery) {
				setupChannelsGallerySelection(adapter);
			} else {
				// Set the selection to more appropriately show the context
				// around the list.
				if(handler != null){
					// Picks the middle item of those that fit across the screen. For example,
					// widthPixels 480 and a 5 px spacing resource give 5 * (480 / 160) = 15 px.
					// With an 80 px icon, each item takes 95 px, 480 / 95 = 5 items fit, and
					// selection (5 - 1) / 2 = 2 puts the third item in the middle.
					DisplayMetrics dMetrics = new DisplayMetrics();
					handler.getContext().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
					int gallerySpacing = handler.getContext().getResources().getDimensionPixelSize(R.dimen.channel_gallery_spacing);						
					gallerySpacing = gallerySpacing * (dMetrics.widthPixels/160);
					int itemWidth = TVDotComConstants.ICON_WIDTH;
					int fullItemWidth = itemWidth + gallerySpacing;
					int numCanFit = dMetrics.widthPixels / fullItemWidth;
					gal.setSelection((numCanFit - 1) / 2);
				} else {
					Log.e(TAG, "Something wrong! handler is null! ");
					try {
						throw new IllegalArgumentException();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (NullPointerException exp) {
			Log.e("ListViewController_showChannelsGallery","Null Pointer exception : "+exp.getMessage());
		}	
	}

	/**
	 * Runs once per request. For a channel section it selects that channel. For a show section it
	 * looks up the show's channel and passes both aliases, so the adapter can open the channel on
	 * the show. A result of -1 leaves the selection unchanged.
	 */
	private void setupChannelsGallerySelection(
			ChannelsGallery.ChannelsGalleryAdapter adapter) {

		if (bRepositionChannelGallery) {
			bRepositionChannelGallery = false;
			try {
				if (dataCursor.getCount() > 0 && dataCursor.getType() == TVDotComDBConstants.TYPE_CHANNEL) {
					int initialSelection = adapter.setInitialState(
							currentContentListAlias, null);
					if (initialSelection != -1) {
						channelsGallery.setSelection(initialSelection);
					}
				} else if (dataCursor.getCount() > 0 && dataCursor.getType() == TVDotComDBConstants.TYPE_SHOW) {
					CursorWrapperDataElement parent = handler.getDatabase()
							.getChannelCursorFromShow(currentContentListAlias);
					if (parent != null) {
						parent.moveToFirst();
						int initialSelection = adapter.setInitialState(
								parent.getAlias(), currentContentListAlias);
						if (initialSelection != -1) {
							channelsGallery.setSelection(initialSelection);
						}
					}
					parent.close();
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "Null pointer on setupChannelsGallerySelection");
			}
		}
	}

	/**
	 * Sets up the search field. The autocomplete term list comes from the database and is built
	 * once per field, checked through its adapter. Picking a suggestion searches the raw field
	 * text. Editor actions done, next, unspecified and the mask constant run doSearch. Tapping the
	 * field focuses it, opens the keyboard if it is not already active for it, and sets
	 * showVirtualKBS.
	 */
	private void setupSearch(View v) {
		AutoCompleteTextView autoComplete = (AutoCompleteTextView) v
				.findViewById(R.id.search_field);
		if (autoComplete.getAdapter() == null) {
			ArrayList<String> terms = handler.getDatabase()
					.generateAutoCompleteTerms();
			autoComplete.setDropDownAnchor(R.id.search_linlay);
			ArrayAdapter<String> termsAdapter = new ArrayAdapter<String>(
					handler.getContext(),
					android.R.layout.simple_dropdown_item_1line, terms);
			autoComplete.setAdapter(termsAdapter);
			v.findViewById(R.id.search_button).setOnClickListener(this);

			autoComplete
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							final String query = autoComplete.getText()
									.toString();
							executeSearch(query);
						}
					});
		}
		autoComplete.setEnabled(true);
		autoComplete.setSelected(true);
		autoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean eventHandled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_MASK_ACTION
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					doSearch();
					eventHandled = true;
				}
				return eventHandled;
			}
		});
		final InputMethodManager imm = (InputMethodManager) handler
				.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		autoComplete
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						autoComplete.requestFocusFromTouch();
						if (!imm.isActive(v)) {
							imm.toggleSoftInputFromWindow(getView()
									.getWindowToken(), 0, 0);
						}
						showVirtualKBS = true;
					}
				});
	}
	
	/**
	 * Hides the keyboard, stores the query and rebuilds the collection so setupCursor starts the
	 * search, then scrolls the list to the top. The search only takes effect when no special list
	 * or alias is set, since setupCursor checks those first.
	 */
	private void executeSearch(final String query) {
		InputMethodManager imm = (InputMethodManager) handler.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		currentSearchQuery = query;
		setupViews();
		if (listView != null) {
			listView.setSelection(0);
		}
	}

	/**
	 * Static switch read by slideOnFinished: the keyboard is opened automatically only while it is
	 * true. The Details context action clears it and a tap on the search field sets it.
	 */
	public static boolean showVirtualKBS = true;
	private Button featuredButton;
	private Animation comingUpExitAnimation, comingDownAnimation;
	private ViewGroup featuredCarousal;
	private Gallery featuredGallery;
	private LinearLayout dotIndicatorLayoutHolder;
	private Handler galleryHandler;
	/**
	 * Set once the carousel has more than one item; the touch listener pauses auto-scrolling only
	 * after that.
	 */
	private boolean autoScrolling = false;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			doSearch();
			break;
		}
	}

	/**
	 * Rejects empty or blank input with a toast. Otherwise it builds a field query with a wildcard
	 * on the description part: "news" becomes "title:news OR description:news*".
	 */
	private void doSearch() {
		AutoCompleteTextView editText = ((AutoCompleteTextView) getView()
				.findViewById(R.id.search_field));
		String query = editText.getText().toString().trim();
		if (!query.equalsIgnoreCase("")) {
			// Kick of our query with a like wildcard
			query = "title:" + query + " OR description:" + query + "*";
			executeSearch(query);
		} else {
			Toast.makeText(handler.getContext(),
					"Please enter a valid input", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the header text in priority order: hidden on request, "featured", "most popular", the
	 * section name for an alias, hidden for other special lists. A search screen, or an alias with
	 * no section row, keeps the header as the layout defines it.
	 */
	private void setupPageTitle(View v) {
		TextView txt = (TextView) v.findViewById(R.id.main_content_list_header);

		if (bHidePageBanner) {
			txt.setVisibility(View.GONE);
		} else if (isFeatured()) {
			txt.setText(R.string.featured);
			txt.setVisibility(View.VISIBLE);
		} else if ("POPULAR".equals(currentSpecialListID)) {
			txt.setText(R.string.most_popular);
			txt.setVisibility(View.VISIBLE);
		} else if (currentContentListAlias != null) {
			if (dataCursor != null && dataCursor.getCount() > 0) {
				txt.setText(dataCursor.getName());
				txt.setVisibility(View.VISIBLE);
			}
		} else if (currentSpecialListID != null) {
			txt.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the featured carousel on the calling thread. Each row of the featured cross-reference
	 * is looked up as a section, and rows without a section are skipped. A last row whose name
	 * starts with "http" becomes a web-link item instead. For example, two section rows plus a
	 * final link row give three items and show dots. With no items, one all-null placeholder is
	 * added so the adapter shows the default image. Any exception is logged.
	 */
	private void featureCarousalDataFetcher() {

		FeaturedImageAdapter adapter = null;
		try {
			FeatureWrapperDataElement featuredCursor = (FeatureWrapperDataElement) handler
					.getDatabase().getFeaturedCarousalXRef();
			ArrayList<FeaturedBean> featuredList = new ArrayList<FeaturedBean>();
			boolean featuredWebLink = false;
			if (featuredCursor.getCount() > 0) {
				featuredCursor.moveToFirst();

				while (!featuredCursor.isAfterLast()) {
					String elementId = featuredCursor.getElementId();
					// Only the last row is checked for a link. The break leaves the cursor on that
					// row, so the link item below reads its description, name and element id.
					if (featuredCursor.isLast()
							&& featuredCursor.getName().startsWith("http")) {
						featuredWebLink = true;
						break;
					}
					SectionWrapperDataElement sectionCursor = (SectionWrapperDataElement) handler
							.getDatabase().getSectionCursorByElementId(
									elementId);

					if (sectionCursor.getCount() > 0) {
						sectionCursor.moveToFirst();
						FeaturedBean fData = new FeaturedBean();
						fData.populate(sectionCursor);
						fData.setDescription(featuredCursor.getDescription());
						featuredList.add(fData);
					}
					sectionCursor.close();
					featuredCursor.moveToNext();
				}

				if (featuredWebLink) {
					FeaturedBean fData = new FeaturedBean();
					fData.setDescription(featuredCursor.getDescription());
					fData.setAlias(featuredCursor.getName());
					// For a link item the URL goes in the alias and the element id goes in the
					// thumbnail field, and FeaturedImageAdapter reads them back that way.
					fData.setThumbnailUrl(featuredCursor.getElementId());
					featuredList.add(fData);
				}
			}
			featuredCursor.close();
			// featuredCount is shared with the dots, the scroll task and the adapter, so it must
			// be set before showFeaturedCarousal runs.
			featuredCount = featuredList.size();
			if (featuredCount == 0) {
				FeaturedBean fData = new FeaturedBean();
				fData.setDescription(null);
				fData.setAlias(null);
				fData.setThumbnailUrl(null);
				featuredList.add(fData);
				featuredCount = featuredList.size();
			}
			adapter = new FeaturedImageAdapter(handler.getContext(),
					featuredList);
			showFeaturedCarousal(adapter);
		} catch (Exception e) {
			Log.e(TAG, "Error fetching data for feature", e);
			if (adapter != null) {
				adapter.close();
			}
		}
	}

	/**
	 * Reuses the existing carousel adapter and the featuredCount from its fetch; it fetches only
	 * when no adapter is cached.
	 */
	private void setupFeaturedCarousal() {
		FeaturedImageAdapter adapter = featuredImageAdapter;
		if (adapter == null) {
			featureCarousalDataFetcher();
		} else {
			showFeaturedCarousal(adapter);
		}
	}

	/**
	 * Binds the carousel. With more than one item it adds dots, starts auto-scrolling 16000 ms
	 * after binding, and pauses on touch. A touch cancels pending steps and schedules
	 * pauseScrollTask 3000 ms later, which resumes scrolling 5000 ms after that. The touch
	 * listener returns false, so the gallery still receives the touch for swiping.
	 */
	private void showFeaturedCarousal(FeaturedImageAdapter adapter) {
		if (featuredCount > 1) {
			initDotIndicator(dotIndicatorLayoutHolder, featuredCount);
		}
		Gallery fg = featuredGallery;
		fg.setSpacing(0);
		featuredImageAdapter = adapter;
		fg.setAdapter(adapter);
		if (featuredCount > 1) {
			autoScrolling = true;
			// Removing any pending step first keeps repeated binds from running two scroll chains
			// at once.
			galleryHandler.removeCallbacks(scrollTask);
			galleryHandler.postDelayed(scrollTask, 16000);
		}
		fg.setOnItemClickListener(adapter);
		if (featuredCount > 1) {
			fg.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (autoScrolling) {
						pauseScroll = true;
						galleryHandler.removeCallbacks(scrollTask);
						galleryHandler.removeCallbacks(pauseScrollTask);
						galleryHandler.postDelayed(pauseScrollTask, 3000);
					}
					return false;
				}
			});

			fg.setOnItemSelectedListener(new rhythm.android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(
						rhythm.android.widget.AdapterView<?> parent,
						View view, int position, long id) {
					setActiveImagedot(position, featuredCount);
				}

				public void onNothingSelected(
						rhythm.android.widget.AdapterView<?> parent) {
					// no output needed
				}
			});
		}
	}

	/**
	 * Replaces the indicator row with one 11 x 11 px image per item, each padded 5 px on the right
	 * and bottom, and lights the first.
	 */
	private void initDotIndicator(ViewGroup v, int number) {
		dotImgArray = new ImageView[number];
		v.removeAllViews();
		for (int i = 0; i < number; i++) {
			dotImgArray[i] = new ImageView(v.getContext());
			dotImgArray[i].setLayoutParams(new ViewGroup.LayoutParams(11, 11));
			dotImgArray[i].setPadding(0, 0, 5, 5);
			v.addView(dotImgArray[i]);
		}
		setActiveImagedot(0, number);
	}

	/**
	 * Records the active dot and lights only that one. An id outside 0 to number - 1 leaves every
	 * dot off.
	 */
	private void setActiveImagedot(int id, int number) {
		dotPosition = id;
		for (int i = 0; i < number; i++) {
			if (i == id) {
				dotImgArray[i].setImageResource(R.drawable.featured_dot_on);
			} else {
				dotImgArray[i].setImageResource(R.drawable.featured_dot_off);
			}
		}
	}

	private ImageView dotImgArray[];
	int featuredCount;
	private FeaturedImageAdapter featuredImageAdapter;
	/**
	 * One auto-scroll step while the carousel is visible. Before the last dot it scrolls by -320.
	 * On the last dot it scrolls by (featuredCount - 1) * 320 and sets dotPosition to -1, so the
	 * dot update lights dot 0. With 4 items that is 960. It posts itself again every
	 * SCROLL_INTERVAL while on the featured screen and not paused; pauseScrollTask restarts it
	 * after a pause.
	 */
	private Runnable scrollTask = new Runnable() {	
		public void run() {		
			Gallery g = featuredGallery;			
			if(g.getVisibility() == View.VISIBLE) {				
				if (dotPosition < featuredCount - 1 ) {					
					g.smoothHorizontalScroll(-320);	
				} else {						
					g.smoothHorizontalScroll((featuredCount - 1) * 320 );
					dotPosition = -1;
				}				
				if (!pauseScroll) {					
					setActiveImagedot(dotPosition + 1, featuredCount);
				}			
			}

			if (isFeatured()) {
				if (!pauseScroll) {
					galleryHandler.postDelayed(this, SCROLL_INTERVAL);
				}
			} else {
				galleryHandler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Ends a touch pause and restarts the scroll chain after 5000 ms.
	 */
	private Runnable pauseScrollTask = new Runnable() {
		public void run() {
			pauseScroll = false;
			galleryHandler.postDelayed(scrollTask, 5000);
		}
	};

	private boolean pauseScroll = false;
	int dotPosition = 0;

	/**
	 * Selected carousel position written by FeaturedImageAdapter.getView during a pause and read
	 * by GalleryHandler when it updates the dots.
	 */
	public int moveDotPosition;

	/**
	 * Handles CMD_DOTS by lighting the dot at moveDotPosition, so the dot update runs as a later
	 * message instead of inside getView.
	 */
	private class GalleryHandler extends Handler {
		static final int CMD_DOTS = 10;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_DOTS:
				setActiveImagedot(moveDotPosition, featuredCount);
				break;
			}
		}
	}

	/**
	 * Carousel adapter over a list of FeaturedBean. Item ids are positions. close empties the list
	 * object it was given, and clicks open a web page or a show.
	 */
	public class FeaturedImageAdapter extends BaseAdapter implements
			rhythm.android.widget.AdapterView.OnItemClickListener {
		private Context mContext;
		private ArrayList<FeaturedBean> fList;

		public FeaturedImageAdapter(Context ctx, ArrayList<FeaturedBean> list) {
			mContext = ctx;
			fList = list;
		}

		public void close() {
			fList.clear();
		}

		public int getCount() {
			return fList.size();
		}

		public FeaturedBean getItem(int position) {
			return fList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View
						.inflate(mContext, R.layout.featured_gallery, null);
		    }
				
			// Thumbnail size is 320 x 110 dp in pixels. At density 2 that is 640 x 220 px.
			float scale =  mContext.getResources().getDisplayMetrics().density; 
			int width = (int) (320 * scale);
			int height = (int) (110 * scale);
			FeaturedBean fBean = fList.get(position);
			// The all-null single item made by the fetcher when nothing is featured gets the
			// default carousel image and no text.
			if (getCount() == 1 && fBean.getThumbnailUrl() == null
					&& fBean.getAlias() == null
					&& fBean.getDescription() == null
					&& fBean.getThumbnailUrl() == null) {
				ImgFromCacheView thumbnail = (ImgFromCacheView) convertView
						.findViewById(R.id.thumbnail);
				thumbnail.recycle(R.drawable.featured_carousel_default_img, width, height);
			} else {
				ImgFromCacheView thumbnail = (ImgFromCacheView) convertView
						.findViewById(R.id.thumbnail);
				TextView featuredText = (TextView) convertView
						.findViewById(R.id.carousal_text);
				featuredText.setText(fBean.getDescription());
				String thumbnailurl = fBean.getThumbnailUrl();
	
				// Thumbnail rules: null clears the image, an "http" prefix loads the URL at
				// carousel size, anything else is parsed as a drawable resource id, and an
				// unparsable value clears the image.
				if (thumbnailurl == null) {
					thumbnail.recycle(null);
				} else if (thumbnailurl.startsWith("http")) {
					thumbnail.recycle(thumbnailurl, width, height);
				} else {
					try {
						int resId = Integer.parseInt(thumbnailurl);
						thumbnail.recycle(resId);
					} catch (Exception e) {
						thumbnail.recycle(null);
					}
				}
	
				// While the user has paused scrolling, each bound item sends a dot update for the
				// gallery's current selection, so the dots follow manual swipes.
				if (pauseScroll) {
					moveDotPosition = featuredGallery.getSelectedItemPosition();
					galleryHandler.sendEmptyMessage(GalleryHandler.CMD_DOTS);
				}
			}
			return convertView;
		}

		/**
		 * Records the selection with Flurry. An "http" alias opens a web view and any other alias
		 * opens the show list. The placeholder has a null alias and does nothing. The showContent
		 * gate is cleared here but not restored by a Delay.
		 */
		public void onItemClick(
				rhythm.android.widget.AdapterView<?> parent, View view,
				int position, long id) {
			MoreViewController.showContent = false;
			FeaturedBean fBean = fList.get(position);
			String alias = fBean.getAlias();
			if (alias != null) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Selected Show", alias);
				FlurryAgent.onEvent("Featured Carousel", parameters);
				
				if (alias.startsWith("http")) {
					handler.startWebView(UiUtilities.buildWebViewAttributes(
							alias, false));				
				} else {
					handler.startListView(UiUtilities.buildShowAttributes(alias), false);				
				}
			}
		}
	}

	/**
	 * Landscape thumbnail adapter. Each view's tag holds its thumbnail view, and new cursors drive
	 * the same loading, content-change and search-feedback steps as the list adapter.
	 */
	private class GalleryAdapter extends BaseAsyncAdapter {
		public GalleryAdapter(Context ctx, Cursor cursor, TVDotComApp app) {
			super(ListViewController.this, ctx, cursor, app);
		}

		public void bindView(View view, Context ctx, Cursor cursor) {
			ImgFromCacheView img = (ImgFromCacheView) view.getTag();
			CursorWrapperDataElement cw = (CursorWrapperDataElement) cursor;
			String thumbnailUrl = cw.getThumbnailURL();
			// A null URL makes Integer.parseInt throw NumberFormatException, so it falls through
			// to recycle(null) in the catch.
			if (thumbnailUrl != null && thumbnailUrl.startsWith("http")) {
				img.recycle(thumbnailUrl);
			} else {
				try {
					int resId = Integer.parseInt(thumbnailUrl);
					img.recycle(resId);
				} catch (Exception e) {
					img.recycle(thumbnailUrl);
				}
			}
		}

		public void onDataChange() {
			wipeCache();
		}

		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			View c = View.inflate(ctx, R.layout.gallerylayout, null);
			c.setTag(c.findViewById(R.id.thumbnail));
			c.setBackgroundResource(R.drawable.clip_browser_clip_background);
			return c;
		}

		/**
		 * Returns no view while no cursor has arrived.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			return (getCursor() != null) ? super.getView(position,
					convertView, parent) : null;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);

			if (handler != null) {
				handler.hideLoading();

				if (bContentChangeOnCursorChange) {
					if (!bOrientationChanged) {
						handler.contentChanged();
					} else {
						bOrientationChanged = false;
					}
				}

				refreshDataCursor();
				if (getCount() == 0) {
					if (bShowSearchBar) {
							RhythmToast
									.makeCenteredText(
											handler.getContext(),
											"No results found right now, come back soon!",
											Toast.LENGTH_LONG).show();
					}
				} else {
					if (bShowSearchBar && currentSearchQuery != null) {
						RhythmStatsGatherer
								.recordStat(
										RhythmStatsGatherer.CODE_SEARCH,
										currentSearchQuery.replaceAll(",", ""),
										"" + getCount(),
										RhythmStatsGatherer
												.getOrientationDataArgument(handler
														.getContext()
														.getResources()
														.getConfiguration()),
										null, null, null);
					}
				}
			}
		}

		@Override
		public void onNetworkRequestCompleted() {
			if (handler != null) {
				handler.hideLoading();
			}
		}

		@Override
		public void onNetworkRequestStarted() {
			if (handler != null) {
				handler.showLoading(true);
			}
		}
	}

	/**
	 * List adapter that shows the cursor in partitions. Only itemsShowing rows are exposed,
	 * followed by a "more" row while the cursor holds further rows. It caches beans for the first
	 * rows and binds show controls when the video button is enabled.
	 */
	private class ListViewAdapter extends BaseAsyncAdapter {
		private static final int SCREEN_TYPE_DETAILS = 0;
		private static final int SCREEN_TYPE_MORE = 1;

		private Context context;
		private int partitionSize;
		/**
		 * Number of data rows currently exposed. It starts at partitionSize, and 0 means the whole
		 * cursor is shown without a "more" row.
		 */
		private int itemsShowing;
		private DataSetObserver dataObserver;

		public ListViewAdapter(Context context, Cursor c, int partitionSize,
				TVDotComApp app) {
			super(ListViewController.this, context, c, app);
			this.context = context;
			this.partitionSize = partitionSize;
			itemsShowing = partitionSize;
			dataObserver = null;
		}

		/**
		 * Shows one more partition, capped at the cursor size. With a partition of 20 and 45 rows:
		 * 20 rows plus "more" (21 items), then 40 plus "more" (41), then 60 is capped to 45 with
		 * no "more" row. The change reaches the list through the stored observer, or through a
		 * requery when there is none.
		 */
		public void showMore() {
			itemsShowing += partitionSize;
			// This way we're sure that if there are more items to show, but not
			// a full partition's worth, we kick back as many as there are.
			CursorWrapperDataElement w = (CursorWrapperDataElement) getCursor();
			if (w.getCount() < itemsShowing) {
				itemsShowing = w.getCount();
			}

			if (dataObserver != null) {
				dataObserver.onChanged();
			} else {
				w.requery();
			}

		}

		public void onDataChange() {
			wipeCache();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			// Only the most recently registered observer is kept, and unregistering any observer
			// clears it.
			dataObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			dataObserver = null;
		}

		public void close() {
			super.close();
		}

		/**
		 * Binds only detail rows. Beans for the first TOP_CACHE_SIZE positions are reused from
		 * top50Cache and stored there on a miss; later rows are rebuilt from the cursor on every
		 * bind.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			int itemViewType = getItemViewType(cursor.getPosition());
			if (itemViewType == SCREEN_TYPE_DETAILS) {
				VideoClipBean bean = null;
				int position = cursor.getPosition();
				if (position < TOP_CACHE_SIZE && top50Cache.size() > position) {
					bean = top50Cache.get(position);
				}
				if (bean == null) {
					bean = VideoClipBean
							.populateFromCursor((CursorWrapperDataElement) cursor);
					if (position < TOP_CACHE_SIZE) {
						top50Cache.set(position, bean);
					}
				}
				ViewHolder tag = (ViewHolder) view.getTag();
				String ctitle = bean.getName();
				String curl = bean.getThumbnailUrl();
				boolean cWifi = bean.isWifiOnly();
				boolean cFullEp = bean.isFullEp();

				// The network and duration text is built once per bean and cached on it. Hidden
				// mode stores null so the field is empty.
				if (bHideNetworkAndDuration) {
					bean.setNetWorkAndDuration(null);
				} else {
					if (bean.getCachedNetworkAndDuration() == null) {
						String network = bean.getNetwork();
						String netDur = UiUtilities.buildNetworkAndDuration(
								network, bean.getDuration(), !bShowDuration)
								+ "";
						bean.setNetWorkAndDuration(netDur);
					}
				}

				tag.title.setText(ctitle);

				// With the video button, the thumbnail comes from the show's first child item.
				// This costs one database query per bound row.
				if (bShowVideoButton) {
					VideoWrapperDataElement thumbnailCursor = handler
							.getDatabase().getChildrenByAlias(bean.getAlias(),
									null, false);
					if (thumbnailCursor.getCount() > 0) {
						thumbnailCursor.moveToFirst();
						curl = thumbnailCursor.getThumbnailURL();
					}
					thumbnailCursor.close();
				}

				if (curl == null) {
					tag.thumbnail.recycle(null);
				} else if (curl.startsWith("http")) {
					tag.thumbnail.recycle(curl);
				} else {
					try {
						int resId = Integer.parseInt(curl);
						tag.thumbnail.recycle(resId);
					} catch (Exception e) {
						tag.thumbnail.recycle(null);
					}
				}

				final String networkDuration = bean
						.getCachedNetworkAndDuration();

				tag.networkAndDuration.setText(networkDuration);
				if (networkDuration != null) {
					Spannable str1 = (Spannable) tag.networkAndDuration
							.getText();
					// Text before the last "(" gets the show-title colour, and the rest gets the
					// clip-length colour. For example, "ABC (3:20)" has "(" at 4, so 0-4 is
					// title-coloured and 4-10 length-coloured. Text without "(" is all
					// length-coloured.
					int ch = networkDuration.lastIndexOf("(");
					if (ch != -1) {
						str1
								.setSpan(new ForegroundColorSpan(context
										.getResources().getColor(
												R.color.show_title_color)), 0,
										ch, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						str1
								.setSpan(new ForegroundColorSpan(context
										.getResources().getColor(
												R.color.clip_length_color)),
										ch, networkDuration.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						str1
								.setSpan(new ForegroundColorSpan(context
										.getResources().getColor(
												R.color.clip_length_color)), 0,
										networkDuration.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

				// The favourite icon reflects the database at bind time; the add and view buttons
				// are shown and wired only when the video button is enabled.
				if (handler.getDatabase().isFavoriteShow(
						((CursorWrapperDataElement) cursor).getAlias())) {
					tag.addShow.setImageResource(R.drawable.delete_mytv_btn);
				} else {
					tag.addShow.setImageResource(R.drawable.add_mytv_btn);
				}
				tag.addShow.setVisibility(bShowVideoButton ? View.VISIBLE : View.GONE);
				tag.viewShowPage.setVisibility((bShowVideoButton ? View.VISIBLE : View.GONE));
				if(bShowVideoButton){
					// New listeners are installed on every bind, each recording the cursor
					// position of the row being bound.
					tag.addShow.setOnClickListener(new MyOnClickListener(
							(CursorWrapperDataElement) cursor));
					tag.viewShowPage.setOnClickListener(new MyOnClickListener(
							(CursorWrapperDataElement) cursor));
				}
				// A hidden full-episode icon keeps its space (INVISIBLE), while the wifi icon
				// gives its space up (GONE).
				if (cFullEp) {
					tag.fullEp.setVisibility(View.VISIBLE);
				} else {
					tag.fullEp.setVisibility(View.INVISIBLE);
				}

				if (cWifi) {
					tag.wifiOnly.setVisibility(View.VISIBLE);
				} else {
					tag.wifiOnly.setVisibility(View.GONE);
				}
			}
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = null;

			// The "more" row has no ViewHolder; bindView never touches it because its view type is
			// not DETAILS.
			if (getItemViewType(cursor.getPosition()) == SCREEN_TYPE_MORE) {
				v = View.inflate(context, R.layout.listitem_more, null);
			} else {
				v = View.inflate(context, R.layout.flistitem, null);

				ViewHolder vh = new ViewHolder();
				vh.title = (TextView) v.findViewById(R.id.list_item_title);
				vh.thumbnail = (ImgFromCacheView) v.findViewById(R.id.thumbnail);
				vh.networkAndDuration = (TextView) v
						.findViewById(R.id.list_item_network__duration);
				vh.fullEp = (ImageView) v.findViewById(R.id.img_full_ep);
				vh.wifiOnly = (ImageView) v.findViewById(R.id.img_wifi_only);
				vh.addShow = (ImageView) v.findViewById(R.id.add_show);
				vh.viewShowPage = (TextView) v.findViewById(R.id.view_show_page);
				v.setTag(vh);
			}

			return v;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position itemsShowing becomes the "more" row, and only while the cursor has
			// further rows. With a partition of 20 and 45 rows, position 20 is MORE and every
			// other position is DETAILS.
			boolean showMore = itemsShowing > 0
					&& itemsShowing == position
					&& getCursor().getCount() > itemsShowing;
			return (showMore ? SCREEN_TYPE_MORE : SCREEN_TYPE_DETAILS);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			// With a partition of 20 and 45 rows the count is 21: twenty data rows plus "more".
			// When everything fits, or partitioning is off, it is the cursor count.
			return (itemsShowing > 0 && getCursor() != null
					&& getCursor().getCount() > itemsShowing) ? itemsShowing + 1
					: super.getCount();
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);

			if (handler != null) {
				handler.hideLoading();

				if (bContentChangeOnCursorChange) {
					if (!bOrientationChanged) {
						handler.contentChanged();
					} else {
						bOrientationChanged = false;
					}
				}

				refreshDataCursor();
				if (getCount() == 0) {
					if (bShowSearchBar) {
							RhythmToast
									.makeCenteredText(
											handler.getContext(),
											"No results found right now, come back soon!",
											Toast.LENGTH_LONG).show();
					}
				} else {
					if (bShowSearchBar && currentSearchQuery != null) {
						RhythmStatsGatherer
								.recordStat(
										RhythmStatsGatherer.CODE_SEARCH,
										currentSearchQuery.replaceAll(",", ""),
										"" + getCount(),
										RhythmStatsGatherer
												.getOrientationDataArgument(handler
														.getContext()
														.getResources()
														.getConfiguration()),
										null, null, null);
					}
				}
			}
		}

		@Override
		public void onNetworkRequestCompleted() {
			if (handler != null) {
				handler.hideLoading();
			}
		}

		@Override
		public void onNetworkRequestStarted() {
			handler.showLoading(true);
		}

		private class ViewHolder {
			ImgFromCacheView thumbnail;
			TextView title;
			TextView networkAndDuration;
			ImageView fullEp;
			ImageView wifiOnly;
			TextView viewShowPage;
			ImageView addShow;
		}
	}
	
	/**
	 * Click handler for the row buttons. It records its row position at bind time and moves the
	 * cursor back there on click, because the cursor moves while other rows are bound. The add
	 * button toggles the show in My TV. The view button opens the show page behind the same
	 * one-second gate and 500 ms double-tap guard as row taps.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private CursorWrapperDataElement w;
		private int position;
		public MyOnClickListener(CursorWrapperDataElement wrapperData) {
			w = wrapperData;
			position = w.getPosition();
		}
		public void onClick(final View v) {
			w.moveToPosition(position);
			switch (v.getId()) {
			case R.id.add_show:
				if (!handler.getDatabase().isFavoriteShow(w.getAlias())) {
					RhythmStatsGatherer						
							.recordStat(
									RhythmStatsGatherer.CODE_CLIP_ADDED_TO_FAV,
									w.getElementId(),
									"4",
									null, null, null, null);
					// The icon switches to "delete" only when addToMyShows reports success.
					// Removal switches the icon first, then requeries the list so it shows the
					// change.
					if (DbUIHelper.addToMyShows(w.getName(), w.getAlias(),
							w.getType(), handler.getDatabase(), v.getContext())) {
						((ImageView) v)
								.setImageResource(R.drawable.delete_mytv_btn);
					}
				} else {
					((ImageView) v).setImageResource(R.drawable.add_mytv_btn);
					DbUIHelper.deleteFromMyShows(w.getName(), w.getAlias(),
							w.getType(), handler.getDatabase(), v.getContext());
					cursor.requery();
					clearAdapterCache();
				}
				break;
			case R.id.view_show_page:
				if (MoreViewController.showContent) {
					MoreViewController.showContent = false;
					new Delay().execute("");
					itemClickedCount++;
					if (itemClickedCount == 1) {
						RhythmStatsGatherer
								.recordStat(
										RhythmStatsGatherer.CODE_PAGE_VIEW,
										TVDotComConstants.PAGE_VIEW_SHOW_DETAIL,
										w.getElementId(),
										"5",
										RhythmStatsGatherer
												.getOrientationDataArgument(handler
														.getContext()
														.getResources()
														.getConfiguration()),
										null, null);
						handler.startListView(UiUtilities
								.buildShowAttributes(w.getAlias()), false);
						v.postDelayed(new Runnable() {
							public void run() {
								itemClickedCount = 0;
							}
						}, 500);
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds the long-press menu for the row under the press. Position comes from the framework
	 * menu info for the list and from the custom gallery's menu info otherwise. The "more" row and
	 * out-of-range positions get an empty menu. Rows are typed the same way as in onItemClick, so
	 * only category rows on My Shows count as shows.
	 */
	public void onCreateContextMenu(ContextMenu menu, final View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int position;
		if (v == listView) {
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			position = adapterMenuInfo.position;
			if (((AdapterView) v).getAdapter().getItemViewType(position) == ListViewAdapter.SCREEN_TYPE_MORE) {
				menu.clear();
				return;
			}
		} else {
			rhythm.android.widget.AdapterView.AdapterContextMenuInfo adapterMenuInfo = (rhythm.android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
			position = adapterMenuInfo.position;

		}
		if (position >= 0 && position < cursor.getCount()) {
			cursor.moveToPosition(position);
			// Element id and alias are captured into finals when the menu opens, for use by the
			// actions below.
			final String elementId = cursor.getElementId();
			final String alias = cursor.getAlias();
			int type = cursor.getType();
			if (MyTvViewController.currentTab != null
					&& MyTvViewController.currentTab
							.equals(TVDotComConstants.PAGE_VIEW_MY_SHOWS)
					&& cursor.getType() != TVDotComDBConstants.TYPE_SHOW) {
				type = TVDotComDBConstants.TYPE_SHOW;
			}
			if (type != cursor.getType() && cursor.getType() != TVDotComDBConstants.TYPE_CATEGORY) {
				type = cursor.getType();
			}
			switch (type) {
			case TVDotComDBConstants.TYPE_SHOW:
				// The full-episodes list offers no show actions. Elsewhere a show gets "view show
				// page" plus either "add to" or "delete from" My TV, depending on whether it is
				// already a favourite.
				if (!"FULLEPISODES".equals(currentSpecialListID)) {
					if (!handler.getDatabase().isFavoriteShow(
							cursor.getAlias())) {
						menu
								.add(
										0,
										CONTEXT_MENU_ID_DETAILS,
										0,
										R.string.context_view_show_page)
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												MoreViewController.showContent = false;
												RhythmStatsGatherer
														.recordStat(
																RhythmStatsGatherer.CODE_PAGE_VIEW,
																TVDotComConstants.PAGE_VIEW_SHOW_DETAIL,
																elementId,
																RhythmStatsGatherer.SELECT_FROM_LONG_PRESS,
																RhythmStatsGatherer
																		.getOrientationDataArgument(handler
																				.getContext()
																				.getResources()
																				.getConfiguration()),
																null, null);
												handler
														.startListView(
																UiUtilities
																		.buildShowAttributes(alias),
																false);
												return true;
											}
										});
						menu
								.add(
										0,
										CONTEXT_MENU_ID_ADD_MYTV,
										0,
										R.string.context_add_to_my_tv)
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												RhythmStatsGatherer
														.recordStat(
																RhythmStatsGatherer.CODE_CLIP_ADDED_TO_FAV,
																cursor.getElementId(),
																RhythmStatsGatherer.FAVORITE_ADD_SRC_LONG_PRESS,
																null, null,
																null, null);
												DbUIHelper
														.addToMyShows(
																cursor.getName(),
																cursor.getAlias(),
																cursor.getType(),
																handler.getDatabase(),
																v.getContext());
												return true;
											}
										});
					} else {
						menu
								.add(
										0,
										CONTEXT_MENU_ID_DETAILS,
										0,
										R.string.context_view_show_page)
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												MoreViewController.showContent = false;
												RhythmStatsGatherer
														.recordStat(
																RhythmStatsGatherer.CODE_PAGE_VIEW,
																TVDotComConstants.PAGE_VIEW_SHOW_DETAIL,
																elementId,
																RhythmStatsGatherer.SELECT_FROM_LONG_PRESS,
																RhythmStatsGatherer
																		.getOrientationDataArgument(handler
																				.getContext()
																				.getResources()
																				.getConfiguration()),
																null, null);
												handler
														.startListView(
																UiUtilities
																		.buildShowAttributes(alias),
																false);
												return true;
											}
										});
						menu
								.add(
										0,
										CONTEXT_MENU_ID_DEL_MYTV,
										0,
										R.string.context_delete_from_my_tv)
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												DbUIHelper
														.deleteFromMyShows(
																cursor
																		.getName(),
																cursor
																		.getAlias(),
																cursor
																		.getType(),
																handler
																		.getDatabase(),
																v.getContext());
												cursor.requery();
												clearAdapterCache();
												return true;
											}
										});
					}
				}

				break;
			case TVDotComDBConstants.TYPE_VIDEO:
			case TVDotComDBConstants.TYPE_EPISODE:
				// The position is copied into a final so the watch action can start playback at
				// this row.
				final int videoPosition = position;
				menu
						.add(0, CONTEXT_MENU_ID_WATCH, 0,
								R.string.context_watch)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {

										RhythmStatsGatherer
												.recordStat(
														RhythmStatsGatherer.CODE_VIDEO_PLAY,
														elementId,
														RhythmStatsGatherer.VIDEO_TAP_ACTION_PLAY,
														RhythmStatsGatherer.SELECT_FROM_LONG_PRESS,
														getLoggingSource(),
														RhythmStatsGatherer
																.getOrientationDataArgument(handler
																		.getContext()
																		.getResources()
																		.getConfiguration()),
														null);
										if (!cursor.isWifiOnly()
												|| TVDotComUtilities
														.isWifiConnected(handler
																.getContext())) {
											handler.overlay();
											TVDotComConstants.adOverlayClick = true;
										}
										TVDotComUtilities.startVideoPlayback(
												videoPosition, handler
														.getContext(), cursor,
												bShowSearchBar);
										return true;
									}
								});
				menu
						.add(0, CONTEXT_MENU_ID_DETAILS, 0,
								R.string.context_details)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(
											MenuItem item) {
										MoreViewController.showContent = false;
										showVirtualKBS = false;
										RhythmStatsGatherer
												.recordStat(
														RhythmStatsGatherer.CODE_PAGE_VIEW,
														RhythmStatsGatherer.PAGE_VIEW_DETAILS_PAGE,
														elementId,
														RhythmStatsGatherer.SELECT_FROM_LONG_PRESS,
														RhythmStatsGatherer
																.getOrientationDataArgument(handler
																		.getContext()
																		.getResources()
																		.getConfiguration()),
														null, null);
										handler
												.startDetailsView(UiUtilities
														.buildBasicDetailsAttributes(
																elementId,
																bShowSearchBar));
										return true;
									}

								});

				// Looks up the video's parent show. Its fields are copied into finals before the
				// cursor is closed below, and the "add to My TV" action is offered only when the
				// show exists and is not yet a favourite.
				final CursorWrapperDataElement showCursor = handler
						.getDatabase().getShowCursorFromChildVideo(elementId);
				if (showCursor.getCount() > 0) {
					showCursor.moveToFirst();
					final String showName = showCursor.getName();
					final String showAlias = showCursor.getAlias();
					final String showElementId = showCursor.getElementId();
					final int showType = showCursor.getType();

					if (!handler.getDatabase().isFavoriteShow(showAlias)) {
						menu
								.add(0, CONTEXT_MENU_ID_ADD_MYTV, 0,
										R.string.context_add_to_my_tv)
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												RhythmStatsGatherer
														.recordStat(
																RhythmStatsGatherer.CODE_CLIP_ADDED_TO_FAV,
																showElementId,
																RhythmStatsGatherer.FAVORITE_ADD_SRC_LONG_PRESS,
																null, null,
																null, null);
												DbUIHelper
														.addToMyShows(
																showName,
																showAlias,
																showType,
																handler.getDatabase(),
																v.getContext());
												return true;
											}
										});
					}
				}

				/*
				 * Clean up!
				 */
				showCursor.close();
				break;
			}
		} else {
			menu.clear();
		}

	}

	/**
	 * Tap handler for the custom gallery. It has no double-tap counter and relies on the
	 * showContent gate inside itemClick.
	 */
	public void onItemClick(rhythm.android.widget.AdapterView<?> parent,
			View view, int position, long id) {
		cursor.moveToPosition(position);
		itemClick(parent.getAdapter(), position, cursor.getAlias(), parent
				.getAdapter().getItemViewType(position), cursor.getType());
	}

	/**
	 * Runs when the screen is shown. It runs a requery that updateCursors deferred, or otherwise
	 * requeries the current cursor. It then refreshes the channels gallery and the featured
	 * carousel, and restarts input on the search field if the keyboard is active.
	 */
	@Override
	protected void refreshData() {
		if (requeryOnShow) {

			updateCursors(null);
			requeryOnShow = false;
		} else {
			if (cursor != null && !cursor.isClosed()) {
				// We assume that whatever the current set of data is
				// changing. If our assumption is wrong, we're hitting
				// the disk a little extra on an 'update' request.
				cursor.requery();
				clearAdapterCache();
			}
		}
		setupChannelsGallery();

		if (isFeatured()) {
			setupFeaturedCarousal();
		}

		if (bShowSearchBar) {
			InputMethodManager imm = (InputMethodManager) handler.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.restartInput(getView().findViewById(R.id.search_field));
			}
		}
	}

	/**
	 * Lets the adapter of whichever collection is active (list first, then gallery) clear its
	 * cached row data after a requery.
	 */
	private void clearAdapterCache() {
		if (listView != null) {
			ListViewAdapter adapter = (ListViewAdapter) listView.getAdapter();
			adapter.onDataChange();
			((ListViewAdapter) listView.getAdapter()).onDataChange();
		} else if (galleryHolder.gallery != null) {
			GalleryAdapter adapter = (GalleryAdapter) galleryHolder.gallery
					.getAdapter();
			if (adapter != null) {
				adapter.onDataChange();
			}
		}
	}

	/**
	 * Only replaces the reference. setupCursor closes the previous cursor before starting the next
	 * query, and _performRelease closes the last one.
	 */
	public void onCursorChanged(CursorWrapperDataElement c) {
		cursor = c;
	}

	/**
	 * When the screen slides in with a search bar, focuses the field and toggles the keyboard
	 * unless showVirtualKBS is false.
	 */
	public void slideOnFinished() {
		if (bShowSearchBar) {
			View v = getView().findViewById(R.id.search_field);
			if (v != null) {
				v.requestFocus();
				InputMethodManager imm = (InputMethodManager) handler
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				if (showVirtualKBS) {
					imm.toggleSoftInputFromWindow(getView().getWindowToken(), 0,
							0);
				}
			}
		}
	}

	public boolean isContentStatic() {
		return false;
	}

	/**
	 * The section alias is not used. A visible screen requeries its cursors at once; a hidden one
	 * defers the work to refreshData through requeryOnShow.
	 */
	public void updateCursors(String sectionAlias) {
		if (isVisible) {
			if (cursor != null) {
				cursor.requery();
				clearAdapterCache();
			}
			if (dataCursor != null) {
				dataCursor.requery();
			}
		} else {
			requeryOnShow = true;
		}
	}

	/**
	 * The action and aliases are not used. With a channels gallery shown, a visible screen
	 * rebuilds it at once; a hidden one only sets aliasesChanged.
	 */
	public void contentForAliasesChanged(String action, String[] aliases) {
		if (showChannelsGallery) {
			if (!isVisible) {
				aliasesChanged = true;
			} else {
				setupChannelsGallery();
			}
		}
	}

	/**
	 * Statistics source label. An alias is used as is; MYFEED and POPULAR map to fixed names and
	 * other special lists to null; a search gives "search"; anything else gives null.
	 */
	private String getLoggingSource() {
		String source;
		if (currentContentListAlias != null) {
			source = currentContentListAlias;
		} else if (currentSpecialListID != null) {
			if (currentSpecialListID.equals("MYFEED")) {
				source = "my_feed";
			} else if (currentSpecialListID.equals("POPULAR")) {
				source = "most_popular";
			} else {
				source = null;
			}
		} else if (currentSearchQuery != null) {
			source = "search";
		} else {
			source = null;
		}
		return source;
	}

	/**
	 * Ads are off when the SUPPORTSAD attribute is false. Otherwise the section's banner flag
	 * decides, read from dataCursor or from a temporary section cursor, and an empty section means
	 * no ads. Special lists and searches have no section and return true.
	 */
	@Override
	public boolean supportsAd() {

		boolean bSupportsAd;
		if (!this.bSupportsAd) {
			bSupportsAd = this.bSupportsAd;
		} else if (dataCursor != null) {
			dataCursor.moveToFirst();
			bSupportsAd = dataCursor.getCount() > 0 && dataCursor.supportsBanners();
		} else if (currentContentListAlias != null) {

			if(handler != null && handler.getDatabase() != null){				
				CursorWrapperDataElement c = handler
						.getDatabase().getSectionCursorByAlias(
								currentContentListAlias);
				if (c.getCount() > 0) {
					c.moveToFirst();
					bSupportsAd = c.supportsBanners();
				} else {
					bSupportsAd = false;
				}
				c.close();
			}else{
				bSupportsAd = false;
			}
		} else {
			bSupportsAd = true;
		}
		return bSupportsAd;

	}

	/**
	 * Ad zone in priority order: the open section cursor, a temporary section lookup for the
	 * alias, fixed zones for ALLSHOWS and POPULAR, the search zone when the search bar is shown,
	 * otherwise null.
	 */
	public String getZone() {

		String zone;
		if (dataCursor != null && !dataCursor.isClosed()) {
			dataCursor.moveToFirst();
			zone = dataCursor.getCount() > 0 ? dataCursor.getZone() : null;
		} else if (currentContentListAlias != null) {
			CursorWrapperDataElement c = handler.getDatabase()
					.getSectionCursorByAlias(currentContentListAlias);
			if (c.getCount() > 0) {
				c.moveToFirst();
				zone = c.getZone();
			} else {
				zone = null;
			}
			c.close();
		} else if (currentSpecialListID != null) {
			if (currentSpecialListID.equals("ALLSHOWS")) {
				zone = TVDotComConstants.ZONE_ALL_SHOWS;
			} else if (currentSpecialListID.equals("POPULAR")) {
				zone = TVDotComConstants.ZONE_MOST_POPULAR;
			} else {
				zone = null;
			}
		} else if (bShowSearchBar) {
			zone = TVDotComConstants.ZONE_SEARCH;
		} else {
			zone = null;
		}
		return zone;
	}

	/**
	 * Menu item ids used when building the context menu; each action has its own id.
	 */
	private static final int CONTEXT_MENU_ID_WATCH = 100;
	private static final int CONTEXT_MENU_ID_DETAILS = 101;
	private static final int CONTEXT_MENU_ID_ADD_MYTV = 102;
	private static final int CONTEXT_MENU_ID_DEL_MYTV = 103;

	public int getInterstitialSessionOffset() {
		return TVDotComConstants.INTERSTITIAL_SESSION_OFFSET;
	}

	public int getInterstitialSpacing() {
		return TVDotComConstants.INTERSTITIAL_SPACING;
	}

	/**
	 * Called after each new list cursor. It reopens the section cursor for the alias, so title,
	 * ads and zone read current data, and refreshes the featured carousel, which reuses its
	 * adapter when one exists.
	 */
	private void refreshDataCursor() {
		if (dataCursor != null) {
			dataCursor.close();
			dataCursor = null;
		}
		if (currentContentListAlias != null) {
			dataCursor = handler.getDatabase().getSectionCursorByAlias(
					currentContentListAlias);
			if (dataCursor.getCount() > 0) {
				dataCursor.moveToFirst();
			}
		}
		if (isFeatured()) {
			setupFeaturedCarousal();
		}
	}

	public void onSectionsChanged() {
		resetChannelsGallery();
	}

	/**
	 * Drops the cached channels adapter so the next fetch rebuilds it. It asks for re-selection
	 * only when reloadFromContentId has run, reopens the section cursor that selection needs, and
	 * starts the background fetch.
	 */
	private void resetChannelsGallery() {
		channelsGalleryAdapter = null;
		bRepositionChannelGallery = hasContentChangedAtLeastOnce;
		if (dataCursor == null && currentContentListAlias != null) {
			dataCursor = handler.getDatabase().getSectionCursorByAlias(
					currentContentListAlias);
			if (dataCursor.getCount() > 0) {
				dataCursor.moveToFirst();
			}
		}
		TVDotComApp app = (TVDotComApp) handler.getContext()
				.getApplicationContext();
		app.runInTheBackground(new ChannelsDataFetcher());
	}

	/**
	 * Gives the channel gallery adapter the context, database and UI handler, and routes its
	 * reload and interstitial requests back to this controller.
	 */
	private class ChannelsContext implements ChannelsGallery.IChannelsContext {
		public Context getContext() {
			return handler.getContext();
		}

		public TVDotComDatabase getDatabase() {
			return handler.getDatabase();
		}

		public Handler getHandler() {
			return myUiHandler;
		}

		public void reloadFromContentId(String newContentAlias,
				boolean hideBanner) {
			ListViewController.this.reloadFromContentId(newContentAlias,
					hideBanner);
		}

		public void setAdmarvelInterstitial() {
			ListViewController.this.setAdmarvelInterstitial();
		}
}

	/**
	 * Run through app.runInTheBackground. It loads every channel, then each channel's shows and
	 * categories, and links each show to its parent channel. It then builds the adapter and posts
	 * showChannelsGallery through myUiHandler, so binding happens on the thread that created that
	 * handler in _performInit. The elapsed time is logged; on failure the error is logged and any
	 * built adapter is closed.
	 */
	private class ChannelsDataFetcher implements Runnable {
		public void run() {
			ChannelsGallery.ChannelsGalleryAdapter adapter = null;
			try {
				long startTime = System.currentTimeMillis();

				CursorWrapperDataElement w = handler.getDatabase()
						.getCursorForAllChannels();
				// The list is sized from the cursor count, and all rows are copied into beans
				// before the cursor is closed.
				ArrayList<ChannelBean> channels = new ArrayList<ChannelBean>(w
						.getCount());
				w.moveToFirst();
				while (!w.isAfterLast()) {
					final ChannelBean channel = new ChannelBean();
					channel.populate(w);
					channels.add(channel);
					w.moveToNext();
				}
				w.close();
				final int end = channels.size();
				for (int i = 0; i < end; i++) {
					ChannelBean channel = channels.get(i);
					w = handler.getDatabase().getShowsAndCategoriesOfChannelByAlias(
							channel.getAlias(), false);
					w.moveToFirst();
					while (!w.isAfterLast()) {
						SectionBean show = SectionBean.populateFromCursor(w);
						channel.addShow(show);
						show.setParent(channel);
						w.moveToNext();
					}
					w.close();
				}
				adapter = new ChannelsGallery.ChannelsGalleryAdapter(channels,
						channelsContext);
				final ChannelsGallery.ChannelsGalleryAdapter a = adapter;
				myUiHandler.post(new Runnable() {
					public void run() {
						showChannelsGallery(a);
					}
				});
				Log.v(
						TAG,
						"Time to fetch all channels: "
								+ (System.currentTimeMillis() - startTime));
			} catch (Exception e) {
				Log.e(TAG, "Error fetching data for channels", e);
				if (adapter != null) {
					adapter.close();
				}
			}
		}
	}
	
}
