/*
 * Creates the local SQLite schema the first time the database is opened, and on a version upgrade
 * discards it and builds it again. SQLiteOpenHelper picks the callback by comparing the stored
 * version with the one passed to the constructor. Raising that version therefore wipes every
 * table, including the saved-shows list. There are no migrations: an upgrade runs dropTables and
 * then onCreate.
 */
package com.qualara.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TVDotComDBOpenHelper extends SQLiteOpenHelper {
	
	private Context	context;
	
	public TVDotComDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}
	
	/**
	 * The literal column names here must match the constants the wrappers look up. A mismatch
	 * surfaces as IllegalArgumentException from getColumnIndexOrThrow when a row is read.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " elementid TEXT,name TEXT,alias TEXT,type INTEGER,thumburl TEXT,zone TEXT,allowbanner INTEGER,"
					+ "timestamp INTEGER,url TEXT,fullep INTEGER,num_videos INTEGER,"
					+ "UNIQUE (alias) )");
	
		// Videos are unique by elementid, so a second row with the same elementid conflicts on
		// insert.
		database.execSQL("CREATE TABLE videos(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " elementid TEXT,name TEXT,description TEXT,pubdate INTEGER,airdate INTEGER,thumburl TEXT,"
					+ "duration INTEGER,network TEXT,fullep INTEGER,wifi INTEGER,views INTEGER, UNIQUE (elementid) )");
	
		// Join tables link rows by text keys rather than by _id, and forbid duplicate parent-child
		// pairs.
		database.execSQL("CREATE TABLE sect_vid( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " parentalias TEXT, childid TEXT, UNIQUE (parentalias,childid) )");
	
		database.execSQL("CREATE TABLE sect_sect( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " parentalias TEXT, childalias TEXT,UNIQUE (parentalias,childalias) )");
	
		database.execSQL("CREATE TABLE vid_cont( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " parentid TEXT, thumburl TEXT, seqnumber INTEGER, UNIQUE (parentid,seqnumber) )");
	
		database.execSQL("CREATE TABLE featured_carousal( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " elementid TEXT,name TEXT, description TEXT, UNIQUE (elementid) )");
	
		// This table has no UNIQUE constraint, so duplicate aliases are kept out only by callers
		// that check first, as the add-to-shows helper does with isFavoriteShow.
		database.execSQL("CREATE TABLE myshows( _id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT )");
	
		database.execSQL("CREATE INDEX videosViewsIndex on videos (views);");
		database.execSQL("CREATE INDEX videoPubDateIndex on videos (pubdate);");
		database.execSQL("CREATE INDEX videoElementIdIndex on videos (elementid);");
		database.execSQL("CREATE INDEX sect_vidParentIndex on sect_vid (parentalias);");
		database.execSQL("CREATE INDEX sect_vidChildIndex on sect_vid (childid);");
		database.execSQL("CREATE INDEX sect_sectParentIndex on sect_sect (parentalias);");
		database.execSQL("CREATE INDEX vid_contParentIndex on vid_cont (parentid);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Runs for any upgrade whatever the version gap. Dropping first is needed because onCreate
		// uses plain CREATE TABLE, which fails when the table already exists.
		dropTables(database);
		onCreate(database);
	}
	
	// Drops all current tables as well as indexes left over from older schemas.
	private void dropTables(SQLiteDatabase database) {
		// In SQLite, dropping a table also removes its indexes, so the indexes created in onCreate
		// need no separate drop.
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_SECTION_VIDEO_JOIN);
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_SECTIONS);
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_VIDEO_CONTENT_JOIN);
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_VIDEOS);
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_MY_SHOWS);
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_SECTION_SECTION_JOIN);
		database.execSQL("DROP TABLE IF EXISTS " + TVDotComDBConstants.TABLE_FEATURED_CAROUSAL);
		database.execSQL("DROP INDEX IF EXISTS dataTypeIndex;");
		database.execSQL("DROP INDEX IF EXISTS dataAliasIndex ;");
		database.execSQL("DROP INDEX IF EXISTS keyvalueChildIndex ;");
		database.execSQL("DROP INDEX IF EXISTS keyvalueParentIndex ;");
		database.execSQL("DROP INDEX IF EXISTS keyvalueElementIDIndex ;");
		database.execSQL("DROP INDEX IF EXISTS dataElementIDIndex ;");
		database.execSQL("DROP INDEX IF EXISTS mostPopularIndex ;");
	}
}
