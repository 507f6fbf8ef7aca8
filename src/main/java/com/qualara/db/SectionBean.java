/*
 * Holds one section's alias, name, thumbnail URL, type and network, plus an optional parent
 * channel, and passes them between components as a Parcelable. A bean is filled either from the
 * current row of a cursor wrapper via populateFromCursor or from a parcel produced by
 * writeToParcel. The parcel read and write must handle the same fields in the same order, with the
 * parent appended after a one-byte marker.
 */
package com.qualara.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualara.db.bean.ChannelBean;

public class SectionBean implements Parcelable {
	
	public static final Parcelable.Creator<SectionBean>	CREATOR	= new Parcelable.Creator<SectionBean>() {
																	public SectionBean createFromParcel(Parcel in) {
																		return new SectionBean(in);
																	}
																	
																	public SectionBean[] newArray(int size) {
																		return new SectionBean[size];
																	}
																};
	protected String									alias;
	protected String									name;
	protected String									thumbnailUrl;
	/**
	 * -1 marks a type that has not been set; it matches none of the type constants, so isShowType
	 * is false.
	 */
	protected int										type	= -1;

	protected String									network;
	
	private ChannelBean									parentBean;
	
	public SectionBean() {}
	
	public SectionBean(Parcel in) {
		populateFromParcel(in);
	}
	
	/**
	 * Copies the wrapper's current row, so the caller must move the cursor onto a row first. An
	 * empty cursor yields null rather than an empty bean. Fields the wrapper does not override
	 * come back as the base defaults, so section wrappers give a null network, and a missing alias
	 * column gives an empty string.
	 */
	public static SectionBean populateFromCursor(CursorWrapperDataElement cursor) {
		SectionBean retBean = null;
		if (cursor.getCount() > 0) {
			retBean = new SectionBean();
			retBean.alias = cursor.getAlias();
			retBean.name = cursor.getName();
			retBean.thumbnailUrl = cursor.getThumbnailURL();
			retBean.type = cursor.getType();
			retBean.network = cursor.getNetwork();
		}
		return retBean;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getName() {
		return name;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public int getType() {
		return type;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setThumbnailUrl(String thumbNail) {
		this.thumbnailUrl = thumbNail;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		StringBuilder retValue = new StringBuilder();
		retValue.append(SectionBean.class.getSimpleName()).append("[\n");
		retValue.append('\t').append("alias=").append(alias).append('\n');
		retValue.append('\t').append("name=").append(name).append('\n');
		retValue.append('\t').append("thumbnailUrl=").append(thumbnailUrl).append('\n');
		retValue.append('\t').append("type=").append(type).append('\n');
		retValue.append('\t').append("network=").append(network).append('\n');
		// Embeds the parent's own toString, or "empty" when there is no parent.
		retValue.append("\t\t - parent [").append((parentBean != null) ? parentBean : "empty").append("]\n");
		retValue.append(']');
		return retValue.toString();
	}
	
	public void setParent(ChannelBean parent) {
		parentBean = parent;
	}
	
	public ChannelBean getParent() {
		return parentBean;
	}
	
	public boolean isContentType() {
		return false;
	}
	
	public boolean isVideoType() {
		return false;
	}
	
	public boolean isShowType() {
		return (type == TVDotComDBConstants.TYPE_SHOW);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getNetwork() {
		return network;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(alias);
		dest.writeString(name);
		dest.writeString(thumbnailUrl);
		dest.writeInt(type);
		dest.writeString(network);

		// Marker byte tells the reader whether a parent bean follows.
		if (parentBean != null) {
			dest.writeByte((byte) 1);
			parentBean.writeToParcel(dest, flags);
		} else {
			dest.writeByte((byte) 0);
		}
	}
	
	private void populateFromParcel(Parcel in) {
		alias = in.readString();
		name = in.readString();
		thumbnailUrl = in.readString();
		type = in.readInt();
		network = in.readString();
		byte hasParent = in.readByte();
		// Any marker other than 1 leaves the parent null. ChannelBean's parcel constructor must
		// consume exactly what its writeToParcel wrote, or the reads that follow go out of step.
		if (hasParent == 1) {
			parentBean = new ChannelBean(in);
		}
	}
}
