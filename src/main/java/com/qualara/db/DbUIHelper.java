/*
 * Adds a show to, or removes it from, the saved-shows list through the database, showing a long
 * centered toast when the request cannot be done.
 */
package com.qualara.db;

import android.content.Context;
import android.widget.Toast;

import com.qualara.tvdotcom.R;

import rhythm.android.util.RhythmToast;

public class DbUIHelper {

	public static boolean addToMyShows(String showName, String showAlias,
			int itemCursorType, TVDotComDatabase database, Context context) {

		boolean isAdded= false;
		// Only the show type is handled; any other type returns false with no toast. The full-list
		// check comes before the duplicate check, so adding a duplicate to a full list shows the
		// full-list message.
		switch (itemCursorType) {

		case TVDotComDBConstants.TYPE_SHOW:
			if (database.isMyShowsFull()) {
				RhythmToast.makeCenteredText(
						context,
						R.string.my_tv_too_many_shows,
						Toast.LENGTH_LONG).show();
			} else if (database.isFavoriteShow(showAlias)) {
				RhythmToast.makeCenteredText(context, showName + " Already Added",
						Toast.LENGTH_LONG).show();
			} else {
				database.addToMyShows(showAlias);
				isAdded= true;
			}
			break;
		}
		return isAdded;
	}

	public static void deleteFromMyShows(String showName, String showAlias,
			int itemCursorType, TVDotComDatabase database, Context context) {
		switch (itemCursorType) {

		case TVDotComDBConstants.TYPE_SHOW:
			if (database.isFavoriteShow(showAlias)) {
				database.deleteFromMyShows(showAlias);
			}else {
				RhythmToast.makeCenteredText(context, showName + " is not one of your shows",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

}
