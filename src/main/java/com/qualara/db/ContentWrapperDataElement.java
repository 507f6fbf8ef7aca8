/*
 * Cursor wrapper for content rows: reads the id and thumbnail URL from the current row and reports
 * a fixed content type.
 */
package com.qualara.db;

import android.database.Cursor;

@SuppressWarnings("deprecation")
public class ContentWrapperDataElement extends CursorWrapperDataElement {

	public ContentWrapperDataElement(Cursor c) {
		super(c);
	}

	@Override
	@Deprecated
	public int getId() {
		return c.getInt(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_ID));
	}

	/**
	 * This is a constant because the content join table created by the schema has no type column.
	 */
	@Override
	public int getType() {
		return TVDotComDBConstants.TYPE_CONTENT;
	}

	@Override
	public int getType(int columnIndex) {
		return 0;
	}

	@Override
	public String getThumbnailURL() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_THUMBNAIL_URL));
	}
}
