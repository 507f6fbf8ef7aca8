/*
 * Section-row view of a cursor: each getter looks up its column by name in the current row of the
 * wrapped cursor and reads it there. Lookups use getColumnIndexOrThrow, so a query that omits a
 * column makes that getter throw IllegalArgumentException. Reads go to the wrapped cursor
 * directly, so stored "null" text comes back as that string rather than as null.
 */
package com.qualara.db;

import android.database.Cursor;

@SuppressWarnings("deprecation")
public class SectionWrapperDataElement extends CursorWrapperDataElement {

	public SectionWrapperDataElement(Cursor c) {
		super(c);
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
	public int getType() {
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_TYPE));
	}

	@Override
	public String getAlias() {
		String toReturn = "";
		// Unlike the other getters, this one turns any failure, such as a missing alias column,
		// into an empty string. A null column value still returns null.
		try {
			toReturn = c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_ALIAS));
		} catch (Exception ex) {
		}
		return toReturn;
	}

	@Override
	public String getZone() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_ZONE));
	}

	@Override
	public boolean supportsBanners() {
		// Only a stored 1 counts as supporting banners; 0 or any other value gives false.
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_BANNER_SUPPORT)) == 1;
	}

	@Override
	public String getElementId() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_ELEMENT_ID));
	}

	@Override
	public String getUrl() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_URL));
	}

	@Override
	public long getTimestamp() {
		return c.getLong(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_TIMESTAMP));
	}

	@Override
	public int getChildVideosCount() {
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_NUM_VIDEOS));
	}

	@Override
	public int getType(int columnIndex) {
		return 0;
	}

}
