package com.qualara.db.bean;

import android.os.Parcel;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.SectionBean;

import java.util.ArrayList;

/**
 * 
 * Models the TVDotCom Channel, a 'Channel' represents a parent
 * Channel i.e. MTV, and the children it holds, i.e. their shows - Jersey Shore
 * 
 *
 */
public class ChannelBean extends VideoClipBean {
	
	// shows of this channel
	private ArrayList<SectionBean> shows = new ArrayList<SectionBean>();
	
	public ChannelBean() {
	}
	
	public ChannelBean(Parcel in) {
		super(in);
	}
	
	public void addShow(SectionBean show) {
		shows.add(show);
	}
	
	public ArrayList<SectionBean> getShows() {
		return shows;
	}

	public void populate(CursorWrapperDataElement de) {
		this.pubdate = de.getPubDate();
		this.airdate = de.getAirDate();
		this.description = de.getDescription();
		this.alias = de.getAlias();
		this.name = de.getName();
		this.thumbnailUrl = de.getThumbnailURL();
		this.videoUrl = de.getUrl();
		this.network = de.getNetwork();
		this.type = de.getType();
		this.isFullEp = de.isFullEp();
		this.isWifiOnly = de.isWifiOnly();
		this.duration = de.getDuration();
		this.elementId = de.getElementId();
	}
}
