/*
 * Holds a row's gallery and three text views, and hides or shows the three text views together;
 * neither method touches the gallery.
 */
package com.qualara.tvdotcom.ui;

import android.view.View;
import android.widget.TextView;

import rhythm.android.widget.Gallery;

class GalleryUtilViewHolder {
	Gallery gallery;
	TextView clipTitle;
	TextView clipChannel;
	TextView detailIcons;
	
	public void hideAll(){
		clipTitle.setVisibility(View.GONE);
		clipChannel.setVisibility(View.GONE);
		detailIcons.setVisibility(View.GONE);
		
	}
	
	public void enableAll(){
		clipTitle.setVisibility(View.VISIBLE);
		clipChannel.setVisibility(View.VISIBLE);
		detailIcons.setVisibility(View.VISIBLE);	
	}
}
