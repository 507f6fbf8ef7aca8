/*
 * Wraps a writable SQLite database of sections, videos and their join tables (sect_sect, sect_vid,
 * vid_cont, myshows, featured_carousal), serving reads as cursor wrappers and writes through
 * statements compiled on first use. Reads come in two forms: blocking methods that call rawQuery
 * and wrap the cursor, and async methods that package the same SQL in a QueryHolder and either
 * give it straight to an RnmdAsyncQueryHandler or pass it, with the handler, to DBUpdater. Several
 * async paths choose between these by comparing a section's stored timestamp with
 * TVDotComUtilities.getAgingValueForSection. Batched writes go between beginTransaction and
 * endTransaction. Deletions set a dirty flag, and endTransaction uses that flag to notify weakly
 * held SectionsChangedListeners. A lazily loaded list mirrors the myshows table.
 */
package com.qualara.db;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.qualara.tvdotcom.MainActivity;
import com.qualara.tvdotcom.TVDotComConstants;
import com.qualara.tvdotcom.TVDotComUtilities;
import com.qualara.tvdotcom.parsing.ElementPopulatorFactory;
import com.qualara.tvdotcom.ui.BaseListViewController;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

public class TVDotComDatabase
{
	private static final String TAG = "Rnmd/" + TVDotComDatabase.class.getSimpleName();
	private Context ctx;
	/**
	 * Passed to the open helper; raising it makes SQLiteOpenHelper run its upgrade path on
	 * databases already on the device.
	 */
	private static final int DB_VERSION = 9;
	private static final String DB_NAME = "TVDotComDB";
	private SQLiteOpenHelper dbhelper;
	private SQLiteDatabase db;
	private DBUpdater dbUpdater;
	/**
	 * Weak references, so registration alone does not keep a listener reachable; cleared entries
	 * are pruned during notification.
	 */
	private Vector<WeakReference<SectionsChangedListener>> vSecChanged;
	/**
	 * Each statement field below starts null, is compiled by its getter on first request, and is
	 * then reused with new bindings for every write.
	 */
	private SQLiteStatement sectionJoinStatement;
	private SQLiteStatement videoJoinStatement;
	private SQLiteStatement contentJoinStatement;
	private SQLiteStatement sectionWriteStatement;
	private SQLiteStatement sectionUpdateStatement;
	private SQLiteStatement sectionShortUpdateStatement;
	private VideoWriteStatementWrapper videoWriteStatement;
	private VideoWriteStatementWrapper nonReplaceVideoWriteStatement;
	private SQLiteStatement featuredCarousalStatement; 
	/**
	 * Null until getMyShowsCache loads it from the myshows table; after that addToMyShows and
	 * deleteFromMyShows change the list and the table together.
	 */
	private ArrayList<String> myShows;
	/**
	 * Set by setSectionsChangedFlag, cleared by beginTransaction, and consumed by endTransaction,
	 * which notifies listeners once when it is set.
	 */
	private boolean bSectionsDirty;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	private static final long AGE_BEFORE_UPDATE = 60 * 60 * 1000;
	/**
	 * Column names meant for the orderby parameters; they are concatenated into ORDER BY clauses
	 * as-is rather than bound.
	 */
	public static final String ORDER_BY_SEQUENCE_NUMBER = "seqnumber";
	public static final String ORDER_BY_NAME = "name";
	public static final String ORDER_BY_ID = "_id";
	public static final String ORDER_BY_DATE = "pubdate";

	/**
	 * getWritableDatabase opens or creates the file on the calling thread, running the helper's
	 * create or upgrade step if needed; DBUpdater receives this instance so it can write back
	 * through it.
	 */
	public TVDotComDatabase(Context context)
	{
		ctx = context;
		dbhelper = new TVDotComDBOpenHelper(ctx, DB_NAME, null, DB_VERSION);
		db = dbhelper.getWritableDatabase();
		dbUpdater = new DBUpdater(ctx,this);
		vSecChanged = new Vector<WeakReference<SectionsChangedListener>>();
	}

	public Context getContext()
	{
		return ctx;
	}
	
	public void initializeDBUpdater(MainActivity.MainHandler mh)
	{
		dbUpdater.initializeStartup(mh);
	}

	/**
	 * bRet starts true, so any failure, such as a missing sections table, reports the database as
	 * empty.
	 */
	public boolean isEmpty()
	{
		boolean bRet = true;
		try
		{
			Cursor c = db.rawQuery("SELECT * FROM sections LIMIT 1", null);
			int count = c.getCount();
			c.close();
			bRet = (count == 0);
		}
		catch (Exception e)
		{
		}
		return bRet;
	}

	public boolean hasStructure()
	{
		return dbUpdater.hasStructure();
	}

	/**
	 * String.valueOf turns a null alias into the text "null", so a null argument matches rows
	 * whose parentalias is that literal word rather than throwing.
	 */
	public boolean aliasContainsVideos(String alias)
	{
		String q = "SELECT * FROM sect_vid WHERE parentalias=?";
		Cursor c = db.rawQuery(q, new String[]{String.valueOf(alias)});
		int count = c.getCount();
		c.close();
		return count > 0;
	}

	public CursorWrapperDataElement getShowCursorFromChildVideo(String elementid)
	{  
		// Finds the type 1 sections that list this video as a child in sect_vid; the caller must
		// close the returned wrapper.
		String query = "select * from sections where type=1 AND alias in (select parentalias from sect_vid where childid=?)";
		String[] selectionArgs = new String[]{elementid};
		Cursor c = db.rawQuery(query,selectionArgs);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}
	 
	public CursorWrapperDataElement getFeaturedCarousalXRef()
	{  
		String query = "select * from featured_carousal";
		Cursor c = db.rawQuery(query,null);
		CursorWrapperDataElement cwd = new FeatureWrapperDataElement(c);
		return cwd;
	}
	
	public CursorWrapperDataElement getSectionCursorByElementId(String elementid)
	{
		String[] selectionArgs = new String[]{elementid};
		String query = "SELECT * FROM sections where elementid=?";
		Cursor c = db.rawQuery(query,selectionArgs);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}
	
	/**
	 * Builds one placeholder per id joined by OR; for ["a","b"] the clause is "elementid=? OR
	 * elementid=?". An empty array yields "WHERE 0", which matches no rows.
	 */
	public CursorWrapperDataElement getSectionCursorByElementIds(String[] elementids)
	{  
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < elementids.length; i += 1)
		{
			sb.append("elementid=?");
			
			if(i != elementids.length - 1)
			{
				sb.append(" OR ");
			}
		}
		
		String query = "SELECT * FROM sections where " + (elementids.length > 0 ? sb.toString() : "0");
		Cursor c = db.rawQuery(query,elementids);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}
	
	public CursorWrapperDataElement getChannelCursorFromShow(String alias)
	{
		String[] selectionArgs = new String[]{alias};
		Cursor c = db.rawQuery(TVDotComDBQueries.QUERY_CHANNEL_FROM_SHOW,selectionArgs);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}
	
	public CursorWrapperDataElement getVideoCursorByElementId(String elementid)
	{
		String[] selectionArgs = new String[]{elementid};
		// appendWhere adds the "elementid = ?" clause itself, so selection is null and the single
		// argument binds to that placeholder.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TVDotComDBConstants.TABLE_VIDEOS);
		qb.appendWhere(TVDotComDBConstants.COLUMN_ELEMENT_ID + " = ?");
		Cursor c = qb.query(db, new String[]{"*"}, null, selectionArgs, null, null, null);
		CursorWrapperDataElement cwd = new VideoWrapperDataElement(c);
		return cwd;
	}
	
	
	public CursorWrapperDataElement getSectionCursorByAlias(String alias)
	{
		String query = "SELECT * FROM sections WHERE alias=?";
		Cursor c = db.rawQuery(query, new String[]{alias});
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	//Called for Shows and Site sections as they have videos as children rather than other sections.
	public VideoWrapperDataElement getChildrenByAlias(String alias,String orderby,boolean bAsc)
	{
		// The alias goes through dbEncode (double quotes become single quotes) before binding,
		// while orderby is concatenated raw, so it must be a column expression such as one of the
		// ORDER_BY constants.
		String query = "SELECT * FROM videos, sect_vid WHERE sect_vid.parentalias=? AND videos.elementid=sect_vid.childid";
		String[] params = new String[]{dbEncode(alias)};
		if(orderby != null)
		{
			query += " ORDER BY " + orderby;
			if(!bAsc)
			{
				query += " DESC";
			}
		}
		Cursor c = db.rawQuery(query,params);
		VideoWrapperDataElement cwd = new VideoWrapperDataElement(c);
		return cwd;
	}
	
	public SectionWrapperDataElement getMostPopularSection()
	{
		String query = "SELECT * FROM sections WHERE alias=?";
		// Looks up the section stored under the fixed alias "most_popular".
		Cursor c = db.rawQuery(query, new String[]{"most_popular"});
		SectionWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	/**
	 * With a non-null handler, doQueryForChildren queues the query on it and returns null, which
	 * is ignored here.
	 */
	public void asyncQueryForChildren(String elementId,String orderby,boolean bAsc,RnmdAsyncQueryHandler asyncHandler)
	{
		doQueryForChildren(elementId,orderby,bAsc,asyncHandler);
	}
	
	public void asyncQueryForAllChildVideos(final String alias,RnmdAsyncQueryHandler asyncHandler)
	{
		// The alias is bound twice because QUERY_ALL_CHILD_VIDEOS takes it in two placeholders, in
		// this order.
		final String [] selectionArgs = new String[]{alias, alias};
		
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				return new VideoWrapperDataElement(db.rawQuery(TVDotComDBQueries.QUERY_ALL_CHILD_VIDEOS,selectionArgs));
			}
		};
		// While this connection has an open transaction, the freshness check is skipped and the
		// request goes to DBUpdater by alias.
		if (db.inTransaction())
		{
			dbUpdater.getContentByAlias(alias,asyncHandler,qh);
		}
		else
		{
			// A found channel is answered from the database if fresh and refreshed by its URL if
			// stale; a found non-channel section or a missing one is fetched by alias. Example:
			// with an aging value of 600,000 ms and a timestamp 400,000 ms old, the channel counts
			// as fresh and the query runs at once.
			SectionWrapperDataElement section = getChannelOrPageFromAlias(alias);
			boolean bOk = false;

			if (section.getCount() > 0)
			{
				section.moveToFirst();
				if(section.getType() == TVDotComDBConstants.TYPE_CHANNEL)
				{
					bOk = false;
					section.moveToFirst();
					long ageForSection = TVDotComUtilities.getAgingValueForSection(ctx,-1);
					if (System.currentTimeMillis() - section.getTimestamp() < ageForSection)
					{
						bOk = true;
					}
					if (bOk)
					{
						asyncHandler.startRawQuery(0, null, qh);
					}
					else
					{
						dbUpdater.getContentByUrl(section.getUrl(), asyncHandler,qh);
					}
					// Closed only after getUrl has been read, since the stale branch still needs
					// the cursor row.
					section.close();
				}
				else
				{
					section.close();
					dbUpdater.getContentByAlias(alias, asyncHandler, qh);
				}
			}
			else
			{
				dbUpdater.getContentByAlias(alias, asyncHandler, qh);
			}

		}
	}

	public CursorWrapperDataElement getShowByAlias(String showAlias)
	{
		// The alias and the section type are bound as two arguments to QUERY_SECTION_BY_ALIAS;
		// this method binds type "1", getChannelByAlias binds "5".
		String[] params = new String[] { showAlias, "1"};
		Cursor c = db.rawQuery(TVDotComDBQueries.QUERY_SECTION_BY_ALIAS,
				params);
		CursorWrapperDataElement cursorData = new SectionWrapperDataElement(c);
		return cursorData;

	}
	public CursorWrapperDataElement getChannelByAlias(String channelAlias)
	{
		String[] params = new String[] { channelAlias, "5"};
		Cursor c = db.rawQuery(TVDotComDBQueries.QUERY_SECTION_BY_ALIAS,
				params);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
		
	}
	
	public CursorWrapperDataElement getVideosForNetwork(String network)
	{
		StringBuilder q = new StringBuilder();
		q.append("SELECT Videos.* FROM Videos WHERE ").append(TVDotComDBConstants.COLUMN_NETWORK);
		q.append("=?");
		q.append(" ORDER BY pubdate DESC");
		// The network is dbEncoded so it matches the same quote replacement used on other stored
		// keys; results are newest first by pubdate.
		Cursor c = db.rawQuery(q.toString(), new String[] { String.valueOf(dbEncode(network)) });
		VideoWrapperDataElement cwd = new VideoWrapperDataElement(c);
		return cwd;
	}

	public CursorWrapperDataElement getCurrentSearchResults()
	{
		// Search hits are held as sect_vid rows whose parentalias is "searchresults";
		// clearSearchResults empties them before each new search.
		String[] params = new String[] { "searchresults" };
		Cursor c = db
				.rawQuery(
						"SELECT videos.* FROM videos where elementid IN (SELECT childid FROM sect_vid WHERE parentalias=?)",
						params);
		VideoWrapperDataElement cwd = new VideoWrapperDataElement(c);
		return cwd;
	}

	/**
	 * Blocking form of asyncQueryForChildrenByAlias; it builds the same SQL and returns the
	 * wrapper directly, and the caller must close it.
	 */
	public CursorWrapperDataElement getBlockingCursorForChildren(String alias, String orderby,boolean bAsc)
	{
		String query = "SELECT * FROM videos, sect_vid WHERE sect_vid.parentalias=? AND videos.elementid=sect_vid.childid";
		String[] params = new String[] { dbEncode(alias) };
		if (orderby != null)
		{
			query += " ORDER BY " + orderby;
			if (!bAsc)
			{
				query += " DESC";
			}
		}
		Cursor c = db.rawQuery(query, params);
		VideoWrapperDataElement cwd = new VideoWrapperDataElement(c);
		return cwd;
	}

	public void asyncQueryForChildrenByAlias(final String alias, 
			final String orderby,
			final boolean bAsc,
			RnmdAsyncQueryHandler asyncHandler)
	{

		String query = "SELECT * FROM videos, sect_vid WHERE sect_vid.parentalias=? AND videos.elementid=sect_vid.childid";
		final String[] params = new String[] { dbEncode(alias) };
		if (orderby != null)
		{
			query += " ORDER BY " + orderby;
			if (!bAsc)
			{
				query += " DESC";
			}
		}
		
		// Copied to a final local so the anonymous QueryHolder can capture it; the query runs
		// later, when the handler calls doQuery.
		final String finalQuery = query;
		
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				return new VideoWrapperDataElement(db.rawQuery(
						finalQuery,params));
			}
		};

		if (db.inTransaction())
		{
			dbUpdater.getContentByAlias(alias, asyncHandler, qh);
		}
		else
		{
			SectionWrapperDataElement section = getChannelOrPageFromAlias(alias);
			boolean bOk = false;
			// moveToFirst on an empty cursor just returns false; getCount is checked before any
			// column is read.
			section.moveToFirst();
			long ageForSection = TVDotComUtilities.getAgingValueForSection(ctx,-1);
			// a missing featured table forces a refresh
			if (db != null && !checkFeaturedTable()) 
			{
				db.execSQL("CREATE TABLE if not exists featured_carousal( _id INTEGER PRIMARY KEY AUTOINCREMENT, elementid TEXT,"
						+ "name TEXT, description TEXT, UNIQUE (elementid) )");
				ageForSection = 0;
			}
			// bOk becomes true only for a found section whose timestamp is younger than the age
			// limit; with a limit of 0 a timestamp in the past never qualifies.
			if (section.getCount() > 0)
			{
				bOk = System.currentTimeMillis() - section.getTimestamp() < ageForSection;
			}
			if (bOk)
			{
				asyncHandler.startRawQuery(0, null, qh);
			}
			else if (section.getCount() == 0)
			{
				dbUpdater.getContentByAlias(alias, asyncHandler, qh);
			}
			else
			{
				// A found but stale section is refreshed by its URL; featured_carousal is emptied
				// first unless BaseListViewController.baseListItemClicked is set.
				try{
					if(!BaseListViewController.baseListItemClicked)
					{
						db.execSQL("DELETE FROM featured_carousal");
					}
					dbUpdater.getContentByUrl(section.getUrl(), asyncHandler,qh);
				}catch (CursorIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
			}
			section.close(); 
		}
	}

	/**
	 * A query on a missing table throws, which is caught and reported as false; the finally block
	 * still runs on that path and closes the cursor when one was opened.
	 */
	public boolean checkFeaturedTable( ) {
        Cursor rs = null;
        try {
        	rs = rawQuery("SELECT * FROM featured_carousal", null);
        } catch (Exception e) {
            // table does not exist
            return false;
        } finally {
            if (rs != null)
            {
                rs.close();
            } 
        }
        return true;
	}
	private SectionWrapperDataElement getChannelOrPageFromAlias(String alias)
	{
		// Four arguments are bound positionally to QUERY_CHANNEL_FROM_ALIAS: the alias, "5", "3",
		// then the alias again; their order must match that query's placeholders.
		String[] params = new String[] { alias, "5", "3",
				alias };
		Cursor c = db
				.rawQuery(
						TVDotComDBQueries.QUERY_CHANNEL_FROM_ALIAS, params);
		SectionWrapperDataElement section = new SectionWrapperDataElement(c);
		return section;
	}

	/**
	 * First resolves the video's parent show and returns that show's channel; if no show owns the
	 * video, it returns any type 5 section that lists the video directly in sect_vid. The returned
	 * wrapper is the caller's to close.
	 */
	public CursorWrapperDataElement getChannelCursorFromVideoId(String elementId)
	{
		CursorWrapperDataElement cwd;
		CursorWrapperDataElement showCursor = getShowCursorFromChildVideo(elementId);
		
		if(showCursor.getCount() > 0)
		{
			showCursor.moveToFirst();
			String showAlias = showCursor.getAlias();
			showCursor.close();
			cwd = getChannelCursorFromShow(showAlias);
		}
		else
		{
			String query = "SELECT * FROM sections, sect_vid WHERE type=5 AND alias=parentalias AND childid=?";
			String[] params = new String[]{dbEncode(elementId)};
			Cursor c = db.rawQuery(query, params);
			
			showCursor.close();
			cwd = new SectionWrapperDataElement(c);
		}
		
		return cwd;
	}
	
	public CursorWrapperDataElement getRelatedVideos(String elementId)
	{
		// Chooses between two stored queries: a video with no channel gets
		// QUERY_RELATED_VIDEOS_SIMPLE with three arguments, otherwise QUERY_RELATED_VIDEOS_COMPLEX
		// with nine.
		String[] selectionArgs;
		String query;
		CursorWrapperDataElement channelCursor = getChannelCursorFromVideoId(elementId);
		
		if(channelCursor.getCount() == 0)
		{
			//If it is not part of a Channel, get other videos in the same shows
			selectionArgs = new String[]{elementId, "1", elementId};
			query = TVDotComDBQueries.QUERY_RELATED_VIDEOS_SIMPLE;
		}
		else
		{
			channelCursor.moveToFirst();
			String chAlias = channelCursor.getAlias();
			// Stays the empty string when the video has no parent show, and that empty string is
			// then bound wherever the complex query expects the show alias.
			String showAlias = "";
			
			CursorWrapperDataElement showCursor = getShowCursorFromChildVideo(elementId);
			
			if(showCursor.getCount() > 0)
			{
				showCursor.moveToFirst();
				showAlias = showCursor.getAlias();
			}
			
			// The nine values are positional; reordering them or changing the query constant's
			// placeholders must be done together.
			selectionArgs = new String[] {showAlias,elementId, "1",elementId,
						chAlias, elementId,
						chAlias, showAlias, elementId };
			
			query = TVDotComDBQueries.QUERY_RELATED_VIDEOS_COMPLEX;
			
			showCursor.close();
		}
		
		channelCursor.close();
		
		Cursor c = db.rawQuery(query, selectionArgs);
		VideoWrapperDataElement cwd = new VideoWrapperDataElement(c);
		
		return cwd;
	}
	
	public CursorWrapperDataElement getParentShowForVideo(String videoElementId)
	{
		// The type is bound as the parameter "1" rather than written into the SQL.
		Cursor c = db
		        .rawQuery(
		                "SELECT sections.* FROM sections, sect_vid WHERE sect_vid.childid=? AND sect_vid.parentalias=sections.alias AND sections.type=?",
		                new String[] { videoElementId, "1" });
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	public CursorWrapperDataElement getParentForVideo(String videoElementId)
	{
		Cursor c = db
		        .rawQuery(
		                "SELECT sections.* FROM sections, sect_vid WHERE sect_vid.childid=? AND sect_vid.parentalias=sections.alias AND sections.type=?",
		                new String[] { videoElementId, "1" });
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}
	
	public CursorWrapperDataElement getCursorForAllShows()
	{
		String[] params = new String[] { "1" };
		Cursor c = db.rawQuery("SELECT * FROM Sections WHERE type=? ORDER BY name", params);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	public CursorWrapperDataElement getCursorForAllShowsAndCategories()
	{
		String[] params = new String[] { "1", "4"};
		// Two type values are bound, "1" and "4", and the rows are sorted by name.
		Cursor c = db.rawQuery("SELECT * FROM Sections WHERE type=? OR type=? ORDER BY name", params);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}
	
	public CursorWrapperDataElement getCursorForAllChannels()
	{
		String[] params = new String[] { "5" };
		Cursor c = db.rawQuery("SELECT * FROM Sections WHERE type=?", params);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	public CursorWrapperDataElement getCursorForMyShows()
	{
		// Joins sections to myshows on alias, so a myshows row whose alias has no section row is
		// dropped from the result.
		Cursor c = db.rawQuery("SELECT * FROM Sections, MyShows WHERE sections.alias=myshows.alias", null);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	public ArrayList<String> generateAutoCompleteTerms()
	{
		// expecting a Union query
		Cursor c = db.rawQuery("SELECT name FROM videos UNION SELECT name from sections", null);
		CursorWrapperDataElement w = new SectionWrapperDataElement(c);
		ArrayList<String> terms = new ArrayList<String>();
		addNamesToList(terms, w);
		w.close();
		return terms;
	}

	/**
	 * Walks the cursor from the first row to past the end, skipping null and empty names; the
	 * caller keeps ownership and closes the cursor.
	 */
	private void addNamesToList(ArrayList<String> terms, CursorWrapperDataElement c)
	{
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		{
			String name = c.getName();
			if (name != null && !name.equals(""))
			{
				terms.add(name);
			}
		}
	}

	public CursorWrapperDataElement getShowsAndCategoriesOfChannelByAlias(String channelAlias,boolean bMustHaveVids)
	{
		String query;
		// When bMustHaveVids is set, a child section is listed only if it is the parent of at
		// least one sect_vid row.
		if(bMustHaveVids)
		{
			query = "SELECT * FROM Sections WHERE alias IN (SELECT childalias FROM sect_sect WHERE parentalias=? AND childalias IN (SELECT parentalias from sect_vid)) ORDER BY name";
		}
		else
		{
			query = "SELECT * FROM Sections WHERE alias IN (SELECT childalias FROM sect_sect WHERE parentalias=?) ORDER BY name";
		}
		
		String[] args = { channelAlias };
		Cursor c = db.rawQuery(query, args);
		CursorWrapperDataElement cwd = new SectionWrapperDataElement(c);
		return cwd;
	}

	public CursorWrapperDataElement getCursorForMostPopular()
	{
		String[] params = new String[] { "most_popular", };
		Cursor c = db.rawQuery(TVDotComDBQueries.QUERY_MOST_POPULAR,
				params);
		// Falls back to QUERY_MOST_POPULAR2 when the alias-based query finds nothing, closing the
		// first cursor before replacing it.
		if (c.getCount() == 0)
		{
			c.close();
			c = db.rawQuery(TVDotComDBQueries.QUERY_MOST_POPULAR2, null);
		}
		VideoWrapperDataElement cwd = new VideoWrapperDataElement(c);
		return cwd;
	}
	
	public void execSQL(String query)
	{
		db.execSQL(query);
	}
	
	/**
	 * Passes through to the database; the caller owns and must close the returned cursor.
	 */
	public Cursor rawQuery(String query,String[] selectionArgs)
	{
		return db.rawQuery(query, selectionArgs);	
	}
	
	// ---------------------------------------------------------------------------------------------------
	// //"MyShows" -- functionality below:
	// ---------------------------------------------------------------------------------------------------

	public void saveMyShows(ArrayList<String> myShows)
	{
		// replace all.
		getMyShowsCache();
		// getMyShowsCache runs first so that myShows is non-null before it is cleared. The forced
		// begin retries while another transaction holds the database.
		beginTransactionForced();
		db.execSQL("DELETE FROM myshows");
		// in case transaction is forced twice, we will have dupes so lets clear
		// now explicitly.
		this.myShows.clear();
		// force = true skips the contains check, since the cache has just been emptied, and
		// inserts every alias in the given order.
		for (int i = 0, end = myShows.size(); i < end; i++)
		{
			String alias = myShows.get(i);
			addToMyShows(alias, true);
		}
		// Marks the delete and all inserts for commit; endTransaction then commits them as one
		// unit.
		setTransactionSuccessful();
		endTransaction();
	}

	public synchronized boolean isFavoriteShow(String showAlias)
	{
		getMyShowsCache();
		return myShows.contains(showAlias);
	}
	
	/**
	 * Loads the cache at most once, reading the alias column of every myshows row; if rawQuery
	 * returns null, an empty list is used instead.
	 */
	private void getMyShowsCache()
	{
		if(myShows == null)
		{
			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ").append(TVDotComDBConstants.TABLE_MY_SHOWS);
			Cursor c = db.rawQuery(query.toString(), null);
			if(c != null)
			{
				myShows = new ArrayList<String>(c.getCount());
				CursorWrapperDataElement cursor = new SectionWrapperDataElement(c);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					myShows.add(cursor.getAlias());
					cursor.moveToNext();
				}
				c.close();
			}
			else
			{
				myShows = new ArrayList<String>();
			}
		}
	}
	
	public synchronized int getMyShowsSize()
	{
		getMyShowsCache();
		return myShows.size();
	}

	public synchronized boolean isMyShowsFull()
	{
		// Uses >=, so the list counts as full once it holds exactly MAX_SHOWS_IN_MY_SHOWS entries.
		return getMyShowsSize() >= TVDotComConstants.MAX_SHOWS_IN_MY_SHOWS;
	}

	public synchronized void addToMyShows(String showAlias)
	{
		addToMyShows(showAlias, false);
	}

	
	public synchronized void deleteFromMyShows(String showAlias)
	{
		getMyShowsCache();
		StringBuilder query = new StringBuilder();
		query.append("DELETE FROM ").append(TVDotComDBConstants.TABLE_MY_SHOWS);
		query.append(" WHERE ").append(TVDotComDBConstants.COLUMN_ALIAS);
		// The alias is placed inside double quotes after dbEncode has turned any double quote into
		// a single one, so the value stays within the quoted literal; the cache is changed using
		// the unencoded alias.
		query.append('=').append('\"').append(dbEncode(showAlias)).append('\"');
		db.execSQL(query.toString());
		myShows.remove(showAlias);
	}
	
	private void addToMyShows(String showAlias, boolean force)
	{
		getMyShowsCache();
		// Without force, an alias already in the cache is neither inserted nor added again; the
		// row stores the encoded alias while the cache keeps the raw one.
		if (force || !myShows.contains(showAlias))
		{
			StringBuilder q = new StringBuilder();
			q.append("INSERT INTO ").append(TVDotComDBConstants.TABLE_MY_SHOWS).append(" (");
			q.append(TVDotComDBConstants.COLUMN_ALIAS).append(") VALUES (\"");
			q.append(dbEncode(showAlias)).append("\")");
			db.execSQL(q.toString());
			myShows.add(showAlias);
		}
	}
	
	public synchronized void dropDBData()
	{
		// Clears every content and join table and the cached channel images, but leaves myshows,
		// which dropMyShowsData clears separately.
		db.execSQL("DELETE FROM Sections");
		db.execSQL("DELETE FROM Videos");
		db.execSQL("DELETE FROM sect_vid");
		db.execSQL("DELETE FROM sect_sect");
		db.execSQL("DELETE FROM vid_cont");
		TVDotComUtilities.wipeChannelsImageCache(ctx);
	}

	public synchronized void dropMyShowsData()
	{
		db.execSQL("DELETE FROM myshows");
	}

	/**
	 * Replaces each double quote with a single quote; for example a"b becomes a'b, and null stays
	 * null.
	 */
	public static String dbEncode(String curr)
	{
		return curr != null ? curr.replace('\"', '\'') : null;
	}

	public void beginTransaction()
	{
		if (db.isOpen())
		{
			// Resetting the flag here means only deletions flagged during this transaction trigger
			// a notification; when the database is closed, nothing happens and no transaction
			// starts.
			bSectionsDirty = false;
			db.beginTransaction();
		}
	}

	public void beginTransactionForced()
	{
		if (db.isOpen())
		{
			// Retries beginTransaction up to 100 times with a 10 ms sleep after each failure,
			// about one second in all; if every try fails, it returns with no transaction open and
			// no exception.
			int retries = 0;
			while (retries < 100)
			{
				try
				{
					db.beginTransaction();
					break;
				}
				catch (Exception e)
				{
					retries++;
					try
					{
						Thread.sleep(10);
					}
					catch (Exception e2)
					{
					}
				}
			}
		}
	}

	public void endTransaction()
	{
		try
		{
			if (db.isOpen())
			{
				// The transaction ends first and listeners are told only afterwards; any
				// exception, including one thrown by a listener, is swallowed.
				db.endTransaction();
				if (bSectionsDirty)
				{
					bSectionsDirty = false;
					notifyThatSectionsHaveChanged();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public void setTransactionSuccessful()
	{
		try
		{
			if (db.isOpen())
			{
				// Failures, for example when no transaction is open, are swallowed, so the
				// following endTransaction decides the outcome.
				db.setTransactionSuccessful();
			}
		}
		catch (Exception e)
		{
		}
	}

	public boolean isLockedByThisThread()
	{
		return db.isDbLockedByCurrentThread();
	}

	public boolean isLockedByOtherThread()
	{
		return db.isDbLockedByOtherThreads();
	}

	public boolean isReadOnly()
	{
		return db.isReadOnly();
	}

	public synchronized void close()
	{
		if (db.isOpen())
		{
			db.close();
		}
	}
	
	/**
	 * No freshness check is done here; the stored shows are queried at once through the handler.
	 */
	public void asyncQueryForAllShows(RnmdAsyncQueryHandler asyncHandler)
	{
		QueryHolder qh = new QueryHolder()
		{
			public CursorWrapperDataElement doQuery()
			{
				String[] params = new String[] { "1" };
				return new SectionWrapperDataElement(db.rawQuery("SELECT * FROM Sections WHERE type=? ORDER BY name", params));
			}
		};
		asyncHandler.startRawQuery(0, null, qh);
	}
	
	public void asyncQueryForMyShows(RnmdAsyncQueryHandler asyncHandler)
	{
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				return new SectionWrapperDataElement(db.rawQuery("SELECT * FROM Sections, MyShows WHERE sections.alias=myshows.alias ORDER BY name", null));
			}
		};
		
		asyncHandler.startRawQuery(0, null, qh);		
	}
	
	public void asyncQueryForMyFeed(RnmdAsyncQueryHandler asyncHandler)
	{	
		QueryHolder qh = new QueryHolder()
		{
			public CursorWrapperDataElement doQuery()
			{
				return new VideoWrapperDataElement(db.rawQuery(TVDotComDBQueries.QUERY_MY_FEED, null));
			}
		};

		// Collects the channel aliases of the user's shows; if there are any, DBUpdater gets them
		// with the holder, otherwise the feed query runs straight away.
		final SectionWrapperDataElement channelsCursor = getChannelsOfMyShows();
		int count = channelsCursor.getCount();
		if(count > 0)
		{
			String[] channels = new String[count];
			for(int i = 0; i < count; i += 1)
			{
				channelsCursor.moveToPosition(i);
				channels[i] = channelsCursor.getAlias();
			}
			dbUpdater.getMyFeed(channels, asyncHandler, qh);	
		}
		else
		{
			asyncHandler.startRawQuery(0, null, qh);	
		}
		
		// The channels cursor is closed only after its aliases have been copied into the array.
		channelsCursor.close();		
	}
	
	private SectionWrapperDataElement getChannelsOfMyShows()
	{
		Cursor c = db.rawQuery(TVDotComDBQueries.QUERY_CHANNELS_OF_MY_SHOWS, null);
		return new SectionWrapperDataElement(c);
	}
	
	public void asyncQueryForFullEpisodes(RnmdAsyncQueryHandler asyncHandler)
	{
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				return new SectionWrapperDataElement(db.rawQuery(TVDotComDBQueries.QUERY_FULL_EPISODES2, null));
			}
		};
		// Full episodes are always routed through DBUpdater, which receives the holder for the
		// query on QUERY_FULL_EPISODES2.
		dbUpdater.executeFullEpisodes(asyncHandler, qh);
	}

	public void asyncQueryForAllChannels(RnmdAsyncQueryHandler asyncHandler)
	{
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				String[] params = new String[] { "5" };
				return new SectionWrapperDataElement(db.rawQuery("SELECT * FROM Sections WHERE type=?", params));
			}
		};
		asyncHandler.startRawQuery(0, null, qh);
	}
	
	public void asyncQueryForMostPopular(RnmdAsyncQueryHandler asyncHandler)
	{
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				return getCursorForMostPopular();
			}
		};		
		dbUpdater.getMostPopular(asyncHandler, qh);
	}	

	private boolean hasStaleSections()
	{
		// Returns true at the first channel that isTVDotComUtilities.isSectionStale reports stale,
		// closing the cursor before returning.
		SectionWrapperDataElement channels = (SectionWrapperDataElement) getCursorForAllChannels();
		for (channels.moveToFirst(); !channels.isAfterLast(); channels.moveToNext())
		{
			if (TVDotComUtilities.isSectionStale(channels,ctx))
			{
				channels.close();
				return true;
			}
		}
		return false;
	}

	public void asyncSearchQuery(String searchQuery, RnmdAsyncQueryHandler asyncHandler)
	{
		// The previous result links are deleted before the new search starts, so QUERY_SEARCH_2
		// only sees rows added for this search.
		clearSearchResults();
		// URL-encodes the raw text; for example "tv show" becomes "tv+show". A null query yields
		// null.
		String encodedQuery = encodeSearchQuery2(searchQuery);
		QueryHolder qh = new QueryHolder()
		{
			@Override
			public CursorWrapperDataElement doQuery()
			{
				String[] args = new String[] { "searchresults" };
				return new VideoWrapperDataElement(db.rawQuery(TVDotComDBQueries.QUERY_SEARCH_2,
						args));
			}
		};
		dbUpdater.executeSearch(encodedQuery, asyncHandler, qh);
	}

	private void clearSearchResults()
	{
		String[] params = new String[] { "searchresults" };
		db.execSQL("DELETE FROM sect_vid where parentalias=?", params);
	}

	private String encodeSearchQuery(String q)
	{
		// Prepares a LIKE pattern: double quotes become single quotes, then all single quotes are
		// removed; ab"c becomes %abc%.
		return q != null ? "%" + q.replace('\"', '\'').replace("\'","") + "%" : null;
	}

	private String encodeSearchQuery2(String q)
	{
		if (q != null)
		{
			try
			{
				return URLEncoder.encode(q, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private String encodeSearchQuery3(String q)
	{
		if (q != null)
		{
			try 
			{
				// escape query syntax characters
				q = this.replace(q, "\\", "\\\\");
				q = q.replace("+", "\\+");
				q = q.replace("-", "\\-");
				q = q.replace("&&", "\\&&");
				q = q.replace("||", "\\||");
				q = q.replace("!", "\\!");
				q = q.replace("(", "\\(");
				q = q.replace(")", "\\)");
				q = q.replace("{", "\\{");
				q = q.replace("}", "\\}");
				q = q.replace("[", "\\[");
				q = q.replace("]", "\\]");
				q = q.replace("^", "\\^");
				q = q.replace("\"", "\\\"");
				q = q.replace("~", "\\~");
				q = q.replace("*", "\\*");
				q = q.replace("?", "\\?");
				q = q.replace(":", "\\:");	
				q = q.replace(":", "\\:");
				// The escaped text is then URL-encoded; "a+b" becomes a\+b and then a%5C%2Bb. A
				// null input or an encoding failure returns the empty string.
				q = URLEncoder.encode(q, "UTF-8");
				return q;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return "";
	}
	/**
	 * Replaces each literal occurrence of oldChars, scanning left to right from just past the
	 * previous match. For src a\b with oldChars \ and newChars \\, the result is a\\b; if the last
	 * match ends the string, the loop exits without another append.
	 */
	private String replace(String src, String oldChars, String newChars)
	{
		String ret = "";
		int currentIndex = 0;
		do
		{
			int indexOf = src.indexOf(oldChars, currentIndex);
			if (indexOf == -1)
			{
				ret += src.substring(currentIndex);
				break;		
			}

			// append up to, but not including, the found string
			ret += src.substring(currentIndex, indexOf);
			// add the replaced string in
			ret += newChars;
			// move past the found string
			currentIndex = indexOf + oldChars.length();
		} while (currentIndex < src.length());
		return ret;
	}
	
	public void clearMostPopularAssociations()
	{
		String[] params = new String[] { "most_popular" };
		// Removes only the links of the most_popular pseudo-section; the video rows themselves are
		// kept.
		db.execSQL("DELETE FROM sect_vid WHERE parentalias=?", params);
	}

	public CursorWrapperDataElement getCursorForChildren(String elementId, String orderby,boolean bAsc)
	{
		Cursor c = doQueryForChildren(elementId, orderby, bAsc, null);
		return new ContentWrapperDataElement(c);
	}

	
	private Cursor doQueryForChildren(final String elementId, final String orderby, boolean bAsc,RnmdAsyncQueryHandler async)
	{
		Cursor ret = null;
		String organizeBy = orderby;
		// For orderby "seqnumber" with bAsc false, the clause becomes " ORDER BY seqnumber DESC";
		// a null orderby adds no clause.
		if (orderby != null && !bAsc)
		{
			organizeBy += " DESC";
		}
		String query = "SELECT * FROM " + TVDotComDBConstants.TABLE_VIDEO_CONTENT_JOIN + " WHERE " + TVDotComDBConstants.COLUMN_PARENT_ID + "=?";
		if (organizeBy != null)
		{
			query += " ORDER BY " + organizeBy;
		}
		final String selArgs[] = new String[] { elementId };
		// With a handler, the query is queued and null is returned; without one, the cursor is
		// returned and the caller must close it.
		if(async != null)
		{
			final String finalQuery = query;
			QueryHolder qh = new QueryHolder()
			{
				@Override
				public CursorWrapperDataElement doQuery()
				{
					return new ContentWrapperDataElement(db.rawQuery(finalQuery, selArgs));
				}
			};
			async.startRawQuery(0, null, qh);
		}
		else
		{
			ret = db.rawQuery(query, selArgs);
		}
		return ret;
	}
	
	public Cursor queryFromBuilder( SQLiteQueryBuilder builder, String []projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having,
            String sortOrder)
	{
		return builder.query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
	}
	
	public CursorWrapperDataElement getCursorForVideos(String elementid,String orderby,boolean bAsc)
	{
		String organizeBy = orderby;
		if (orderby != null && !bAsc)
		{
			organizeBy += " DESC";
		}
		
		// Reaches videos from a section's elementid through that section's alias in sect_vid,
		// rather than through the alias directly.
		String q= 	"select v.* from videos v, sections s, sect_vid sv where sv.parentalias=s.alias and sv.childid=v.elementid and s.elementid=?";
		if (organizeBy != null)
		{
			q += " ORDER BY " + organizeBy;
		}
		final String selArgs[] = new String[] { elementid };
		return new VideoWrapperDataElement(db.rawQuery(q, selArgs));
	}

	public SQLiteStatement getSectionJoinStatement()
	{
		if (sectionJoinStatement == null)
		{
			StringBuilder q = new StringBuilder();
			// INSERT OR REPLACE turns a conflict with a unique constraint into a replacement
			// instead of an error; bind index 1 is the parent alias and index 2 the child.
			q.append("INSERT OR REPLACE INTO ").append(TVDotComDBConstants.TABLE_SECTION_SECTION_JOIN);
			q.append("(").append(TVDotComDBConstants.COLUMN_PARENT_ALIAS).append(", ");
			q.append(TVDotComDBConstants.COLUMN_CHILD_ALIAS).append(") ");
			q.append(" VALUES (");
			q.append("?, ?");
			q.append(")");
			sectionJoinStatement = db.compileStatement(q.toString());
		}
		return sectionJoinStatement;
	}

	public SQLiteStatement getVideoJoinStatement()
	{
		if (videoJoinStatement == null)
		{
			StringBuilder q = new StringBuilder();
			q.append("INSERT OR REPLACE INTO ").append(TVDotComDBConstants.TABLE_SECTION_VIDEO_JOIN);
			q.append("(").append(TVDotComDBConstants.COLUMN_PARENT_ALIAS).append(", ");
			q.append(TVDotComDBConstants.COLUMN_CHILD_ID).append(") ");
			q.append(" VALUES (");
			q.append("?, ?");
			q.append(")");
			videoJoinStatement = db.compileStatement(q.toString());
		}
		return videoJoinStatement;
	}
	
	public SQLiteStatement getContentJoinStatement()
	{
		if (contentJoinStatement == null)
		{
			StringBuilder q = new StringBuilder();
			// Bind order: 1 parent id, 2 thumbnail URL, 3 sequence number.
			q.append("INSERT OR REPLACE INTO ").append(TVDotComDBConstants.TABLE_VIDEO_CONTENT_JOIN);
			q.append("(").append(TVDotComDBConstants.COLUMN_PARENT_ID).append(", ");
			q.append(TVDotComDBConstants.COLUMN_THUMBNAIL_URL).append(", ");
			q.append(TVDotComDBConstants.COLUMN_SEQUENCE_NUMBER).append(") ");
			q.append(" VALUES (");
			q.append("?, ?, ?");
			q.append(")");
			contentJoinStatement = db.compileStatement(q.toString());
		}
		return contentJoinStatement;
	}
	
	public SQLiteStatement getFeaturedCarousalStatement()
	{
		if (featuredCarousalStatement == null)
		{
			StringBuilder q = new StringBuilder();
			// A plain INSERT; with the UNIQUE(elementid) constraint created above, a second row
			// with the same elementid fails when the statement is executed.
			q.append("INSERT INTO ").append(TVDotComDBConstants.TABLE_FEATURED_CAROUSAL);
			q.append("(").append(TVDotComDBConstants.COLUMN_ELEMENT_ID).append(", ");
			q.append(TVDotComDBConstants.COLUMN_NAME).append(", ");
			q.append(TVDotComDBConstants.COLUMN_DESCRIPTION).append(") ");
			q.append(" VALUES (");
			q.append("?, ?, ?");
			q.append(")");
			featuredCarousalStatement = db.compileStatement(q.toString());
		}
		return featuredCarousalStatement;
	}
	public SQLiteStatement getSectionWriteStatement()
	{
		if (sectionWriteStatement == null)
		{
			// A plain INSERT, so an existing row that conflicts with a unique constraint makes
			// execute fail; the bind indices 1 to 11 follow the column order listed here.
			StringBuilder q = new StringBuilder();
			q.append("INSERT INTO ").append(TVDotComDBConstants.TABLE_SECTIONS);
			q.append("(").append(TVDotComDBConstants.COLUMN_ELEMENT_ID).append(", ");
			q.append(TVDotComDBConstants.COLUMN_NAME).append(", ");
			q.append(TVDotComDBConstants.COLUMN_ALIAS).append(", ");
			q.append(TVDotComDBConstants.COLUMN_TYPE).append(", ");
			q.append(TVDotComDBConstants.COLUMN_THUMBNAIL_URL).append(", ");
			q.append(TVDotComDBConstants.COLUMN_ZONE).append(", ");
			q.append(TVDotComDBConstants.COLUMN_BANNER_SUPPORT).append(", ");
			q.append(TVDotComDBConstants.COLUMN_TIMESTAMP).append(", ");
			q.append(TVDotComDBConstants.COLUMN_URL).append(", ");
			q.append(TVDotComDBConstants.COLUMN_FULL_EP).append(", ");
			q.append(TVDotComDBConstants.COLUMN_NUM_VIDEOS).append(") ");
			q.append(" VALUES (");
			q.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
			q.append(")");
			sectionWriteStatement = db.compileStatement(q.toString());
		}
		return sectionWriteStatement;
	}

	public SQLiteStatement getShortSectionUpdateStatement()
	{
		if (sectionShortUpdateStatement == null)
		{
			// Unlike getSectionUpdateStatement, this leaves thumbnail URL unchanged; the alias in
			// the WHERE clause is bind index 6.
			StringBuilder q = new StringBuilder();
			q.append("UPDATE ").append(TVDotComDBConstants.TABLE_SECTIONS);
			q.append(" SET ").append(TVDotComDBConstants.COLUMN_TIMESTAMP).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_BANNER_SUPPORT).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_ZONE).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_TYPE).append(" = ?," );
			q.append(TVDotComDBConstants.COLUMN_NUM_VIDEOS).append(" = ? WHERE ");
			q.append(TVDotComDBConstants.COLUMN_ALIAS).append(" = ?");
			sectionShortUpdateStatement = db.compileStatement(q.toString());
		}
		return sectionShortUpdateStatement;
	}

	public SQLiteStatement getSectionUpdateStatement()
	{
		if (sectionUpdateStatement == null)
		{
			// Same as the short update plus thumbnail URL at index 2, which shifts the rest so the
			// alias is bind index 7.
			StringBuilder q = new StringBuilder();
			q.append("UPDATE ").append(TVDotComDBConstants.TABLE_SECTIONS);
			q.append(" SET ").append(TVDotComDBConstants.COLUMN_TIMESTAMP).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_THUMBNAIL_URL).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_BANNER_SUPPORT).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_ZONE).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_TYPE).append(" = ?,");
			q.append(TVDotComDBConstants.COLUMN_NUM_VIDEOS).append(" = ? WHERE ");
			q.append(TVDotComDBConstants.COLUMN_ALIAS).append(" = ?");
			sectionUpdateStatement = db.compileStatement(q.toString());
		}
		return sectionUpdateStatement;
	}

	private static String videoWriteSql(String insert)
	{
		StringBuilder q = new StringBuilder();
		// The prefix decides conflict behavior ("INSERT OR REPLACE INTO " or "INSERT INTO "); the
		// column order fixes the bind indices that bindAndExecute uses, 1 elementid through 11
		// views, with network at 8.
		q.append(insert).append(TVDotComDBConstants.TABLE_VIDEOS);
		q.append("(").append(TVDotComDBConstants.COLUMN_ELEMENT_ID).append(", ");
		q.append(TVDotComDBConstants.COLUMN_NAME).append(", ");
		q.append(TVDotComDBConstants.COLUMN_DESCRIPTION).append(", ");
		q.append(TVDotComDBConstants.COLUMN_PUB_DATE).append(", ");
		q.append(TVDotComDBConstants.COLUMN_AIR_DATE).append(", ");
		q.append(TVDotComDBConstants.COLUMN_THUMBNAIL_URL).append(",");
		q.append(TVDotComDBConstants.COLUMN_DURATION).append(", ");
		q.append(TVDotComDBConstants.COLUMN_NETWORK).append(", ");
		q.append(TVDotComDBConstants.COLUMN_FULL_EP).append(", ");
		q.append(TVDotComDBConstants.COLUMN_WIFI_ONLY).append(", ");
		q.append(TVDotComDBConstants.COLUMN_VIEWS).append(") ");
		q.append(" VALUES (");
		q.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
		q.append(")");
		return q.toString();
	}

	public VideoWriteStatementWrapper getVideoWriteStatement()
	{
		if (videoWriteStatement == null)
		{
			videoWriteStatement = new VideoWriteStatementWrapper(db.compileStatement(videoWriteSql("INSERT OR REPLACE INTO ")));
		}
		return videoWriteStatement;
	}

	
	public VideoWriteStatementWrapper getNonReplaceVideoWriteStatement()
	{
		if (nonReplaceVideoWriteStatement == null)
		{
			nonReplaceVideoWriteStatement = new VideoWriteStatementWrapper(db.compileStatement(videoWriteSql("INSERT INTO ")));
		}
		return nonReplaceVideoWriteStatement;
	}
	
	/**
	 * Remembers the last bound pubDate, airDate, fullEp and wifiOnly and rebinds them only when
	 * they change, relying on the statement keeping earlier bindings between executions. The
	 * remembered fields start at 0, so a first value of 0 is not bound.
	 */
	public static class VideoWriteStatementWrapper 
	{
		private SQLiteStatement videoWrite;
		private long lPubDate;
		private long lAirDate;
		private int iFullEp;
		private int iWifiOnly;
		
		public VideoWriteStatementWrapper(SQLiteStatement videoWrite)
		{
			this.videoWrite = videoWrite;
		}
		
		public void bindAndExecute(String sectionId,
				 String sectionName,
				 String description,
				 long pubDate, 
				 long airDate,
				 String thumbUrl, 
				 int duration,
				 int fullEp,
				 int wifiOnly,
				 int views) 
		{
			long start = System.currentTimeMillis();
			DatabaseUtils.bindObjectToProgram(videoWrite, 1, sectionId);
			DatabaseUtils.bindObjectToProgram(videoWrite, 2, sectionName);
			// toString is called on description, so it must not be null.
			DatabaseUtils.bindObjectToProgram(videoWrite, 3, description.toString());
			DatabaseUtils.bindObjectToProgram(videoWrite, 6, thumbUrl);
			DatabaseUtils.bindObjectToProgram(videoWrite, 7, duration);
			// Network (index 8) is never bound here; bindNetwork sets it separately, and that
			// value stays in effect for every later execute until it is rebound.
			DatabaseUtils.bindObjectToProgram(videoWrite, 11, views);
			if (pubDate != lPubDate)
			{
				DatabaseUtils.bindObjectToProgram(videoWrite, 4, pubDate);
				lPubDate = pubDate;
			}
			if (airDate != lAirDate)
			{
				DatabaseUtils.bindObjectToProgram(videoWrite, 5, airDate);
				lAirDate = airDate;
			}
			if (fullEp != iFullEp)
			{
				DatabaseUtils.bindObjectToProgram(videoWrite, 9, fullEp);
				iFullEp = fullEp;
			}
			if (wifiOnly != iWifiOnly)
			{
				DatabaseUtils.bindObjectToProgram(videoWrite, 10, wifiOnly);
				iWifiOnly = wifiOnly;
			}
			ElementPopulatorFactory.videoBindTime += System.currentTimeMillis() - start;
			start = System.currentTimeMillis();
			try
			{
				// An execute failure, such as a constraint violation on the non-replacing
				// statement, is swallowed, and the row is still counted in videoWrites.
				videoWrite.execute();
			}
			catch(Exception e)
			{
				
			}
			ElementPopulatorFactory.videoWriteTime += System.currentTimeMillis() - start;
			ElementPopulatorFactory.videoWrites++;
		}
		
		/**
		 * Binds index 8, the network column; the binding persists across bindAndExecute calls
		 * until it is replaced.
		 */
		public void bindNetwork(String network)
		{
			DatabaseUtils.bindObjectToProgram(videoWrite, 8, network);
		}
	}
	
	

	public void deleteChannel(String channelAlias)
	{
		String[] params = new String[] { channelAlias };
		SectionWrapperDataElement section = new SectionWrapperDataElement(db.rawQuery(
				"SELECT childalias as alias FROM sect_sect WHERE parentalias=?",
				params));
		// The child aliases are copied out and the cursor closed before any deletes run.
		String [] shows = new String [section.getCount()];
		int i;
		for(i = 0; i < section.getCount(); i++)
		{
			section.moveToPosition(i);
			shows[i] = section.getAlias();
		}
		section.close();
		for(i = 0; i < shows.length; i++)
		{
			// Shows are deleted without the per-show orphan sweep, so a single sweep and a single
			// dirty flag cover the whole channel below.
			deleteShow(shows[i],false);
		}
		db.execSQL("DELETE FROM sections WHERE alias=?", params);
		// delete videos that have no parents left !!
		deleteAllOrphanedVideos();
		setSectionsChangedFlag();
	}

	public void deleteShow(String showAlias)
	{
		deleteShow(showAlias, true);
	}
	
	private void deleteShow(String showAlias,boolean manageBannersAndOrphans)
	{
		String[] delParams = new String[] { showAlias };
		// Removes the show's parent links, its row, its video links and its myshows entry;
		// orphaned videos are cleaned only when manageBannersAndOrphans is true.
		db.execSQL("DELETE FROM sect_sect WHERE childalias=?", delParams);
		db.execSQL("DELETE FROM sections WHERE alias=?", delParams);
		db.execSQL("DELETE FROM sect_vid WHERE parentalias=?", delParams);
		db.execSQL("DELETE FROM myshows WHERE alias=?", delParams);

		if(manageBannersAndOrphans)
		{
			deleteAllOrphanedVideos();
			setSectionsChangedFlag();
		}
	}

	private void deleteAllOrphanedVideos()
	{
		// Order matters: videos without any sect_vid link go first, then vid_cont rows whose
		// parent video no longer exists.
		db.execSQL("DELETE FROM videos where videos.elementid NOT IN(SELECT childid from sect_vid)");
		db.execSQL("DELETE FROM vid_cont where parentid NOT IN(SELECT elementid from videos)");
	}


	public void deleteVideoFromSection(String sectionAlias, String videoElementId)
	{
		String[] params = new String[] { sectionAlias, videoElementId };
		// Only this one link is removed; the video row survives while any other section still
		// links to it.
		db.execSQL("DELETE FROM sect_vid WHERE parentalias=? AND childid=?", params);
		deleteVideoIfOrphaned(videoElementId);
	}

	private void deleteVideoIfOrphaned(String videoElementId)
	{
		String[] p = new String[] { videoElementId };
		String[] delParams = new String[] { videoElementId };
		// The video and its content rows are deleted only when no sect_vid row still names it as a
		// child.
		Cursor c = db.rawQuery("SELECT * FROM sect_vid WHERE childid=?", p);
		String delQ1 = "DELETE FROM videos where elementid=?";
		String delQ2 = "DELETE FROM vid_cont where parentid=?";
		if (c.getCount() == 0)
		{
			db.execSQL(delQ1, delParams);
			db.execSQL(delQ2, delParams);
		}
		c.close();
	}
	


	public void setSectionsChangedFlag()
	{
		// Sets the flag only; listeners are told later, when endTransaction runs.
		bSectionsDirty = true;
	}

	/**
	 * Walks by index and, when a reference has been cleared, removes it and steps i back so the
	 * entry that moves into that slot is not skipped; for example, removing index 1 of three makes
	 * the old index 2 the new index 1.
	 */
	private void notifyThatSectionsHaveChanged()
	{
		SectionsChangedListener scl;
		for (int i = 0; i < vSecChanged.size(); i++)
		{
			WeakReference<SectionsChangedListener> wr = vSecChanged.get(i);
			scl = wr.get();
			if (scl != null)
			{
				scl.onSectionsChanged();
			}
			else
			{
				vSecChanged.remove(i);
				i--;
			}
		}
	}

	public void addSectionChangedListener(SectionsChangedListener scl)
	{
		WeakReference<SectionsChangedListener> wr = new WeakReference<SectionsChangedListener>(scl);
		vSecChanged.add(wr);
	}

	/**
	 * Removes only the first entry whose referent is this listener; a listener registered twice
	 * keeps its other entry.
	 */
	public void removeSectionChangedListener(SectionsChangedListener scl)
	{
		for (int i = 0; i < vSecChanged.size(); i++)
		{
			WeakReference<SectionsChangedListener> wr = vSecChanged.get(i);
			if (wr.get() == scl)
			{
				vSecChanged.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Checks only the videos table, not sections.
	 */
	public boolean elementIdExistsInDB(String elementId)
	{
		String[] params = new String[] { elementId };
		Cursor c = db.rawQuery("SELECT * FROM videos where elementid=?", params);
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}

	/**
	 * A deferred query: the handler calls doQuery later, and the wrapper it returns belongs to
	 * whoever consumes the result.
	 */
	public interface QueryHolder
	{
		CursorWrapperDataElement doQuery();
	}
	
	/**
	 * Called from endTransaction after a transaction during which setSectionsChangedFlag was
	 * called.
	 */
	public interface SectionsChangedListener
	{
		void onSectionsChanged();
	}

}
