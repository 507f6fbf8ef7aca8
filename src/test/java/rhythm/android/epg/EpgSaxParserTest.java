/*
 * Feeds small section and link_item documents, wrapped in an epg root, through two SAX handlers
 * and checks what they leave behind. The tvcom handler writes into an in-memory SQLite database
 * whose schema comes from DbOpenHelper.CREATE_SQL, and rows() flattens a query into pipe-joined
 * strings so whole tables compare as lists. The other handler is checked only by its final state,
 * depth and counts.
 */
package rhythm.android.epg;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import rhythm.android.epg.tvcom.DbOpenHelper;

/** The two EPG SAX state machines on small section / link_item documents. */
@RunWith(RobolectricTestRunner.class)
public class EpgSaxParserTest {
	/**
	 * Passing null gives an in-memory database, and JUnit builds a new test instance per test
	 * method, so each test starts with no tables.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	private rhythm.android.epg.tvcom.DbSaxParser parseToDb(String sections) throws Exception {
		// The tables must exist before the parser is built, since it writes rows during the parse.
		for (String sql : DbOpenHelper.CREATE_SQL)
			db.execSQL(sql);
		rhythm.android.epg.tvcom.DbSaxParser p = new rhythm.android.epg.tvcom.DbSaxParser(db);
		parse(p, sections);
		// Ending in FINISH shows the handler ran through to the closing of the whole document.
		assertEquals(rhythm.android.epg.tvcom.DbSaxParser.FINISH, p.getState());
		return p;
	}

	private static void parse(DefaultHandler h, String sections) throws Exception {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		// The epg wrapper gives the sibling sections a single root element.
		f.newSAXParser().parse(new InputSource(new StringReader("<epg>" + sections + "</epg>")), h);
	}

	private List<String> rows(String sql) {
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			// The first column goes to the constructor and must not be null; a null in a later
			// column is appended as the text null, which the network test below expects.
			StringBuilder sb = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++)
				sb.append('|').append(c.getString(i));
			out.add(sb.toString());
		}
		c.close();
		return out;
	}

	@Test
	public void linkItemsWithoutContentAreWrittenToTheirShow() throws Exception {
		parseToDb("<section id='1' name='Drama Net'><section id='2' name='Harbor Lights'>"
				+ "<link_item id='v1' name='Pilot'/><link_item id='v2' name='Storm'/></section></section>");
		assertEquals(List.of("v1|Pilot|Harbor Lights", "v2|Storm|Harbor Lights"), rows("SELECT elementid, name, network FROM videos ORDER BY elementid"));
		assertEquals(List.of("2|v1", "2|v2"), rows("SELECT section_id, video_id FROM sect_vid ORDER BY video_id"));
	}

	@Test
	public void emptySectionsAreWrittenAsSiblings() throws Exception {
		parseToDb("<section id='1' name='TV.com'><section id='2' name='Drama Net'/><section id='3' name='News Desk'/></section>");
		// Self-closed sections 2 and 3 both hang under 1, with type 2. If an empty section stayed
		// open, 3 would nest under 2.
		assertEquals(List.of("1|1", "2|2", "3|2"), rows("SELECT elementid, type FROM sections ORDER BY elementid"));
		assertEquals(List.of("1|2", "1|3"), rows("SELECT parent, child FROM sect_sect ORDER BY child"));
	}

	@Test
	public void linkItemDirectlyUnderTheTopSectionHasNoNetwork() throws Exception {
		parseToDb("<section id='1' name='TV.com'><link_item id='v1' name='Promo'><content/></link_item></section>");
		assertEquals(List.of("v1|Promo|null"), rows("SELECT elementid, name, network FROM videos"));
	}

	@Test
	public void pubdateIsReadInAnyDeviceLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// English day and month names in pubdate must still parse under a French default locale;
		// finally restores the locale for later tests.
		Locale.setDefault(Locale.FRANCE);
		try {
			parseToDb("<section id='1' name='Drama Net'><section id='2' name='Harbor Lights'>"
					+ "<link_item id='v1' name='Pilot' pubdate='Mon, 6 Sep 2010 20:00:00 +0000'><content/></link_item></section></section>");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(List.of("v1|1283803200000"), rows("SELECT elementid, pubdate FROM videos"));
	}

	@Test
	public void skeletonParserClosesEmptySectionsAndContentlessLinks() throws Exception {
		DbSaxParser p = new DbSaxParser();
		parse(p, "<section id='1'><section id='2'/><section id='3'><link_item id='v1'/><link_item id='v2'/></section></section>");
		assertEquals(DbSaxParser.FINISH, p.getState());
		// A depth back at 0 shows that every self-closed section and link_item was closed as well.
		assertEquals(0, p.getDepth());
		assertEquals("3 sections, 2 links", p.mSectionCount + " sections, " + p.mLinkCount + " links");
	}
}
