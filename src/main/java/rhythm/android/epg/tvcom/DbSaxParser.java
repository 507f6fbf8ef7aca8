package rhythm.android.epg.tvcom;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import rhythm.android.epg.ParsedXmlResponse;

/**
 * SAX handler that streams the EPG feed straight into SQLite through precompiled statements. The
 * handler moves through the state constants below, and each element is interpreted only by the
 * current state. Fields are bound as attributes arrive and the row is executed only when its end
 * or first child is reached, so an element's thumbnail and adunit still land in its row.
 */
public class DbSaxParser extends DefaultHandler {
	
	public static final int START = 0;
	public static final int SECTION = 1;
	public static final int LINK = 2;
	public static final int CONTENT = 3;
	public static final int END_CONTENT = 4;
	public static final int END_LINK = 5;
	public static final int END_SECTION = 6;
	public static final int INDEX = 7;
	public static final int INDEX_SECTION = 8;
	public static final int IGNORE = 9;
	public static final int FINISH = 10;

	private int mState = START;
	
	private int mDepth = 0;
	/**
	 * Section nesting is limited to this many levels. mSections is indexed by mDepth-1, so a 33rd
	 * nested section overflows the array.
	 */
	private final static int MAXDEPTH = 32;
	/**
	 * Holds the id of the open section at each depth, so writeSection can link a child to its
	 * parent.
	 */
	private String[] mSections = new String[MAXDEPTH];
	private int mContentCounter;
	private String mThumbUrl;
	
	public static final String SECTION_INSERT = "INSERT OR REPLACE INTO sections (elementid, name, alias, type, thumburl, zone, allowbanner) VALUES (?, ?, ?, ?, ?, ?, ?);";
	public static final String SECTION_JOIN = "INSERT INTO sect_sect (parent, child) VALUES (?,?);";
	public static final String LINK_INSERT = "INSERT OR REPLACE INTO videos   (elementid, name, description, pubdate,   airdate, thumburl, network, wifi,    views, fullep )   VALUES (?,?,?,?,          ?,?,?,?,          ?, ?);";
	public static final String LINK_VIDEO = "INSERT OR REPLACE INTO sect_vid (section_id, video_id) VALUES (?,?)";
	public static final String LINK_UPDATE = "UPDATE videos SET fullep = ? WHERE elementid = ?;";
	public static final String CONTENT_UPDATE = "INSERT OR REPLACE INTO vid_cont (video_id, idx, thumburl)  VALUES (?,?,?)";
	
	private String mDesc;
	private String mChannelName = null;
	private String mLinkId;

	private StringBuilder mChars = new StringBuilder(512);
	private boolean mCollect = false;
	public int mSectionCount = 0;
	public int mLinkCount = 0;
	public int mContentCount = 0;
	public int mIndexCount = 0;
	
	private final SQLiteDatabase mDb;
	private final SQLiteStatement mSecSql;
	private final SQLiteStatement mSecJoinSql;
	private final SQLiteStatement mLinkSql;
	private final SQLiteStatement mLinkVideoSql;
	private final SQLiteStatement mLinkUpdateSql;
	private final SQLiteStatement mContentSql;
	private final SimpleDateFormat mDf;
		
	public DbSaxParser(SQLiteDatabase db) {
		mDb = db;
		mSecSql = mDb.compileStatement(SECTION_INSERT);
		mSecJoinSql = mDb.compileStatement(SECTION_JOIN);
		mLinkSql = mDb.compileStatement(LINK_INSERT);
		mLinkVideoSql = mDb.compileStatement(LINK_VIDEO);
		mLinkUpdateSql = mDb.compileStatement(LINK_UPDATE);
		mContentSql = mDb.compileStatement(CONTENT_UPDATE);
		
		// Locale.US keeps English day and month names parsing on any device locale.
		mDf = new SimpleDateFormat("EEE, d MMM y H:m:s Z", Locale.US);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		switch (mState) {
		case START:
			if ("section".equals(localName)) {
				// go into section and set state
				mState = SECTION;
				// increment depth so we know where we are in terms of levels
				mDepth++;
				// populate the section fields
				populateSection(attributes);
			}
			break;

		case SECTION:
			if ("section".equals(localName)) {
				// go into section, but put the last one into the db 
				writeSection();
				mDepth++;
				// populate the section fields
				populateSection(attributes);
			} else if("link_item".equals(localName)) {
				// if this section has a link_item, then we assume this is not an
				// index section.  So write this section out and switch into link_item
				writeSection();
				mState = LINK;
				populateLinkItem(attributes);
			} else if("thumbnail".equals(localName)) {
				// this is a thumbnail for the section
				getThumbnailUrl(attributes);
			} else if("adunit".equals(localName)) {
				// this section represents aggregated content
				mSecSql.bindLong(7, 1);
			}
			break;

		case LINK:
			if ("content".equals(localName)) {
				// this is the member of a segmented episode
				// so write the link item if we haven't already done that
				writeLinkItem();
				// then gather the info for this content and switch state
				populateContent(attributes);
				mState = CONTENT;
			} else if ("description".equals(localName)) {
				// turn on collecting characters
				mCollect = true;
				// clear the description buffer
				mChars.setLength(0);
			} else if("thumbnail".equals(localName)) {
				getThumbnailUrl(attributes);
			}
			break;

		case CONTENT:
			if ("thumbnail".equals(localName)) {
				// this thumbnail goes on the content record
				getThumbnailUrl(attributes);
			}
			break;

		case END_CONTENT:
			if ("content".equals(localName)) {
				// another member of segmented content, populate its fields
				populateContent(attributes);
				// and tell ourselves the previous element was a content
				mState = CONTENT;
			}
			break;

		case END_LINK:
			if ("link_item".equals(localName)) {
				// next link item, populate its fields
				populateLinkItem(attributes);
				// and tell ourselves the previous element was a link item
				mState = LINK;
			}
			break;

		// A closed section has already been written, so a following sibling section or link item
		// starts fresh.
		case END_SECTION:
			if ("link_item".equals(localName)) {
				// user <section> <link_item> mixed scheme
				// populate link item fields and tell ourselves the previous 
				// element was a link
				populateLinkItem(attributes);
				mState = LINK;
			} else if ("section".equals(localName)) {
				// increment depth and populate the fields of the new section
				// tell ourselves that the previous element was a section
				mDepth++;
				populateSection(attributes);
				mState = SECTION;
			}
			break;

		case INDEX:
			if ("section".equals(localName)) {
				mDepth++;
				mIndexCount++;
				// Index sections are only counted and never written. Depth is tracked only to know
				// when the index ends.
				mState = INDEX_SECTION;
			}
			break;

		case INDEX_SECTION:
			if ("section".equals(localName)) {
				mDepth++;
				mIndexCount++;
			} else if("thumbnail".equals(localName)) {
				getThumbnailUrl(attributes);
			}
			break;

		case IGNORE:
			if ("index".equals(localName) && ParsedXmlResponse.EPG_NS_URI.equals(uri)) {
				mState = INDEX;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// turn off character collecting
		mCollect = false;
		switch (mState) {
		case START:
			break;

		case SECTION:
			// a section with no link items or subsections ends here, so write it out
			if ("section".equals(localName)) {
				writeSection();
				mDepth--;
				if (mDepth > 0) {
					mState = END_SECTION;
				} else {
					// we should get epg eventually
					mState = IGNORE;
				}
			}
			break;

		case END_SECTION:
			if ("section".equals(localName)) {
				mDepth--;
				if (mDepth > 0) {
					mState = END_SECTION;
				} else {
					// we should get epg eventually
					mState = IGNORE;
				}
			}
			break;

		case LINK:
			if ("description".equals(localName)) {
				// save the characters for later use
				mDesc = mChars.toString();
			} else if ("link_item".equals(localName)) {
				// a link item with no content, write it out
				writeLinkItem();
				mState = END_LINK;
			}
			break;

		case END_LINK:
			if ("section".equals(localName)) {
				mDepth--;
				if (mDepth > 0) {
					mState = END_SECTION;
				} else {
					// we should get epg eventually
					mState = IGNORE;
				}
			}
			break;

		case END_CONTENT:
			if ("link_item".equals(localName)) {
				// if we incremented content more than once, then this is a segmented video,
				// mark the full episode flag ON
				updateFullEpisodeFlag();
				mState = END_LINK;
			}
			break;

		case CONTENT:
			if ("content".equals(localName)) {
				// end of a member of segmented content, add to database
				writeContent();
				mState = END_CONTENT;
				mContentCount++;
			} else if ("description".equals(localName)) {
				mDesc = mChars.toString();
			}
			break;

		case INDEX:
			if ("index".equals(localName) && ParsedXmlResponse.EPG_NS_URI.equals(uri)) {
				mState = IGNORE;
			}
			break;

		case INDEX_SECTION:
			if ("section".equals(localName)) {
				mDepth--;
			}
			// Depth returns to 0 when the outermost index section closes, so the parser goes back
			// to waiting for the next one.
			if (mDepth == 0) {
				mState = INDEX;
			}
			break;

		case IGNORE:
			if ("epg".equals(localName)) {
				mState = FINISH;
			}
			break;
		}
	}
	
	private void populateSection(Attributes attr) {
		String name = attr.getValue("name");		
		// Bindings stay on the compiled statement until writeSection executes it and clears them.
		// A column not bound in between is inserted as NULL.
		mSections[mDepth-1] = attr.getValue("id");
		mSecSql.bindString(1, mSections[mDepth-1]);
		mSecSql.bindString(2, name);
		String value = attr.getValue("alias");
		if (value != null) mSecSql.bindString(3, value);
		mSecSql.bindLong(4, mDepth);
		mThumbUrl = null;
		value = attr.getValue("zone");
		if (value != null) mSecSql.bindString(6, value);
		// Link items take the name of the depth-2 section as their network column.
		if (mDepth == 2) {
			mChannelName = name;
		}
		mDesc = null;
	}

	private void writeSection() {		
		if (mThumbUrl != null) {
			mSecSql.bindString(5, mThumbUrl);
			mThumbUrl = null;
		}
		
		mSecSql.executeInsert();
		// Clearing here keeps this section's alias, zone or adunit flag from carrying into the
		// next section.
		mSecSql.clearBindings();
		mSectionCount++;
		
		// Top-level sections have no parent, so they get no sect_sect row.
		if (mDepth > 1) {
			mSecJoinSql.bindString(1, mSections[mDepth-2]);
			mSecJoinSql.bindString(2, mSections[mDepth-1]);
			mSecJoinSql.executeInsert();
			mSecJoinSql.clearBindings();
		}
	}
	
	private void writeLinkItem() {
		if (mDesc != null) {
			mLinkSql.bindString(3, mDesc);
			mDesc = null;
		}
		if (mThumbUrl != null) {
			mLinkSql.bindString(6, mThumbUrl);
			mThumbUrl = null;
		}
		
		mLinkSql.executeInsert();
		mLinkSql.clearBindings();
				
		mLinkVideoSql.bindString(1, mSections[mDepth-1]);
		mLinkVideoSql.bindString(2, mLinkId);
		mLinkVideoSql.executeInsert();
		
		mLinkCount++;
	}
	
	private void populateLinkItem(Attributes attr) {
		mLinkId = attr.getValue("id");
		mLinkSql.bindString(1, mLinkId);
		mLinkSql.bindString(2, attr.getValue("name"));
		mDesc = null;
		String value = attr.getValue("pubdate");
		if (value != null) {
			try {
				// Stored as epoch milliseconds. An unparsable value leaves column 4 NULL.
				Date pubDate = mDf.parse(value);
				mLinkSql.bindLong(4, pubDate.getTime());
			} catch(ParseException ex) {
				// bad date, don't store it
				Log.e("epg", "Bad pubdate", ex);
			}
		}
		value = attr.getValue("airdate");
		if (value != null) mLinkSql.bindString(5, value);
		mThumbUrl = null;
		if (mChannelName != null) mLinkSql.bindString(7, mChannelName);
		value = attr.getValue("connection_type");
		// Any value other than "wifi_only" stores 0. A missing attribute leaves the column NULL.
		if (value != null) mLinkSql.bindLong(8, "wifi_only".equals(value) ? 1 : 0);
		value = attr.getValue("views");
		if (value != null) {
			mLinkSql.bindString(9, value);
		}
		// Always 0 here. updateFullEpisodeFlag sets it to 1 later if more than one content
		// follows.
		mLinkSql.bindLong(10, 0);
		mContentCounter = 0;
	}
	
	private void populateContent(Attributes attr) {
		mDesc = null;
		mThumbUrl = null;
		mContentCounter++;
	}
	
	private void writeContent() {
		mContentSql.bindString(1, mLinkId);
		// The counter is incremented before the write, so contents get idx 0, 1, 2 in feed order.
		mContentSql.bindLong(2, mContentCounter - 1);
		if (mThumbUrl != null) {
			mContentSql.bindString(3, mThumbUrl);
			mThumbUrl = null;
		}
		
		mContentSql.executeInsert();
		mContentSql.clearBindings();
	}
	
	private void updateFullEpisodeFlag() {
		// A link item with a single content stays fullep 0. With three contents the counter is 3,
		// so the flag becomes 1.
		if (mContentCounter > 1) {
			mLinkUpdateSql.bindLong(1, 1);
			mLinkUpdateSql.bindString(2, mLinkId);
			mLinkUpdateSql.execute();
			mLinkUpdateSql.clearBindings();
		}
	}
	
	private String getThumbnailUrl(Attributes attr) {
		mThumbUrl = attr.getValue("src");
		return mThumbUrl;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if (mCollect) mChars.append(ch, start, length);
	}
	
	public int getDepth() {
		return mDepth;
	}
	
	public int getState() {
		return mState;
	}

}
