/*
 * A CursorAdapter base whose cursor comes from an inner async query handler built on the app
 * database. When a query completes, the handler swaps in the new cursor, telling the listener
 * before the adapter takes it, and then notifies the views. Network start and completion callbacks
 * are forwarded to empty hooks that subclasses may override. A 50-slot vector is kept pre-grown
 * with null entries, so subclasses can read and write it by row position.
 */
package com.qualara.tvdotcom.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.RnmdAsyncQueryHandler;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.TVDotComApp;

import java.util.Vector;

abstract class BaseAsyncAdapter extends CursorAdapter{
	/**
	 * Slot count used by both the constructor and wipeCache to pre-grow the cache.
	 */
	protected final int TOP_CACHE_SIZE = 50;
	private OnCursorChangedListener listener;
	private AsyncQueryHandler aqh;
	protected Vector<VideoClipBean> top50Cache;

	
	interface OnCursorChangedListener {
		void onCursorChanged(CursorWrapperDataElement c);
	}
	
	
	public BaseAsyncAdapter(OnCursorChangedListener listener,
			Context context,
			Cursor c,
			TVDotComApp app) {
		super(context, c);
		this.listener = listener;
		top50Cache = new Vector<VideoClipBean>(TOP_CACHE_SIZE);
		// setSize fills the vector with 50 nulls, so get(i) and set(i, …) work for i from 0 to 49
		// without an IndexOutOfBoundsException.
		top50Cache.setSize(TOP_CACHE_SIZE);
		this.aqh = new AsyncQueryHandler(app.getDatabase());
	}

	public void close() {
		Cursor c = getCursor();
		if(c != null) {
			c.close();
		}
	}

	public void wipeCache() {
		// clear() drops the size to 0, so the vector is grown again to keep indexed access valid.
		top50Cache.clear();
		top50Cache.setSize(TOP_CACHE_SIZE);//pregrow it again
	}

	public void onNetworkRequestStarted() {
		
	}


	public void onNetworkRequestCompleted() {
		
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Every cursor passed in must be a CursorWrapperDataElement, or the cast throws
		// ClassCastException; null passes through. The listener hears of the cursor before
		// super.changeCursor closes the old one.
		CursorWrapperDataElement c = ((CursorWrapperDataElement)cursor);
		if(listener != null) {
			listener.onCursorChanged(c);
		}
		super.changeCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Returns no view; subclasses must override it for rows to appear.
		return null;
	}


	RnmdAsyncQueryHandler getAsyncHandler() {
		return aqh;
	}
	
	/**
	 * queryhandler class to handle each view's AsyncQuery
	 *
	 */
	class AsyncQueryHandler extends RnmdAsyncQueryHandler {
		public AsyncQueryHandler(TVDotComDatabase cr) {
			super(cr);
		}
		
		@Override  
		protected void onQueryComplete(
				int token, Object cookie, CursorWrapperDataElement cursor) {
			// The result replaces the adapter's cursor first, so the refresh triggered on the next
			// line reads the new rows.
			changeCursor(cursor);
			notifyDataSetChanged();
		}
		@Override
		protected void onNetworkRequestComplete() {
			BaseAsyncAdapter.this.onNetworkRequestCompleted();
		}
		@Override
		protected void onNetworkRequestStarted() {
			BaseAsyncAdapter.this.onNetworkRequestStarted();
			
		}
	}

}
