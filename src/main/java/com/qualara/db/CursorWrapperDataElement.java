/*
 * Base class for the data-element cursor wrappers. The Cursor methods implemented here pass
 * straight through to the wrapped cursor c. The data getters, such as getName or getType, return
 * fixed defaults (null, 0 or false) until a subclass maps them to columns of the current row.
 * Callers can therefore move any wrapper like a cursor and also read its row as typed fields. The
 * constructor rejects a null cursor and records where the wrapper was built, and finalize logs
 * that trace if the cursor was never closed. Only getString changes a forwarded value.
 */
package com.qualara.db;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public abstract class CursorWrapperDataElement implements Cursor {
	private static final String	TAG	= CursorWrapperDataElement.class.getSimpleName();
	
	/**
	 * Assigned in the constructor, which refuses null. Subclasses read it directly, and those
	 * reads bypass the getString mapping below.
	 */
	protected Cursor			c;
	/**
	 * Exception captured at construction. It is never thrown and serves only as the stack trace
	 * attached to the finalize warning.
	 */
	protected Throwable			creationTrace;
	
	/**
	 * Closing the wrapper closes the wrapped cursor, and that is the state finalize checks.
	 */
	@Override
	public void close() {
		c.close();
	}
	
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		c.copyStringToBuffer(columnIndex, buffer);
	}
	
	@Override
	public void deactivate() {
		c.deactivate();
	}
	
	@Override
	public byte[] getBlob(int columnIndex) {
		return c.getBlob(columnIndex);
	}
	
	@Override
	public int getColumnCount() {
		return c.getColumnCount();
	}
	
	@Override
	public int getColumnIndex(String columnName) {
		return c.getColumnIndex(columnName);
	}
	
	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return c.getColumnIndexOrThrow(columnName);
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return c.getColumnName(columnIndex);
	}
	
	@Override
	public String[] getColumnNames() {
		return c.getColumnNames();
	}
	
	@Override
	public int getCount() {
		return c.getCount();
	}
	
	@Override
	public double getDouble(int columnIndex) {
		return c.getDouble(columnIndex);
	}
	
	@Override
	public Bundle getExtras() {
		return c.getExtras();
	}

	public void setExtras(Bundle extras) {
		c.setExtras(extras);
	}

	public Uri getNotificationUri() {
		return c.getNotificationUri();
	}
	
	@Override
	public float getFloat(int columnIndex) {
		return c.getFloat(columnIndex);
	}

	/**
	 * Returns zero for wrappers whose rows carry no video count. The section wrapper overrides
	 * this to read a column.
	 */
	public int getChildVideosCount() {
		return 0;
	}
	
	@Override
	public int getInt(int columnIndex) {
		return c.getInt(columnIndex);
	}
	
	@Override
	public long getLong(int columnIndex) {
		return c.getLong(columnIndex);
	}
	
	@Override
	public int getPosition() {
		return c.getPosition();
	}
	
	@Override
	public short getShort(int columnIndex) {
		return c.getShort(columnIndex);
	}
	
	// The literal text "null" stored in a column is treated as a real null.
	@Override
	public String getString(int columnIndex) {
		String tempString = c.getString(columnIndex);
		// Any other value, including a real null, passes through unchanged. isNull still reports
		// false for a column holding the text "null", and typed getters such as getInt do no such
		// mapping.
		return (!"null".equals(tempString)) ? tempString : null;
	}
	
	@Override
	public boolean getWantsAllOnMoveCalls() {
		return c.getWantsAllOnMoveCalls();
	}
	
	@Override
	public boolean isAfterLast() {
		return c.isAfterLast();
	}
	
	@Override
	public boolean isBeforeFirst() {
		return c.isBeforeFirst();
	}
	
	@Override
	public boolean isClosed() {
		return c.isClosed();
	}
	
	@Override
	public boolean isFirst() {
		return c.isFirst();
	}
	
	@Override
	public boolean isLast() {
		return c.isLast();
	}
	
	@Override
	public boolean isNull(int columnIndex) {
		return c.isNull(columnIndex);
	}
	
	@Override
	public boolean move(int offset) {
		return c.move(offset);
	}
	
	@Override
	public boolean moveToFirst() {
		return c.moveToFirst();
	}
	
	@Override
	public boolean moveToLast() {
		return c.moveToLast();
	}
	
	@Override
	public boolean moveToNext() {
		return c.moveToNext();
	}
	
	@Override
	public boolean moveToPosition(int position) {
		return c.moveToPosition(position);
	}
	
	@Override
	public boolean moveToPrevious() {
		return c.moveToPrevious();
	}
	
	@Override
	public void registerContentObserver(ContentObserver observer) {
		c.registerContentObserver(observer);
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		c.registerDataSetObserver(observer);
	}
	
	@Override
	public boolean requery() {
		return c.requery();
	}
	
	@Override
	public Bundle respond(Bundle extras) {
		return c.respond(extras);
	}
	
	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		c.setNotificationUri(cr, uri);
	}
	
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		c.unregisterContentObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		c.unregisterDataSetObserver(observer);
	}
	
	/**
	 * Throwing on a null cursor lets every method here dereference c without a check.
	 */
	public CursorWrapperDataElement(Cursor c) {
		this.c = c;
		if (this.c == null) {
			throw new IllegalArgumentException("CursorWrapperDataElement.<init(null)>");
		}
		
		// Capture the creation stack trace so an unclosed cursor can be reported in finalize().
		try {
			throw new RuntimeException();
		} catch (Throwable t) {
			creationTrace = t;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// This runs only when the garbage collector reclaims the wrapper, so the warning can
		// appear long after the leak. super.finalize runs in either case.
		if (!c.isClosed()) {
			Log.w(TAG, "Did you forget to close cursor (" + this + ")  that was created: ", creationTrace);
		}
		super.finalize();
	}
	
	/**
	 * From here on, the data getters return values meaning absent: null for text, 0 for numbers
	 * and false for flags. Subclasses override only the ones their rows support.
	 */
	public int getDuration() {
		return 0;
	}
	
	@Deprecated
	public int getId() {
		return 0;
	}
	
	public String getName() {
		return null;
	}

	public String getDescription() {
		return null;
	}
	
	public String getThumbnailURL() {
		return null;
	}
	
	public int getType() {
		return 0;
	}
	
	public String getUrl() {
		return null;
	}
	
	public boolean isFullEp() {
		return false;
	}
	
	public boolean isWifiOnly() {
		return false;
	}
	
	public long getTimestamp() {
		return 0l;
	}

	public long getAirDate() {
		return 0l;
	}

	public String getAlias() {
		return null;
	}

	public String getElementId() {
		return null;
	}

	public String getNetwork() {
		return null;
	}

	public long getPubDate() {
		return 0l;
	}

	public String getZone() {
		return null;
	}
	
	public boolean supportsBanners() {
		return false;
	}
	
}
