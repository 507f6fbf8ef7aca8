/*
 * Fills a clip details view from a VideoClipBean and wires up its two buttons. Tapping the
 * thumbnail reads a saved resume point from the "tvdotcomPrefs" preferences and clears it. It then
 * either asks the user whether to resume or goes straight to the caller's DetailsVideoCallback.
 * The title, air date, network and duration text, badges and description come from the parent bean
 * when the clip is a content type, and from the clip itself otherwise. The add-to-favorites button
 * appears only for a parent show not yet stored as a favorite in the app database.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.qualara.android.cache.ImgFromCacheView;
import com.qualara.db.DbUIHelper;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TVDotComConstants;

import rhythm.android.stats.RhythmStatsGatherer;

public class DetailsViewUtil {
	
	
    /**
     * Callback used by the DetailsViewUtil for enabling a custom
     * action to be performed once a video is clicked.  
     *
     */
    public interface DetailsVideoCallback 
    {

    	/**
    	 * Receives the clip to play and a start position: the saved resume time if the user chose
    	 * to resume, or 0 to start from the beginning.
    	 */
    	void onVideoClicked(VideoClipBean clip, long resumeTime);
    }
	
	/**
	 * The view must hold every id looked up below. Every thumbnail-tap branch dereferences
	 * callback, so it must be non-null. A null parentShowBean hides the add button.
	 */
	public static void populateDetails(View v, final VideoClipBean clip, final VideoClipBean parentShowBean,final boolean allowResume, final DetailsVideoCallback callback) {
		
		ImgFromCacheView img = (ImgFromCacheView)v.findViewById(R.id.thumbnail); 
		img.setOnClickListener( new View.OnClickListener() { 
			public void onClick(View v) {  

				// The cast requires the view's context to be an Activity, which the AlertDialog
				// builder needs.
				final Activity ctx = (Activity) v.getContext();
				if(allowResume){
					final SharedPreferences settings = ctx.getSharedPreferences("tvdotcomPrefs", Activity.MODE_PRIVATE);				
					final String elementId = settings.getString("resumeid", "");
					// If no save time is stored, the default is now, so the elapsed time is about
					// 0 and still counts as valid.
					final long addedTime = settings.getLong("resumetimesaved", System.currentTimeMillis());
					final long resumeTime = settings.getLong("resumetime", 0);

					// we want to clear these prefs from the previous quit right away
					if (elementId != null && !elementId.equals("")){
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("resumeid", "");
						editor.putBoolean("resumeforce", false);
						editor.putLong("resumetime", 0);
						editor.putLong("resumetimesaved", 0);
						editor.commit();

						// hook for resuming as long as more than 1 day has not gone by
						if (elementId.equals(clip.getElementId()) && ( System.currentTimeMillis() - addedTime < TVDotComConstants.RESUME_TIME_VALID )){
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							// Because the dialog cannot be cancelled, the user must pick Yes or
							// No, and both buttons call the callback.
							builder.setMessage("Would you like to resume where you last left off?")
							.setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {	
									callback.onVideoClicked(clip, resumeTime);
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {     		
									callback.onVideoClicked(clip, 0);
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							callback.onVideoClicked(clip, 0);
						}
					} else{
						callback.onVideoClicked(clip, 0);
					}
				} else{
					callback.onVideoClicked(clip, 0);
				}
				
				
				
			} 
		});  

		final TVDotComDatabase db = ((TVDotComApp) v.getContext().getApplicationContext()).getDatabase();
		// The text fields below read from link, but the thumbnail uses the clip's own URL.
		VideoClipBean link = (clip.isContentType() ? clip.getParent() : clip);
		
		img.recycle(clip.getThumbnailUrl());
		
		TextView title = (TextView) v.findViewById(R.id.clip_title); 
		title.setText(link.getName()); 
		
		if (link.getAirDate() != 0){ 
			TextView date = (TextView) v.findViewById(R.id.clip_date); 
			date.setVisibility(View.VISIBLE);
			date.setText("Air date: " + UiUtilities.formatDate(link.getAirDate()));				
		}

		TextView network_duration = (TextView) v.findViewById(R.id.clip_channel_name); 
		String network = link.getNetwork();
		String finalText = UiUtilities.buildNetworkAndDuration(network,link.getDuration(),false).toString();
		
		// SPANNABLE makes getText return a Spannable, which the cast just below needs in order to
		// add color spans.
		network_duration.setText(finalText,TextView.BufferType.SPANNABLE);
		if (finalText != null)
		{
			Spannable str1 = (Spannable)network_duration.getText();
			// The last "(" splits the text into two colors. For "ABC (22 min)", ch is 4:
			// characters 0 to 4 get the show title color and 4 to the end get the clip length
			// color.
			int ch = finalText.lastIndexOf("("); 
			if(ch!=-1)
			{
				str1.setSpan(new ForegroundColorSpan(v.getContext().getResources().getColor(R.color.show_title_color)), 0, ch, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str1.setSpan(new ForegroundColorSpan(v.getContext().getResources().getColor(R.color.clip_length_color)), ch, finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				// With no parenthesis, the whole text gets the clip length color.
				str1.setSpan(new ForegroundColorSpan(v.getContext().getResources().getColor(R.color.clip_length_color)), 0, finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		v.findViewById(R.id.img_full_ep).setVisibility(link.isFullEp() ? View.VISIBLE : View.INVISIBLE);
		v.findViewById(R.id.img_wifi_only).setVisibility(link.isWifiOnly() ? View.VISIBLE : View.INVISIBLE);
		
		TextView details = (TextView) v.findViewById(R.id.clip_details); 
		details.setText(link.getDescription());
		
		
		  
		
		final View addToMyTV = v.findViewById(R.id.add_to_mytv_button);
		if (parentShowBean == null || db.isFavoriteShow(parentShowBean.getAlias())) {
			addToMyTV.setVisibility(View.INVISIBLE);
		} else {
			addToMyTV.setVisibility(View.VISIBLE);
			addToMyTV.setOnClickListener( new View.OnClickListener() { 
					public void onClick(View v) { 
						if (parentShowBean != null) {
							RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_CLIP_ADDED_TO_FAV, parentShowBean.getElementId(), RhythmStatsGatherer.FAVORITE_ADD_SRC_DETAILS_PAGE, null, null, null,  null);
							// The stat is recorded before the add is tried. The button is hidden
							// only when addToMyShows returns true, so after a failure it stays
							// visible and can be tapped again.
							if(DbUIHelper.addToMyShows(parentShowBean.getName(), parentShowBean.getAlias(),parentShowBean.getType(),db, v.getContext())) {
								addToMyTV.setVisibility(View.INVISIBLE);
							}

						}
					} 
			});
		}
	}
}
