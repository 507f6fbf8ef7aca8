/*
 * FeedServer: the small local replacement of the TV.com app's backend (feeds, video ads, acks), JDK only.
 *
 * It listens on 127.0.0.1 and computes every answer from the request and a catalog file (stubs/catalog.xml),
 * in the formats the app's own parsers read (DBUpdater.ParseHandler + ChannelPopulator for the EPG,
 * ParsedXmlResponse + AdController + MediaPlayerActivity for getAds, Server.UriRequestor for geo/fail):
 *   vsnaxepg/epgxml.do?carrier=C&v=2&n=Adunits  Adunits zones + interstitial, upgrade notice, <index> of channels/shows
 *   vsnaxepg/epgxml.do?carrier=C&id=ID           content of a channel (a show id answers its channel) or of Featured
 *   vsnaxepg/iphonerss.do?...&results=N          most popular: clips by views (order=... asc|desc), at most N
 *   vsnaxepg/iphonesearch.do?...&max=N&q=TERMS   clips matching "title:T OR description:T*" (or bare terms), newest first
 *   getAds?...&contentID=ID                      <adresponse>: media URL on this server, contents (parts), the clip's ad;
 *                                                geo/fail for a geo-blocked clip, 404 for an unknown one, 204 without contentID
 *   adServed, adClicked, vsnaxepg/feedback.do, asyncContent/a, track   answered 200 "OK"
 *   thumb/NAME.png  a PNG of one colour, from NAME   video/ID.mp4  media bytes   page/NAME.html  web link, ad overlay and click pages
 * Every request is recorded (path+query and body) and can be read back with recorded(endpoint).
 * Feed hrefs are relative to the base URL; absolute URLs are built from the request's Host header.
 *
 * In-process: FeedServer s = FeedServer.start(0, new File("stubs/catalog.xml")); s.baseUrl(); ... s.stop();
 * Alone:      java stubs/server/tvcomstub/FeedServer.java 8080 stubs/catalog.xml
 */
package tvcomstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class FeedServer {
	private static final DateTimeFormatter CATALOG_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** The app parses dates with "EEE, dd MMM yyyy HH:mm:ss zzz" (TVDotComUtilities.getDateIntFromRFC1123). */
	private static final DateTimeFormatter RFC1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String EPG_NS = "http://www.rhythmnetworks.com/epg";
	/** Stand-in media when no file video/ID.mp4 sits next to the catalog: an ISO BMFF ftyp box. */
	private static final byte[] MP4 = ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes(UTF_8)).putInt(0x200)
			.put("isommp41".getBytes(UTF_8)).array();

	record Part(String id, int duration) {}
	record Ad(String id, int duration, int at, String click, String call, String text) {}
	record Clip(String id, String name, String description, String series, LocalDateTime pubdate, LocalDateTime airdate,
			int views, int ownDuration, boolean wifiOnly, String geoblock, List<Part> parts, Ad ad) {
		int duration() { return parts.isEmpty() ? ownDuration : parts.stream().mapToInt(Part::duration).sum(); }
	}
	record Show(String id, String alias, String name, String zone, boolean banner, List<Clip> clips) {
		long fullEpisodes() { return clips.stream().filter(c -> c.parts().size() > 1).count(); }
	}
	record Channel(String id, String alias, String name, String zone, boolean banner, List<Show> shows, List<Clip> clips) {}
	record Xref(Show show, String text) {}
	record WebLink(String page, String thumb, String text) {}

	private static final Comparator<Clip> NEWEST_FIRST =
			Comparator.comparing(Clip::pubdate, Comparator.nullsFirst(Comparator.<LocalDateTime>naturalOrder())).reversed();

	// the catalog
	private final Map<String, String> zones = new LinkedHashMap<>();
	private int spacing, sessionOffset;
	private volatile String upgradeVersion;
	private volatile boolean upgradeForced;
	private volatile String droppedChannel;
	private volatile CountDownLatch structureHold;
	private String upgradeText;
	private String featuredId, featuredName;
	private final List<Clip> featuredClips = new ArrayList<>();
	private final List<Xref> xrefs = new ArrayList<>();
	private WebLink webLink;
	private final List<Channel> channels = new ArrayList<>();
	private final Map<String, Clip> clips = new LinkedHashMap<>();
	private final Map<String, String> pages = new HashMap<>();
	private final Set<String> thumbs = new HashSet<>(), media = new HashSet<>();
	private final File mediaDir;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, List<String>> recorded = new ConcurrentHashMap<>();
	private final AtomicInteger requestIds = new AtomicInteger();
	private volatile boolean verbose;

	private FeedServer(int port, File catalog) throws IOException {
		try {
			load(catalog);
		} catch (Exception e) {
			throw e instanceof IOException io ? io : new IOException("bad catalog " + catalog + ": " + e.getMessage(), e);
		}
		mediaDir = new File(catalog.getAbsoluteFile().getParentFile(), "video");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "feedserver");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) serving the given catalog. */
	public static FeedServer start(int port, File catalog) throws IOException {
		FeedServer s = new FeedServer(port, catalog);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/": the value for the app's baseurl preference. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/**
	 * What was received at an endpoint ("adServed", "adClicked", "vsnaxepg/feedback.do", "asyncContent/a", "getAds",
	 * "vsnaxepg/epgxml.do", "track", "thumb", "video", "page" ...), oldest first: each entry is the request's
	 * path+query as sent, a newline, then its body (empty for a GET).
	 */
	public List<String> recorded(String endpoint) {
		return List.copyOf(recorded.getOrDefault(endpoint.replaceFirst("^/+", ""), List.of()));
	}

	public void clearRecorded() {
		recorded.clear();
	}

	/** Sends the upgrade notice for this version (null: no notice); starts from the catalog's upgrade entry. */
	public void setUpgrade(String version, boolean forced) {
		upgradeForced = forced;
		upgradeVersion = version;
	}

	/** Leaves the channel with this id out of the index from now on, as one that vanished from the feeds (null: none). */
	public void dropChannel(String id) {
		droppedChannel = id;
	}

	/** Holds the structure answers (epgxml.do without id) until releaseStructure(), 30 s at most: a slow network. */
	public void holdStructure() {
		structureHold = new CountDownLatch(1);
	}

	public void releaseStructure() {
		CountDownLatch hold = structureHold;
		structureHold = null;
		if (hold != null) {
			hold.countDown();
		}
	}

	public static void main(String[] args) throws Exception {
		File catalog = new File(args.length > 1 ? args[1] : "stubs/catalog.xml");
		FeedServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, catalog);
		s.verbose = true;
		System.out.println("TV.com feed server on " + s.baseUrl() + " serving " + catalog);
	}

	// ---------------------------------------------------------------- catalog

	private void load(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setIgnoringComments(true);
		Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
		Element adunits = child(root, "adunits");
		if (adunits != null) {
			spacing = num(adunits, "spacing", 0);
			sessionOffset = num(adunits, "session_offset", 0);
			for (Element z : children(adunits, "zone")) {
				zones.put(z.getAttribute("alias"), text(z));
			}
		}
		Element upgrade = child(root, "upgrade");
		upgradeText = upgrade != null ? text(upgrade) : "A new version of TV.com is available.";
		if (upgrade != null && bool(upgrade, "enabled")) {
			setUpgrade(upgrade.getAttribute("version"), bool(upgrade, "forced"));
		}
		for (Element ce : children(root, "channel")) {
			String alias = ce.getAttribute("alias");
			List<Show> shows = new ArrayList<>();
			for (Element se : children(ce, "show")) {
				shows.add(new Show(id(se), se.getAttribute("alias"), se.getAttribute("name"), opt(se, "zone"),
						bool(se, "banner"), clips(se, se.getAttribute("alias"))));
			}
			channels.add(new Channel(id(ce), alias, ce.getAttribute("name"), opt(ce, "zone"), bool(ce, "banner"),
					shows, clips(ce, alias)));
		}
		Element featured = child(root, "featured");
		if (featured != null) {
			featuredId = featured.getAttribute("id");
			featuredName = featured.getAttribute("name");
			for (Element e : children(featured, "clip")) {
				featuredClips.add(Objects.requireNonNull(clips.get(e.getAttribute("ref")), "no clip " + e.getAttribute("ref")));
			}
			for (Element e : children(featured, "xref")) {
				xrefs.add(new Xref(Objects.requireNonNull(show(e.getAttribute("show")), "no show " + e.getAttribute("show")), text(e)));
			}
			Element w = child(featured, "weblink");
			if (w != null) {
				webLink = new WebLink(w.getAttribute("page"), w.getAttribute("thumb"), text(w));
				pages.put(webLink.page(), webLink.text());
				thumbs.add(webLink.thumb());
			}
		}
	}

	private List<Clip> clips(Element parent, String series) {
		List<Clip> list = new ArrayList<>();
		for (Element e : children(parent, "clip")) {
			List<Part> parts = new ArrayList<>();
			for (Element p : children(e, "part")) {
				parts.add(new Part(id(p), num(p, "duration", 0)));
				media.add(p.getAttribute("id"));
			}
			Element a = child(e, "ad");
			Ad ad = a == null ? null : new Ad(id(a), num(a, "duration", 15), num(a, "at", 0), opt(a, "click"), opt(a, "call"), text(a));
			if (ad != null) {
				media.add(ad.id());
				pages.put(ad.id(), ad.text());   // its overlay
				pages.put(Objects.requireNonNullElse(ad.click(), ad.id()), ad.text());
			}
			Element d = child(e, "description");
			Clip c = new Clip(id(e), e.getAttribute("name"), d == null ? "" : text(d), series, date(e, "pubdate"),
					date(e, "airdate"), num(e, "views", 0), num(e, "duration", 0), "only".equals(e.getAttribute("wifi")),
					opt(e, "geoblock"), parts, ad);
			clips.put(c.id(), c);
			media.add(c.id());
			list.add(c);
		}
		return list;
	}

	/** Reads an id attribute; every id also names a thumbnail. */
	private String id(Element e) {
		String id = e.getAttribute("id");
		if (id.isEmpty()) {
			throw new IllegalArgumentException("<" + e.getTagName() + "> without id");
		}
		thumbs.add(id);
		return id;
	}

	private Show show(String id) {
		return channels.stream().flatMap(c -> c.shows().stream()).filter(s -> s.id().equals(id)).findFirst().orElse(null);
	}

	private static Element child(Element parent, String name) {
		return children(parent, name).stream().findFirst().orElse(null);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && e.getTagName().equals(name)) {
				list.add(e);
			}
		}
		return list;
	}

	private static String text(Element e) {
		return e.getTextContent().trim().replaceAll("\\s+", " ");
	}

	// attribute readers
	private static String opt(Element e, String attr) { return e.hasAttribute(attr) ? e.getAttribute(attr) : null; }
	private static boolean bool(Element e, String attr) { return Boolean.parseBoolean(e.getAttribute(attr)); }
	private static int num(Element e, String attr, int fallback) { return e.hasAttribute(attr) ? Integer.parseInt(e.getAttribute(attr)) : fallback; }
	private static LocalDateTime date(Element e, String attr) { return e.hasAttribute(attr) ? LocalDateTime.parse(e.getAttribute(attr), CATALOG_DATE) : null; }

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath().replaceFirst("^/+", "");
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			String endpoint = path.matches("(thumb|video|page)/.*") ? path.substring(0, path.indexOf('/')) : path;
			recorded.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>()).add(uri + "\n" + body);
			if (verbose) {
				System.out.println(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : "\n" + body));
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			route(ex, endpoint, path, query(uri.getRawQuery()), "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
			} catch (IOException ignored) {
				// the answer had already started
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String endpoint, String path, Map<String, String> q, String base) throws IOException {
		switch (endpoint) {
			case "vsnaxepg/epgxml.do" -> {
				String id = q.get("id");
				CountDownLatch hold = structureHold;
				if (id == null && hold != null) {
					try {
						hold.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				String carrier = URLEncoder.encode(q.getOrDefault("carrier", "TVCOM"), UTF_8);
				String xml = id == null ? structure(base, carrier, q.get("n")) : content(id, base);
				send(ex, xml == null ? 404 : 200, xml == null ? "text/plain" : "text/xml",
						(xml == null ? "no section " + id : xml).getBytes(UTF_8));
			}
			case "vsnaxepg/iphonerss.do" -> send(ex, 200, "text/xml", mostPopular(q, base).getBytes(UTF_8));
			case "vsnaxepg/iphonesearch.do" -> send(ex, 200, "text/xml", search(q, base).getBytes(UTF_8));
			case "getAds" -> getAds(ex, q, base);
			case "adServed", "adClicked", "vsnaxepg/feedback.do", "asyncContent/a", "track" ->
					send(ex, 200, "text/plain", "OK".getBytes(UTF_8));
			case "thumb" -> {
				boolean known = thumbs.contains(path.replaceFirst("^thumb/(.*)\\.png$", "$1"));
				send(ex, known ? 200 : 404, "image/png", known ? png(160, 120, path) : new byte[0]);
			}
			case "video" -> {
				String id = path.replaceFirst("^video/(.*)\\.mp4$", "$1");
				File file = new File(mediaDir, id + ".mp4");
				byte[] bytes = !media.contains(id) ? new byte[0] : file.isFile() ? Files.readAllBytes(file.toPath()) : MP4;
				send(ex, media.contains(id) ? 200 : 404, "video/mp4", bytes);
			}
			case "page" -> {
				String title = pages.get(path.replaceFirst("^page/(.*)\\.html$", "$1"));
				send(ex, title == null ? 404 : 200, "text/html", (title == null ? "no page" : page(title, base)).getBytes(UTF_8));
			}
			default -> send(ex, 404, "text/plain", ("unknown endpoint " + path).getBytes(UTF_8));
		}
	}

	/** Always with a Content-Length (geo/fail needs it), never gzipped, feeds and acks with no-cache (HttpCache). */
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (!type.startsWith("image/") && !type.startsWith("video/")) {
			ex.getResponseHeaders().set("Cache-Control", "no-cache");
		}
		boolean noBody = body.length == 0 || status == 204 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, noBody ? -1 : body.length);
		if (!noBody) {
			ex.getResponseBody().write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty()) {
					map.putIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static int intParam(Map<String, String> q, int fallback, String... names) {
		for (String name : names) {
			try {
				return Integer.parseInt(q.get(name).trim());
			} catch (RuntimeException e) {
				// absent or not a number: try the next name
			}
		}
		return fallback;
	}

	// ---------------------------------------------------------------- feeds

	/** Structure: Adunits (when n names it), the upgrade notice, the index (DBUpdater.ParseHandler). */
	private String structure(String base, String carrier, String n) {
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<epg>\n");
		if ("Adunits".equalsIgnoreCase(n)) {
			sb.append("<section id=\"1\" alias=\"Adunits\" name=\"Adunits\">\n");
			zones.forEach((alias, zone) -> sb.append("\t<div").append(a("alias", alias)).append('>').append(esc(zone)).append("</div>\n"));
			// no text inside the interstitial div: the app would take it for a zone
			sb.append("\t<div alias=\"interstitial\"><param key=\"spacing\"").append(a("value", spacing))
					.append("/><param key=\"session_offset\"").append(a("value", sessionOffset)).append("/></div>\n</section>\n");
		}
		String version = upgradeVersion;
		if (version != null) {
			sb.append("<section id=\"2\"").append(a("alias", "androidupgrade-" + version)).append(upgradeForced ? " name=\"forced\"" : "")
					.append("><description>").append(esc(upgradeText)).append("</description></section>\n");
		}
		sb.append("<index xmlns=\"").append(EPG_NS).append("\"><section id=\"10\" alias=\"TVCOM EPG\" name=\"TV.com\">\n");
		if (featuredId != null) {
			sb.append("<section").append(a("id", featuredId)).append(" alias=\"featured\"").append(a("name", featuredName))
					.append(a("items", featuredClips.size())).append(a("href", href(carrier, featuredId))).append("/>\n");
		}
		channels.stream().filter(c -> !c.id().equals(droppedChannel)).forEach(c -> channel(sb, c, base, carrier));
		return sb.append("</section></index>\n</epg>\n").toString();
	}

	/** A channel's or Featured's content by id; a show id answers with its whole channel (never a bare show). */
	private String content(String id, String base) {
		if (id.equals(featuredId)) {
			return featured(base);
		}
		for (Channel c : channels) {
			if (c.id().equals(id) || c.shows().stream().anyMatch(s -> s.id().equals(id))) {
				return channel(new StringBuilder(XML_HEAD).append("<epg>\n"), c, base, null).append("</epg>\n").toString();
			}
		}
		return null;
	}

	/**
	 * A channel section (ChannelPopulator). In the index (carrier != null) with hrefs and without clips; as content
	 * with the clips, the channel's own clips after its shows.
	 */
	private StringBuilder channel(StringBuilder sb, Channel c, String base, String carrier) {
		boolean index = carrier != null;
		sb.append("<section").append(a("id", c.id())).append(a("alias", c.alias())).append(a("name", c.name()))
				.append(a("zone", c.zone())).append(a("items", c.clips().size())).append(index ? a("href", href(carrier, c.id())) : "")
				.append(">\n\t<thumbnail").append(a("src", thumb(base, c.id()))).append("/>\n")
				.append(c.banner() ? "\t<adunit type=\"banner\"/>\n" : "").append("\t<div class=\"show\"/>\n");
		for (Show s : c.shows()) {
			sb.append("\t<section").append(a("id", s.id())).append(a("alias", s.alias())).append(a("name", s.name()))
					.append(a("zone", s.zone())).append(a("lf", s.fullEpisodes())).append(a("items", s.clips().size()))
					.append(index ? a("href", href(carrier, s.id())) : "")
					.append(">\n\t\t<thumbnail").append(a("src", thumb(base, s.id()))).append("/>\n")
					.append(s.banner() ? "\t\t<adunit type=\"banner\"/>\n" : "");
			if (!index) {
				s.clips().forEach(clip -> linkItem(sb, clip, base, "\t\t"));
			}
			sb.append("\t</section>\n");
		}
		if (!index) {
			c.clips().forEach(clip -> linkItem(sb, clip, base, "\t"));
		}
		return sb.append("</section>\n");
	}

	/**
	 * Featured: xrefs (carousel rows in order), the featured clips in the order they were featured, oldest
	 * first (the home list sorts by sect_vid._id descending: newest first), then the web link, which must be the last
	 * carousel row and must have no whitespace between its three children.
	 */
	private String featured(String base) {
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<epg>\n<section").append(a("id", featuredId))
				.append(" alias=\"featured\"").append(a("name", featuredName)).append(a("items", featuredClips.size())).append(">\n");
		for (Xref x : xrefs) {
			sb.append("\t<xref").append(a("name", x.show().name())).append(a("linkend", x.show().id()))
					.append("><description>").append(esc(x.text())).append("</description></xref>\n");
		}
		featuredClips.stream().sorted(NEWEST_FIRST.reversed()).forEach(c -> linkItem(sb, c, base, "\t"));
		if (webLink != null) {
			sb.append("\t<section").append(a("id", featuredId + "-web")).append(" alias=\"featuredWebLink\" name=\"web\"><description>")
					.append(esc(base + "page/" + webLink.page() + ".html")).append("</description><thumbnail")
					.append(a("src", thumb(base, webLink.thumb()))).append("/><description>").append(esc(webLink.text()))
					.append("</description></section>\n");
		}
		return sb.append("</section>\n</epg>\n").toString();
	}

	/** Most popular: every clip by views (descending unless order=... asc), at most results (or max/count). */
	private String mostPopular(Map<String, String> q, String base) {
		Comparator<Clip> byViews = Comparator.comparingInt(Clip::views);
		boolean ascending = q.getOrDefault("order", "").trim().toLowerCase(Locale.ROOT).endsWith(" asc");
		return contentList(clips.values().stream().sorted(ascending ? byViews : byViews.reversed())
				.limit(intParam(q, 50, "results", "max", "count")).toList(), base);
	}

	/**
	 * Search: q is clauses joined by " OR " (the app sends "title:T OR description:T*"); a clause may name its field
	 * (title: or description:, else both) and end in a "*" wildcard. Clips matching a clause with every term
	 * (any case), newest first, at most max.
	 */
	private String search(Map<String, String> q, String base) {
		List<String> clauses = List.of(q.getOrDefault("q", "").trim().split("\\s+OR\\s+"));
		return contentList(clips.values().stream().filter(c -> clauses.stream().anyMatch(clause -> matches(c, clause)))
				.sorted(NEWEST_FIRST).limit(intParam(q, 50, "max", "results", "count")).toList(), base);
	}

	private static boolean matches(Clip c, String clause) {
		String field = clause.matches("(?i)(title|description):.*") ? clause.substring(0, clause.indexOf(':')).toLowerCase(Locale.ROOT) : "";
		String text = ((field.equals("description") ? "" : c.name()) + "\n" + (field.equals("title") ? "" : c.description())).toLowerCase(Locale.ROOT);
		String terms = clause.substring(field.isEmpty() ? 0 : field.length() + 1).replace("*", "").toLowerCase(Locale.ROOT).trim();
		return !terms.isEmpty() && List.of(terms.split("\\s+")).stream().allMatch(text::contains);
	}

	/** Search and most popular: a content-list of link_items whose series is the show (or channel) alias. */
	private String contentList(List<Clip> list, String base) {
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<content-list").append(a("items", list.size())).append(">\n");
		list.forEach(c -> linkItem(sb, c, base, "\t"));
		return sb.append("</content-list>\n").toString();
	}

	/** A clip (ChannelPopulator.VideoPopulator). Always with child elements: see the channel deletion list. */
	private void linkItem(StringBuilder sb, Clip c, String base, String indent) {
		sb.append(indent).append("<link_item").append(a("id", c.id())).append(a("name", c.name()))
				.append(a("pubdate", rfc1123(c.pubdate()))).append(a("airdate", rfc1123(c.airdate())))
				.append(a("duration", c.duration())).append(a("views", c.views())).append(a("series", c.series()))
				.append(c.wifiOnly() ? a("connection_type", "wifi_only") : "")
				.append("><description>").append(esc(c.description())).append("</description><thumbnail")
				.append(a("src", thumb(base, c.id()))).append("/>");
		for (Part p : c.parts()) {
			sb.append("<content").append(a("id", p.id())).append(a("duration", p.duration())).append("><thumbnail")
					.append(a("src", thumb(base, p.id()))).append("/></content>");
		}
		sb.append("</link_item>\n");
	}

	// ---------------------------------------------------------------- ads

	/**
	 * getAds (Server.requestLongformVideoUrl): status 200, Content-Type exactly text/xml, one <adresponse> whose
	 * url and requestId the app URL-decodes; one <content> per part (the app finds parts by index), the ad
	 * before content number "at". A geo-blocked clip gets Content-Type geo/fail with the message as body.
	 */
	private void getAds(HttpExchange ex, Map<String, String> q, String base) throws IOException {
		String id = q.get("contentID");
		Clip c = id == null ? null : clips.get(id);
		if (id == null) {
			send(ex, 204, "text/plain", new byte[0]);   // an SDK ad request without content: no ad
		} else if (c == null) {
			send(ex, 404, "text/plain", ("unknown contentID " + id).getBytes(UTF_8));
		} else if (c.geoblock() != null) {
			send(ex, 403, "geo/fail", c.geoblock().getBytes(UTF_8));
		} else {
			String requestId = "req-" + requestIds.incrementAndGet();
			List<String> items = new ArrayList<>();
			for (Part p : c.parts().isEmpty() ? List.of(new Part(c.id(), c.duration())) : c.parts()) {
				items.add("\t<content" + a("id", p.id()) + a("duration", p.duration()) + a("url", base + "video/" + p.id() + ".mp4") + "/>\n");
			}
			if (c.ad() != null) {
				items.add(Math.min(Math.max(c.ad().at(), 0), items.size()), ad(c.ad(), requestId, base));
			}
			String xml = XML_HEAD + "<adresponse" + a("url", URLEncoder.encode(base + "video/" + c.id() + ".mp4", UTF_8))
					+ a("requestId", requestId) + ">\n" + String.join("", items) + "</adresponse>\n";
			send(ex, 200, "text/xml", xml.getBytes(UTF_8));
		}
	}

	/** An ad as AdController.populateAdBean reads it: duration in seconds (required), overlay, tracking, actions. */
	private static String ad(Ad ad, String requestId, String base) {
		String track = base + "track?requestId=" + requestId + "&ad=" + URLEncoder.encode(ad.id(), UTF_8) + "&event=";
		StringBuilder sb = new StringBuilder("\t<ad").append(a("id", ad.id())).append(a("duration", ad.duration()))
				.append(a("trackingUrl", track + "start")).append("><overlay").append(a("url", base + "page/" + ad.id() + ".html"))
				.append("/><trackingUrls><url>").append(esc(track + "impression")).append("</url></trackingUrls>");
		if (ad.click() != null) {
			sb.append("<ad-element type=\"url\"><action").append(a("info", URLEncoder.encode(base + "page/" + ad.click() + ".html", UTF_8)))
					.append("/></ad-element>");
		}
		if (ad.call() != null) {
			sb.append("<ad-element type=\"call\"><action").append(a("info", ad.call())).append("/></ad-element>");
		}
		return sb.append("</ad>\n").toString();
	}

	// ---------------------------------------------------------------- small pieces

	/** A feed href: relative to the base URL, with its "?" (the app appends "&v=2&recurse=true"). */
	private static String href(String carrier, String id) { return "vsnaxepg/epgxml.do?carrier=" + carrier + "&id=" + URLEncoder.encode(id, UTF_8); }
	private static String thumb(String base, String name) { return base + "thumb/" + URLEncoder.encode(name, UTF_8) + ".png"; }
	private static String rfc1123(LocalDateTime date) { return date == null ? null : RFC1123.format(date); }

	private static String page(String title, String base) {
		String t = esc(String.valueOf(title));
		return "<!DOCTYPE html>\n<html><head><title>" + t + "</title></head><body><h1>" + t + "</h1><p><a href=\"" + esc(base)
				+ "\">TV.com</a></p></body></html>\n";
	}

	/** An attribute, left out when the value is null. */
	private static String a(String name, Object value) {
		return value == null ? "" : " " + name + "=\"" + esc(value.toString()) + "\"";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A w x h PNG of one colour, built with java.util.zip only: the hue comes from the name, so neighbouring
	 * thumbnails differ; it is dark enough for the app's light text laid over it.
	 */
	private static byte[] png(int w, int h, String name) {
		try {
			int rgb = java.awt.Color.HSBtoRGB(((name.hashCode() * 0x9e3779b9) >>> 8) / (float) (1 << 24), 0.6f, 0.5f);
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				byte[] row = new byte[1 + 3 * w];
				row[0] = 0;   // filter: none
				for (int x = 0; x < w; x++) {
					row[1 + 3 * x] = (byte) (rgb >> 16);
					row[2 + 3 * x] = (byte) (rgb >> 8);
					row[3 + 3 * x] = (byte) rgb;
				}
				for (int y = 0; y < h; y++) {
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(UTF_8)).array());
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
