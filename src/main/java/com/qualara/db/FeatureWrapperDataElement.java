/*
 * Section wrapper that also reads a description column from the current row.
 */
package com.qualara.db;

import android.database.Cursor;

public class FeatureWrapperDataElement extends SectionWrapperDataElement {

	public FeatureWrapperDataElement(Cursor c) {
		super(c);
	}

	@Override
	public String getDescription() {
		return c.getString(c.getColumnIndexOrThrow(TVDotComDBConstants.COLUMN_DESCRIPTION));
	}

}
