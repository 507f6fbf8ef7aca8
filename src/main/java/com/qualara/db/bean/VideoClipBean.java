/*
 * Carries one video or section row between screens, filled either from a cursor row by
 * populateFromCursor or through setters, and sent across Android components as a Parcelable.
 * writeToParcel and populateFromParcel must list the fields in exactly the same order and widths.
 * A flag byte followed by the parent's own fields lets a parcel carry the whole parent chain.
 * is…Type compares type against constants in TVDotComDBConstants.
 */
package com.qualara.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.TVDotComDBConstants;

public class VideoClipBean implements Parcelable {
	
	protected String elementId;
	protected String alias;
	protected long pubdate;
	protected long airdate;
	protected String description;
	protected String name;
	protected String thumbnailUrl;
	protected String videoUrl;
	protected String network;
	protected long duration;
	/**
	 * Stays -1 until populateFromCursor, a parcel or setType assigns a real category.
	 */
	protected int type = -1;
	protected boolean isWifiOnly;
	protected boolean isFullEp;
	
	/**
	 * Set only through setNetWorkAndDuration and never written to a parcel, so a parcelled copy
	 * returns null here.
	 */
	private String networkAndDuration;
	
	/**
	 * Optional parent row; toString and writeToParcel both walk into it recursively.
	 */
	protected VideoClipBean parentBean;
	private boolean bFromSearchResults;
	
	public VideoClipBean() {
	}
	
	public VideoClipBean(Parcel in) {
		populateFromParcel(in);
	}
	
	/**
	 * Returns null when the wrapper reports no rows. Otherwise it copies the row the cursor
	 * currently sits on, so the caller must position the cursor first. Duration arrives as an int
	 * and is widened to long, and bFromSearchResults is reset to false.
	 */
	public static VideoClipBean populateFromCursor(CursorWrapperDataElement de) {
		VideoClipBean bean = null;
		if ( de.getCount() > 0 ) {
			bean = new VideoClipBean();
			bean.pubdate = de.getPubDate();
			bean.airdate = de.getAirDate();
			bean.description = de.getDescription();
			bean.alias = de.getAlias();
			bean.name = de.getName();
			bean.thumbnailUrl = de.getThumbnailURL();
			bean.videoUrl = de.getUrl();
			bean.network = de.getNetwork();
			bean.type = de.getType();
			bean.isFullEp = de.isFullEp();
			bean.isWifiOnly = de.isWifiOnly();
			bean.duration = de.getDuration();
			bean.elementId = de.getElementId();
			bean.bFromSearchResults = false;
		}
		return bean;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public long getPubDate() {
		return pubdate;
	}
	
	public long getAirDate() {
		return airdate;
	}
	
	public String getDescription() {
		return description;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNetwork() {
		return network;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public int getType() {
		return type;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}
	
	public boolean isFullEp() {
		return isFullEp;
	}
	
	public boolean isWifiOnly() {
		return isWifiOnly;
	}
	
	public String getElementId() {
		return elementId;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setPubDate(long date) {
		this.pubdate = date;
	}
	
	public void setAirDate(long date) {
		this.airdate = date;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setFullEp(boolean isFullEp) {
		this.isFullEp = isFullEp;
	}
	
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setNetwork(String network) {
		this.network = network;
	}
	
	public void setThumbnailUrl(String thumbNail) {
		this.thumbnailUrl = thumbNail;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setVideoUrl(String url) {
		this.videoUrl = url;
	}
	
	public void setWifiOnly(boolean isWifiOnly) {
		this.isWifiOnly = isWifiOnly;
	}
	
	public void setFromSearchResults(boolean bSearch) {
		bFromSearchResults = bSearch;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Shows the parent through its own toString, so each ancestor nests inside the output,
		// with "empty" when there is none. duration and the search flag are not printed.
		sb.append(VideoClipBean.class.getSimpleName())
		  .append("[\n")
		  .append('\t').append("alias=").append(alias).append('\n')
		  .append('\t').append("name=").append(name).append('\n')
		  .append('\t').append("network=").append(network).append('\n')
		  .append('\t').append("thumbnailUrl=").append(thumbnailUrl).append('\n')
		  .append('\t').append("type=").append(type).append('\n')
		  .append('\t').append("videoUrl=").append(videoUrl).append('\n')
		  .append('\t').append("isFullEp=").append(isFullEp).append('\n')
		  .append('\t').append("isWifiOnly=").append(isWifiOnly).append('\n')
		  .append('\t').append("pubdate=").append(pubdate).append('\n')
		  .append('\t').append("airdate=").append(airdate).append('\n')
		  .append('\t').append("description=").append(description).append('\n')
		  .append('\t').append("elementId=").append(elementId).append('\n')
		  .append("\t\t - parent [").append((parentBean != null ? parentBean : "empty")).append("]\n")
		  .append(']');
		
		return sb.toString();
	}
	
	public void setParent(VideoClipBean bean) {
		this.parentBean = bean;
	}
	
	public VideoClipBean getParent() {
		return this.parentBean;
	}
	
	// category 7: content
	public boolean isContentType() {
		return this.type == TVDotComDBConstants.TYPE_CONTENT;
	}
	
	// category 2: videos
	public boolean isVideoType() {
		return this.type == TVDotComDBConstants.TYPE_VIDEO;
	}
	
	// category 1: shows
	public boolean isShowType() {
		return this.type == TVDotComDBConstants.TYPE_SHOW;
	}
	
	public boolean isFromSearchResults() {
		return bFromSearchResults;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The sequence here is the wire format: alias, two longs, description, duration,
		// elementId, two boolean bytes, four strings, type, search byte, then the parent flag.
		out.writeString(alias);
		out.writeLong(pubdate);
		out.writeLong(airdate);
		out.writeString(description);
		out.writeLong(duration);
		out.writeString(elementId);
		out.writeByte((byte)(isFullEp ? 1 : 0));
		out.writeByte((byte)(isWifiOnly ? 1 : 0));
		out.writeString(name);
		out.writeString(network);
		out.writeString(thumbnailUrl);
		out.writeString(videoUrl);
		out.writeInt(type);
		out.writeByte((byte)(bFromSearchResults ? 1 : 0));
		
		// The byte tells the reader whether a parent follows. The chain must end in a bean with no
		// parent, or the writing never stops.
		if(parentBean != null) {
			out.writeByte((byte)1);
			parentBean.writeToParcel(out, flags);
		} else {
			out.writeByte((byte)0);
		}
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild beans from a parcel.
	 */
	public static final Parcelable.Creator<VideoClipBean> CREATOR = 
			new Parcelable.Creator<VideoClipBean>() {
				
				@Override
				public VideoClipBean createFromParcel(Parcel source) {
					return new VideoClipBean(source);
				}
				
				@Override
				public VideoClipBean[] newArray(int size) {
					return new VideoClipBean[size];
				}
			};

	/**
	 * Must mirror writeToParcel field by field. Booleans come back true only for byte 1, matching
	 * the 1/0 written.
	 */
	private void populateFromParcel(Parcel in) {
		this.alias = in.readString();
		this.pubdate = in.readLong();
		this.airdate = in.readLong();
		this.description = in.readString();
		this.duration = in.readLong();
		this.elementId = in.readString();
		this.isFullEp = in.readByte() == 1;
		this.isWifiOnly = in.readByte() == 1;
		this.name = in.readString();
		this.network = in.readString();
		this.thumbnailUrl = in.readString();
		this.videoUrl = in.readString();
		this.type = in.readInt();
		this.bFromSearchResults = in.readByte() == 1;
		if(in.readByte() == 1) {
			// The parent is rebuilt as a plain VideoClipBean, whatever its class was when written.
			parentBean = new VideoClipBean(in);
		}
	}

	/**
	 * Stores the caller's preformatted text, which getCachedNetworkAndDuration later returns
	 * unchanged.
	 */
	public void setNetWorkAndDuration(String networkAndDuration) {
		this.networkAndDuration = networkAndDuration;
	}

	public String getCachedNetworkAndDuration() {
		return this.networkAndDuration;
	}
}
