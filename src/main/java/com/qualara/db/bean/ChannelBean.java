package com.qualara.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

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
	
	/**
	 * The read order must match writeToParcel. First come the VideoClipBean fields (super), then
	 * the show count, then each show.
	 */
	public ChannelBean(Parcel in) {
		super(in);
		// each show's parent is this channel: it is not in the parcel, so set it again
		for (int i = in.readInt(); i > 0; i--) {
			SectionBean show = new SectionBean(in);
			show.setParent(this);
			shows.add(show);
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// A count of 0 writes no shows. The loop in the constructor then reads none.
		out.writeInt(shows.size());
		for (SectionBean show : shows) {
			// leave out the show's parent, this channel, which would write the show again
			ChannelBean parent = show.getParent();
			show.setParent(null);
			show.writeToParcel(out, flags);
			show.setParent(parent);
		}
	}
	
	public static final Parcelable.Creator<ChannelBean> CREATOR = 
			new Parcelable.Creator<ChannelBean>() {
				
				@Override
				public ChannelBean createFromParcel(Parcel source) {
					return new ChannelBean(source);
				}
				
				@Override
				public ChannelBean[] newArray(int size) {
					return new ChannelBean[size];
				}
			};
	
	public void addShow(SectionBean show) {
		shows.add(show);
	}
	
	public ArrayList<SectionBean> getShows() {
		return shows;
	}

	/**
	 * Copies every field from the current row. Unlike populateFromCursor, it does not check the
	 * row count. The shows list and the search flag are left untouched.
	 */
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
