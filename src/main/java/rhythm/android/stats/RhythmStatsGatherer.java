/*
 * Buffers app usage events in a lazily created singleton and uploads them in batches as
 * comma-separated text lines through a Server. recordStat creates the instance on first use,
 * stamps each event with the current time and a session number, then asks checkForFlush to send
 * once at least five events are queued and init has supplied a server. A flush moves the oldest
 * events into a separate vector, builds a newline-joined log and submits it; if the server reports
 * an error, those events are put back at the front of the buffer. A session start can merge with a
 * preceding session end from a different caller, so the old session number continues.
 */
package rhythm.android.stats;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

import rhythm.android.app.Server;

public class RhythmStatsGatherer 
{
	/**
	 * When false, checkForFlush never sends, but recordStat still queues every event in memory.
	 */
	public static boolean ENABLE = true;
	
	public static final int CODE_SESSION_STARTED = 0;
	public static final int CODE_AD_TAPPED = 10;
	public static final int CODE_CONTENT_TAP = 20;
	
	public static final int CODE_VIDEO_ABORTED_BY_USER_DURING_AD = 12;
	public static final int CODE_VIDEO_ABORTED_BY_USER_DURING_CONTENT = 23;
	public static final int CODE_VIDEO_ABORTED_BY_USER_DURING_BUMPER = 24;
	
	public static final int CODE_BUMPER_SHOWN = 25;
	
	public static final int CODE_VIDEO_SELECTED = 40;
	public static final int CODE_VIDEO_PLAY = 41;
	
	public static final int CODE_FULL_SIZE_IMG_SELECTED_FROM_DETAIL = 51;
	public static final int CODE_DETAIL_SWIPE = 81;
	public static final int CODE_FEATURED_LIST_CLICK = 811;
	
	public static final int CODE_INTERSTISIAL_AD_ACTION = 201;
	public static final int CODE_BANNER_AD_ACTION = 200;
	public static final int CODE_SCREEN_CHANGE_AD_ACTION = 204;
	public static final int CODE_APP_LAUNCH_AD_ACTION = 203;
	public static final int CODE_BADGE_AD_ACTION = 202;
	
	

	public static final int CODE_CHANNEL_SELECTED_FROM_LIST = 60;
	
	public static final int CODE_PAGE_VIEW = 70;
	public static final int CODE_PAGE_BACK = 71;
	
	public static final int CODE_SEARCH = 72;
	
	public static final int CODE_CLIP_BROWSER_DISMISSED = 31;
	
	public static final int CODE_SESSION_END = 666;
	
	public static final int CODE_CLIP_SHARED = 90;
	
	public static final int CODE_CLIP_ADDED_TO_FAV = 100;
	/**
	 * Shares the value 100 with CODE_CLIP_ADDED_TO_FAV, so both produce the same code in the log.
	 */
	public static final int CODE_FAV_CLIP_ADDED_OR_DELETED = 100;
	public static final String FAVORITE_ADD_SRC_DETAILS_PAGE = "1";
	public static final String FAVORITE_ADD_SRC_LONG_PRESS = "4";
	public static final String FAVORITE_ADD_SRC_POPUP_DIALOG = "5";
	
	public static final int CODE_PHOTO_VIEW_IN_GAL = 120;

	
	public static final String SELECT_FROM_MENU = "1";
	public static final String SELECT_FROM_MENU_DURING_VIDEO = "2";
	
	public static final String SELECT_FROM_CHANNEL_GALLERY = "3";
	public static final String SELECT_FROM_CHANNEL_GALLERY_SPINNER = "4";
	public static final String SELECT_FROM_LONG_PRESS = "5";
	
	public static final String SELECT_FROM_SHORT_PRESS = "6";
	public static final String SELECT_FROM_TVCOM_LOGO = "7";
	public static final String SELECT_FROM_MORE = "8";
	public static final String SELECT_FROM_TAB_CHANGE = "9";
	public static final String SELECT_FROM_RELATED_VIDEOS_SHORT_PRESS = "10";
	
	public static final String KCODE_DETAIL_PAGE = "1";
	public static final String KCODE_BUMPER = "2";
	public static final String KCODE_CLIP_BROWSER_INFO_CARD = "3";
	public static final String KCODE_LIST_LONG_PRESS = "4";
	
	public static final String ICODE_CLIP_INFO_CLICKED = "5";
	public static final String ICODE_CLIP_BROWSER_CLICKED = "6";
	public static final String ICODE_PLAY_PAUSE_TAP = "3";
	
	public static final String HCODE_INITIAL_TAP = "1";
	public static final String HCODE_CLOSE_AD_OVERLAY = "2";
	public static final String HCODE_CLICK_TO_URL = "3";
	public static final String HCODE_CLICK_TO_CALL = "4";


	// LEAD IN BUMPER OR TRANSITION BUMPER
	public static final String GCODE_LEAD_IN_BUMPER = "1";
	public static final String GCODE_TRANSITION_BUMPER = "2";
	
	public static final String AACODE_AD_REQUEST_RETURNED_AD = "1";
	public static final String AACODE_AD_REQUEST_RETURNED_NO_AD = "2";
	public static final String AACODE_AD_SHOWN = "3";
	public static final String AACODE_AD_CLICKED = "4";
	public static final String AACODE_AD_REQUEST_FAILED = "5";
	
	public static final String VIDEO_TAP_ACTION_PLAY = "1";
	public static final String VIDEO_TAP_ACTION_RESUME = "2";
	
	public static final String PHOTOCODE_LAUNCHED_FROM_LIST = "1";
	public static final String PHOTOCODE_LAUNCHED_FROM_DETAILS = "2";
	
	public static final String PAGE_VIEW_DETAILS_PAGE = "10";
	
	public static final String PAGE_NAVIGATION_ACTION_BACK = "1";
	public static final String PAGE_NAVIGATION_ACTION_BACK_EXIT = "2";
	
	public static final String BANNER_AD_PROVIDER_RHYTHM = "1";
	public static final String BANNER_AD_PROVIDER_QUATTRO = "2";
	public static final String BANNER_AD_PROVIDER_JUMPTAP = "3";
	public static final String BANNER_AD_PROVIDER_AD_MOB = "4";
	public static final String BANNER_AD_PROVIDER_AD_MARVEL = "5";
	public static final String BANNER_AD_PROVIDER_AD_MM = "7";
	
	public final static String PAGEID_UNKNOWN ="0";
	public final static String PAGEID_MOST_VIEWED ="3";
	public final static String PAGEID_FAVORITES ="6";
	public final static String PAGEID_FEEDBACK ="8";
	public final static String PAGEID_ABOUT ="9";
	public final static String PAGEID_DETAIL ="10";
	public final static String PAGEID_SEARCH ="11";
	public final static String PAGEID_SHARE_APP ="12";
	
	public final static String PAGEID_PRIVACY ="90";
	public final static String PAGEID_TERMS_OF_USE ="91";
	public final static String PAGEID_COPYRIGHT ="92";
	
	public final static String PAGEID_MORE ="99";
	public final static String PAGEID_ENEWS ="100";
	public final static String PAGEID_ESHOWS ="101";
	public final static String PAGEID_EPHOTOS ="102";
	public final static String PAGEID_EMYCELEBS ="103";
	public final static String PAGEID_ETOPCELEBS ="104";
	
	public final static String PAGEID_EMYCELEBS_EDIT ="105";
	
	public final static String PAGEID_BLOGS ="200";
	
	public final static String PAGEID_CLIP_BROWSER ="80";
	public final static String PAGEID_CLIP_BROWSER_INFO ="81";
	public final static String PAGEID_BUY_FULL ="111";
	
	public final static String ORIENTATION_PORTRAIT ="1";
	public final static String ORIENTATION_LANDSCAPE ="2";
	public final static String ORIENTATION_UNKNOWN ="3";
	
	public final static String SCREEN_CHANGE_AD_ID_UNKNOWN = "-1";
	/**
	 * These ad id aliases all resolve to the same "-1" value.
	 */
	public final static String INTERSTITIAL_AD_ID_UNKNOWN = SCREEN_CHANGE_AD_ID_UNKNOWN;
	public final static String APP_LAUNCH_AD_ID_UNKNOWN = SCREEN_CHANGE_AD_ID_UNKNOWN;
	public final static String BADGE_AD_ID_UNKNOWN = SCREEN_CHANGE_AD_ID_UNKNOWN;
	public final static String BANNER_AD_ID_UNKNOWN = SCREEN_CHANGE_AD_ID_UNKNOWN;
	
	public static final String APP_LAUNCH_AD_ACTION_AD_REQ_RETURNED_AD = "1";
	public static final String APP_LAUNCH_AD_ACTION_AD_REQ_RETURNED_NO_AD = "2";
	public static final String APP_LAUNCH_AD_ACTION_AD_SHOWN = "3";
	public static final String APP_LAUNCH_AD_ACTION_AD_CLICKED = "4";
	public static final String APP_LAUNCH_AD_ACTION_REQUEST_FAILED = "5";
	
	public static final String SCREEN_CHANGE_AD_ACTION_AD_REQ_RETURNED_AD = "1";
	public static final String SCREEN_CHANGE_AD_ACTION_AD_REQ_RETURNED_NO_AD = "2";
	public static final String SCREEN_CHANGE_AD_ACTION_AD_SHOWN = "3";
	public static final String SCREEN_CHANGE_AD_ACTION_AD_CLICKED = "4";
	public static final String SCREEN_CHANGE_AD_ACTION_REQUEST_FAILED = "5";
	
	public static final String BANNER_AD_ACTION_AD_REQ_RETURNED_AD = "1";
	public static final String BANNER_AD_ACTION_AD_REQ_RETURNED_NO_AD = "2";
	public static final String BANNER_AD_ACTION_AD_SHOWN = "3";
	public static final String BANNER_AD_ACTION_AD_CLICKED = "4";
	public static final String BANNER_AD_ACTION_REQUEST_FAILED = "5";
	
	
	
	/**
	 * Private, so the only instance is the one recordStat creates and stores in INSTANCE.
	 */
	private RhythmStatsGatherer()
	{
		vStats = new Vector<RhythmStatsObject>();	
	}
	
	private static final String TAG = RhythmStatsGatherer.class.getSimpleName();
	
	public static final byte WEB_TYPE = 1;
	public static final byte CALL_TYPE = 2;
	/**
	 * Holds the session number in use before the latest session start, so a merged start can
	 * restore it.
	 */
	private static long lastSessionNumber = System.currentTimeMillis();
	/**
	 * Stamped onto every recorded event; both fields start at the class load time in milliseconds.
	 */
	private static long sessionNumber = System.currentTimeMillis();
	
	/**
	 * Stays null until init is called; until then events are queued but never flushed.
	 */
	private static Server serverInstance = null;
	
	/**
	 * Supplies the upload target and immediately flushes any backlog of five or more events; the
	 * null check is needed because no event may have been recorded yet.
	 */
	public static synchronized void init(Server serv)
	{
		serverInstance = serv;
		
		//check to see if there were any stats objects that will need to be flushed eventually
		if (INSTANCE != null)
		{
			INSTANCE.checkForFlush(0);
		}

	}
	
	public static final int BUFFER_SIZE_NEEDED_FOR_FLUSH = 5;
	
	/**
	 * The argument is how many of the newest events stay queued. With 7 events queued and an
	 * argument of 1, toMove is 6: the 6 oldest are sent and the last one remains.
	 */
	private void checkForFlush(int elementsToSaveOffFromFlush)
	{
		if (ENABLE && serverInstance != null && vStats.size() >= BUFFER_SIZE_NEEDED_FOR_FLUSH){
			printLog();
			final Vector<RhythmStatsObject> vStatsClone = new Vector<RhythmStatsObject>();
			//may not need to remove all if we only need to flush partially
			int toMove = vStats.size() - elementsToSaveOffFromFlush;
			//populate vStatsClone
			for (int i=0; i < toMove; i++){
				
				RhythmStatsObject rso = vStats.elementAt(i);
				vStatsClone.add(rso);
				
				
			}
			
			//remove all the elements in vStatsClone
			for (int i = 0; i < toMove; i++)
			{
				// Always removes index 0 because each removal shifts the rest down, so after
				// toMove passes exactly the copied events are gone.
				vStats.removeElementAt(0);
			}
			
			String logString = buildLogString(vStatsClone, serverInstance);
			
			// The no-argument Handler binds to the calling thread's Looper, so a flush must be
			// triggered from a thread that has one or the constructor throws.
			serverInstance.submitActivityLog(logString,"text/plain", new Handler()
			{			
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
					case Server.MSG_ERROR:
						//add back if failed
						for (int i = 0; i < vStatsClone.size(); i++)
						{
							// Inserting at indices 0, 1, 2 and so on puts the failed events back
							// ahead of any events recorded since, keeping the buffer in time order
							// for the next flush.
							vStats.add(i, vStatsClone.elementAt(i));
						}
						
						break;
					default:
						break;
					}
				}
			});
		
		}
		
	}

	
	//returns an empty string if statVector is empty
		private static String buildLogString(Vector<RhythmStatsObject> statVector, Server server)
		{	
			// Each record is timestamp, userID-session and code, followed by data fields. A
			// missing field is padded with an empty slot only when a later field is present.
			// Example: data1 "a", data2 null, data3 "c" gives "ts,uid-session,code,a,,c", while
			// trailing null fields add nothing, so records can have different field counts.
			String logStr = "";

			//missing data fields are padded with commas so later fields keep their position
			for (int i = 0; i < statVector.size(); i++)
			{
				RhythmStatsObject rso = statVector.elementAt(i);
				
				// Null entries are skipped entirely and produce no line.
				if (rso != null){

					// The user id is read when the log is built, not when the event was recorded.
					logStr += rso.timeStamp + "," + server.getUserID()+"-"+ rso.session + "," + rso.code;
					if (rso.data1 != null){
						logStr += "," + rso.data1;
					}
					if (rso.data2 != null){
						if (rso.data1 == null)
							logStr += ",";
						logStr += "," + rso.data2;
					}
					if (rso.data3 != null){
						if (rso.data1 == null)
						logStr += ",";
					if (rso.data2 == null)
						logStr += ",";

					logStr += "," + rso.data3;
					}
					if (rso.data4 != null){
						if (rso.data1 == null)
						logStr += ",";
					if (rso.data2 == null)
						logStr += ",";
					if (rso.data3 == null)
						logStr += ",";
					logStr += "," + rso.data4;
					}
					if (rso.data5 != null){
						if (rso.data1 == null)
						logStr += ",";
					if (rso.data2 == null)
						logStr += ",";
					if (rso.data3 == null)
						logStr += ",";
					if (rso.data4 == null)
						logStr += ",";
					logStr += "," + rso.data5;
					}
					
					// Lines are joined with newlines, with no newline after the last record.
					if (i + 1 < statVector.size())
					{				
						logStr += "\n";
					}
					
					}

			
			}
			
			return logStr;
		}	
		
	/**
	 * Synchronized on the class, so creating the instance, updating the session numbers and
	 * queueing the event happen atomically with respect to other callers.
	 */
	public static synchronized void recordStat(int code, String data1, String data2, String data3, String data4, String data5, String caller)
	{
		if (RhythmStatsGatherer.INSTANCE == null)
		{
			RhythmStatsGatherer.INSTANCE = new RhythmStatsGatherer();
		}
		
		
		// The new session number is taken before recording, so the start event itself carries it;
		// recordStatistic may roll it back if the start merges with a previous end.
		if (code == CODE_SESSION_STARTED)
		{
			lastSessionNumber  = sessionNumber;
			sessionNumber = System.currentTimeMillis();

		}
		

		
		INSTANCE.recordStatistic(code, data1, data2, data3, data4, data5, caller);
		
		if (serverInstance != null){
			
			// Any other event flushes the whole buffer once five are queued.
			if (code != CODE_SESSION_END){
				//check if needs to flush current stats
				INSTANCE.checkForFlush(0);
			}
			else{ //session has ended, so flush everything except the session end entry
				// Passing 1 keeps the session end event queued, so a session start that follows
				// from another caller can still find it as the last element and merge with it.
				INSTANCE.checkForFlush(1);
			}

		
		
		}
	}
	
	/**
	 * Queues a new event unless it is a session start that directly follows a session end recorded
	 * by a different caller. In that case the end event is dropped, the start is not added, and
	 * sessionNumber goes back to the previous session, so the log reads as one continuous session.
	 */
	private void recordStatistic(int code, String data1, String data2, String data3, String data4, String data5, String callingClass)
	{
		if (code == CODE_SESSION_STARTED && vStats.size() > 0)
		{
			String lastCallingClass = null;
			// A sentinel that never equals CODE_SESSION_END, so a null last element can never
			// trigger a merge.
			int lastCode = Integer.MAX_VALUE;
			RhythmStatsObject lastStat = vStats.lastElement();
			if (lastStat != null)
			{
				lastCallingClass = lastStat.callingClass;
				lastCode = lastStat.code;
			}
			
			//a session end directly followed by a session start from another class continues the previous session
			if (callingClass != null && lastCallingClass != null && lastCode == CODE_SESSION_END && !callingClass.equals(lastCallingClass))
			{
				// Example: class X records a session end for session A, then class Y records a
				// session start; neither event is logged and later events carry A's number.
				vStats.removeElement(vStats.lastElement());
				sessionNumber = lastSessionNumber;
			}
			else
			{
				vStats.add(new RhythmStatsObject(code, data1, data2, data3, data4, data5, System.currentTimeMillis(), sessionNumber, callingClass));
			}
		}
		else
		{
			vStats.add(new RhythmStatsObject(code, data1, data2, data3, data4, data5, System.currentTimeMillis(), sessionNumber, callingClass));
		}
	}
	
	/**
	 * Convenience overload that leaves data4 and data5 null, so they add nothing to the log line.
	 */
	public static synchronized void recordStat(int code, String data1, String data2, String data3, String caller)
	{
			RhythmStatsGatherer.recordStat(code, data1, data2, data3, null, null, caller);
	}
	
	
	/**
	 * Maps the Configuration orientation to the log's codes; any value other than landscape or
	 * portrait, such as undefined, gives ORIENTATION_UNKNOWN.
	 */
	public static String getOrientationDataArgument(Configuration currentConfig)
	{
		
		return (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? ORIENTATION_LANDSCAPE : (currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? ORIENTATION_PORTRAIT : ORIENTATION_UNKNOWN;
	}
	
	/**
	 * Plain holder for one queued event; its timestamp and session number are fixed when it is
	 * recorded.
	 */
	private static class RhythmStatsObject
	{
		
		public RhythmStatsObject(int c, String d1, String d2, String d3, String d4, String d5, long ts, long sessionNum, String cc)
		{
			code = c;
			data1 = d1;
			data2 = d2;
			data3 = d3;
			data4 = d4;
			data5 = d5;
			callingClass = cc;
			timeStamp = ts;
			session = sessionNum;
		}
		
		public int code;
		public String data1;
		public String data2;
		public String data3;
		public String data4;
		public String data5;
		public String callingClass;
		public long timeStamp;
		public long session;
		
	}
	/**
	 * Created by the first recordStat call and kept for the life of the process.
	 */
	private static RhythmStatsGatherer INSTANCE = null;
	
	/**
	 * Queue of pending events with the oldest at index 0; only the instance's own methods and the
	 * upload handler change it.
	 */
	private Vector<RhythmStatsObject> vStats = null;
	
	private void printLog()
	{
	}	

	
	
};
