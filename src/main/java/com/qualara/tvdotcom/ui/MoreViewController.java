/*
 * Shows a fixed "More" menu and turns a tap into a page-view stat followed by a view switch
 * through the handler or an activity launch. _performInit sets the debug flag and buildType, and
 * both createNewView and onItemClick read them. The static clickCount and showContent act as a
 * shared gate, so only one tap is acted on until they are reset after 800 ms or when an activity
 * is started.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.qualara.tvdotcom.MainActivity;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.SendFeedbackActivity;
import com.qualara.tvdotcom.TVDotComConstants;

import rhythm.android.stats.RhythmStatsGatherer;

public class MoreViewController extends BaseViewController implements AdapterView.OnItemClickListener {
	/**
	 * Static, so it is shared by every instance. It counts taps since the last reset, and only the
	 * tap that brings it to 1 is handled.
	 */
	public static int clickCount = 0;
	/**
	 * False from a handled tap until the delayed reset.
	 */
	public static boolean showContent = true;
	
	
	/**
	 * Each array's order must match the position cases in onItemClick. Adding or reordering an
	 * entry means changing both the array and the matching switch.
	 */
	private static final String[] MORE_OPTS = { "TV.com Relay", "Channels", "Share This App", "Send Feedback", "About" };
	private static final String[] MORE_OPTS_AMAZON = { "TV.com Relay", "Channels", "Send Feedback", "About" };
	private static final String[] MORE_OPTS_DEBUG_AMAZON = { "TV.com Relay", "Channels", "Send Feedback", "About", "Debug"  };
	private static final String[] MORE_OPTS_DEBUG = { "TV.com Relay", "Channels", "Share This App", "Send Feedback", "About", "Debug" };
		
	private boolean bDebugModeOn;
	private String buildType;
	@Override
	protected void _performInit() {
		try {
			Activity ctx = handler.getContext();
			ApplicationInfo appinfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			// A debuggable build adds the "Debug" entry, which is always last.
			bDebugModeOn = ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			buildType = "android";
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	}
	
	@Override
	protected void _performRelease() {
	}
	
	@Override
	public void hide() {
		super.hide();
	}
	
	
	public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
		// Short-circuit evaluation skips the increment when the handler is null or back was
		// pressed. Two taps within 800 ms give clickCount 1 and then 2, so the second tap is
		// ignored.
		if(handler != null && !MainActivity.backPressed && ++clickCount == 1){
			showContent=false;
			Activity ctx = handler.getContext();
			// Any other build type uses the second switch, which places "Share This App" at
			// position 2 and shifts the later entries by one.
			if(buildType.equalsIgnoreCase("Amazon")) {
				switch(position) {
					case 0:
						gotoRelay();
						break;
					case 1:
						gotoChannels();
						break;					
					case 2:
						gotoFeedBack(ctx);
						break;
					case 3:
						gotoAboutPage();
						break;
					case 4:
						handler.startDebugView();
						break;
				}
			} else {
				switch(position) {
					case 0:
						gotoRelay();
						break;
					case 1:
						gotoChannels();
						break;
					case 2:
						gotoShareApp(ctx);
						break;
					case 3:
						gotoFeedBack(ctx);
						break;
					case 4:
						gotoAboutPage();
						break;
					case 5:
						handler.startDebugView();
						break;					
				}
			}
			// re-enable clicks after a short delay to ignore repeated taps
			v.postDelayed(new Runnable() {
				public void run() {
					showContent=true;
					clickCount = 0;
				}
			}, 800);
		}
	}
	
	public void gotoRelay() {
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_RELAY, TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
				RhythmStatsGatherer.SELECT_FROM_MORE, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
		handler.startRelayView();				


	}
	
	public void gotoSearch() {
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_SEARCH, TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
				RhythmStatsGatherer.SELECT_FROM_MORE, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
		// Records a search page view and opens the list view with search attributes.
		handler.startListView(UiUtilities.buildSearchAttributes(), true);
	}
	
	public void gotoChannels() {
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_ALL_CHANNELS, TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
				RhythmStatsGatherer.SELECT_FROM_MORE, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
		handler.startAllChannelsView();				
	}
	
	public void gotoShareApp(Activity ctx) {
	    Intent i = new Intent(android.content.Intent.ACTION_SEND); 
	    i.setType("text/plain");   
	    // NEW_TASK lets the chooser start as a new task.
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.putExtra(android.content.Intent.EXTRA_TEXT, "Download the TV.com App from your Android device here: \nhttps://market.android.com/details?id=com.qualara.tvdotcom"); 
	    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out the TV.com App");
	    FlurryAgent.onEvent("Share App");
	    Intent start = Intent.createChooser(i, ctx.getText(R.string.select_activity_to_share)); 
	    ctx.startActivityForResult(start, TVDotComConstants.SHARE_REQUEST_ID);
	    // Resets at once because the user leaves for another activity. The delayed reset posted by
	    // onItemClick still runs afterwards.
	    clickCount = 0;
	}
			
	public void gotoFeedBack(Activity ctx) {
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_SEND_FEEDBACK, TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
				RhythmStatsGatherer.SELECT_FROM_MORE, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
		Intent i = new Intent(ctx, SendFeedbackActivity.class);
		ctx.startActivityForResult(i, TVDotComConstants.SEND_FEEDBACK_REQUEST_ID);
		// Resets at once for the same reason as the share action.
		clickCount = 0;
	}
	
	public void gotoAboutPage() {
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, TVDotComConstants.PAGE_VIEW_ABOUT, TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
				RhythmStatsGatherer.SELECT_FROM_MORE, RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources().getConfiguration()), null, null);
		handler.startAboutView();
	}
	
	@Override
	protected void refreshData() {
		
	}

	@Override
	protected void createNewView(Configuration newConfig) {
		if (handler != null) { 
			Activity ctx = handler.getContext();
			View v = View.inflate(ctx, R.layout.more, null);
			setContentView(v);
			FlurryAgent.onPageView();
			ListView list = (ListView) v.findViewById(R.id.more_list);
			list.setOnItemClickListener(this);
			// The debug flag picks the list with the "Debug" entry, and the build type picks which
			// share variant is used.
			String[] list_items = bDebugModeOn ? (buildType.equalsIgnoreCase("Amazon") ? MORE_OPTS_DEBUG_AMAZON : MORE_OPTS_DEBUG) : (buildType.equalsIgnoreCase("Amazon") ? MORE_OPTS_AMAZON : MORE_OPTS);
			list.setAdapter(new ArrayAdapter<String>(ctx, R.layout.more_list_item, list_items) {
				@Override
				public View getView(int pos, View old, ViewGroup parent) {
					View v = super.getView(pos, old, parent);
					// Set on every call because recycled rows come back through old.
					v.setBackgroundResource(R.drawable.list_gradient_background);
					// setPadding takes pixels: 8 on the left, top and bottom, and 0 on the right.
					v.setPadding(8, 8, 0, 8);
					return v;
				}
			});
		}
	}

	@Override
	public boolean isContentStatic() {
		// The menu comes from constant arrays, so there is nothing to reload, which is why
		// refreshData is empty.
		return true;
	}

	@Override
	public String getZone() {
		return TVDotComConstants.ZONE_MORE;
	}


	
}
