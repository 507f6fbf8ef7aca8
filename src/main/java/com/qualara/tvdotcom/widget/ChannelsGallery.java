package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.qualara.db.SectionBean;
import com.qualara.db.TVDotComDBConstants;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.bean.ChannelBean;
import com.qualara.tvdotcom.TVDotComConstants;

import java.util.ArrayList;
import java.util.HashMap;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.Gallery;

/**
 * Horizontal gallery of channels, one ChannelsSpinnerView per channel. Until the first touch, and
 * while no channel is expanded, items are laid out from the left edge instead of through the base
 * gallery layout.
 */
public class ChannelsGallery extends Gallery {

  /** Callbacks the channels gallery needs from its host. */
  public interface IChannelsContext {
    void reloadFromContentId(String contentId, boolean isFromSpinner);

    void setAdmarvelInterstitial();

    TVDotComDatabase getDatabase();

    Handler getHandler();

    Context getContext();
  }

  /**
   * Spinner adapter listing a channel's shows, with an "All" entry first.
   */
  public static final class SpinnerChoicesAdapter extends ArrayAdapter<SectionBean> implements
      AdapterView.OnItemSelectedListener {

    private ArrayList<SectionBean> shows;
    private String channelAlias;
    private ChannelBean parentChannel;
    private int iChannelType;
    private IChannelsContext context;
    /**
     * Last spinner position chosen for this channel. The gallery adapter reapplies it whenever a
     * view is bound to this adapter.
     */
    private int currentItemSelected = 0;

    private static final int TYPE_UNKNOWN = 0;

    private static final int TYPE_SHOWS = 1;

    private static final int TYPE_CATEGORIES = 2;

    /**
     * Instantiates a new channels spinner adapter.
     *
     * @param iChannel The Channel object that will be the parent for this adapter
     * @param context The IChannelsContext object giving the context
     */
    public SpinnerChoicesAdapter(final ChannelBean iChannel, final IChannelsContext context) {
      super(context.getContext(), android.R.layout.simple_spinner_item);
      this.parentChannel = iChannel;
      this.channelAlias = iChannel.getAlias();
      this.context = context;
      this.shows = iChannel.getShows();
    }

    /**
     * Gets the alias.
     *
     * @return The alias identifying this adapter
     */
    public String getAlias() {
      return this.channelAlias;
    }

    @Override
    public int getCount() {
      // Position 0 is the synthetic "All" entry, so show i sits at position i + 1. A channel with
      // no shows still has a count of 1.
      return this.shows.size() + 1;
    }

    @Override
    public long getItemId(final int position) {
      return position;
    }

    @Override
    public SectionBean getItem(final int position) {
      SectionBean bean;
      // A new bean is built from the parent channel on every call, so changes to the returned
      // "All" bean are not kept.
      if (position == 0) {
        bean = new SectionBean();
        bean.setAlias(this.parentChannel.getAlias());
        bean.setName(this.parentChannel.getName());
        bean.setThumbnailUrl(this.parentChannel.getThumbnailUrl());
        bean.setType(this.parentChannel.getType());
      } else {
        bean = this.shows.get(position - 1);
      }
      return bean;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      TextView v = (TextView) convertView;
      if (null == v) {
        v =
            (TextView) View.inflate(this.context.getContext(),
                android.R.layout.simple_spinner_item, null);
      }
      // Only the lone "All" entry gets the 12 px right padding.
      if (this.getCount() > 1) {
        v.setPadding(0, 0, 0, 0);
      } else {
        // extra right padding when only the "All" entry exists
        v.setPadding(0, 0, 12, 0);
      }
      final String txt = getText(position);
      v.setText(txt);
      v.setTextColor(Color.BLACK);
      v.setEllipsize(TextUtils.TruncateAt.END);
      return v;
    }

    /**
     * This is only reached from getText when the count is above 1, so shows holds at least one
     * element. The first show alone decides the label for the whole channel.
     */
    private void determineType() {
      if (this.getCount() > 0) {
        this.iChannelType = (this.shows.get(0).getType() == TVDotComDBConstants.TYPE_CATEGORY) ? TYPE_CATEGORIES : TYPE_SHOWS;
      }
    }

    private String getText(final int position) {
      String txt;
      if (position == 0) {
        if (this.getCount() > 1) {
          // The type is worked out on first use and then cached, because it never returns to
          // TYPE_UNKNOWN.
          if (this.iChannelType == TYPE_UNKNOWN) {
            determineType();
          }
          if (this.iChannelType == TYPE_CATEGORIES) {
            txt = "All Categories ";
          } else {
            txt = "All Shows ";
          }
        } else {
          txt = "All   ";
        }
      } else {
        txt = this.shows.get(position - 1).getName();
      }
      return txt;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
      final CheckedTextView v =
          (CheckedTextView) super.getDropDownView(position, convertView, parent);
      v.setText(getText(position));
      return v;
    }

    /**
     * Position 0 reloads the whole channel by its alias. Any other position reloads
     * shows.get(position - 1).
     */
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
        final long id) {
      this.currentItemSelected = position;
      String newContentAlias;
      if (position == 0) {
        newContentAlias = this.parentChannel.getAlias();
      } else {
        newContentAlias = this.shows.get(position - 1).getAlias();
      }

      RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_SHOW_DETAIL, 
              newContentAlias, RhythmStatsGatherer.SELECT_FROM_CHANNEL_GALLERY_SPINNER, 
              RhythmStatsGatherer.getOrientationDataArgument(this.context.getContext().getResources().getConfiguration()), null, null);
      this.context.reloadFromContentId(newContentAlias, true);
    }

    public void onNothingSelected(final AdapterView<?> arg0) {
      // unused. Just have to have this empty function to have the interface
      // instantiated.
    }
  }

  /**
   * Adapter for this Gallery. Creates a spinner adapter for each channel and juggles the
   * expanding and collapsing of the channel views.
   */
  public static class ChannelsGalleryAdapter extends BaseAdapter implements
      rhythm.android.widget.AdapterView.OnItemClickListener {
    private ArrayList<ChannelBean> channelsList;

    private ArrayList<SpinnerChoicesAdapter> spinnerAdapters;

    private IChannelsContext context;

    /**
     * Channel position still waiting for its first expansion, or -1 if none. It is used once by
     * getView.
     */
    private int initialSelection;

    private String initialShowAlias;

    private DataSetObserver observer;

    /**
     * -1 means nothing is expanded. ChannelsGallery.onLayout checks for this value.
     */
    int currentlyExpandedPosition = -1;

    View currentlyExpandedView;

    /**
     * Holder for the views in the entire component.
     */
    public static final class ViewHolder {
      public ChannelsSpinnerView channelsSpinnerView;

      public ChannelBean channel;
    }

    /**
     * Default constructor.
     *
     * @param channels A list of ChannelBean to convert each item to a thumbnail
     * @param context The IChannelsContext object giving the context
     */
    public ChannelsGalleryAdapter(final ArrayList<ChannelBean> channels,
        final IChannelsContext context) {
      super();

      this.context = context;
      this.currentlyExpandedPosition = -1;
      this.initialShowAlias = null;
      this.initialSelection = -1;

      this.channelsList = channels;
      resetSpinnerAdapters(context);
    }

    /**
     * Getter for currentlyExpandedPosition.
     * 
     * @return the currentlyExpandedPosition
     */
    public int getCurrentlyExpandedPosition() {
      return this.currentlyExpandedPosition;
    }

    /**
     * Setter for currentlyExpandedPosition.
     * 
     * @param currentlyExpandedPosition the currentlyExpandedPosition to set
     */
    public void setCurrentlyExpandedPosition(final int currentlyExpandedPosition) {
      this.currentlyExpandedPosition = currentlyExpandedPosition;
    }

    /**
     * Getter for currentlyExpandedView.
     * 
     * @return the currentlyExpandedView
     */
    public View getCurrentlyExpandedView() {
      return this.currentlyExpandedView;
    }

    /**
     * Setter for currentlyExpandedView.
     * 
     * @param currentlyExpandedView the currentlyExpandedView to set
     */
    public void setCurrentlyExpandedView(final View currentlyExpandedView) {
      this.currentlyExpandedView = currentlyExpandedView;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
      super.registerDataSetObserver(observer);

      // Only the most recently registered observer is kept.
      this.observer = observer;
    }

    /**
     * Reset spinner adapters.
     *
     * @param context The current context
     */
    synchronized void resetSpinnerAdapters(final IChannelsContext context) {
      final ArrayList<ChannelBean> channels = this.channelsList;
      this.spinnerAdapters = new ArrayList<SpinnerChoicesAdapter>(channels.size());

      for (int i = 0, end = channels.size(); i < end; i++) {
        final ChannelBean channel = channels.get(i);
        final SpinnerChoicesAdapter adapter = new SpinnerChoicesAdapter(channel, context);
        this.spinnerAdapters.add(adapter);
      }
    }

    /**
     * Sets the initial currently expanded position.
     *
     * @param channelAlias The channelAlias to expand
     * @param showAlias The showAlias to expand
     * @return The position to set if channelAlias is found, otherwise -1
     */
    public int setInitialState(final String channelAlias, final String showAlias) {
      // The show alias is stored even when the channel is not found. In that case initialSelection
      // keeps its previous value.
      this.initialShowAlias = showAlias;
      final ArrayList<ChannelBean> channels = this.channelsList;

      for (int i = 0, end = channels.size(); i < end; i++) {
        if (channels.get(i).getAlias().equals(channelAlias)) {
          this.initialSelection = i;
          return this.initialSelection;
        }
      }

      return -1;
    }

    @Override
    public int getCount() {
      return this.channelsList.size();
    }

    @Override
    public ChannelBean getItem(final int position) {
      return this.channelsList.get(position);
    }

    @Override
    public long getItemId(final int position) {
      return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      View retView;

      // Returns an empty placeholder when no spinner adapter exists for the position, for example
      // after close() has cleared the list.
      if (null == this.spinnerAdapters || 0 == this.spinnerAdapters.size()
          || position > this.spinnerAdapters.size() - 1) {
        retView = new View(parent.getContext());
        return retView;
      }
      ViewHolder vh;
      if (null == convertView) {
        final ChannelsSpinnerView channelsSpinnerView = new ChannelsSpinnerView(parent.getContext());
        vh = new ViewHolder();
        vh.channelsSpinnerView = channelsSpinnerView;
        retView = channelsSpinnerView;
        retView.setTag(vh);
      } else {
        vh = (ViewHolder) convertView.getTag();
        retView = convertView;
      }

      final ChannelBean channel = this.channelsList.get(position);
      final String thumbnailUrl = channel.getThumbnailUrl();
      vh.channel = channel;

      vh.channelsSpinnerView.setIconDBCacheType(TVDotComDBConstants.TYPE_CHANNEL);
      vh.channelsSpinnerView.setIconUrl(thumbnailUrl);

      final SpinnerChoicesAdapter adapter = this.spinnerAdapters.get(position);
      // A recycled spinner view may have shown another channel, so the adapter, selection and
      // listener are all rebound here.
      vh.channelsSpinnerView.setAdapter(adapter);
      vh.channelsSpinnerView.setSelection(adapter.currentItemSelected);
      vh.channelsSpinnerView.setOnItemSelectedListener(adapter);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      // expand spinner view if appropriate
      // if it's the initial load
      if (this.initialSelection == position) {
        this.currentlyExpandedPosition = this.initialSelection;
        this.initialSelection = -1;
        vh.channelsSpinnerView.expand();
        this.currentlyExpandedView = retView;

        // select the initial show, if one was given
        if (this.initialShowAlias != null) {
          // find the show that matches the alias, if exists
          final ArrayList<SectionBean> shows = vh.channel.getShows();
          for (int i = 0; i < shows.size(); i++) {
            final SectionBean show = shows.get(i);
            if (show.getAlias().equals(this.initialShowAlias)) {
              // Adds 1 to skip the "All" entry at position 0.
              vh.channelsSpinnerView.setSelection(i + 1);
              break;
            }
          }
          // Cleared even when no show matched, so the lookup is never repeated.
          this.initialShowAlias = null;
        }
      }

      // Every bind sets the expanded or collapsed state explicitly, so a recycled view never keeps
      // the state of its previous channel.
      if (this.currentlyExpandedPosition == position) {
        if (this.currentlyExpandedView == null) {
          this.currentlyExpandedView = retView;
        }
        vh.channelsSpinnerView.expand();
      } else {
        vh.channelsSpinnerView.collapse();
      }

      return retView;
    }

    /**
     * Closes and releases the resources used.
     */
    public void close() {
      this.channelsList.clear();
      synchronized (this.spinnerAdapters) {
        this.spinnerAdapters.clear();
      }
    }

    /**
     * Expands the clicked channel view, collapsing the previously expanded one.
     *
     * @param parent The channels gallery right now
     * @param view The view clicked on
     * @param position The position of the item clicked
     * @param id The id of the item clicked
     */
    public void onItemClick(final rhythm.android.widget.AdapterView<?> parent, final View view,
        final int position, final long id) {

      // if currently expanded and it's not the same view, collapse it
      if (this.currentlyExpandedView != null && this.currentlyExpandedPosition != position) {
        this.context.setAdmarvelInterstitial();
        final ViewHolder vh = (ViewHolder) this.currentlyExpandedView.getTag();
        if (null != vh) {
          vh.channelsSpinnerView.collapse();
        }
      }

      // The expanded state is updated before the new view expands, so getView rebinds agree with
      // the click.
      this.currentlyExpandedPosition = position;
      this.currentlyExpandedView = view;

      // expand it
      final ViewHolder vh = (ViewHolder) view.getTag();
      if (null != vh && null != vh.channelsSpinnerView) {
        vh.channelsSpinnerView.expand(true);
      }

      // report flurry event.
      if (null != vh) {
        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Channel Name", vh.channel.getAlias());
        FlurryAgent.onEvent("Channel Selected", parameters);
        RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_CHANNEL_DETAIL, 
                vh.channel.getElementId(), RhythmStatsGatherer.SELECT_FROM_CHANNEL_GALLERY,
                RhythmStatsGatherer.getOrientationDataArgument(this.context.getContext().getResources().getConfiguration()), null, null);
      }
      ((ChannelsGallery) parent).forceRelayout();
    }

    /**
     * Gets the spinner adapters.
     *
     * @return The list of spinner adapters this object contains.
     */
    public ArrayList<SpinnerChoicesAdapter> getSpinnerAdapters() {
      return this.spinnerAdapters;
    }
  }

  /** Cleared on touch, set again when the list is reset */
  private boolean initialState = true;

  /**
   * Instantiates a new channels gallery.
   *
   * @param context The context this view is being created under
   */
  public ChannelsGallery(final Context context) {
    super(context);
    init();
  }

  /**
   * Instantiates a new channels gallery.
   *
   * @param context The context this view is being created under
   * @param attrs The standard container of attributes for the view
   */
  public ChannelsGallery(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Instantiates a new channels gallery.
   *
   * @param context The context this view is being created under
   * @param attrs The standard container of attributes for the view
   * @param defStyle The default style for this view
   */
  public ChannelsGallery(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Common initialization for this class.
   */
  private void init() {
    // Neither the gallery nor its selected child takes focus.
    setFocusable(false);
    setEnableFocusingOfSelectedChild(false);
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

    // until touched and while nothing is expanded, lay out from the left edge
    if (this.getAdapter() instanceof ChannelsGalleryAdapter) {
      final ChannelsGalleryAdapter adapter = (ChannelsGalleryAdapter) this.getAdapter();

      // Left-aligned layout is used only before any touch and while nothing is expanded. After
      // that, the base Gallery layout takes over.
      if (this.initialState && null != adapter && -1 == adapter.currentlyExpandedPosition) {
          // mInLayout is set around leftLayout the same way the base layout pass uses it.
          this.mInLayout = true;
          leftLayout(0, false);
          this.mInLayout = false;
          return;
      }
    }

    super.onLayout(changed, l, t, r, b);
  }

  /**
   * Force relayout.
   */
  public void forceRelayout() {
    this.mBlockLayoutRequests = false;
    this.requestLayout();
  }

  /**
   * Lays out the items from the left edge, starting with the first position selected.
   */
  private void leftLayout(int delta, boolean animate) {
    // Pending data changes are applied first, so mItemCount is current.
    if (this.mDataChanged) {
      handleDataChanged();
    }

    // Nothing to do
    if (this.mItemCount == 0) {
        // resetList also sets initialState back to true.
        resetList();
        return;
    }

    // Position 0 is always selected and placed at the left edge (x = 0).
    setSelectedPositionInt(0);

    // Views are recycled before detaching so makeAndAddView and fillToGalleryRight can reuse them.
    // Leftovers are cleared after filling.
    recycleAllViews();

    // Clear out old views
    detachAllViewsFromParent();

    this.mRightMost = 0;
    this.mLeftMost = 0;
    this.mFirstPosition = this.mSelectedPosition;

    makeAndAddView(this.mSelectedPosition, 0, 0, true);

    fillToGalleryRight();

    this.mRecycler.clear();
    invalidate();
    checkSelectionChanged();

    this.mDataChanged = false;
    this.mNeedSync = false;
    setNextSelectedPositionInt(this.mSelectedPosition);

    this.updateSelectedItemMetadata();
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Any touch ends the left-aligned initial layout until resetList runs again.
    this.initialState = false;
    return super.onTouchEvent(event);
  }

  @Override
  protected void resetList() {
    this.initialState = true;
    super.resetList();
  }
}
