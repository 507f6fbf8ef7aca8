/*
 * Reads one video's fields from the current row of the Cursor kept by the superclass as c. Every
 * getter looks its column up by name on each call, and getColumnIndexOrThrow throws
 * IllegalArgumentException when the row lacks that column.
 */
package com.qualara.db;

import android.database.Cursor;

public class VideoWrapperDataElement extends CursorWrapperDataElement {
	
	public VideoWrapperDataElement(Cursor cursor) {
		super(cursor);
	}

	@Override
	public long getPubDate() {
		return c.getLong(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_PUB_DATE)); 
	}

	@Override
	public long getAirDate() {
		return c.getLong(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_AIR_DATE));
	}

	@Override
	public String getDescription() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_DESCRIPTION));
	}

	@Override
	public int getDuration() {
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_DURATION));
	}

	@Override
	@Deprecated
	public int getId() {
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_ID));
	}

	@Override
	public String getName() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_NAME));
	}

	@Override
	public String getThumbnailURL() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_THUMBNAIL_URL));
	}

	@Override
	public boolean isFullEp() {
		// Only a stored value of exactly 1 counts as a full episode; 0, 2 or any other number
		// gives false.
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_FULL_EP)) == 1;
	}

	@Override
	public boolean isWifiOnly() {
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_WIFI_ONLY)) == 1;
	}

	@Override
	public int getType(int col) {
		// Ignores col and returns 0 for every column.
		return 0;
	}
	
	@Override
	public String getNetwork() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_NETWORK));
	}
	
	// 2 is the video category
	@Override
	public int getType() {
		// Reads no column: every row reports the video type constant, whatever table the cursor
		// came from.
		return TVDotComDBConstants.TYPE_VIDEO;
	}

	@Override
	public String getElementId() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_ELEMENT_ID));
	}
}
