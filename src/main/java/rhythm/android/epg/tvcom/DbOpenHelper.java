/*
 * Builds the local SQLite schema the first time the database is created. It makes a table of
 * sections with a parent-child link table, a table of videos, a table linking section ids to video
 * ids, and a per-video table of indexed thumbnail URLs, along with their indexes.
 */
package rhythm.android.epg.tvcom;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Statements run in array order, so each index follows the table it covers. The unique indexes
	 * make a second row with the same section elementid, the same section and video pair, or the
	 * same video and idx fail to insert. In sect_sect and vid_cont no constraint ties the stored
	 * values to rows in the other tables.
	 */
	public static final String[] CREATE_SQL = {
		
		// sections stuff
		"CREATE TABLE sections ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "elementid TEXT, "
		+ "name TEXT, "
		+ "alias TEXT, "
		+ "type INTEGER, "
		+ "thumburl TEXT, "
		+ "zone TEXT, "
		+ "allowbanner INTEGER);",		

		"CREATE UNIQUE INDEX idx_sections_elementid ON sections (elementid);",
		
		"CREATE INDEX idx_sections_alias ON sections (alias);",
		
		"CREATE TABLE sect_sect (parent INTEGER, child INTEGER);",
		
		"CREATE INDEX idx_sect_sect_parent ON sect_sect (parent);",

		"CREATE INDEX idx_sect_sect_child ON sect_sect (child);",

		// Video table is just a bag of vids, stashed away for later use
		"CREATE TABLE videos ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "elementid TEXT, "
		+ "name TEXT, "
		+ "description TEXT, "
		+ "pubdate INTEGER, "
		+ "airdate INTEGER, "
		+ "thumburl TEXT, "
		+ "duration INTEGER, "
		+ "network TEXT, "
		+ "fullep INTEGER, "
		+ "wifi INTEGER, "
		+ "views INTEGER, "
		+ "UNIQUE(elementid));",

		"CREATE INDEX idx_videos_views ON videos (views);",
		
		"CREATE INDEX idx_videos_pubdate ON videos (pubdate);",
		
		// Links between section ids and video ids
		"CREATE TABLE sect_vid ( "
		+ "section_id TEXT, "
		+ " video_id TEXT);",

		"CREATE UNIQUE INDEX idx_sect_vid_unique "
		+ " ON sect_vid (section_id,video_id);",
		
		// Thumbnail cache, per video
		"CREATE TABLE vid_cont( "
		+ " video_id TEXT, "
		+  "  idx INTEGER, "
		+  "  thumburl TEXT);",

		"CREATE INDEX idx_vid_cont_parent ON vid_cont (video_id);",
		
		"CREATE UNIQUE INDEX idx_vid_cont_unique "
		+ "  ON vid_cont (video_id, idx);"
	};
	
	public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file is first created, and not again on later opens.
		for (final String sql : CREATE_SQL) { db.execSQL(sql); }
	}


	/**
	 * A version change runs no statements, so existing tables and rows stay exactly as they were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No schema migrations
	}
	

}
