/*
 * A frame layout that shows a vertical gallery of channel names beside a vertical list of rows,
 * each row a horizontal gallery of clips for one channel, and lets the user pick a clip to play.
 * fetchAllSections hands a shared runnable to the app's background runner; it builds the channel
 * list from the current clip and database lookups and creates both adapters, which opens one
 * cursor per channel. It then posts an updater to the handler, so the adapters are attached on the
 * handler's thread. init must run first, because it creates the handler and finds the child views
 * that layout, touch and fetching use. Every touch is intercepted and fed to a gesture detector,
 * and this class routes down, tap, scroll, fling and long-press to the channel gallery, the row
 * list or the selected row's gallery by hit rectangle and direction. Choices leave through the
 * callback interface, and hide(true) or a refetch closes the per-channel cursors.
 */
package com.qualara.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TVDotComUtilities;
import com.qualara.tvdotcom.ui.MoreViewController;
import com.qualara.tvdotcom.widget.ImgWithOverlay;

import java.util.ArrayList;

import rhythm.android.util.RhythmToast;
import rhythm.android.widget.AdapterView;
import rhythm.android.widget.Gallery;
import rhythm.android.widget.VerticalGallery;

/**
 * Acts as the listener of its own gesture detector, so the gesture methods below receive events
 * only through onTouchEvent.
 */
public class RhythmClipBrowser extends FrameLayout implements GestureDetector.OnGestureListener {
    
    /**
     * This class is a container for channel description
     *
     */
    public class ChannelDefinition {
        /**
         * Used for especial type of clips groups
         * Like Most Popular
         */
        public static final byte SPECIAL_LIST_TYPE = 4;
        /**
         * Generic type for a channel
         */
        public static final byte ALIAS_TYPE = 0;
        /**
         * Used for groups of videos composed by networks
         */
        public static final byte NETWORK_TYPE = 1;
        /**
         * Each type selects one database query in ClipGalleriesListAdapter.setNewChannels; the
         * fetcher in this class creates only FEATURED, MOSTPOPULAR, SEARCH_RESULTS, NETWORK_TYPE,
         * SHOW_TYPE and PLAYLIST_TYPE channels.
         */
        public static final byte SHOW_TYPE = 2;
        public static final byte PLAYLIST_TYPE = 3;
        public static final byte MOSTPOPULAR = 5;
        public static final byte SEARCH_RESULTS = 7;
        public static final byte FEATURED = 6;
        /**
         * Channel name
         */
        final String name;
        /**
         * Element id used to fetch the list 
         */
        final String elementid;
        /**
         * Channel key (itemKey)
         */
        final String key;
        /**
         * Channel type
         */
        final byte type;
        
        /**
         * Set only on the playlist channel; VideoContentAdapter attaches it as the parent of every
         * bean it returns for that row, and it stays null for the other rows.
         */
        VideoClipBean parent;
        
        /**
         * Which of key and elementid is read depends on type: alias, network, special list and
         * featured query by key, while show and playlist query by elementid.
         */
        public ChannelDefinition(byte type, String key, String name, String elementid) {
            this.type = type;
            this.name = name;
            this.elementid = elementid;
            this.key = key;
        }
        
        /**
                         * @return the parent
                         */
        public VideoClipBean getParent() {
            return parent;
        }
        
        /**
                         * @param parent the parent to set
                         */
        public void setParent(VideoClipBean parent) {
            this.parent = parent;
        }
        
        @Override
        public String toString() {
            // For the featured channel built by the fetcher this yields "[ChannelDefinition:type=
            // 6 key= featured name= Featured elementid= null]".
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(this.getClass().getSimpleName()).append(':');
            sb.append("type= ").append(type);
            sb.append(" key= ").append(key);
            sb.append(" name= ").append(name);
            sb.append(" elementid= ").append(elementid);
            sb.append(']');
            return sb.toString();
        }
    }
    
    
    protected static final String LOGTAG = "Rnmd//ClipBrowser";
    protected static final String TAG = RhythmClipBrowser.class.getSimpleName(); 
    
    
    /**
     * Created in init on the calling thread's looper; it carries the posted updater, the error
     * toast, the delayed row selection and the delayed info-button display.
     */
    protected MyHandler handler;
    /**
     * Set through setClipCallback; onTouchEvent and showClipInfo call it without a null check, so
     * it must be set before the browser receives touches.
     */
    protected RhythmClibBrowserCallbacks callback;
    
    private TVDotComApp app;
    
    /**
     * The clip the current galleries were built for; fetchAllSections compares it by reference to
     * skip reloading, bindView uses it to mark the playing thumbnail, and releaseResources clears
     * it so the next fetch always reloads.
     */
    protected VideoClipBean currentlyPlayingClip;
    protected VerticalGallery channelGallery; //names
    protected VerticalGallery clipGalleryList;// list of clip galleries 
    private ImageButton infoButton;
    /**
     * Ensures the channel gallery height is computed only on the first layout pass.
     */
    private boolean isInitialized;
    
    /**
     * Private worker class
     *
     */
    private class Updater implements Runnable {
        /**
         * One shared instance: the fetcher stores the new adapters here and then posts this
         * runnable, so updateGalleries runs on the handler's thread rather than the background
         * thread.
         */
        ChannelsNamesAdapter namesAdapter;
        ClipGalleriesListAdapter listAdapter;
        @Override
        public void run() {
            updateGalleries(namesAdapter, listAdapter);
        }
    }
    
    private final Updater updater = new Updater();
    
    /**
     * Class to load channel definitions and create the adapter
     *
     */
    private class CLipBrowserDataFetcher implements Runnable {
        
        /**
         * Written by fetchAllSections before each run and passed to the row adapter as the
         * starting position of the last row.
         */
        public int contentInitialPositionForLongForm;//not used for a short video
        
        public void run() {
            // Channels are added in a fixed order: Featured, Most Popular, then either Search
            // Results or the clip's network, then its show, then its playlist of parts. The last
            // row is therefore the most specific one, which updateGalleries selects.
            long t = System.currentTimeMillis();
            try {
                ArrayList<ChannelDefinition> channels = new ArrayList<ChannelDefinition>();
                
                //all channels are created and sent to the adapter
                
                //featured
                ChannelDefinition def = new ChannelDefinition(ChannelDefinition.FEATURED,"featured","Featured",null); 
                channels.add(def);
                //most popular
                def = new ChannelDefinition(ChannelDefinition.MOSTPOPULAR,"most_popular","Most Popular",null);
                channels.add(def);
                
                // see if the current video is part of the search results
                VideoClipBean clip = app.getCurrentLink();
                // Assigned here on the background thread; this is the reference fetchAllSections
                // compares against on the next call.
                currentlyPlayingClip = clip;
                
                // Search Results takes precedence; a network row is added only when the network is
                // not null, not the text "null", not "Unknown" in any letter case and not empty.
                if(clip!=null && clip.isFromSearchResults()==true){
                    def = new ChannelDefinition(ChannelDefinition.SEARCH_RESULTS, "", "Search Results", null);
                    channels.add(def);
                }
                else if(clip != null && clip.getNetwork() != null && !"null".equals(clip.getNetwork()) && !"Unknown".equalsIgnoreCase(clip.getNetwork()) && !"".equalsIgnoreCase(clip.getNetwork()))
                {
                    def = new ChannelDefinition(ChannelDefinition.NETWORK_TYPE, clip.getNetwork(), clip.getNetwork(), null);
                    channels.add(def);
                }
                
                // For a content-type clip (a part), the show and playlist lookups use its parent
                // instead of the clip itself.
                VideoClipBean linkBean;
                if(clip.isContentType()) {
                    linkBean = clip.getParent();
                }
                else {
                    linkBean = clip;
                }
                
                CursorWrapperDataElement c = null;
                try {
                    long tt;
                    tt = System.currentTimeMillis();
                    c = app.getDatabase().getParentShowForVideo(linkBean.getElementId());
                    // At most one show row is added, taken from the first row of the lookup.
                    if(c != null && c.getCount() > 0) {
                        if(c.moveToFirst()) {
                            def = new ChannelDefinition(ChannelDefinition.SHOW_TYPE,null,c.getName(),c.getElementId());
                            // Strips the show name from the front of the title,
                            // case-insensitively, and then one leading dash or colon. For example
                            // "My Show - Pilot" under show "My Show" becomes "- Pilot" and then
                            // "Pilot". This renames the bean object itself, so other holders of
                            // that object see the shorter title.
                            if(def.name != null && linkBean.getName()!=null && linkBean.getName().toLowerCase().startsWith(def.name.toLowerCase())) {
                                linkBean.setName(linkBean.getName().substring(def.name.length()).trim());
                                if(linkBean.getName().startsWith("-") || linkBean.getName().startsWith(":")) { 
                                    linkBean.setName(linkBean.getName().substring(1).trim());
                                }
                            }
                            channels.add(def);
                        }
                        
                    }
                    Log.v(TAG,"CLipBrowserDataFetcher.run() getting parent show " + (System.currentTimeMillis()-tt));
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Error getting show details", e);
                }
                finally {
                    // This cursor only served the lookup; the row adapter opens its own cursor for
                    // the show.
                    if(c != null) c.close();
                }
                
                // A playlist row is added only for a full episode with more than one child, so an
                // episode with a single part gets no playlist row. The counting cursor is closed
                // here, and setNewChannels repeats the same children query for the row.
                if(linkBean.isFullEp()) {
                    long tt = System.currentTimeMillis();
                    try {
                        c = app.getDatabase().getCursorForChildren(linkBean.getElementId(), "_id", true);
                        if(c != null && c.getCount()>1) {
                            def = new ChannelDefinition(ChannelDefinition.PLAYLIST_TYPE,null,linkBean.getName(),linkBean.getElementId());
                            def.setParent(linkBean);
                            channels.add(def);
                        }
                    } catch (Throwable e) {
                        Log.e(LOGTAG, "Error getting parts", e);
                    }
                    finally {
                        if(c != null) c.close();
                    }
                    Log.v(TAG,"CLipBrowserDataFetcher.run() time to fetch full ep parts "+ (System.currentTimeMillis()-tt));
                }
                
                // Building the row adapter runs setNewChannels, so all per-channel database
                // queries happen here on the background thread.
                ChannelsNamesAdapter namesAdapter = new ChannelsNamesAdapter(channels);
                ClipGalleriesListAdapter listAdapter = new ClipGalleriesListAdapter(channels, contentInitialPositionForLongForm);
                
                RhythmClipBrowser.this.updater.namesAdapter = namesAdapter;
                RhythmClipBrowser.this.updater.listAdapter = listAdapter;
                
                // Posting moves setAdapter onto the handler's thread instead of this background
                // thread.
                RhythmClipBrowser.this.handler.post(updater);
            }
            catch(Throwable e) {
                // On any failure the toast is shown, and the galleries stay hidden as
                // fetchAllSections left them.
                Log.w(TAG, "Error loading all channels", e);
                RhythmClipBrowser.this.handler.sendEmptyMessage(MyHandler.SHOW_ERROR_CMD);
            }
            Log.v(TAG,"CLipBrowserDataFetcher.run() done "+ (System.currentTimeMillis()-t));
        }
    }
    
    private static void updateClipTitle(TextView text, VideoClipBean link ) {
        // A null link yields an empty title.
        String txt="";
        if(link != null)
            txt = link.getName();
        text.setText(txt);
    }
    
    /**
     * The position is zero-based, so position 0 with count 3 shows "Part 1 of 3".
     */
    private static void updatePartTitle(TextView text, int position, int count ) {
        String txt = "";
        StringBuilder sb = new StringBuilder();
        sb.append("Part ");
        sb.append(position+1);
        sb.append(" of ").append(count);
        txt = sb.toString();
        text.setText(txt);
    }
    
    
    
    /**
     * Stored on each row view of the gallery list; getClipGallery, showClipInfo and the row
     * listeners read the row's horizontal gallery and title through it.
     */
    private class Tag {
        
        Gallery gallery;
        TextView title;
    }
    
    private class MyHandler extends Handler {
        
        static final int POPULATE_NAMES_GALLERY_CMD = 1;
        static final int POPULATE_VIDEO_GALLERY_CMD = 2;
        static final int SHOW_ERROR_CMD = 3;
        static final int SHOW_INFO_BUTTON_CMD = 4;
        private static final int SET_SELECTION_CMD = 5;
        
        
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what; the populate commands expect an adapter in msg.obj, and
            // SET_SELECTION_CMD expects an Integer.
            switch(msg.what) {
            case POPULATE_NAMES_GALLERY_CMD:
                ChannelsNamesAdapter namesAdapter = (ChannelsNamesAdapter)msg.obj;
                if(namesAdapter != null) {
                    channelGallery.setAdapter(namesAdapter);
                    channelGallery.setVisibility(VISIBLE);
                }
                break;
            case POPULATE_VIDEO_GALLERY_CMD:
                ClipGalleriesListAdapter listAdapter = (ClipGalleriesListAdapter)msg.obj;
                if(listAdapter != null) {
                    clipGalleryList.setAdapter(listAdapter);
                    clipGalleryList.setVisibility(VISIBLE);
                    int sellection;
                    // Chooses the row to select from the row count: more than 4 rows gives 4,
                    // exactly 4 gives 3, and anything smaller gives 2. With 3 rows, row 2 is
                    // selected.
                    if(listAdapter.getCount()>4)
                        sellection = 4;
                    else if(listAdapter.getCount()>3)
                        sellection = 3;
                    else
                        sellection = 2;
                    if(sellection >0) {
                        // The index travels boxed in msg.obj and is unboxed at SET_SELECTION_CMD;
                        // the 250 ms delay lets the new adapter's rows be laid out before the
                        // selection is made.
                        msg = obtainMessage(SET_SELECTION_CMD,sellection);
                        sendMessageDelayed(msg,250);
                    }
                }
                break;
            case SHOW_ERROR_CMD:
                RhythmToast.makeCenteredText(getContext(), "Error occured", Toast.LENGTH_LONG).show();
                break;
            case SHOW_INFO_BUTTON_CMD:
                // Posted 100 ms after a touch ends, and removed again by scrollStarted if a new
                // gesture begins first.
                showInfotButton();
                break;
            case SET_SELECTION_CMD:
                Integer i = (Integer)msg.obj;
                clipGalleryList.setSelection(i);
                break;  
            }
        }
    }
    
    public interface RhythmClibBrowserCallbacks{
        /**
         * Called when a new clip is selected
         * @param video
         * @param channel 
         */
        public void onNewClipSelected(VideoClipBean video, ChannelDefinition channel);
        /**
         * Called when a tap inside the row list misses the selected row's gallery.
         */
        public void onClipBrowserClosing();
        /**
         * Called on every ACTION_DOWN the browser receives.
         */
        public void onClipBrowserInteraction();
        
        /**
         * Receives the selected clip of the selected row and that row's view as anchor.
         */
        public void onClipInfoClicked(VideoClipBean currentLink, View anchor);
    }
    
    /**
     * The target chosen on the first scroll of a gesture; later scrolls go straight to it until
     * ACTION_UP or ACTION_CANCEL clears it, so one gesture drives a single gallery.
     */
    private GestureDetector.OnGestureListener currentScrolling;
    
    /**
     * Built with this view as listener when the field is initialized, before any constructor body
     * runs.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(this);
    
    public RhythmClipBrowser(Context context) {
        this(context,null);
    }
    public RhythmClipBrowser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public RhythmClipBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector.setIsLongpressEnabled(true);
    }
    
    /**
     * Finds the next playable clip after the current one in the last gallery
     * (or the one before it for full episodes)
     */
    public VideoClipBean findNextToPlay() {
        // Needs the row adapter's cursor list to match the row count. For a full episode it
        // searches the second-to-last row, where the last row holds the parts; otherwise it
        // searches the last row. If the current clip is not found in that cursor, the search
        // starts from position 0.
        VideoClipBean bean = null;
        VideoClipBean clip = app.getCurrentLink();
        if(clipGalleryList != null) {
            int numChannels = clipGalleryList.getCount();
            CursorWrapperDataElement c = null;
            // Connectivity is checked once, and that result is used for the whole walk.
            boolean wifi = TVDotComUtilities.isWifiConnected(getContext());
            try {
                ClipGalleriesListAdapter adapter = (ClipGalleriesListAdapter)clipGalleryList.getAdapter();
                if(adapter != null && adapter.cursors != null && adapter.cursors.size() == numChannels) {
                    VideoClipBean link;
                    if(clip.isContentType()) {
                        link = clip.getParent();
                    }
                    else {
                        link = clip;
                    }
                    int index;
                    if(link.isFullEp()) {
                        index = numChannels - 2;
                    }
                    else {
                        index = numChannels - 1;
                    }
                    c = adapter.cursors.get(index);
                    
                    //locate the current clip in the cursor
                    int position = 0;
                    int end = c.getCount();
                    for(int i=0; i<end; i++) {
                        c.moveToPosition(i);
                        VideoClipBean candidate = VideoClipBean.populateFromCursor(c);
                        if(candidate.getElementId().equals(link.getElementId())) {
                            position = i;
                            break;
                        }
                    }
                    
                    // Only rows 0 to 3 are searched; any other index returns null.
                    switch(index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        int i;
                        if(position < c.getCount()-1) {
                            i = position+1;
                        }
                        else {
                            i = 0;
                        }
                        //walk the cursor circularly, skipping clips that can't be played now
                        while(i != position) {
                            c.moveToPosition(i);
                            // Skips a clip if it is wifi-only while wifi is off, or if its type is
                            // not 2; because of operator precedence the type test applies whatever
                            // the connection.
                            if(!wifi && c.isWifiOnly() || c.getType() != 2) {
                                if(i+1 == c.getCount()) {
                                    i = 0;
                                }
                                else {
                                    i++;
                                }
                                continue;
                            }
                            bean = VideoClipBean.populateFromCursor(c);
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and leaves the result null.
                Log.e(TAG, "error finding next clip to play", e);
            }
        }
        return bean;
    }
    
    /**
     * A fresh instance is created for a row each time ClipGalleriesListAdapter.getView binds it,
     * wrapping that row's shared cursor.
     */
    public class VideoContentAdapter extends CursorAdapter { 
        
        /**
         * Reused buffer for the part label, cleared before and after each use.
         */
        StringBuilder sb = new StringBuilder();
        private final VideoClipBean parent;   

        
        /**
         * The parent argument is the channel's parent, which is non-null only for the playlist
         * row.
         */
        public VideoContentAdapter(Context context, CursorWrapperDataElement c, VideoClipBean parent) { 
            super(context, c); 
            this.parent = parent;
        } 

        private class ViewHolder {
            ImgWithOverlay img;
            ImageView full_ep;
        } 

          
        @Override 
        public void bindView(View view, Context context, Cursor cursor) {

            // The holder was attached in newView, so every view reaching bindView came from
            // newView.
            final ViewHolder tag = (ViewHolder)view.getTag();
            CursorWrapperDataElement c = (CursorWrapperDataElement)cursor;
            

          // A thumbnail counts as now playing when its element id matches the current clip or that
          // clip's parent. While a part plays, its full episode is therefore marked in the other
          // rows.
          boolean bNowPlaying = false;
          if(currentlyPlayingClip!=null) {
            
              bNowPlaying = currentlyPlayingClip.getElementId().equals(c.getElementId());
              if(bNowPlaying==false) {
                if(currentlyPlayingClip.getParent()!=null) {
                  if(currentlyPlayingClip.getParent().getElementId().equals(c.getElementId())) {
                      bNowPlaying = true;
                  }
                }
              }
          }
          
          
            // A full episode that is not wifi-only passes false for both flags and shows the
            // separate full-episode icon; every other clip passes its own full-episode and
            // wifi-only flags to the image and hides that icon.
            if(c.isFullEp() && c.isWifiOnly()== false )
              {

                tag.img.recycle(c.getThumbnailURL(), false, false, bNowPlaying); 
                tag.full_ep.setVisibility(View.VISIBLE);
              } else {
            
                tag.img.recycle(c.getThumbnailURL(),  c.isFullEp(),  c.isWifiOnly(), bNowPlaying); 
                tag.full_ep.setVisibility(View.GONE);
            }
            //content parts get an "x of y" label
            if(c.getType()==7) {
                sb.setLength(0);
                // Cursor position 0 of 3 gives "1 of 3".
                sb.append(cursor.getPosition()+1).append(" of ").append(cursor.getCount());
                tag.img.setLabelText(sb.toString());
                sb.setLength(0);
            }

        } 

          
        @Override 
        public VideoClipBean getItem(int position) { 
            // Moves the row's shared cursor to the position before reading it. A content-type bean
            // has its element id replaced by the position as text, so position 2 gets "2".
            CursorWrapperDataElement cursor = (CursorWrapperDataElement)this.getCursor();
            cursor.moveToPosition(position);
            VideoClipBean bean =VideoClipBean.populateFromCursor(cursor);
            if(bean.isContentType()) {
                bean.setElementId(""+position);
            }
            bean.setParent(parent);
            return bean;
        } 
            
        @Override 
        public View newView(Context context, Cursor cursor, ViewGroup parent) { 
            // The holder caches both child views so bindView avoids lookups.
            View v = View.inflate(context, R.layout.clipbrowser_gallery_imagelayout, null);
            ViewHolder vh = new ViewHolder();
            vh.img = (ImgWithOverlay) v.findViewById(R.id.clip_gallery_image);
            vh.full_ep = (ImageView) v.findViewById(R.id.img_full_ep);
            vh.img.setBackgroundResource(R.drawable.clip_browser_clip_background);
            v.setTag(vh);
            return v; 
        } 
    }
    
    
    /**
     * Keeps channels and cursors as parallel lists indexed by row; getView, close and the swap in
     * setNewChannels synchronize on this adapter.
     */
    private class ClipGalleriesListAdapter extends BaseAdapter {
        ArrayList<ChannelDefinition> channels;
        ArrayList<CursorWrapperDataElement> cursors;
        /**
         * Start position for the last row's gallery; getView applies it once and then sets it to
         * -1.
         */
        private int initialFocusSelection;
        private boolean isClosed;

        protected ClipGalleriesListAdapter(ArrayList<ChannelDefinition> channels, int contentInitialPositionForLongForm) {
            initialFocusSelection = 0;
            this.isClosed = false;
            setNewChannels(channels, contentInitialPositionForLongForm);
        }
        
        /**
         * Closes every cursor and empties both lists, so getCount becomes 0; isClosed then stops
         * getView from binding cursors.
         */
        public synchronized void close()
        {
            Log.v(LOGTAG, "closing cursors");
            int end = cursors.size();
            for(int i=0; i<end; i++) {
                cursors.get(i).close();
            }
            cursors.clear();
            channels.clear();
            isClosed = true;
        }
        
        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public ChannelDefinition getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public synchronized View getView(final int position, View convertView, ViewGroup parent) {
            
            final Tag fTag;
            final LinearLayout ll;
            if(convertView == null) {
                /**
                 * VIEW BASED ON MANUALLY CREATING VIEW BASED ON XML
                 */
                fTag = new Tag();
                ll = (LinearLayout)View.inflate(getContext(), R.layout.horizontal_gallery_item, null);
                // Each row is as tall as the list itself, so exactly one row fills the view at a
                // time.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,parent.getHeight());
                ll.setLayoutParams(params);
                
                fTag.gallery = (Gallery)ll.findViewById(R.id.clip_horizontal_gallery);
                fTag.gallery.setSpacing(0);
                fTag.gallery.enableChildDrawingOrder(true);
                fTag.gallery.setGravity(Gravity.CENTER_VERTICAL);
                fTag.title = (TextView)ll.findViewById(R.id.clip_title);
                
                ll.setTag(fTag);
                
                fTag.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View v, int pos, long id) {
                        // The shared click counter debounces clicks. Only the first click acts,
                        // and the Delay task resets the counter about a second later; every click
                        // still hides the browser.
                        MoreViewController.clickCount++;
                        hide(false);
                        if(MoreViewController.clickCount == 1) {
                            Delay delay = new Delay();
                            delay.execute("");
                            if(callback!=null) {
                                // The channel is read from the channel gallery rather than this
                                // row; the list's selection listener in init keeps the two on the
                                // same index.
                                ChannelDefinition channel = (ChannelDefinition)channelGallery.getSelectedItem();
                                VideoContentAdapter adapter = (VideoContentAdapter)fTag.gallery.getAdapter();
                                // If the row's cursor was closed, the click selects nothing.
                                if(adapter.getCursor().isClosed()== false) {
                                    VideoClipBean bean = adapter.getItem(pos);
                                    if(channel.type == ChannelDefinition.SEARCH_RESULTS) {
                                        bean.setFromSearchResults(true);
                                    }
                                    boolean wifigood = true;
                                    // A wifi-only clip without wifi shows a toast instead of
                                    // reaching the callback.
                                    if(bean.isWifiOnly()) {   
                                        if(TVDotComUtilities.isWifiConnected(getContext())==false) {
                                            wifigood=false;
                                            RhythmToast.makeCenteredText(getContext(), R.string.wifi_only_perm_fail, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                     
                                    if(wifigood) {
                                        callback.onNewClipSelected(bean, channel);
                                    }
                                }
                            }
                        }
                    }       
                });
                
                fTag.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Regular clips show their name under the row, and content parts show
                        // "Part n of m".
                        VideoClipBean bean = (VideoClipBean)parent.getItemAtPosition(position);
                        if(!bean.isContentType()){
                            updateClipTitle(fTag.title, bean);
                        }
                        else{
                            updatePartTitle(fTag.title, position, parent.getCount());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        updateClipTitle(fTag.title, null);   
                    } 
                }); 
            }
            else {
                ll = (LinearLayout)convertView;
                fTag = (Tag)ll.getTag();
            }
            
            /**
             * BINDING DATA TO THE VIEW
             */
            
            
            //Obtain cursor for this channel
            CursorWrapperDataElement cursor = cursors.get(position);
           
           if(isClosed==false)   {
              if(cursor.isClosed()==false) { 
                fTag.gallery.setTag(channels.get(position).name);
                // A new content adapter is built every time the row is bound, including recycled
                // rows, so the row always reflects the cursor for its position.
                VideoContentAdapter a = new VideoContentAdapter(getContext(),cursor, channels.get(position).getParent());
                fTag.gallery.setAdapter(a);
                // The initial selection goes only to the last row and only on its first binding.
                if(position==channels.size()-1 && initialFocusSelection>-1) {
                    fTag.gallery.setSelection(initialFocusSelection);
                    initialFocusSelection = -1;
                }
              }
            }
            
            
            
            // The info button becomes visible whenever a row is bound.
            RhythmClipBrowser.this.showInfotButton();
            return ll;
        }
        



        /**
         * Runs on the calling thread, here the background fetcher through the constructor, and
         * opens one cursor per channel. A type with no matching case, or a special list whose key
         * is not "POPULAR", stores a null cursor for that row.
         */
        public void setNewChannels(ArrayList<ChannelDefinition> chs, int contentInitialPositionForLongForm) {
            long t = System.currentTimeMillis();
            TVDotComApp app = (TVDotComApp)getContext().getApplicationContext();
            TVDotComDatabase db = app.getDatabase();
            ArrayList<CursorWrapperDataElement> cursors = new ArrayList<CursorWrapperDataElement>(chs.size());
            
            int i;
            for(i=0;i<chs.size();i++) {
                ChannelDefinition channel = chs.get(i);
                CursorWrapperDataElement c = null;
                switch(channel.type) {
                case ChannelDefinition.ALIAS_TYPE:
                    c = db.getBlockingCursorForChildren(channel.key, "pubdate", false);
                    break;
                case ChannelDefinition.NETWORK_TYPE:
                    c = db.getVideosForNetwork(channel.key);
                    break;
                case ChannelDefinition.SHOW_TYPE:
                    c = db.getCursorForVideos(channel.elementid, "pubdate", false);
                    break;
                case ChannelDefinition.PLAYLIST_TYPE:
                    c = db.getCursorForChildren(channel.elementid, "_id", true);
                    break;
                case ChannelDefinition.SPECIAL_LIST_TYPE:
                    if("POPULAR".equals(channel.key))
                        c = db.getCursorForMostPopular();
                    break;
                case ChannelDefinition.MOSTPOPULAR:
                    c = db.getCursorForMostPopular();
                    break;
                case ChannelDefinition.FEATURED:
                    c = db.getBlockingCursorForChildren(channel.key, "sect_vid._id", true);
                    break;
                case ChannelDefinition.SEARCH_RESULTS:
                    c = db.getCurrentSearchResults();
                    break;
                }
                
                if(c!=null) {
                    long tt = System.currentTimeMillis();
                    // getCount is called here so that the query's cost is paid and logged during
                    // the fetch rather than on first display.
                    int count = c.getCount();
                    Log.v(TAG,"ClipGalleriesListAdapter.setNewChannels() name "+channel.name+" time for getCount "+(System.currentTimeMillis()-tt)+" count "+count  );
                }
                cursors.add(c);
            }
            
            // The last row is the most specific channel, and the playing clip is located in it.
            CursorWrapperDataElement latestCursor = cursors.get(cursors.size()-1);
            
            int nowPlaingPosition = 0;
            VideoClipBean clip = app.getCurrentLink();
            
            // A long-form start position is used when it is at least 0 and the clip is a part or a
            // full episode. Otherwise the last row is searched by element id, and row 0 is the
            // fallback if the clip is not found.
            if(contentInitialPositionForLongForm>=0 && (clip.isContentType() || clip.isFullEp()) ) {
                nowPlaingPosition = contentInitialPositionForLongForm;
            }
            else {
                long tt = System.currentTimeMillis();
                int end = latestCursor.getCount();
                for(i=0; i<end;i++) {
                    latestCursor.moveToPosition(i);
                    if(clip.getElementId().equals(latestCursor.getElementId())) {
                        nowPlaingPosition = i;
                        break;
                    }
                }
                Log.v(TAG,"ClipGalleriesListAdapter.setNewChannels() time to find noePlaying  "+(System.currentTimeMillis()-tt));
            }
            
            // Publishes the new lists under the same lock as getView and close, so neither sees a
            // half-swapped pair.
            synchronized (this) {
                this.channels = chs;
                this.cursors = cursors;
                this.initialFocusSelection = nowPlaingPosition;
            }
            this.notifyDataSetInvalidated();
            Log.v(TAG,"ClipGalleriesListAdapter.setNewChannels() end "+(System.currentTimeMillis()-t));
        }
        
    }
    
    
    
    private class ChannelsNamesAdapter extends BaseAdapter {
        private ArrayList<ChannelDefinition> channels;
        
        public ChannelsNamesAdapter(ArrayList<ChannelDefinition> s) {
            // A null list becomes an empty one, so getCount never dereferences null.
            setNewChannels(s);
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public ChannelDefinition getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txt;
            if(convertView != null){
                txt = (TextView)convertView;
            }
            else {
                txt = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.clip_browser_channel_view, null);
                txt.setBackgroundResource(R.drawable.cb_channel_name);
                ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
                txt.setLayoutParams(params);
            }
            if(position< channels.size()) {
                ChannelDefinition e = channels.get(position);
               
                txt.setText(e.name);
            }
            return txt;
        }

        public synchronized void setNewChannels(ArrayList<ChannelDefinition> s) {
            if(s == null){
                this.channels = new ArrayList<ChannelDefinition>(0);
            }
            else {
                this.channels = s;
            }
            notifyDataSetChanged();
        }
    }

    public void init() { 
        // The handler binds to the looper of the thread calling init; the child views must already
        // be inflated for findViewById to return them.
        handler = new MyHandler();  
        ImageButton info = (ImageButton)findViewById(R.id.info_button); 
        infoButton = info;       
        app = (TVDotComApp)info.getContext().getApplicationContext();
        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showClipInfo();
            }
        });
        
        channelGallery = (VerticalGallery)findViewById(R.id.channels_gallery);
        clipGalleryList = (VerticalGallery)findViewById(R.id.clips_gallery_list);
        // Names and rows come from the same channel list, so the tapped name's index is also its
        // row in the gallery list.
        channelGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //chanelGallery sent the message.. so the only way to make it here is if parent is channelGallery
                parent.setSelection(position);
                clipGalleryList.smoothScrollToItem(position);
            }   
        });

        clipGalleryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selection is set only when it differs, so updates do not repeat
                    // needlessly.
                    if(channelGallery.getSelectedItemPosition() != position) {
                        channelGallery.setSelection(position);
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } 
        });
        
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Hit-tests the channel gallery first, then the row list. Inside the list, the selected
        // row's gallery also gets the event after the event is shifted vertically in place. The
        // result is true if either list or gallery accepts it.
        boolean rx = false;
        Rect hr = new Rect();
        channelGallery.getHitRect(hr);
        if(hr.contains((int)e.getX(), (int)e.getY())) {
            rx = channelGallery.onDown(e);
        }
        else {
            hr = new Rect();
            clipGalleryList.getHitRect(hr);
            if(hr.contains((int)e.getX(), (int)e.getY())) {
                rx = clipGalleryList.onDown(e);
                boolean ry = false;
                Gallery g = getClipGallery();
                hr = new Rect();
                if(g!=null) {
                    g.getHitRect(hr);
                    adjustMotionEventVertically(e, g);
                    if(hr.contains((int)e.getX(), (int)e.getY())) {
                        ry = g.onDown(e);
                    }
                }
                rx = rx || ry;
            }
        }
        return rx;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The dominant axis picks the target. For example, velocityX -900 and velocityY 200 flings
        // the selected row's gallery, while a larger vertical speed flings the row list.
        boolean rx = false;
        float vX = Math.abs(velocityX);
        float vY = Math.abs(velocityY);
        scrollStarted();
        if(vX > vY) {
            Gallery g = getClipGallery();
            if(g!=null) {
                rx = g.onFling(e1, e2, velocityX, velocityY);
            }
        }
        else {
            rx = clipGalleryList.onFling(e1, e2, velocityX, velocityY);
        }
        return rx;
    }
    
    
    
    /**
     * Returns null when the row list has no selected row.
     */
    private Gallery getClipGallery() {
        View v = clipGalleryList.getSelectedView();
        Gallery gallery = null;
        if(v != null) {
            Tag g = (Tag)v.getTag();
            gallery = g.gallery;
        }
        return gallery;
    }
    
    private void adjustMotionEventVertically(MotionEvent e,Gallery g) {
        // Shifts the event in place by the gallery's bottom minus the selected row's bottom; a
        // gallery bottom of 180 in a row ending at 600 moves y by -420.
        View v = clipGalleryList.getSelectedView();
        int vB = v.getBottom();
        e.offsetLocation(0, g.getBottom()-vB);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is taken from the children, so all gestures pass through onTouchEvent and
        // the detector.
        return true;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        long t = System.currentTimeMillis();
        // On the first pass the channel gallery is given the full height minus the thumbnail
        // height minus 30; for example, 600 and 150 give 420.
        super.onLayout(changed, left, top, right, bottom);
            
        if(isInitialized == false) {
            isInitialized=true;
            ViewGroup.LayoutParams layoutParams = channelGallery.getLayoutParams();
            layoutParams.height= (int) (getHeight()- TVDotComApp.THUMBNAIL_HEIGHT - 30);
        }
                    
        // The info button is shifted after each layout pass, on top of the position super.onLayout
        // just gave it; a thumbnail width of 200 gives 200*1.2/2-20 = 100 pixels to the right and
        // 5 down.
        int xoffset = (int) (TVDotComApp.THUMBNAIL_WIDTH*1.2f/2 - 20);
        infoButton.offsetLeftAndRight(xoffset);
        infoButton.offsetTopAndBottom(5);
        Log.v(TAG,"RhythmClipBrowser.onLayout() "+(System.currentTimeMillis()-t));
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        // A long press is sent to both galleries and to the selected row's gallery, with no hit
        // test.
        channelGallery.onLongPress(e);
        clipGalleryList.onLongPress(e);
        Gallery g = getClipGallery();
        if(g!=null) {
            g.onLongPress(e);
        }
    }

    /**
     * Will intercept every scroll
     * Route the scroll to the apropiate element
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // On the first scroll, a larger horizontal than vertical move picks the selected row's
        // gallery; for example dX 40 and dY 10 picks the row, while a vertical move or no selected
        // row picks the row list.
        boolean rx = false;
        if(currentScrolling!=null) {
                rx = currentScrolling.onScroll(e1, e2, distanceX, distanceY);
        }
        else if(e1 != null && e2 != null){  //first scroll

            scrollStarted();

            float dX = Math.abs(e2.getX()-e1.getX());
            float dY = Math.abs(e2.getY()-e1.getY());

            
            Gallery g = getClipGallery();
            if(dX > dY && g !=null) {
                currentScrolling = g;
            }
            else {
                currentScrolling = clipGalleryList;
            }
            rx = currentScrolling.onScroll(e1, e2, distanceX, distanceY);
        }
        return rx;
    }
    
    private void scrollStarted() {
        // Removing pending show messages keeps the info button hidden for the whole gesture; it
        // reappears only after the gesture ends.
        handler.removeMessages(MyHandler.SHOW_INFO_BUTTON_CMD);
        hideInfoButton();
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    /**
     * Routes a single tap to the element under it
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Checks the info button first, then the channel gallery, then the row list. A tap in the
        // row list that the selected row's gallery does not accept closes the browser through the
        // callback.
        boolean rx = false;
        Rect r = new Rect();
        infoButton.getHitRect(r);
        if(r.contains((int)e.getX(),(int)e.getY())) {
            rx = infoButton.performClick();
        }
        else {
            r = new Rect();
            channelGallery.getHitRect(r);
            if(r.contains((int)e.getX(), (int)e.getY())) {
                rx = channelGallery.onSingleTapUp(e);
            }
            else {
                r = new Rect();
                clipGalleryList.getHitRect(r);
                if(r.contains((int)e.getX(), (int)e.getY())) {
                    rx = clipGalleryList.onSingleTapUp(e);
                    boolean ry = false;
                    Gallery g = getClipGallery();
                    r = new Rect();
                    if(g!=null) {
                        g.getHitRect(r);
                        adjustMotionEventVertically(e, g);
                        if(r.contains((int)e.getX(), (int)e.getY())) {
                            ry = g.onSingleTapUp(e);
                        }
                    }
                    if(ry == false) {
                        hideFromTouch();
                    }
                    rx = rx || ry;
                }
            }
        }
        return rx;
    }
    
    
    
    private void hideFromTouch(){
        if(callback!=null) {
            callback.onClipBrowserClosing();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector runs first, so gesture callbacks see the event before the up and cancel
        // cleanup below.
        boolean retValue = mGestureDetector.onTouchEvent(ev);

        int action = ev.getAction();

        if(action == MotionEvent.ACTION_DOWN){
            callback.onClipBrowserInteraction();
        }
        else if(action == MotionEvent.ACTION_UP) {
            // Clears the scroll lock, lets each gallery finish its motion and schedules the info
            // button 100 ms later if any rows exist.
            currentScrolling = null;
            clipGalleryList.onUp();
            channelGallery.onUp();
            Gallery g =  getClipGallery();
            if(g!=null) {
                g.onUp();
            }
            if(clipGalleryList.getCount()>0) {
                handler.sendEmptyMessageDelayed(MyHandler.SHOW_INFO_BUTTON_CMD, 100);
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            currentScrolling = null;
            clipGalleryList.onCancel();
            channelGallery.onCancel();
            Gallery g =  getClipGallery();
            if(g!=null) {
                g.onCancel();
            }
            if(clipGalleryList.getCount()>0) {
                handler.sendEmptyMessageDelayed(MyHandler.SHOW_INFO_BUTTON_CMD, 100);
            }
        }
        return retValue?true:false;
    }
    
    private void releaseResources(){
        // Detaching the adapters before closing means the views no longer bind from the cursors
        // being closed; any error while closing is ignored.
        this.currentlyPlayingClip = null;
        channelGallery.setAdapter(null);
        
        ClipGalleriesListAdapter adapter = (ClipGalleriesListAdapter)clipGalleryList.getAdapter();
        clipGalleryList.setAdapter(null);
        if(adapter!=null) {
            try {
                adapter.close();
            } catch (Throwable e) {

            }
        }
    }
    
    /**
     * Called from app or other outside class
     */
    public void show(){
        // With no rows loaded, the info button stays hidden.
        setVisibility(VISIBLE);
        
        
        
        if(clipGalleryList.getCount() == 0) {
            hideInfoButton();
        }
    }
    
    /**
     * Runs on the AsyncTask background thread and resets the shared click counter about one second
     * after the first click.
     */
    class Delay extends AsyncTask <String, String, String>
    {
        @Override
        protected String doInBackground(String... params) {
            try
            {
                Thread.sleep(1000);
                MoreViewController.clickCount=0;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Hides the browser, optionally releasing its resources
     * @param resourceForClose
     */
    public void hide(boolean resourceForClose){
        // Passing true also releases the cursors, so the next fetchAllSections reloads.
        setVisibility(GONE);
        if(resourceForClose) {
            releaseResources();
        }
    }
    
    /**
     * Executes background task to fetch data structure
     */
    public void fetchAllSections(int contentInitialPositionForLongForm){
        //If it's already loaded dont load it again
        if(app.getCurrentLink() != currentlyPlayingClip) {
            
            releaseResources();
            channelGallery.setVisibility(GONE);
            clipGalleryList.setVisibility(GONE);
            channelGallery.setAdapter(null);
            clipGalleryList.setAdapter(null);
            // The position is written before the runnable is handed to the background runner,
            // which reads it when it builds the row adapter.
            clipBrowserDataFetcher.contentInitialPositionForLongForm = contentInitialPositionForLongForm;
            app.runInTheBackground(clipBrowserDataFetcher);
        }
        
    }
    
    public void setClipCallback(RhythmClibBrowserCallbacks callback) {
        this.callback = callback;
    }
    
    /**
     * One instance is reused for every fetch.
     */
    private final CLipBrowserDataFetcher clipBrowserDataFetcher = new CLipBrowserDataFetcher();
    
    /**
     * Show the information box
     */
    protected void showClipInfo() {
        if(clipGalleryList!=null ) {
            // Asks the selected row's gallery for its selected clip and passes it, with the row
            // view as anchor, to the callback.
            View v = clipGalleryList.getSelectedView();
            Tag t = (Tag)v.getTag();         
            if(t!=null) {
                VideoClipBean bean = (VideoClipBean)t.gallery.getSelectedItem();
                callback.onClipInfoClicked(bean,v);
            }
        }
    }
    
    protected void showInfotButton() {
        if(infoButton.getVisibility() != VISIBLE)
            infoButton.setVisibility(VISIBLE);
    }
    
    protected void hideInfoButton(){
        // INVISIBLE keeps the button's space in the layout, so showing it again does not shift
        // other views.
        infoButton.setVisibility(INVISIBLE);
    }
    
    /**
     * Called from the handler when the channels are fetched 
     * @param namesAdapter
     * @param listAdapter
     */
    public void updateGalleries(ChannelsNamesAdapter namesAdapter, ClipGalleriesListAdapter listAdapter){
        // Selecting the last row puts the most specific channel in view, and the list's selection
        // listener moves the channel names to match.
        channelGallery.setAdapter(namesAdapter );
        clipGalleryList.setAdapter(listAdapter);
        clipGalleryList.setSelection(listAdapter.getCount()-1);
        clipGalleryList.setVisibility(VISIBLE);
        channelGallery.setVisibility(VISIBLE);
    }
}
