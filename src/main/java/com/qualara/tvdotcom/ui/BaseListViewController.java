/*
 * A base for controllers that show a cursor either as a list or, in landscape, as a gallery. The
 * adapter delivers the cursor through onCursorChanged. Clicks and context-menu requests move that
 * cursor to the chosen position and pass it to abstract hooks. Subclasses build the widgets in
 * setupGallery or setupListView, and configurationChanged rebuilds the layout while carrying the
 * selected position across.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.tvdotcom.R;

import rhythm.android.widget.AdapterView;
import rhythm.android.widget.Gallery;

public abstract class BaseListViewController extends BaseViewController implements BaseAsyncAdapter.OnCursorChangedListener, AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	protected CursorWrapperDataElement cursor;
	protected ListView listView;
	protected GalleryUtilViewHolder galleryHolder;
	/**
	 * Static, so it is shared by every instance; it counts framework-list clicks within a 500 ms
	 * window.
	 */
	private static int itemClickedCount = 0;
	/**
	 * Set on each framework-list click and never reset here.
	 */
	public static boolean baseListItemClicked = false;
	
	/**
	 * The field is nulled only when the cursor was still open; a cursor that is already closed
	 * stays referenced.
	 */
	private void closeCursor() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	protected void _performInit() {
		// Instances are reused from the factory cache, so init closes any cursor left over from an
		// earlier use.
		closeCursor();
	}

	@Override
	protected void _performRelease() {		
		closeCursor();
	}

	@Override
	protected void refreshData() {
		if(cursor != null && !cursor.isClosed()) {
			cursor.requery();
		}
	}
	
	@Override
	public void hide() {
		super.hide();
	}
	
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final int position;
		// Two AdapterView families feed this menu: the framework ListView supplies android.widget
		// menu info, and the other view supplies the rhythm type. The cast must match the source,
		// or it throws ClassCastException.
		if(v == listView) {
			position = ((android.widget.AdapterView.AdapterContextMenuInfo)menuInfo).position;			
		} else {
			position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;			
		}
		// Needs a cursor already delivered by onCursorChanged; a null cursor throws here.
		cursor.moveToPosition(position);
		String elementId = cursor.getElementId();
		String alias = cursor.getAlias();
		populateMenu(menu, elementId, alias, v.getContext());
	}

	protected abstract void populateMenu(ContextMenu menu, String elementId, String alias, Context context);

	@Override
	protected void createNewView(Configuration config) {
		final Activity ctx = handler.getContext();
		View v;
		if(supportsGallery()) {
			// The gallery layout is inflated even in portrait when galleries are supported, so it
			// must hold both the collection_gallery and collection ids.
			v = View.inflate(ctx, R.layout.maincollection, null);			
		} else {
			v = View.inflate(ctx, R.layout.list_view, null);
		}
		setContentView(v);
		
		// Portrait mode, or a controller without gallery support, falls through to the list view.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && supportsGallery()) {
			final Gallery g = (Gallery) v.findViewById(R.id.collection_gallery);
			setupGallery(g);
		} else {
			final ListView l = (ListView) v.findViewById(R.id.collection);
			setupListView(l);
		}
		
	}
	
	protected boolean supportsGallery() {
		return true;
	}
	
	protected abstract void setupGallery(Gallery g);
	protected abstract void setupListView(ListView l);

	/**
	 * Only the first click in a 500 ms window acts. For example, taps at 0 ms and 200 ms make the
	 * count 1 and then 2, and the second tap is ignored. Because the count is static, a click in
	 * another controller's list inside the window is also ignored.
	 */
	public void onItemClick(android.widget.AdapterView<?> gallery, View view, int position, long id) {
		itemClickedCount++; 
		baseListItemClicked = true;
		if(itemClickedCount == 1) {
			cursor.moveToPosition(position);
			itemClick(cursor);
			view.postDelayed(new Runnable() {
				public void run() {
					// Reset the itemClickedCount to 0 half a second later
					itemClickedCount = 0;
				}
			}, 500);
		}
	}
	
	/**
	 * Listener for the rhythm gallery; it has no click debounce.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		cursor.moveToPosition(position);
		itemClick(cursor);
	}

	protected abstract void itemClick(final CursorWrapperDataElement cursor);

	public void onCursorChanged(CursorWrapperDataElement c) {
		this.cursor = c;
	}

	@Override
	public void configurationChanged(Configuration config) {
		// -1 means no selection. The gallery's position wins, and the list is asked only if the
		// gallery gives none.
		int previousPosition = -1;
		
		if(galleryHolder != null) {
			previousPosition = galleryHolder.gallery.getSelectedItemPosition();
		}
		
		if(previousPosition == -1 && listView != null) {
			previousPosition = listView.getSelectedItemPosition();
		}
		
		// References are cleared so that only the widget built for the new orientation gets set;
		// if neither gets set, the selection is not restored.
		this.setContentView(null);
		galleryHolder = null;
		listView = null;
		
		createNewView(config);

		if(previousPosition >= 0) {
			if(galleryHolder != null) {
				galleryHolder.gallery.setSelection(previousPosition);
			} else if(listView != null) {
				listView.setSelection(previousPosition);
			}
		}
	}
}
