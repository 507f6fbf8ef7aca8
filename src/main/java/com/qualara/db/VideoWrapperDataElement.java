package com.qualara.db;

import android.database.Cursor;

public class VideoWrapperDataElement extends CursorWrapperDataElement {
	
	public VideoWrapperDataElement(Cursor cursor) {
		super(cursor);
	}

	@Override
	public long getPubDate() {
		return c.getLong(c.getColumnIndexOrThrow("pubdate")); 
	}

	@Override
	public long getAirDate() {
		return c.getLong(c.getColumnIndexOrThrow("airdate"));
	}

	@Override
	public String getDescription() {
		return c.getString(c.getColumnIndexOrThrow("description"));
	}

	@Override
	public int getDuration() {
		return c.getInt(c.getColumnIndexOrThrow("duration"));
	}

	@Override
	@Deprecated
	public int getId() {
		return c.getInt(c.getColumnIndexOrThrow("_id"));
	}

	@Override
	public String getName() {
		return c.getString(c.getColumnIndexOrThrow("name"));
	}

	@Override
	public String getThumbnailURL() {
		return c.getString(c.getColumnIndexOrThrow("thumburl"));
	}

	@Override
	public boolean isFullEp() {
		return c.getInt(c.getColumnIndexOrThrow("fullep")) == 1;
	}

	@Override
	public boolean isWifiOnly() {
		return c.getInt(c.getColumnIndexOrThrow("wifi")) == 1;
	}

	@Override
	public int getType(int col) {
		return 0;
	}
	
	@Override
	public String getNetwork() {
		return c.getString(c.getColumnIndexOrThrow("network"));
	}
	
	// 2 is the video category
	@Override
	public int getType() {
		return TVDotComDBConstants.TYPE_VIDEO;
	}

	@Override
	public String getElementId() {
		return c.getString(c.getColumnIndexOrThrow("elementid"));
	}
}
