/*
 * Integration tests that launch the app against the AppTestBase server and check the rows that
 * DBUpdater and the populators leave behind. They cover sections and their joins from the
 * structure feed, clips and parts from a channel feed, the carousel, most popular, search results,
 * deletion of a vanished channel and the retry-then-fail path. query drives the app's own
 * RnmdAsyncQueryHandler path, while rows reads tables directly as pipe-joined strings.
 */
package com.qualara.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import com.qualara.tvdotcom.AppTestBase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** DBUpdater + ChannelPopulator: what the structure, content, most popular and search feeds leave in the tables. */
public class FeedParsingTest extends AppTestBase {
	/**
	 * Some tests drop a channel from the server's index; dropChannel(null) after each test keeps
	 * later tests from seeing that change.
	 */
	@After
	public void restoreIndex() {
		server.dropChannel(null);
	}

	@Test
	public void structureFeedWritesChannelsShowsAndTheirJoins() {
		launchWithStructure();
		String base = server.baseUrl();
		// Each row reads alias|elementid|type|url|zone|allowbanner|thumburl|timestamp. "featured"
		// has no zone or thumbnail, so those columns print null, and the timestamp stays 0 until
		// the section's own content is fetched.
		assertEquals(List.of("featured|100|3|vsnaxepg/epgxml.do?carrier=TVCOM&id=100|null|0|null|0",
				"DramaNet|200|5|vsnaxepg/epgxml.do?carrier=TVCOM&id=200|tvcom_drama,21001|1|" + base + "thumb/200.png|0",
				"NewsDesk|400|5|vsnaxepg/epgxml.do?carrier=TVCOM&id=400|tvcom_news,21003|0|" + base + "thumb/400.png|0"),
				rows("SELECT alias, elementid, type, url, zone, allowbanner, thumburl, timestamp FROM sections"
						+ " WHERE alias IN ('featured', 'DramaNet', 'NewsDesk') ORDER BY _id"));
		// fullep is 1 only for harbor_lights.
		assertEquals(List.of("harbor_lights|1|1", "night_shift|1|0", "morning_brief|1|0"),
				rows("SELECT alias, type, fullep FROM sections WHERE alias IN ('harbor_lights', 'night_shift', 'morning_brief') ORDER BY _id"));
		// Sorted by parent and then child, so the expected order does not hang on insert order.
		assertEquals(List.of("DramaNet|harbor_lights", "DramaNet|night_shift", "NewsDesk|morning_brief"),
				rows("SELECT parentalias, childalias FROM sect_sect WHERE parentalias IN ('DramaNet', 'NewsDesk') ORDER BY parentalias, childalias"));
	}

	@Test
	public void channelContentWritesClipsPartsAndJoinsNewestFirst() {
		launchWithStructure();
		// The order is not by id: v104 comes before v102, which is the newest-first order the test
		// name asks for.
		assertEquals(List.of("v101", "v104", "v102", "v103", "v106"),
				query(h -> app.getDatabase().asyncQueryForAllChildVideos("DramaNet", h)));
		// Each clip is joined to the show that contains it, and v106, which is in no show, to the
		// channel itself.
		assertEquals(List.of("DramaNet|v106", "harbor_lights|v101", "harbor_lights|v102", "harbor_lights|v103", "night_shift|v104"),
				rows("SELECT parentalias, childid FROM sect_vid ORDER BY parentalias, childid"));
		assertEquals(List.of("v101|Harbor Lights: Pilot|A storm brings a stranger to the lighthouse keeper's door.|2000|Drama Net|"
				+ server.baseUrl() + "thumb/v101.png"),
				rows("SELECT elementid, name, description, duration, network, thumburl FROM videos WHERE elementid='v101'"));
		assertEquals(List.of("v101"), rows("SELECT elementid FROM videos WHERE fullep=1"));
		assertEquals(List.of("v104"), rows("SELECT elementid FROM videos WHERE wifi=1"));
		String thumb = server.baseUrl() + "thumb/v101-";
		// A clip with parts gets one vid_cont row per part, numbered from 0 in feed order.
		assertEquals(List.of("v101|" + thumb + "1.png|0", "v101|" + thumb + "2.png|1", "v101|" + thumb + "3.png|2"),
				rows("SELECT parentid, thumburl, seqnumber FROM vid_cont ORDER BY seqnumber"));
		// Fetching the channel's content stamps its section, unlike the 0 seen after the structure
		// load alone.
		assertEquals(List.of("1"), rows("SELECT timestamp > 0 FROM sections WHERE alias='DramaNet'"));
	}

	@Test
	public void featuredFeedFillsTheCarouselAndJoinsClipsToTheirShows() {
		launchToHome();
		// The carousel fills in the background after home opens, so the test waits for both rows.
		waitFor("carousel", () -> rows("SELECT _id FROM featured_carousal").size() == 2);
		String base = server.baseUrl();
		// A web-link item stores its thumbnail url in elementid and its page url in name.
		assertEquals(List.of("301|The Flatmates|New episodes of The Flatmates every Monday",
				base + "thumb/promo-fall.png|" + base + "page/fall-preview.html|Fall preview: the new season on TV.com"),
				rows("SELECT elementid, name, description FROM featured_carousal ORDER BY _id"));
		// Each featured clip is joined twice, to featured and to its series show, in insertion
		// order.
		assertEquals(List.of("featured|v101", "harbor_lights|v101", "featured|v201", "the_flatmates|v201"),
				rows("SELECT parentalias, childid FROM sect_vid ORDER BY _id"));
		assertEquals(List.of("v101|Drama Net", "v201|Comedy Lane"), rows("SELECT elementid, network FROM videos ORDER BY elementid"));
	}

	@Test
	public void mostPopularListsClipsByViewsAndIsFetchedOncePerHour() {
		launchWithStructure();
		// Ten clips from all channels, ordered by view count.
		List<String> byViews = List.of("v102", "v201", "v101", "v301", "v202", "v104", "v103", "v203", "v106", "v302");
		assertEquals(byViews, query(h -> app.getDatabase().asyncQueryForMostPopular(h)));
		// most_popular is kept as a section of type 3 and is stamped when fetched.
		assertEquals(List.of("3|1"), rows("SELECT type, timestamp > 0 FROM sections WHERE alias='most_popular'"));
		assertEquals(List.of("v102|Drama Net", "v302|News Desk"),
				rows("SELECT elementid, network FROM videos WHERE elementid IN ('v102', 'v302') ORDER BY elementid"));
		// A clip that appears in most popular keeps its join to its own show.
		assertEquals(List.of("harbor_lights"), rows("SELECT parentalias FROM sect_vid WHERE childid='v102' AND parentalias<>'most_popular'"));
		assertEquals(byViews, query(h -> app.getDatabase().asyncQueryForMostPopular(h)));
		// The second query above was answered from the table, so the server saw only one iphonerss
		// request.
		assertEquals(1, server.recorded("vsnaxepg/iphonerss.do").size());
	}

	@Test
	public void searchResultsReplaceTheLastSearch() {
		launchWithStructure();
		assertEquals(List.of("v101", "v102", "v103"), query(h -> app.getDatabase().asyncSearchQuery(appQuery("harbor"), h)));
		// The typed query goes out as the q parameter in form encoding: ':' as %3A and spaces as
		// '+'.
		assertTrue(server.recorded("vsnaxepg/iphonesearch.do").get(0).contains("&q=title%3Aharbor+OR+description%3Aharbor*"));
		// A second search replaces the searchresults joins rather than adding to them.
		assertEquals(List.of("v201", "v202"), query(h -> app.getDatabase().asyncSearchQuery(appQuery("flatmates"), h)));
		assertEquals(List.of("searchresults|v201", "searchresults|v202"),
				rows("SELECT parentalias, childid FROM sect_vid WHERE parentalias='searchresults' ORDER BY _id"));
	}

	@Test
	public void channelMissingFromTheNextStructureIsDeletedWithItsShows() {
		launchWithStructure();
		query(h -> app.getDatabase().asyncQueryForAllChildVideos("NewsDesk", h));
		assertEquals(List.of("v301", "v302"), rows("SELECT elementid FROM videos WHERE elementid IN ('v301', 'v302') ORDER BY elementid"));
		// The next structure feed leaves out channel 400; clearRecorded makes the request checks
		// below see only the relaunch.
		server.dropChannel("400");
		server.clearRecorded();
		launch();
		// Deletion happens during the relaunch's structure load, so the test waits until the
		// channel and its show are gone.
		waitFor("NewsDesk deleted", () -> rows("SELECT alias FROM sections WHERE alias IN ('NewsDesk', 'morning_brief')").isEmpty());
		// The relaunch's first structure request carries n=Adunits.
		assertTrue(server.recorded("vsnaxepg/epgxml.do").get(0).contains("n=Adunits"));
		assertEquals(List.of(), rows("SELECT elementid FROM videos WHERE elementid='v301'"));
		assertEquals(List.of(), rows("SELECT childid FROM sect_vid WHERE parentalias='morning_brief'"));
		assertEquals(List.of(), rows("SELECT childalias FROM sect_sect WHERE parentalias='NewsDesk'"));
		// The clip of the deleted show and both join tables are emptied too, while the other
		// channels stay in their original order.
		assertEquals(List.of("DramaNet", "ComedyLane"),
				rows("SELECT alias FROM sections WHERE alias IN ('DramaNet', 'ComedyLane', 'NewsDesk') ORDER BY _id"));
	}

	/** The search query as ListViewController builds it from what was typed. */
	private static String appQuery(String typed) {
		// "harbor" becomes "title:harbor OR description:harbor*".
		return "title:" + typed + " OR description:" + typed + "*";
	}

	private void launchWithStructure() {
		launch();
		// launch returns before the structure feed is stored, hence the wait.
		waitFor("structure", () -> app.getDatabase().hasStructure());
	}

	/** Runs a database query the way the app's lists do and returns the element ids it delivers. */
	private List<String> query(Consumer<RnmdAsyncQueryHandler> start) {
		List<String> ids = new ArrayList<String>();
		boolean[] done = { false };
		// The handler delivers on the thread that created it; the callback collects the ids,
		// closes the cursor and sets done for waitFor.
		start.accept(new RnmdAsyncQueryHandler(app.getDatabase()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, CursorWrapperDataElement c) {
				// Walks from the first row; an empty cursor is after its last row at once and
				// gives an empty list.
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
					ids.add(c.getElementId());
				c.close();
				done[0] = true;
			}
		});
		waitFor("query", () -> done[0]);
		return ids;
	}

	private List<String> rows(String sql) {
		List<String> out = new ArrayList<String>();
		Cursor c = app.getDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i > 0 ? "|" : "").append(c.getString(i));
			out.add(sb.toString());
		}
		c.close();
		return out;
	}

	@Test
	public void searchSendsTheTypedTextAsOneParameter() {
		launchWithStructure();
		query(h -> app.getDatabase().asyncSearchQuery(appQuery("Lights & Camera"), h));
		// Takes the first line of the recorded request and drops its first character, so the rest
		// can follow the base url, which ends in a slash.
		String sent = server.recorded("vsnaxepg/iphonesearch.do").get(0).split("\n")[0];
		// Decoding q must give back the exact query, so the '&' in "Lights & Camera" was encoded
		// and did not split the parameter.
		assertEquals(appQuery("Lights & Camera"), Uri.parse(server.baseUrl() + sent.substring(1)).getQueryParameter("q"));
	}

	@Test
	public void lookupsAndChildQueriesAnswerForPagesAndAliasesWithoutASection() {
		launchWithStructure();
		// The lookup returns the sections in the order of the ids given; an empty id array gives
		// an empty cursor rather than an error.
		CursorWrapperDataElement found = app.getDatabase().getSectionCursorByElementIds(new String[] { "200", "400" });
		List<String> aliases = new ArrayList<String>();
		for (found.moveToFirst(); !found.isAfterLast(); found.moveToNext())
			aliases.add(found.getAlias());
		found.close();
		assertEquals(List.of("DramaNet", "NewsDesk"), aliases);
		found = app.getDatabase().getSectionCursorByElementIds(new String[0]);
		assertEquals(0, found.getCount());
		found.close();
		// Child queries also answer for "featured" and for "searchresults", which the search below
		// fills; the latter comes back sorted by elementid ascending.
		assertEquals(List.of("v201", "v101"), query(h -> app.getDatabase().asyncQueryForAllChildVideos("featured", h)));
		query(h -> app.getDatabase().asyncSearchQuery(appQuery("harbor"), h));
		assertEquals(List.of("v101", "v102", "v103"),
				query(h -> app.getDatabase().asyncQueryForChildrenByAlias("searchresults", "elementid", true, h)));
	}

	@Test
	public void aFeedTheServerRefusesOnEveryTryIsReportedAsFailed() {
		launchWithStructure();
		// Pointing the base url at a path that the server refuses makes every fetch fail.
		useBaseUrl(server.baseUrl() + "moved/");
		app.getDatabase().asyncSearchQuery(appQuery("harbor"), new RnmdAsyncQueryHandler(app.getDatabase()));
		waitFor("load failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("There was an error downloading"));
		// The feed is tried three times before the error dialog appears.
		assertEquals(3, server.recorded("moved/vsnaxepg/iphonesearch.do").size());
	}

	@Test
	public void channelClipsBeforeAndAfterAShowAreJoinedToTheChannel() throws IOException {
		launchWithStructure();
		// Channel clips come before and after a nested show here; both must join to the channel,
		// and the nested clip to its show.
		HttpServer feed = serveFeed("<epg><section id=\"200\" alias=\"DramaNet\" name=\"Drama Net\">" + clip("v106", null)
				+ "<section id=\"202\" alias=\"night_shift\" name=\"Night Shift\">" + clip("v104", null) + "</section>"
				+ clip("v107", null) + "</section></epg>");
		query(h -> app.getDatabase().asyncQueryForAllChildVideos("DramaNet", h));
		feed.stop(0);
		assertEquals(List.of("DramaNet|v106", "DramaNet|v107", "night_shift|v104"),
				rows("SELECT parentalias, childid FROM sect_vid ORDER BY parentalias, childid"));
	}

	@Test
	public void featuredFeedKeepsEachClipsJoinsAndWholeTexts() throws IOException {
		launchWithStructure();
		// Texts with &amp; must come back whole and not cut at the entity. In featuredWebLink the
		// first description is the link url and the second the text shown. Clips inside the nested
		// picks section join to picks and to their series show.
		HttpServer feed = serveFeed("<epg><section id=\"100\" alias=\"featured\" name=\"Featured\">"
				+ "<xref name=\"The Flatmates\" linkend=\"301\"><description>Moving day &amp; more</description></xref>"
				+ "<section id=\"150\" alias=\"picks\" name=\"Picks\">" + clip("v101", "harbor_lights") + clip("v201", "the_flatmates")
				+ "</section><section id=\"160\" alias=\"featuredWebLink\" name=\"web\"><description>http://example.com/p?a=1&amp;b=2</description>"
				+ "<thumbnail src=\"t.png\"/><description>News &amp; weather</description></section></section></epg>");
		query(h -> app.getDatabase().asyncQueryForChildrenByAlias("featured", null, false, h));
		feed.stop(0);
		assertEquals(List.of("picks|v101", "harbor_lights|v101", "picks|v201", "the_flatmates|v201"),
				rows("SELECT parentalias, childid FROM sect_vid ORDER BY _id"));
		assertEquals(List.of("301|The Flatmates|Moving day & more", "t.png|http://example.com/p?a=1&b=2|News & weather"),
				rows("SELECT elementid, name, description FROM featured_carousal ORDER BY _id"));
	}

	private static String clip(String id, String series) {
		// Builds a minimal link_item clip; series, when given, names the show the clip is also
		// joined to.
		return "<link_item id=\"" + id + "\" name=\"" + id + "\"" + (series != null ? " series=\"" + series + "\"" : "")
				+ "><description>" + id + "</description></link_item>";
	}

	/** Points the app's baseurl at a server that answers every request with this feed. */
	private HttpServer serveFeed(String xml) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the base url.
		HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		feed.createContext("/", ex -> {
			byte[] body = xml.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		feed.start();
		useBaseUrl("http://127.0.0.1:" + feed.getAddress().getPort() + "/");
		return feed;
	}

	private void useBaseUrl(String url) {
		// Writes to the prefs file and "baseurl" key that the app reads, so the fetches after this
		// go to the new server; commit makes the write take effect before returning.
		app.getSharedPreferences("tvdotcomPrefs", android.content.Context.MODE_PRIVATE).edit().putString("baseurl", url).commit();
	}
}
