/*
 * Shows the details screen for one video element. _performInit reads the ELEMENTID attribute and
 * loads that clip and its optional parent show from the database. createNewView inflates the
 * layout, fills it through DetailsViewUtil, adds a parts gallery (landscape) or parts grid (any
 * other orientation) for full episodes, and builds the related-videos list. Parts arrive through
 * an asynchronous query whose handler installs the cursor only if its adapter is still current;
 * related videos are queried at once and appended to a LinearLayout one page at a time.
 * _performRelease closes every cursor the controller holds, and each playback start is recorded
 * through RhythmStatsGatherer before TVDotComUtilities starts it.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.qualara.android.cache.ImgFromCacheView;
import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.RnmdAsyncQueryHandler;
import com.qualara.db.TVDotComDBConstants;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComConstants;
import com.qualara.tvdotcom.TVDotComUtilities;
import com.qualara.tvdotcom.widget.ImgWithOverlay;
import com.qualara.tvdotcom.widget.PartsGridView;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;
import rhythm.android.widget.AdapterView;
import rhythm.android.widget.Gallery;

/**
 * Display details for a particular video clip / full episode
 */
public class DetailsViewController extends BaseViewController implements DetailsViewUtil.DetailsVideoCallback 
{
    //private fields
    private String                    elementId;
    /**
     * Read from the SEARCHRESULT attribute; passed to every playback start and to the details
     * views opened from the related-videos context menu.
     */
    private boolean                   isSearchResult;
    /**
     * Read from WIPERESUMEONHIDE with a default of false; when true, hide() removes the saved
     * resume keys from preferences.
     */
    private boolean                   bWipeResumeOnHide;
    /**
     * Item ids for the related-video context menu; the Watch and Details items built in
     * onCreateContextMenu use these two ids.
     */
    private static final int          CONTEXT_MENU_ID_WATCH               = 100;
    private static final int          CONTEXT_MENU_ID_DETAILS             = 101;
    /**
     * Set to Integer.MIN_VALUE on release to mean "no view built yet", then to the configuration's
     * orientation in createNewView, where it chooses between the parts gallery and the parts grid.
     */
    private int                       currentOrientation;
    
    //protected fields
    protected VideoClipBean                  videoClipBean;
    
    //parent show of the video, if any
    private VideoClipBean           parentShowBean;
    /**
     * Opened lazily by getZone or supportsAd and then shared by both, so the parent lookup runs at
     * most once per init; it stays open until _performRelease closes it.
     */
    private CursorWrapperDataElement parentChannel;
    
    /**
     * Created lazily by setupPartsAdapter and kept across configuration changes, so a rotation
     * reuses the existing parts cursor instead of querying again. The async handler compares
     * itself against this field to detect that the screen was released.
     */
    private PartsAdapter              partsAdapter;
    
    /**
     * Rebuilt every time a view is created, because its rows are added to that view's layout; the
     * old instance must be released first to close its cursor.
     */
    private RelatedVideosHandler   relatedVideos;

    /**
     * Runs the base hide first, then, only when WIPERESUMEONHIDE was set, drops the four resume
     * keys so a later resumeVideo call finds no saved position. The ResumeVideo flag itself is not
     * touched here; resumeVideo removes it.
     */
    public void hide() {
        super.hide();
        
        if (bWipeResumeOnHide) {
            final SharedPreferences settings = handler.getContext().getSharedPreferences("tvdotcomPrefs", Activity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.remove("resumeid");
            editor.remove("resumeforce");
            editor.remove("resumetime");
            editor.remove("resumetimesaved");
            // commit() writes the removals synchronously before hide returns.
            editor.commit();
        }
    }

    /**
     * Frees all database resources. Setting partsAdapter to null matters beyond memory: a parts
     * query still in flight will then see that its adapter is no longer current and close its
     * result.
     */
    @Override
    protected void _performRelease() 
    {
        //clear our cached state
        currentOrientation = Integer.MIN_VALUE;
        // Clearing the beans means createNewView draws nothing until the next init loads a clip
        // again.
        videoClipBean = null;
        parentShowBean = null;
        
        //release adapter
        if (partsAdapter != null) {
            // The adapter is created with a null cursor, and one is installed only when the async
            // parts query completes, so it can still be null here.
            if (partsAdapter.getCursor() != null) {
                partsAdapter.getCursor().close();
            }
            partsAdapter = null;
        }
        
        //release the related videos handler
        if (relatedVideos != null) {
            // Closes the related-videos cursor and drops the handler's references to views of the
            // old layout.
            relatedVideos.release();
            relatedVideos = null;
        }
        
        //release the parent Channel
        if (parentChannel != null) {
            // This is the only place the lazily opened parent channel cursor is closed.
            parentChannel.close();
            parentChannel = null;
        }
    }

    /**
     * Loads the clip to display from the attributes. Beans are cleared first so that a failed
     * lookup leaves videoClipBean null, which createNewView checks before building anything.
     */
    @Override
    protected void _performInit() 
    {
        videoClipBean = null;
        parentShowBean = null;
        
        // A handler left from a previous init still holds an open cursor, so it is released before
        // new data is loaded.
        if (relatedVideos != null) {
            relatedVideos.release();
            relatedVideos = null;
        }
        
        // Both cursors start as null so the finally block can tell which ones were actually
        // opened.
        CursorWrapperDataElement c = null;
        CursorWrapperDataElement showCursor = null;
        final Activity ctx = handler.getContext();
        try {
            
            isSearchResult = attributes.getBoolean("SEARCHRESULT");
            elementId = attributes.getString("ELEMENTID");
            // Missing WIPERESUMEONHIDE falls back to false, so resume state is kept on hide unless
            // a caller asks otherwise.
            bWipeResumeOnHide = attributes.getBoolean("WIPERESUMEONHIDE", false);
            
            //load the video and the parent show of the video if there is one
            if(elementId != null){
            	// Only the first row is used; with zero rows videoClipBean stays null and the
            	// failure branch below runs.
            	c = handler.getDatabase().getVideoCursorByElementId(elementId);
            	if (c.getCount() > 0 ) {
            		c.moveToFirst();
            		videoClipBean = VideoClipBean.populateFromCursor(c);
            	}
            	
            	showCursor = handler.getDatabase().getShowCursorFromChildVideo(elementId);
            	// The parent show is accepted only when exactly one row comes back; zero or
            	// several rows leave parentShowBean null, and the details are shown without a
            	// parent.
            	if(showCursor.getCount() == 1 && showCursor.moveToFirst()){
            		parentShowBean = VideoClipBean.populateFromCursor(showCursor);
            	}
            }
            // Reached both when elementId is null and when no row matched it; the user sees the id
            // in a toast and navigation goes back one screen.
            if (videoClipBean == null) {
                RhythmToast.makeCenteredText(ctx, "Unable to show details for: " + elementId, Toast.LENGTH_SHORT).show();
                handler.goBack();
            }
        } finally {
            // Both cursors are closed whether the lookups succeeded, found nothing or threw; the
            // beans were populated before this point, so nothing below reads these cursors.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if(showCursor != null && !showCursor.isClosed()){
            	showCursor.close();
            }
        }
    }

    
    
    /**
     * Drops the current content, releases the related-videos handler whose rows belonged to the
     * old layout, and builds a fresh view for the new configuration. partsAdapter is kept, so its
     * cursor and data carry over to the new gallery or grid.
     */
    public void configurationChanged(Configuration newConfig) {             
        setContentView(null);
        if (relatedVideos != null) {
            relatedVideos.release();
            relatedVideos = null;
        }
        createNewView(newConfig);
    }

    /**
     * Builds the whole details view for the loaded clip. The orientation is recorded before the
     * null check, so it stays current even when no clip is loaded.
     */
    @Override
    protected void createNewView(Configuration newConfig) 
    {
        currentOrientation = newConfig.orientation;
        // Returning here leaves no content view set, which is expected because _performInit has
        // already navigated back.
        if (videoClipBean == null) return; // unknown clip: _performInit toasted and went back
        
        final View view = View.inflate(handler.getContext(), R.layout.details, null);
        setContentView(view);
        // A page view is logged every time a view is built, so a rotation counts as another view.
        FlurryAgent.onPageView();
        
        DetailsViewUtil.populateDetails(view, videoClipBean, parentShowBean, true, this);
        
        
        // Only full episodes show parts. Example: a full episode in landscape gets the horizontal
        // gallery; in portrait, or when the orientation is undefined or square, it gets the grid.
        if (videoClipBean.isFullEp()) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
                setupPartsGallery();
            } else {
                setupPartsGrid();
            }
        }
        
        LinearLayout linlay = (LinearLayout)view.findViewById(R.id.details_container);
        // The related list is keyed by this screen's elementId, not by the loaded bean's id; both
        // name the same element after a successful init.
        relatedVideos = new RelatedVideosHandler(elementId);
        relatedVideos.init(linlay);
    }
   
    
    private void setupPartsGrid() 
    {
        // Looked up from the current view, so this must run after setContentView in createNewView.
        PartsGridView grid = (PartsGridView)getView().findViewById(R.id.detail_gridview);
        // The adapter has to exist before setAdapter; on a second call, for example after
        // rotation, the existing adapter and its cursor are reused.
        setupPartsAdapter();
        grid.setVisibility(View.VISIBLE);
        grid.setAdapter(partsAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The clicked position is the cursor row, which startPartVideo turns into a bean
               // through the adapter.
               startPartVideo(position);
           } 
        });
    }
    
    private void setupPartsGallery() 
    {
        Gallery gallery = (Gallery)getView().findViewById(R.id.detail_gallery);
        // Same adapter setup as the grid, so switching orientation moves the same adapter between
        // the two widgets.
        setupPartsAdapter();
        gallery.setAdapter(partsAdapter);
        gallery.setVisibility(View.VISIBLE);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startPartVideo(position);
            } 
         });
    }

    /**
     * Starts playback of one part. The bean returned by getItem has its element id replaced by the
     * part position, so the stat records that position string (for example "2" for the third part)
     * along with this screen's elementId.
     */
    protected void startPartVideo(int position) 
    {
        VideoClipBean bean = partsAdapter.getItem(position);
        RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_PLAY, bean.getElementId(), 
                RhythmStatsGatherer.VIDEO_TAP_ACTION_PLAY, RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS, 
                elementId, 
                RhythmStatsGatherer.getOrientationDataArgument(
                        handler.getContext().getResources().getConfiguration()), null);
        // The part bean carries videoClipBean as its parent, set in getItem, before it is handed
        // to playback.
        TVDotComUtilities.startVideoPlayback(bean, handler.getContext(), isSearchResult);
    }

    /**
     * Creates the parts adapter with no cursor and starts an asynchronous query for the clip's
     * children ordered by seqnumber. The result reaches the adapter only through its AsyncHandler,
     * so the gallery or grid stays empty until the query completes.
     */
    private void setupPartsAdapter() 
    {
        if (partsAdapter == null) {
            partsAdapter = new PartsAdapter(handler.getContext(), null);
            handler.getDatabase().asyncQueryForChildren(videoClipBean.getElementId(), "seqnumber",true,  partsAdapter.aqh);
        }
    }

    /**
     * Reloads both open cursors in place so the attached views redraw with current data; a null
     * cursor means that list has not loaded yet or was released, and it is skipped.
     */
    @Override
    protected void refreshData() 
    {
        if (partsAdapter != null && partsAdapter.getCursor() != null) {
            partsAdapter.getCursor().requery();
        }
        if (relatedVideos != null && relatedVideos.videosCursor != null) {
            relatedVideos.videosCursor.requery();
        }
    }

    /**
     * Resume the saved video if a resume was requested for this element within the last day
     */
    public void resumeVideo() 
    {
        // Resumes playback only when the ResumeVideo flag is set, a clip is loaded and this screen
        // did not come from search.
        final SharedPreferences settings = handler.getContext().getSharedPreferences("tvdotcomPrefs", Activity.MODE_PRIVATE);
        if (settings.getBoolean("ResumeVideo", false) && videoClipBean != null && !isSearchResult) {
            long resumeTime = settings.getLong("resumetime", 0L);
            // A missing save time defaults to now, so the age check below passes whenever only the
            // other keys are present.
            long addedTime = settings.getLong("resumetimesaved", System.currentTimeMillis());
            final SharedPreferences.Editor editor = settings.edit();
            // The ResumeVideo flag is removed as soon as it is seen, even if the checks below then
            // fail, so each flag gets exactly one resume attempt.
            editor.remove("ResumeVideo");
            editor.commit();
            // All of these must hold: a non-empty id, a positive saved time, the loaded bean and
            // the saved resumeid both matching this screen's id, and a save younger than
            // RESUME_TIME_VALID. Example: resumeid equal to elementId, resumetime 90000 and a save
            // 5 minutes old resume at 90000 if 5 minutes is below that limit.
            if (elementId != null && !elementId.equals("") && resumeTime > 0L
                    && elementId.equals(videoClipBean.getElementId())
                    && elementId.equals(settings.getString("resumeid", ""))
                    && System.currentTimeMillis() - addedTime < TVDotComConstants.RESUME_TIME_VALID) {
                // Reuses the click path so the resume gets the same overlay handling and a stat
                // with the resume action.
                onVideoClicked(videoClipBean, resumeTime);
            }
        }
    }
    
    /**
     * Cursor adapter for the parts of a full episode, one ImgWithOverlay per child row; it serves
     * both the gallery and the grid.
     */
    private class PartsAdapter extends CursorAdapter
    {
        /**
         * One builder is reused across bindView calls and is cleared after each label is taken
         * from it.
         */
        StringBuilder sb = new StringBuilder();
        final  AsyncHandler aqh;

        public PartsAdapter(Context context, Cursor c) {
            super(context, c);
            
            // Each adapter owns its own query handler, which lets onQueryComplete tell whether
            // this adapter is still the controller's current one.
            aqh = new AsyncHandler(handler.getDatabase());
        }
        
        /* (non-Javadoc)
         * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
            // The views always come from newView below, so these casts hold; the adapter's cursor
            // comes from the database query, which returns CursorWrapperDataElement.
            ImgWithOverlay img = (ImgWithOverlay)view;
            CursorWrapperDataElement c = (CursorWrapperDataElement)cursor;
            // recycle is called on every bind because a reused view may still show the thumbnail
            // of an earlier row.
            img.recycle(c.getThumbnailURL());
            
            // Only content-type rows get a label; other rows keep whatever label text the view had
            // before. Example: position 0 in a three-row cursor becomes "Part 1 of 3".
            if (c.getType() == TVDotComDBConstants.TYPE_CONTENT) {
                int pos = cursor.getPosition() + 1;
                sb.append("Part ").append(pos).append(" of ").append(cursor.getCount());
                img.setLabelText(sb.toString());
                sb.setLength(0);
            }
        }

        /* (non-Javadoc)
         * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            ImgWithOverlay img = new ImgWithOverlay(context);
            // Gallery layout parameters are set even for the grid, where the view is given
            // wrap-content size in both directions.
            Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
            img.setLayoutParams(lp);

            return img;
        }
        
        /**
         * Get an instance of the VideoClipBean at the position specified
         * 
         * @param position
         * @return
         */
        public VideoClipBean getItem(int position) 
        {
            // Builds a bean from the row at position by moving the adapter's cursor there. The
            // bean's parent is set to the displayed clip and its element id is overwritten with
            // the position, for example "0" for the first part, which is what playback and the
            // stat then receive.
            VideoClipBean tmp = null;
            CursorWrapperDataElement c = (CursorWrapperDataElement)getCursor();
            c.moveToPosition(position);
            tmp = VideoClipBean.populateFromCursor(c);
            tmp.setParent(videoClipBean);
            tmp.setElementId(""+position); //element id holds the part position
            
            return tmp;
        }
        
        //Query handler for the parts; when the query completes, point our cursor at the new data
        class AsyncHandler extends RnmdAsyncQueryHandler 
        {
            /**
             * Query handler for the parts; when the query completes, point our cursor at the new
             * data.
             */
            public AsyncHandler(TVDotComDatabase database) {
                super(database);
            }

            @Override 
            protected void onQueryComplete(int token, Object cookie, CursorWrapperDataElement result) 
            {
                
                // The base handler runs first; then the result is either installed or closed, so
                // no completed cursor is left open.
                super.onQueryComplete(token, cookie, result);
                // partsAdapter no longer points at this adapter once _performRelease has cleared
                // it or a new adapter has replaced it; the result is then closed here because no
                // adapter will take ownership of it.
                if (PartsAdapter.this != partsAdapter) {
                    // the details were left before the query completed
                    if (result != null) {
                        result.close();
                    }
                    return;
                }
                // changeCursor closes the previous cursor, if any, and takes over the new one,
                // which _performRelease later closes.
                PartsAdapter.this.changeCursor(result);
                PartsAdapter.this.notifyDataSetChanged();
            }
        }
    }
    
    
    /**
     * Builds the related-videos rows directly inside a LinearLayout instead of through an adapter.
     * Every row's view id is set to its cursor position, and onClick and onCreateContextMenu rely
     * on that id to move the shared cursor back to the right row.
     */
    private final class RelatedVideosHandler implements View.OnClickListener, View.OnCreateContextMenuListener 
    {
        //private fields
        private int currMaxListSize;
        /**
         * The container that rows and the "more" row are added to; kept for addMoreVideos and for
         * removing the "more" row.
         */
        private LinearLayout parentView;
        /**
         * The current "more" row, or null when every row is already shown; onClick recognises it
         * by reference, not by id.
         */
        private View moreView;
        private String videoId;
        /**
         * Opened by init and kept open while the rows are on screen, because clicks and context
         * menus read it again later.
         */
        private CursorWrapperDataElement videosCursor;

        public RelatedVideosHandler(String elementId) {
            // The list limit starts at one partition and grows by one partition on each "more"
            // click.
            videoId = elementId;
            currMaxListSize = TVDotComConstants.RELATED_VIDEOS_LIST_PARTITION_SIZE;
        }
        
        /**
         * Closes the cursor and drops view references; a second call finds videosCursor already
         * null and only clears the fields again.
         */
        public void release() 
        {
            if (videosCursor != null && !videosCursor.isClosed()) {
                videosCursor.close();
            }
            videosCursor = null;
            moreView = null;
            parentView = null;
        }
        
        /**
         * Queries the related videos for the element and appends the first page of rows to linlay,
         * followed by a "more" row when rows remain.
         */
        public void init(LinearLayout linlay) {
            
            this.parentView = linlay;
            
            //query the related videos and check whether there are any
            videosCursor = handler.getDatabase().getRelatedVideos(videoId);
            final Activity context = handler.getContext();
            // With no related videos the header is hidden and no rows are added; the empty cursor
            // stays open until release.
            if (videosCursor.getCount() == 0) { //no related videos
                linlay.findViewById(R.id.related_videos_list_header).setVisibility(View.GONE);
            } else {
                ViewHolder holder = null;
                View view = null;
                // Example: with a partition size of 10 and 23 related rows, size is 10 and rows 0
                // to 9 are added now.
                int size = Math.min(videosCursor.getCount(), currMaxListSize);
                
                for (int i=0; i<size; i++) {
                    videosCursor.moveToPosition(i);
                    view = View.inflate(context, R.layout.flistitem, null);
                    //keep references to the child widgets in a holder attached to the view
                    holder = new ViewHolder();
                    holder.title = (TextView)view.findViewById(R.id.list_item_title);
                    holder.thumbnail = (ImgFromCacheView)view.findViewById(R.id.thumbnail);
                    holder.networkAndDuration = (TextView)view.findViewById(R.id.list_item_network__duration);
                    holder.fullEp = (ImageView)view.findViewById(R.id.img_full_ep);
                    holder.wifiOnly = (ImageView)view.findViewById(R.id.img_wifi_only);
                    // The holder is attached to the row so its child widgets can be reached again
                    // without searching the view tree.
                    view.setTag(holder);
                    
                    //populate the data
                    holder.type = videosCursor.getType();
                    holder.title.setText(videosCursor.getName());
                    holder.thumbnail.recycle(videosCursor.getThumbnailURL());
                    
                    String network = videosCursor.getNetwork();
                    int duration = videosCursor.getDuration();
                    
                    // Text built from the row's network and duration; the last "(" in it decides
                    // where the colour changes.
                    String nAndD = UiUtilities.buildNetworkAndDuration(network, duration, false).toString();
                    holder.networkAndDuration.setText(nAndD);
                    if (nAndD != null) {
                    	Spannable spanNAndd = (Spannable) holder.networkAndDuration.getText();
                    	// Text before the last "(" gets show_title_color and the rest gets
                    	// clip_length_color. Example: for "Net (12:00)" the break falls at index
                    	// 4; text without "(" is coloured clip_length_color throughout.
                    	int place = nAndD.lastIndexOf("(");
                    	if ( place != -1)
                    	{
	                    	spanNAndd.setSpan(new ForegroundColorSpan(handler.getContext().getResources().getColor(R.color.show_title_color)), 0, place ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    	spanNAndd.setSpan(new ForegroundColorSpan(handler.getContext().getResources().getColor(R.color.clip_length_color)), place, nAndD.length() ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    	}
                    	else{
                    		spanNAndd.setSpan(new ForegroundColorSpan(handler.getContext().getResources().getColor(R.color.clip_length_color)), 0, nAndD.length() ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    	}
                    }

                    //listSeparator
                    holder.listSeparator = (ImageView)view.findViewById(R.id.list_separator);
                    holder.listSeparator.setVisibility(View.VISIBLE);
                    
                    // The row's id is its cursor position; both listeners read it back to move the
                    // cursor.
                    view.setId(i);
                    view.setOnClickListener(this); 
                    view.setOnCreateContextMenuListener(this);
                    
                    // INVISIBLE keeps the full-episode icon's space so rows line up, while GONE
                    // removes the Wi-Fi icon's space entirely.
                    holder.fullEp.setVisibility(videosCursor.isFullEp() ? View.VISIBLE : View.INVISIBLE);
                    holder.wifiOnly.setVisibility(videosCursor.isWifiOnly() ? View.VISIBLE : View.GONE);
                    linlay.addView(view);
                }
                
                //add a "more" item if there are further related videos
                if (currMaxListSize < videosCursor.getCount()) {
                    moreView = View.inflate(context, R.layout.listitem_more, null);
                    linlay.addView(moreView);
                    // Its id is the first hidden position, but onClick identifies it by reference,
                    // so this id is not used to move the cursor.
                    moreView.setId(size);
                    moreView.setOnClickListener(this);
                }
            }
        }

        public void onClick(View v) 
        {
            // The "more" row is removed before the new rows are appended, so the next page follows
            // the last shown row and any new "more" row ends up last.
            if (v == moreView) {
                parentView.removeView(moreView);
                moreView = null;
                currMaxListSize += TVDotComConstants.RELATED_VIDEOS_LIST_PARTITION_SIZE;
                
                //time to refresh our data
                addMoreVideos();
            } else {
                //this is a regular click, the view id is the position in the cursor
                int position = v.getId();
                // After release the cursor is null, and clicks on rows that are still on screen do
                // nothing.
                if (videosCursor != null) {
                    videosCursor.moveToPosition(position);
                    RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_PLAY, 
                            videosCursor.getElementId() , RhythmStatsGatherer.VIDEO_TAP_ACTION_PLAY, 
                            RhythmStatsGatherer.SELECT_FROM_RELATED_VIDEOS_SHORT_PRESS, 
                            elementId,
                            RhythmStatsGatherer.getOrientationDataArgument(DetailsViewController.this.handler.getContext().getResources().getConfiguration()), 
                            null);
                    // Playback takes the cursor and position, not a bean, so it starts from the
                    // row that was just selected.
                    TVDotComUtilities.startVideoPlayback(position, handler.getContext(), videosCursor, isSearchResult);
                }
            }
        }
        
        /**
         * Appends the rows between the previous limit and the new one. Example with a partition
         * size of 10 and 23 rows: the first "more" adds rows 10 to 19 and a new "more" row; the
         * second adds rows 20 to 22 and no "more" row.
         */
        private void addMoreVideos() 
        {
            //add only the child views in the oldSize to the newSize range
            int oldSize = currMaxListSize - TVDotComConstants.RELATED_VIDEOS_LIST_PARTITION_SIZE;
            // The cursor count caps the new page, so the last page can be shorter than a
            // partition.
            int size = Math.min(videosCursor.getCount(), currMaxListSize);
            final Activity context = handler.getContext();
            for (int i=oldSize; i<size; i++) {
                videosCursor.moveToPosition(i);
                View view = View.inflate(context, R.layout.flistitem, null);
                //keep references to the child widgets in a holder attached to the view
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView)view.findViewById(R.id.list_item_title);
                holder.thumbnail = (ImgFromCacheView)view.findViewById(R.id.thumbnail);
                holder.networkAndDuration = (TextView)view.findViewById(R.id.list_item_network__duration);
                holder.fullEp = (ImageView)view.findViewById(R.id.img_full_ep);
                holder.wifiOnly = (ImageView)view.findViewById(R.id.img_wifi_only);
                view.setTag(holder);
                //populate the data
                holder.type = videosCursor.getType();
                holder.title.setText(videosCursor.getName());
                holder.thumbnail.recycle(videosCursor.getThumbnailURL());
                String network = videosCursor.getNetwork();
                int duration = videosCursor.getDuration();
                
                String nAndD = UiUtilities.buildNetworkAndDuration(network, duration, false).toString();
                holder.networkAndDuration.setText(nAndD);
                if (nAndD != null) {
                	Spannable spanNAndd = (Spannable) holder.networkAndDuration.getText();
                	int place = nAndD.lastIndexOf("(");
                	if ( place != -1)
                	{
                	spanNAndd.setSpan(new ForegroundColorSpan(handler.getContext().getResources().getColor(R.color.show_title_color)), 0, place ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                	spanNAndd.setSpan(new ForegroundColorSpan(handler.getContext().getResources().getColor(R.color.clip_length_color)), place, nAndD.length() ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                	}
                	else {
                		spanNAndd.setSpan(new ForegroundColorSpan(handler.getContext().getResources().getColor(R.color.clip_length_color)), 0, nAndD.length() ,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                		
                	}
                	 
                }
                                                              
                holder.listSeparator = (ImageView)view.findViewById(R.id.list_separator);
                holder.listSeparator.setVisibility(View.VISIBLE);
                
                view.setId(i);
                view.setOnClickListener(this); 
                view.setOnCreateContextMenuListener(this);
                
                holder.fullEp.setVisibility(videosCursor.isFullEp() ? View.VISIBLE : View.INVISIBLE);
                holder.wifiOnly.setVisibility(videosCursor.isWifiOnly() ? View.VISIBLE : View.GONE);
                
                // Rows are appended after the existing ones; the old "more" row was removed in
                // onClick before this call.
                parentView.addView(view);
            }
            
            //add a "more" item if there are further related videos
            if (currMaxListSize < videosCursor.getCount()) {
                moreView = View.inflate(context, R.layout.listitem_more, null);
                parentView.addView(moreView);
                moreView.setId(size);
                moreView.setOnClickListener(this);
            }
        }
        /**
         * Offers Watch and Details for video and episode rows; any other type leaves the menu
         * empty. The position is captured for the listeners, and the cursor is read through the
         * outer relatedVideos field, which must still point at an open handler when the menu is
         * built or an item is chosen.
         */
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
        {
            final int position = v.getId();
            // Items from a previous menu are cleared so only this row's choices appear.
            menu.clear();
            relatedVideos.videosCursor.moveToPosition(position);
            
            final String id = relatedVideos.videosCursor.getElementId();
            switch (relatedVideos.videosCursor.getType()) {
                case TVDotComDBConstants.TYPE_VIDEO:
                case TVDotComDBConstants.TYPE_EPISODE: 
                    menu.add(Menu.NONE, CONTEXT_MENU_ID_WATCH, Menu.NONE, R.string.context_watch).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_PLAY, 
                                    id , RhythmStatsGatherer.VIDEO_TAP_ACTION_PLAY, 
                                    "10", 
                                    elementId,
                                    RhythmStatsGatherer.getOrientationDataArgument(DetailsViewController.this.handler.getContext().getResources().getConfiguration()), 
                                    null);
                            // Starts playback from the row at the captured position, using the
                            // same cursor as a short press.
                            TVDotComUtilities.startVideoPlayback(position, handler.getContext(), relatedVideos.videosCursor, isSearchResult);
                            return true;
                        }
                    });
                    
                    menu.add(Menu.NONE, CONTEXT_MENU_ID_DETAILS, Menu.NONE, R.string.context_details).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, RhythmStatsGatherer.PAGE_VIEW_DETAILS_PAGE, id, 
                                    RhythmStatsGatherer.SELECT_FROM_LONG_PRESS,
                                    RhythmStatsGatherer.getOrientationDataArgument(DetailsViewController.this.handler.getContext().getResources().getConfiguration()), 
                                    null, null);
                            // Opens a new details screen for the related element and passes this
                            // screen's search flag on to it.
                            handler.startDetailsView(UiUtilities.buildBasicDetailsAttributes(id, isSearchResult));
                            return true;
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        //holder pattern
        private class ViewHolder {
            /**
             * Holds the widgets of one related-video row, attached to the row with setTag.
             */
            TextView title;
            ImgFromCacheView thumbnail;
            TextView networkAndDuration;
            ImageView listSeparator;
            ImageView fullEp;
            ImageView wifiOnly;
            
            int type;
        }
    }

    /* (non-Javadoc)
     * @see com.qualara.tvdotcom.ui.DetailsViewUtil.DetailsVideoCallback#onVideoClicked(com.qualara.db.bean.VideoClipBean, long)
     */
    public void onVideoClicked(VideoClipBean clipBean, long resumeTime) {
        
        // Only show the overlay if the clip isn't WiFi only or WiFi is connected
        if (!clipBean.isWifiOnly() || TVDotComUtilities.isWifiConnected(handler.getContext())) {
             // The overlay is shown, and the static adOverlayClick flag set, only when the clip is
             // not Wi-Fi only or Wi-Fi is connected.
             handler.overlay();
             TVDotComConstants.adOverlayClick = true;
        }
        // A positive resume time, as passed by resumeVideo, starts playback at that point and
        // records the resume action; zero or a negative value starts from the beginning and
        // records a play.
        if (resumeTime > 0) {
            RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_PLAY, 
                    clipBean.getElementId() , RhythmStatsGatherer.VIDEO_TAP_ACTION_RESUME,
                    RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS, 
                    elementId,
                    RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), 
                    null);
            TVDotComUtilities.startVideoPlayback(clipBean, resumeTime, handler.getContext(), isSearchResult);
        } else {
            RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_VIDEO_PLAY, 
                    clipBean.getElementId() , RhythmStatsGatherer.VIDEO_TAP_ACTION_PLAY,
                    RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS, 
                    elementId,
                    RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), 
                    null);
            TVDotComUtilities.startVideoPlayback(clipBean, handler.getContext(), isSearchResult);
        }
    }

    /* (non-Javadoc)
     * @see com.qualara.tvdotcom.ui.BaseViewController#isContentStatic()
     */
    @Override
    public boolean isContentStatic()
    {
        return false;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The string is built only from elementId, so two details screens for the same element
        // produce the same value.
        return TVDotComUtilities.buildDetailsIDString(elementId);
    }
    
    @Override
    public String getZone() {
        // The parent channel is queried once and then shared with supportsAd.
        if (parentChannel == null) {
            parentChannel = handler.getDatabase().getParentForVideo(elementId);
        }
        // No parent row means no zone, and null is returned.
        if (parentChannel != null && parentChannel.getCount() > 0) {
            parentChannel.moveToFirst();
            return parentChannel.getZone();
        }
        return null;
    }

    @Override
    public boolean supportsAd() 
    {
        // Uses the same lazily opened parent cursor as getZone; with no parent row, ads are
        // reported as unsupported.
        if (parentChannel == null) {
            parentChannel = handler.getDatabase().getParentForVideo(elementId);
        }
        if (parentChannel != null && parentChannel.getCount() > 0) {
            parentChannel.moveToFirst();
            return parentChannel.supportsBanners();
        } 
        return false;
    }
}
