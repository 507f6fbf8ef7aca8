/*
 * Runs one background worker that takes queued commands, fetches XML feeds over HTTP, writes them
 * into the database and then runs the caller's database query. Each public request method wraps
 * its async handler and query holder in a RequestHolder and pushes a message; run() pops one
 * message per pass and handleMessage dispatches on its command code. Feed data flows through
 * getEpg for the download and parseEpg for the parse, where ParseHandler sends content elements to
 * ChannelPopulator and handles upgrade notices and ad-zone settings. Failures and structure
 * readiness go to mainHandler, which initializeStartup sets.
 */
package com.qualara.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.qualara.android.cache.ImageCacheHolder;
import com.qualara.tvdotcom.MainActivity;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.TVDotComConstants;
import com.qualara.tvdotcom.parsing.ChannelPopulator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import rhythm.android.app.Server;
import rhythm.android.util.HelperFunctions;

public class DBUpdater implements Runnable {
	
/**
 * Pause in milliseconds after every loop pass, whether or not a message was handled, so the worker
 * starts at most about 20 messages per second.
 */
private static final long SLEEP_TIME = 50;
	
	/**
	 * Channel alias to bundled logo drawable; copyOverBakedInImages decodes these instead of
	 * downloading the thumbnail, and lookups are exact, case-sensitive string matches.
	 */
	private static final HashMap<String,Integer> ALIASES = new HashMap<String, Integer>();
	
	
	
	
	static {
		ALIASES.put("CBS Entertainment", R.drawable.show_tile_logo_cbs);
		ALIASES.put("CW", R.drawable.show_tile_logo_cw);
		ALIASES.put("CNET", R.drawable.show_tile_logo_cnet);
		ALIASES.put("Showtime", R.drawable.show_tile_logo_showtime);
		ALIASES.put("CBS Sports", R.drawable.show_tile_logo_cbssportsmobile);
		ALIASES.put("Gamespot", R.drawable.show_tile_logo_gamespot);
		ALIASES.put("CBS News", R.drawable.show_tile_logo_cbsnews);
		ALIASES.put("ET", R.drawable.show_tile_logo_entertainmenttonight);
		ALIASES.put("Insider", R.drawable.show_tile_logo_insider);
		ALIASES.put("Chow", R.drawable.show_tile_logo_chow);
		ALIASES.put("Classic TV", R.drawable.show_tile_logo_classictv);
		ALIASES.put("MovieTrailers", R.drawable.show_tile_logo_movietrailers);
		ALIASES.put("Web Shows", R.drawable.show_tile_logo_webvideos);
		ALIASES.put("Simon & Schuster", R.drawable.show_tile_logo_simonschuster);
		ALIASES.put("StupidVideos", R.drawable.show_tile_logo_stupidvideos);
	}
	
	private Thread updaterThread;
	/**
	 * Written by shutdown() on the caller's thread and read by the run loop on the worker thread.
	 */
	private boolean bShutdown;
	/**
	 * FIFO shared by caller threads that push and the worker thread that pops.
	 */
	private MessageQueue messageQueue;
	private TVDotComDatabase db;
	private Context context;
	/**
	 * Null until initializeStartup; handlers use it to report failures, structure arrival and
	 * upgrade notices.
	 */
	private MainActivity.MainHandler mainHandler;
	/**
	 * True when the database already had data at construction, or once a full structure fetch has
	 * finished.
	 */
	private boolean bHasStructure;
	
	
	
	/**
	 * The worker thread starts here, so it is already polling before initializeStartup queues the
	 * first structure request.
	 */
	public DBUpdater(Context ctx, TVDotComDatabase pDatabase) {
		db = pDatabase;
		messageQueue = new MessageQueue();
		context = ctx;
		bHasStructure = (pDatabase.isEmpty()) ? false : true;
		bShutdown = false;

		updaterThread = new Thread(this);
		updaterThread.start();
	}
	
	/**
	 * An empty database gets the full structure command, which also copies channel images and
	 * calls gotStructure; otherwise the same feed is reparsed without either step.
	 */
	public void initializeStartup(MainActivity.MainHandler mh) {
		mainHandler = mh;
		if (db.isEmpty()) {
			messageQueue.push(new DBUpdaterMessage(DBUpdaterMessage.COMMAND_GET_STRUCTURE));
		} else {
			messageQueue.push(new DBUpdaterMessage(DBUpdaterMessage.COMMAND_GET_STRUCTURE_ONLY_ADS));
		}
	}
	
	public boolean hasStructure() {
		return bHasStructure;
	}
	
	
	
	/**
	 * The loop only checks the flag between passes, so the message in progress and its sleep
	 * finish first; messages still queued are not run.
	 */
	public void shutdown() {
		updaterThread = null;
		bShutdown = true;
	}
	
	
	
	
	
	// PUBLIC API METHODS
	
	
	

	public void getContentByUrl(String urlPage, RnmdAsyncQueryHandler asyncHandler, TVDotComDatabase.QueryHolder qh) {
		// urlPage is a path relative to the base URL whose query string later gets
		// "&v=2&recurse=true" appended, so it must already carry its own query part.
		RequestHolder rh = new RequestHolder(asyncHandler, qh);
		DBUpdaterMessage msg = new DBUpdaterMessage(DBUpdaterMessage.COMMAND_GET_CONTENT_BY_URL, urlPage, rh);
		messageQueue.push(msg);
	}
	
	/**
	 * The alias is looked up in the database on the worker; the network is used only if that
	 * section is stale.
	 */
	public void getContentByAlias(String alias, RnmdAsyncQueryHandler asyncHandler, TVDotComDatabase.QueryHolder qh) {
		RequestHolder rh = new RequestHolder(asyncHandler, qh);
		DBUpdaterMessage msg = new DBUpdaterMessage(DBUpdaterMessage.COMMAND_GET_CONTENT_BY_ALIAS, alias, rh);
		messageQueue.push(msg);
	}


	/**
	 * Each alias is checked in order, and only stale ones are refetched before the single query
	 * runs.
	 */
	public void getMyFeed(String[] channels, RnmdAsyncQueryHandler asyncHandler, TVDotComDatabase.QueryHolder qh) {
		RequestHolder rh = new RequestHolder(asyncHandler, qh);
		messageQueue.push(new DBUpdaterMessage(DBUpdaterMessage.COMMAND_GET_MY_FEED, channels, rh));
	}
	
	public void getMostPopular(RnmdAsyncQueryHandler asyncHandler, TVDotComDatabase.QueryHolder qh) {
		RequestHolder rh = new RequestHolder(asyncHandler, qh);
		messageQueue.push(new DBUpdaterMessage(DBUpdaterMessage.COMMAND_GET_MOST_POPULAR, rh));
	}
	
	public void executeSearch(String searchQuery, RnmdAsyncQueryHandler asyncHandler, TVDotComDatabase.QueryHolder qh) {
		RequestHolder rh = new RequestHolder(asyncHandler, qh);
		messageQueue.push(new DBUpdaterMessage(DBUpdaterMessage.COMMAND_EXECUTE_SEARCH_QUERY, searchQuery, rh));
	}
	
	/**
	 * Queues a query with no network step at all.
	 */
	public void executeFullEpisodes(RnmdAsyncQueryHandler asyncHandler, TVDotComDatabase.QueryHolder qh) {
		RequestHolder rh = new RequestHolder(asyncHandler, qh);
		messageQueue.push(new DBUpdaterMessage(DBUpdaterMessage.COMMAND_EXECUTE_QUERY, rh));
	}




	// MESSAGE QUEUE CLASS


	private class DBUpdaterMessage {

		/**
		 * Command codes switched on in handleMessage; each request method picks one.
		 */
		private static final int COMMAND_GET_STRUCTURE = 1;
		private static final int COMMAND_GET_CONTENT_BY_URL = 2;
		private static final int COMMAND_GET_CONTENT_BY_ALIAS = 3;
		private static final int COMMAND_GET_MY_FEED = 4;
		private static final int COMMAND_REFRESH_STALE_CHANNELS = 5;
		private static final int COMMAND_EXECUTE_QUERY = 6;
		private static final int COMMAND_EXECUTE_SEARCH_QUERY = 7;
		private static final int COMMAND_GET_MOST_POPULAR = 8;
		private static final int COMMAND_GET_STRUCTURE_ONLY_ADS = 9;

		/**
		 * Left mutable because the alias command rewrites this message into a URL command and
		 * queues it again.
		 */
		protected int what;
		protected Object data;
		protected RequestHolder request;

		/**
		 * Leaves request null; only the structure commands use this form, and their cases never
		 * touch request.
		 */
		public DBUpdaterMessage(int pWhat) {
			what = pWhat;
		}
		
		public DBUpdaterMessage(int pWhat, Object pData, RequestHolder rh) {
			what = pWhat;
			data = pData;
			request = rh;
		}
		
		public DBUpdaterMessage(int pWhat, RequestHolder rh) {
			what = pWhat;
			data = null;
			request = rh;
		}

	}


	/**
	 * Push and pop are synchronized on this queue object, so any thread may push while the worker
	 * pops.
	 */
	private class MessageQueue {

		private ArrayList<DBUpdaterMessage> queue;

		public MessageQueue() {
			queue = new ArrayList<DBUpdaterMessage>();
		}

		public synchronized void push(DBUpdaterMessage msg) {
			queue.add(msg);
		}

		/**
		 * Returns null rather than blocking when empty; the run loop relies on that and simply
		 * sleeps and polls again.
		 */
		public synchronized DBUpdaterMessage pop() {
			if (queue.isEmpty()) 
				return null;
			DBUpdaterMessage message =  queue.get(0);
			queue.remove(0);
			return message;
		}
	}
	
	
	/**
	 * Lets handleMessage signal network start and end to the caller and then start its query with
	 * one object.
	 */
	private class RequestHolder {
		RnmdAsyncQueryHandler asyncHandler;
		TVDotComDatabase.QueryHolder queryHolder;
		
		public RequestHolder(RnmdAsyncQueryHandler ah, TVDotComDatabase.QueryHolder qh) {
			asyncHandler = ah;
			queryHolder = qh;
		}
		
		public void executeRequest() {
			// Starts the raw query with token 0 and no cookie, passing the stored query holder.
			asyncHandler.startRawQuery(0, null, queryHolder);
		}
		
		public void networkStarts() {
			asyncHandler.onNetworkRequestStarted();
		}
		
		public void networkCompletes() {
			asyncHandler.onNetworkRequestComplete();
		}
	}




	// RUNNABLE METHOD
	
	
	@Override
	public void run() {
		// An exception from one message is printed and swallowed so the worker keeps serving later
		// messages.
		while(!bShutdown) {
			DBUpdaterMessage msg = messageQueue.pop();
			if (msg != null) {
				try {
					handleMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (Exception e) {}
		}
	}
	
	
	
	
	
	
	
	// MESSAGE HANDLER
	
	
	
	private void handleMessage(DBUpdaterMessage msg) {

		HttpResponse resp;
		// Each case fetches and parses only as much as its command needs, then either runs the
		// caller's query or reports failure through mainHandler.
		switch(msg.what) {
		case DBUpdaterMessage.COMMAND_GET_STRUCTURE: {
			Server server = ((TVDotComApp)context.getApplicationContext()).getServer();
			// Same feed URL as the ads-only case; the carrier comes from the app's Server object.
			String url = getBaseUrl()+"vsnaxepg/epgxml.do?carrier="+server.getCarrier()+"&v=2&n=Adunits";
			
			resp = getEpg(url);
			if (resp != null) {
				parseEpg(resp, ParseHandler.SPECIAL_PARSE_NORMAL);
			}

			// Runs whether or not the fetch succeeded, using whatever channels the database holds
			// at this point.
			copyOverBakedInImages();

			// notify the main handler
			bHasStructure = true;
			// The flag is set before notifying, so hasStructure() already reads true when
			// gotStructure runs.
			mainHandler.gotStructure();
		} break;
		
		case DBUpdaterMessage.COMMAND_GET_STRUCTURE_ONLY_ADS: {
			Server server = ((TVDotComApp)context.getApplicationContext()).getServer();
			String url = getBaseUrl()+"vsnaxepg/epgxml.do?carrier="+server.getCarrier()+"&v=2&n=Adunits";
			
			resp = getEpg(url);
			if (resp != null) {
				parseEpg(resp, ParseHandler.SPECIAL_PARSE_NORMAL);
			}
		} break;

		case DBUpdaterMessage.COMMAND_GET_CONTENT_BY_URL: {
			// Example: data "a.do?id=5" becomes base + "a.do?id=5&v=2&recurse=true".
			String url = getBaseUrl() + ((String)msg.data) + "&v=2&recurse=true";
			
			msg.request.networkStarts();
			resp = getEpg(url);
			if (resp != null) {
				parseEpg(resp, ParseHandler.SPECIAL_PARSE_NORMAL);
				msg.request.networkCompletes();	// turn off loader/etc
				
				// do the query
				msg.request.executeRequest();
			} else {
				mainHandler.contentLoadFails();
			}

		} break;

		case DBUpdaterMessage.COMMAND_GET_CONTENT_BY_ALIAS: {
			// Starts true, but an alias with no row leaves url null, so an unknown alias falls
			// through to a plain query with no fetch.
			boolean isTooOld = true;
			
			SectionWrapperDataElement section = (SectionWrapperDataElement)db.getSectionCursorByAlias((String)msg.data);
			section.moveToFirst();
			
			String url = null;
			if (section.getCount() > 0) {
				long timestamp = section.getTimestamp();
				isTooOld = (System.currentTimeMillis() - timestamp < TVDotComConstants.AGE_BEFORE_UPDATE) ? false : true;
				url = section.getUrl();
			}
			// The cursor is closed before any network work, so it is never held open during a
			// download.
			section.close();
			
			// A stale alias becomes a URL command with the stored page and goes to the tail of the
			// queue, so messages already waiting run before the refresh.
			if (isTooOld && url != null) {
				// switch to get_content_by_url, after refreshing url
				msg.what = DBUpdaterMessage.COMMAND_GET_CONTENT_BY_URL;
				msg.data = url;
				messageQueue.push(msg);
			} else {
				// just perform the database query
				msg.request.executeRequest();
			}

		} break;

		case DBUpdaterMessage.COMMAND_GET_MY_FEED: {
			String[] channels = (String[])msg.data;
			
			// Ensures the loading indicator is started once, at the first stale channel, and
			// completed once after the loop.
			boolean bShowingLoading = false;
			
			for (int i = 0 ; i < channels.length ; i++) {
				String alias = channels[i];
				
				boolean isTooOld = true;
				
				SectionWrapperDataElement section = (SectionWrapperDataElement)db.getSectionCursorByAlias(alias);
				section.moveToFirst();
				
				String urlPage = null;
				if (section.getCount() > 0) {
					long timestamp = section.getTimestamp();
					isTooOld = (System.currentTimeMillis() - timestamp < TVDotComConstants.AGE_BEFORE_UPDATE) ? false : true;
					urlPage = section.getUrl();
				}
				section.close();

				if (isTooOld && urlPage != null) {
					String url = getBaseUrl() + urlPage + "&v=2&recurse=true";
					if (!bShowingLoading) {
						msg.request.networkStarts();
						bShowingLoading = true;
					}

					resp = getEpg(url);
					// One failed fetch ends the whole command: the remaining channels are skipped
					// and the query is not run.
					if (resp == null) {
						mainHandler.contentLoadFails();
						return;
					}
					parseEpg(resp, ParseHandler.SPECIAL_PARSE_NORMAL);
				}
			}
			if (bShowingLoading) {
				msg.request.networkCompletes();
			}

			msg.request.executeRequest();
		} break;



		case DBUpdaterMessage.COMMAND_EXECUTE_QUERY: {
			msg.request.executeRequest();

		} break;


		case DBUpdaterMessage.COMMAND_EXECUTE_SEARCH_QUERY: {
			String searchQuery = (String) msg.data;
			
			// Asks for at most 50 results; the search text is appended to the URL as it was given.
			String url = getBaseUrl() + "vsnaxepg/iphonesearch.do?carrier=TVCOM&output=metadata&v=2&max=50" + "&q=" + searchQuery;
			
			msg.request.networkStarts();
			resp = getEpg(url);
			if (resp != null) {
				parseEpg(resp, ParseHandler.SPECIAL_PARSE_SEARCH);
				msg.request.networkCompletes();
				msg.request.executeRequest();
			} else {
				// Unlike the content-by-URL case, the loader is turned off here before the failure
				// is reported.
				msg.request.networkCompletes();
				mainHandler.contentLoadFails();
			}
			
		} break;
		
		case DBUpdaterMessage.COMMAND_GET_MOST_POPULAR: {
			// A missing section (count 0) counts as needing an update, just like one older than
			// the update age.
			SectionWrapperDataElement section = db.getMostPopularSection();
			
			boolean needsUpdate = false;
			if (section.getCount() > 0) {
				section.moveToFirst();
				long timeStamp = section.getTimestamp();
				if (System.currentTimeMillis() - timeStamp > TVDotComConstants.AGE_BEFORE_UPDATE) {
					needsUpdate = true;
				}
			} else {
				// section doesn't exist, create it
				needsUpdate = true;
			}
			section.close();
			
			if (needsUpdate) {
				// Fetches the 50 most-viewed approved and published items, using the most-popular
				// parse mode.
				String url = getBaseUrl() + "vsnaxepg/iphonerss.do?carrier=TVCOM&v=2&results=50&workflow_state=approved&published=yes&order=content.number_views+desc";
				
				msg.request.networkStarts();
				resp = getEpg(url);
				if (resp != null) {
					parseEpg(resp, ParseHandler.SPECIAL_PARSE_MOST_POPULAR);
					msg.request.networkCompletes();
					msg.request.executeRequest();
				} else {
					mainHandler.contentLoadFails();
				}
			} else {
				msg.request.executeRequest();
			}
		} break;

		}
	}
	
	/**
	 * Walks every channel row and refetches each one older than the update age; the first failed
	 * fetch is reported and stops the walk.
	 */
	private void refreshChannels() {
		SectionWrapperDataElement channels = (SectionWrapperDataElement)db.getCursorForAllChannels();
		channels.moveToFirst();
		
		while (!channels.isAfterLast()) {
			long timestamp = channels.getTimestamp();
			if (System.currentTimeMillis() - timestamp > TVDotComConstants.AGE_BEFORE_UPDATE) {
				// refresh it
				String urlPage = channels.getUrl();
				String url = getBaseUrl() + urlPage + "&v=2&recurse=true";
				
				HttpResponse resp = getEpg(url);
				if (resp == null) {
					mainHandler.contentLoadFails();
					break;
				}
				parseEpg(resp, ParseHandler.SPECIAL_PARSE_NORMAL);
			}
			
			channels.moveToNext();
		}

		channels.close();
	}
	
	
	
	
	// PARSE METHOD
	
	private void parseEpg(HttpResponse resp, int specialParseFlag) {
		// Reads the response body, wraps it in a gzip decoder when Content-Encoding says gzip, and
		// parses it in one database transaction.
		HttpEntity entity = resp.getEntity();
		
		try {
			InputStream in = entity.getContent();
			Header hdr = entity.getContentEncoding();
			if (hdr != null && hdr.getValue().equals("gzip")) {
				in = new GZIPInputStream(in);
			}
			ParseHandler h = new ParseHandler(context, HelperFunctions.getVersionName(context), specialParseFlag);
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which is the name every
			// ParseHandler branch matches on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			db.beginTransaction();
			
			sp.parse(in, h);
			
			// Reached only when the whole parse finishes without an exception; endTransaction in
			// finally runs in both cases.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
	}
	
	




	
	
	
	private String getBaseUrl() {
		return getBaseUrl(context);
	}

	public static String getBaseUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
		String baseURL = prefs.getString("baseurl", null);
		if (baseURL == null) {
			baseURL = "http://content.example/";
		}
		if (!baseURL.startsWith("http://") && !baseURL.startsWith("https://")) {
			baseURL = "http://" + baseURL;
		}
		if (!baseURL.endsWith("/")) {
			baseURL = baseURL + "/";
		}
		return baseURL;
	}
	
	/**
	 * Makes up to three attempts. Any 2xx status ends the loop at once; a non-2xx answer is
	 * released before the next try. Example: 500, 500, 200 returns the third response; three 503s
	 * return null.
	 */
	private HttpResponse getEpg(String uri) {
		HttpResponse resp = null;
		
		Server server = ((TVDotComApp)context.getApplicationContext()).getServer();
		
		int retries = 3;
		while (retries > 0) {
			try {
				// do request
				resp = server.requestUntouchedXMLInline(uri);
				
				int status = resp.getStatusLine().getStatusCode();
				if (status >= 200 && status < 300) {
					break;
				}
				// a failing answer is no content: release it, and return null if the last try fails too
				HttpEntity failed = resp.getEntity();
				resp = null;
				failed.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			retries--;
		}
		return resp;
	}


	/**
	 * Clears the channel image cache, then refills it for each channel row, either from a bundled
	 * logo or by downloading the thumbnail.
	 */
	private void copyOverBakedInImages() {
		ImageCacheHolder.getInstanceByDBType(TVDotComDBConstants.TYPE_CHANNEL).wipeCache();
		CursorWrapperDataElement cursor = db.getCursorForAllChannels();
		
		for (int i = 0 ; i < cursor.getCount() ; i++) {
			cursor.moveToPosition(i);
			if (cursor.getAlias() != null && ALIASES.containsKey(cursor.getAlias())) {
				// A 16 KB scratch buffer that the decoder uses as temporary storage.
				byte buff[] = new byte[16384];
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inTempStorage = buff;
		    		
		    	Bitmap bmp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), ALIASES.get(cursor.getAlias()), opt);
		    		
		    	// Bundled logos are stored under the channel's thumbnail URL so later lookups by
		    	// that URL find them.
		    	ImageCacheHolder.getInstanceByDBType(TVDotComDBConstants.TYPE_CHANNEL).saveImage(cursor.getThumbnailURL(), bmp, true);
			} else {
				HttpURLConnection uc = null;
				String requestUrl = cursor.getThumbnailURL();
				try {
					URL url = new URL(requestUrl);
					uc = (HttpURLConnection) url.openConnection();
					uc.setDoInput(true);
					uc.setDoOutput(false);
					uc.setRequestMethod("GET");
					uc.setRequestProperty("Connection", "close");
					
					Server server = ((TVDotComApp)context.getApplicationContext()).getServer();
					BasicHeader mUaHeader = server.getUserAgentHeader();
					BasicHeader mUserHeader = server.getUserHeader();
					uc.setRequestProperty(mUaHeader.getName(), mUaHeader.getValue());
					uc.setRequestProperty(mUserHeader.getName(), mUserHeader.getValue());
					
					// Connecting waits at most 15 seconds before throwing, which the catch below
					// absorbs.
					uc.setConnectTimeout(15000);
					uc.connect();
					int status = uc.getResponseCode();

					// Only HTTP 200 is decoded; any other status leaves that channel without a
					// cached image.
					if (status == HttpURLConnection.HTTP_OK) {
						byte buff[] = new byte[16384];
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inTempStorage = buff;
			    		
			    		Bitmap bmp = BitmapFactory.decodeStream(uc.getInputStream(), null, opt);
			    		if (bmp != null)
			    			ImageCacheHolder.getInstanceByDBType(TVDotComDBConstants.TYPE_CHANNEL).saveImage(cursor.getThumbnailURL(), bmp, true);
					}
				} catch (Throwable t) {
					// Catching Throwable also covers errors raised while decoding, so one bad
					// image does not stop the loop over the remaining channels.
					t.printStackTrace();
				} finally {
					if (uc != null) {
						uc.disconnect();
					}
				}
			}
    	}
    	
		cursor.close();
	}

	
	
	
	// INNER CLASS -- EPG HANDLER
	
	private class ParseHandler extends DefaultHandler {
		
		/**
		 * Passed through to every ChannelPopulator so it can treat search and most-popular feeds
		 * differently.
		 */
		public static final int SPECIAL_PARSE_NORMAL = 0;
		public static final int SPECIAL_PARSE_SEARCH = 1;
		public static final int SPECIAL_PARSE_MOST_POPULAR = 2;

		/**
		 * While set, every SAX event goes to this populator until its endElement returns true.
		 */
		private ChannelPopulator currentElement;
		private boolean inUpgradeSection;
		private boolean inUpgradeDescription;
		private StringBuilder upgradeMessage;
		private String versionName;
		private Context ctx;
		private boolean upgradeForced;
		private int specialParseFlag;
		
		/**
		 * For example, the alias "androidupgrade-2.1" yields the version "2.1".
		 */
		private static final String UPGRADE_SECTION_PREFIX = "androidupgrade-";
		
		private boolean inAdunitSection;
		private boolean bSendUpgradeMessage;
		private String lastDivAlias;
		private boolean inDescription;
		private boolean inIndex;
		/**
		 * Aliases present in the database when the index began; each alias seen in the index is
		 * removed, and those left at its end are deleted.
		 */
		private ArrayList<String> channelsList;

		public ParseHandler(Context ctx, String versionName, int specialParseFlag) {
			this.ctx = ctx;
			this.versionName = versionName;
			upgradeForced = false;
			this.specialParseFlag = specialParseFlag;
			bSendUpgradeMessage = false;
		}

		@Override
		public void characters (char[] ch, int start, int length) throws SAXException {
			if (inUpgradeDescription) {
				upgradeMessage.append(HelperFunctions.checkCharArray(ch), start, length);
			} else if (currentElement != null) {
				currentElement.characters(ch, start, length);
			}
			if (inAdunitSection && lastDivAlias != null) {
				StringBuilder sb = new StringBuilder().append(HelperFunctions.checkCharArray(ch), start, length);
				String zone = sb.toString().trim();
				if (zone.length() > 0) {
					setCustomZones(lastDivAlias, zone);
					Log.d("DBUpdater", "Hidden section, zone "+zone+" for section "+lastDivAlias);
				}
			}
		}
		
		/**
		 * Only six aliases update a runtime constant, but every alias, known or not, is saved to
		 * the zones preferences under its own name.
		 */
		private void setCustomZones(String alias, String zone) {
			if (alias.equals("More")) {
				TVDotComConstants.ZONE_MORE = zone;
			} else if (alias.equals("About")) {
				TVDotComConstants.ZONE_ABOUT = zone;
			} else if (alias.equals("My_TV")) {
				TVDotComConstants.ZONE_MY_TV = zone;
			} else if (alias.equals("Shows")) {
				TVDotComConstants.ZONE_SHOWS = zone;
			} else if (alias.equals("Channels")) {
				TVDotComConstants.ZONE_ALL_CHANNELS = zone;
			} else if (alias.equals("Most_Popular")) {
				TVDotComConstants.ZONE_MOST_POPULAR = zone;
			}
			
			// store persistently
			SharedPreferences prefs = ctx.getSharedPreferences("tvdotcomPrefsZones", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(alias, zone);
			editor.commit();
		}
		
		/**
		 * Shares the zones preferences file with setCustomZones, keyed by the param name.
		 */
		public void setInterstitialParams(String key, int value) {
			// store persistently
			SharedPreferences prefs = ctx.getSharedPreferences("tvdotcomPrefsZones", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes att) throws SAXException {
			if (currentElement != null) {
				currentElement.startElement(namespaceURI, localName, qName, att);
			} else if (inUpgradeSection) {
				if (localName.equals("description")) {
					inUpgradeDescription = true;
				}
			} else {
				String alias = att.getValue("alias");
				// The root "TVCOM EPG" section and the epg element only wrap the feed.
				if (localName.equals("section") && alias != null && alias.equals("TVCOM EPG")) {
					// do nothing since this just starts the entire feed
				} else if (localName.equals("epg")) {
					// nothing
				} else if (localName.equals("section") && alias != null && alias.startsWith(UPGRADE_SECTION_PREFIX)) {
					String newVersion = alias.replace(UPGRADE_SECTION_PREFIX, "").trim();
					inUpgradeSection = true;
					upgradeMessage = new StringBuilder();

					// The upgrade is shown only when the running version compares lower than the
					// advertised one; a name of "FORCED", in any case, marks it as forced.
					if (newVersion != null && HelperFunctions.compareVersions(versionName.trim(), newVersion.trim()) < 0) {
						bSendUpgradeMessage = true;
						if (att.getValue("name") != null && att.getValue("name").equalsIgnoreCase("FORCED")) {
							upgradeForced = true;
						}
					}
				} else if (localName.equals("section") && alias != null && alias.startsWith("Adunits")) {
					inAdunitSection = true;
				} else if (localName.equals("div")) {
					// Remembered so the characters() method can attach ad-zone text to it; it may
					// be null when the div has no alias.
					lastDivAlias = alias;
				} else if (localName.equals("description")) {
					inDescription = true;
				} else if (localName.equals("param") && inAdunitSection && lastDivAlias.equalsIgnoreCase("interstitial")) {
					String key = att.getValue("key");
					// A value that is not a number throws here, which ends the parse and is caught
					// in parseEpg.
					int value = Integer.parseInt(att.getValue("value"));

					// Only the spacing and session_offset keys are used; any other key is ignored.
					if (key.equalsIgnoreCase("spacing")) {
						TVDotComConstants.INTERSTITIAL_SPACING = value;
						setInterstitialParams(key, value);
					} else if (key.equalsIgnoreCase("session_offset")) {
						TVDotComConstants.INTERSTITIAL_SESSION_OFFSET = value;
						setInterstitialParams(key, value);
					}
				} else if (localName.equals("index")) {
					// the beginning of the index
					inIndex = true;
					// Snapshot of current channel aliases, taken at the start of the index and
					// before any of its sections are read.
					channelsList = new ArrayList<String>();
					SectionWrapperDataElement channels = (SectionWrapperDataElement)db.getCursorForAllChannels();
					channels.moveToFirst();
					
					while (!channels.isAfterLast()) {
						channelsList.add(channels.getAlias());
						channels.moveToNext();
					}

					channels.close();
				} else if (localName.equals("content-list")) {
					currentElement = new ChannelPopulator(mainHandler, att, db, inIndex, specialParseFlag);
				} else if (localName.equals("section")) {
					// Inside an index, a known or featured alias is crossed off and a new alias
					// flags a change. Example: the database has A and B and the index lists A and
					// C, so A is crossed off, C sets the flag, and B is deleted at the index end.
					currentElement = new ChannelPopulator(mainHandler, att, db, inIndex, specialParseFlag);
					
					if (inIndex) {
						// indicate the channel is still valid
						String channelAlias = currentElement.getAlias();

						// decide if the channel was added/changed
						if (channelsList.contains(channelAlias) || channelAlias.equalsIgnoreCase(TVDotComDBConstants.ALIAS_FEATURED)) {
							channelsList.remove(channelAlias);
						} else {
							db.setSectionsChangedFlag();
						}
						
					}
				}
			}
		}
		
		/**
		 * Deletes every channel the index did not list; it does nothing when no index was seen.
		 */
		private void deleteRemainingChannels() {
			if (channelsList != null) {
				for (int i = 0 ; i < channelsList.size() ; i++) {
					String alias = channelsList.get(i);
					db.deleteChannel(alias);
				}
			}
					
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (currentElement != null) {
				if (currentElement.endElement(namespaceURI, localName, qName)) {
					currentElement = null;
				}
			} else if (inUpgradeDescription && localName.equals("description")) {
				inUpgradeDescription = false;

			} else if (inUpgradeSection && localName.equals("section")) {
				inUpgradeSection = false;
				String msg = upgradeMessage.toString();
				if (!msg.trim().equals("") && bSendUpgradeMessage) {
					mainHandler.showUpgradeNotification(msg, upgradeForced);
				}
			} else if (inAdunitSection && localName.equals("section")) {
				inAdunitSection = false;
			} else if (localName.equals("div")) {
				lastDivAlias = null;
			} else if (localName.equals("description")) {
				inDescription = false;
			} else if (inIndex && localName.equals("index")) {
				// the end of the index, delete remaining channels
				deleteRemainingChannels();
				inIndex = false;
			}
		}

	}






}
