/*
 * Gathers the app's shared settings in one class of static fields. These are SharedPreferences
 * file names and keys, server and store addresses, relative feed paths, timing intervals in
 * milliseconds, broadcast action and extra names, request and result codes, page-view identifiers
 * and string keys for screen attributes. Most fields are final constants. A handful of non-final
 * statics (ad zones, ad-overlay click flags, interstitial settings) act as process-wide mutable
 * state that any code in the process can read or overwrite, so their values depend on what ran
 * earlier.
 */
package com.qualara.tvdotcom;

import android.text.format.DateUtils;

/**
 * Final primitives and strings set from constant expressions are compile-time constants, so Java
 * copies their values into each class that reads them. Changing one needs every user rebuilt,
 * while the non-final fields below are read at run time.
 */
public class TVDotComConstants {
	public static final String APP_NAME = "TV.com";

	/**
	 * Keys into SharedPreferences; renaming one means values saved under the old key are no longer
	 * found on devices that already stored them.
	 */
	public static final String PREF_APP_LAUNCHES_CNT = "appLaunchesCount";

	public static final String SHARED_PREF_NAME = "tvdotcomPrefs";
	/**
	 * A second preferences file name, so zone data is kept apart from the other settings stored
	 * under SHARED_PREF_NAME.
	 */
	public static final String SHARED_PREF_NAME_FOR_ZONES = "tvdotcomPrefsZones";

	public static final String MARKET_URI = "market://search?q=cbs";
	/**
	 * The pname: prefix makes the store search match the package name exactly, unlike the
	 * free-text query in MARKET_URI.
	 */
	public static final String UPGRADE_URI = "market://search?q=pname:com.qualara.tvdotcom";
	
	public static final String URL_TOS = "http://www.publisher.example/terms_of_use.php";
	public static final String URL_PRIVACY_POLICY = "http://www.publisher.example/privacy.php";
	public static final String URL_USER_AGREEMENT = "http://www.publisher.example/mobile_b.php";
	public static final String URL_TV_RELAY = "http://relay.example/";
	
	public static final String URL_INITIAL_AGREEMENT = "http://feeds.example/vsnaxepg/hosted/TVCOM/eua.txt";
	
	public static final String PREF_USER_AGREED_TO_CONDITIONS = "agreedtoconditions";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is computed in int, stays below
	 * the int limit, then is widened to long.
	 */
	public static final long RESUME_TIME_VALID = 24 * 60 * 60 * 1000;
	public static final String PREF_RESUME_ID = "resumeid";
	public static final String PREF_RESUME_TIME_LOCATION = "resumetime";
	public static final String PREF_RESUME_TIME_ADDED = "resumetimesaved";
	public static final String PREF_RESUME_FORCE = "resumeforce";
	
	public static final String PREF_AGING_VALUE = "agingvalue";
	public static final String PREF_LAST_UPGRADE_MESSAGE_TIME = "lastupgradealerttime";
	public static final String PREF_LAST_UPDATE_TIME = "lastUpdateTime";
	public static final String PREF_LAST_UPDATE_HDR = "lastUpdateHdr";
	public static final String PREF_UPGRADE_MESSAGE = "upgrademessage";
	public static final String PREF_UPGRADE_FORCED = "upgradeforced";
	public static final String PREF_BASE_URL = "baseurl";	
	
	/**
	 * One hour, 3,600,000 ms, the same value as AGE_BEFORE_UPDATE and LONG_REFRESH_INTERVAL,
	 * though each is a separate constant and can be changed alone.
	 */
	public static final long UPDATE_PERIOD = DateUtils.HOUR_IN_MILLIS;
	
	public static final String SEARCH_RESULTS_NAME = "Search Results";
	public static final String FEATURED_NAME = "Featured";
	
	/**
	 * 10 minutes, 600,000 ms.
	 */
	public static final long WAIT_TIME_BETWEEN_UPGRADE_ALERTS =  DateUtils.MINUTE_IN_MILLIS * 10;
	
	public static final String URL_MOST_VIEWED_PAGE = "vsnaxepg/iphonerss.do?carrier=TVCOM&v=2&results=50&workflow_state=approved&published=yes&order=content.number_views+desc";
	public static final String URL_SEARCH_PAGE = "vsnaxepg/iphonesearch.do?carrier=TVCOM&output=metadata&v=2&max=50";
	public static final String URL_AD_PAGE = "adRequest?site=55";
	
	public static final String URL_BASE_SERVER_DEFAULT = "http://feeds.example/";
	
	/**
	 * Lowercase section aliases; the capitalised ALIAS_ZONE_ strings below are a separate set with
	 * different spelling, so the two cannot be compared directly.
	 */
	public static final String ALL_CHANNELS_ALIAS = "all_channels";
	public static final String FEATURED_ALIAS = "featured";
	public static final String FULL_EPISODES_ALIAS = "full_episodes"; 
	public static final String MY_FEED_ALIAS = "my_feed";
	public static final String MY_TV_ALIAS = "my_tv";
	public static final String MY_SHOWS_LIST_ALIAS = "my_shows_list";
	public static final String SHOWS_ALIAS = "shows";
	public static final String MOST_POPULAR_ALIAS = "most_popular";	
	public static final String ABOUT_ALIAS = "about";
	public static final String SEARCH_ALIAS = "search";
	public static final String SEARCH_RESULTS_ALIAS = "searchresults";
	public static final String EDIT_MY_TV_ALIAS = "edit_shows";
	public static final String MORE_ALIAS = "more";
	
	public static final String ALIAS_ZONE_ALL_CHANNELS = "Channels";
	public static final String ALIAS_ZONE_MY_TV = "My_TV";
	public static final String ALIAS_ZONE_SHOWS = "Shows";
	public static final String ALIAS_ZONE_MOST_POPULAR = "Most_Popular";
	public static final String ALIAS_ZONE_ABOUT = "About";
	public static final String ALIAS_ZONE_MORE = "More";
	
	public static final int AD_TUCK_DELAY_MS = 10000;
	
	public static final String ADS_ADMARVEL_PARTNER_ID = "YOUR_ADMARVEL_PARTNER_ID";

	/**
	 * Every ZONE_ field below is initialised from this null, so each stays null until some code
	 * assigns it; they are not final, so an assignment lasts for the life of the process.
	 */
	public static final String ADS_ADMARVEL_SITE_ID = null;
	public static String ZONE_ABOUT = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_ALL_CHANNELS = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_ALL_SHOWS = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_DEBUG = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_MOST_POPULAR = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_MORE = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_MY_TV = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_SHOWS = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_SEARCH = ADS_ADMARVEL_SITE_ID;
	public static String ZONE_WEBVIEW = ADS_ADMARVEL_SITE_ID;

	/**
	 * Mutable process-wide state starting as false, 0 and false; being static, the values carry
	 * across activities until the process ends.
	 */
	public static boolean adOverlayClick = false;
	public static int startPositionAfterAdOverlayClick = 0;
	public static boolean adOverlayClickResume = false;
	
	/**
	 * Each KEY string names a setting whose current value is held in the non-final field beneath
	 * it, starting at 0 or false until assigned.
	 */
	public static final String INTERSTITIAL_KEY_SPACING = "spacing";
	public static int INTERSTITIAL_SPACING = 0;

	public static final String INTERSTITIAL_KEY_SESSION_OFFSET = "session_offset";
	public static int INTERSTITIAL_SESSION_OFFSET = 0;
	/**
	 * A boolean kept alongside the int INTERSTITIAL_SESSION_OFFSET under a near-identical name;
	 * the two are independent fields and setting one does not change the other.
	 */
	public static boolean INTERSTITIAL_SESSIONOFFSET = false;
	
	public static final String CHANNELS_IMAGE_CACHE_DIR = "channelsCache";
	/**
	 * 5 minutes (300,000 ms) and 1 hour (3,600,000 ms).
	 */
	public static final long SHORT_REFRESH_INTERVAL = 5 * DateUtils.MINUTE_IN_MILLIS;
	public static final long LONG_REFRESH_INTERVAL = DateUtils.HOUR_IN_MILLIS;
	
	public static final long MAX_DIALOG_WAIT_TIME = 1000 * 90;  //wait 1 and a half min before dismissing waiting dialog
	
	/**
	 * Intent action strings; a broadcast reaches a receiver only when the action text matches
	 * exactly, and editing one here changes it for every user of the constant at once.
	 */
	public static final String SERVICE_INTENT_ACTION_DB_UPDATE_STARTED = "qualara.action.dbupdatestarted";
	public static final String SERVICE_INTENT_ACTION_DB_UPDATED = "qualara.action.dbupdated";
	public static final String SERVICE_INTENT_DB_SECTION_UPDATED = "qualara.action.sectionupdated";
	public static final String SERVICE_INTENT_ACTION_UPDATE_FAILED = "qualara.action.dbupdatefailed";	
	public static final String SERVICE_INTENT_ACTION_CHANNELS_DELETED = "qualara.action.channelsdeleted";
	
	/**
	 * Extra keys carried on those broadcast intents, one for the section alias and one for the
	 * channels.
	 */
	public static final String SERVICE_INTENT_ACTION_EXTRA_SECTION_ALIAS = "SECTIONALIAS";
	public static final String SERVICE_INTENT_ACTION_EXTRA_CHANNELS = "CHANNELS";
	
	public static final int GEO_FAILURE = 666;
	
	public static final String APPLICATION_WAKEUP_ACTION = "com.qualara.tvdotcom.ALARM_WAKEUP"; 
	public static final int MSG_DB_UPDATED = 20001;
	
	public static final int LIST_PARTITION_SIZE = 25;  //breaks list view into segments of 25
	public static final int RELATED_VIDEOS_LIST_PARTITION_SIZE = 5;  //breaks list view into segments of 5
	public static final int SEARCH_RESULTS_SIZE = 50;
	public static final int MOST_VIEWED_SIZE = 50;
	
	public static final String CHANNEL_ALIAS_CBS = "TVCOM_CBS";
	public static final String CHANNEL_ALIAS_CW = "TVCOM_CW";
	public static final String CHANNEL_ALIAS_SHOWTIME = "TVCOM_SHOWTIME";
	
	//page view constants
	public static final String PAGE_VIEW_META_UNKNOWN = "-1";	
	public static final String PAGE_VIEW_ABOUT = "9";
	public static final String PAGE_VIEW_ALL_CHANNELS = "104";
	public static final String PAGE_VIEW_CHANNEL_DETAIL = "105";
	public static final String PAGE_VIEW_ALL_SHOWS = "108";
	public static final String PAGE_VIEW_EDIT_SHOWS = "110";
	public static final String PAGE_VIEW_FEATURED = "100";
	public static final String PAGE_VIEW_FULL_EPISODES = "107";
	public static final String PAGE_VIEW_MORE = "99";
	public static final String PAGE_VIEW_MOST_POPULAR = "101";
	public static final String PAGE_VIEW_MY_FEED = "109";
	public static final String PAGE_VIEW_MY_SHOWS = "111";
	public static final String PAGE_VIEW_MY_TV = "102";
	public static final String PAGE_VIEW_RELAY = "112";
	public static final String PAGE_VIEW_SEARCH = "11";
	public static final String PAGE_VIEW_SEND_FEEDBACK = "8";
	
	public static final String PAGE_VIEW_SHOWS = "103";
	public static final String PAGE_VIEW_SHOW_DETAIL = "106";	
	

	/**
	 * Same store address that SHARE_TEXT repeats as literal text; updating this field does not
	 * change the shared message.
	 */
	public static final String ANDROID_MARKET_URL = "https://market.android.com/details?id=com.qualara.tvdotcom";
	
	//icon attributes	
	public static final int FEATURED_ICON_WIDTH = 120;
	public static final int FEATURED_ICON_HEIGHT = 320;
	public static final int ICON_WIDTH = 78;
	public static final int ICON_HEIGHT = 50;
	
	//list special
	public static final String LIST_SPECIAL_TYPE_ALL_SHOWS = "ALLSHOWS";
	public static final String LIST_SPECIAL_TYPE_FEATURED = "FEATURED";
	public static final String LIST_SPECIAL_TYPE_FULL_EPISODES = "FULLEPISODES";
	public static final String LIST_SPECIAL_TYPE_MY_FEED = "MYFEED";
	public static final String LIST_SPECIAL_TYPE_POPULAR = "POPULAR";
	public static final String LIST_SPECIAL_TYPE_MY_SHOWS = "MYSHOWS";
	public static final String LIST_SPECIAL_TYPE_CHANNELS = "CHANNELS";

	
	//attributes
	public static final String ATTRIBUTE_CHANNEL = "ROOT_CHANNEL";
	public static final String ATTRIBUTE_SEARCH_QUERY = "SEARCHQUERY";
	public static final String ATTRIBUTE_SUPPORTS_AD = "SUPPORTSAD";
	public static final String ATTRIBUTE_ELEMENT_ID = "ELEMENTID";
	public static final String ATTRIBUTE_RESOURCE_ID = "RESID";
	public static final String ATTRIBUTE_PARTITION_LIST = "PARTITIONLIST";
	public static final String ATTRIBUTE_SPECIAL_LIST_TYPE = "SPECIALLIST";	
	public static final String ATTRIBUTE_LOAD_CHILD_VIDEOS = "LOADCHILDVIDS";
	public static final String ATTRIBUTE_CONTENT_ALIAS = "CONTENTALIAS";
	public static final String ATTRIBUTE_SEARCH_RESULT = "SEARCHRESULT";
	public static final String ATTRIBUTE_NO_GALLERY = "NOGALLERY";
	public static final String ATTRIBUTE_ONLY_SHOW_TITLE = "ONLYTITLE";
	public static final String ATTRIBUTE_ONLY_SHOW_NAME = "ONLYSHOWNAME";
	public static final String ATTRIBUTE_SHOW_SEARCH_BAR = "SHOWSEARCH";
	public static final String ATTRIBUTE_SHOW_VIDEO_BUTTON = "SHOWVIDEOBUTTON";
	public static final String ATTRIBUTE_INCLUDE_CHANNELS_GALLERY = "INCLUDE_CHANNELS_GALLERY";
	public static final String ATTRIBUTE_SORT_TYPE = "SORTTYPE";
	public static final String ATTRIBUTE_CONTEXT_VIEW_TYPE = "CONTEXTVIEWTYPE";
	
	public static final String ATTRIBUTE_SORT_DESCENDING = "DESCEND";
	public static final String ATTRIBUTE_SHOW_HEADER_BAR = "SHOWHEADERBAR";
	public static final String ATTRIBUTE_WEB_VIEW_URL = "WEBVIEWURL";
	public static final String ATTRIBUTE_GALLERY_BACKGROUND = "GALLERYBG";
	
	/**
	 * Two distinct values, 1 and 2, telling normal and my-shows context views apart.
	 */
	public static final int CONTEXT_VIEW_TYPE_NORMAL = 1;
	public static final int CONTEXT_VIEW_TYPE_MY_SHOWS = 2;
	
	/**
	 * Request and result codes occupy 100 to 105 and 200 to 206 with no repeats; a new code must
	 * avoid these values or a result handler could confuse two screens.
	 */
	public static final int AGREEMENT_REQUEST_ID = 100;
	public static final int AGREEMENT_RETURN_SUCCESS = 101;
	public static final int AGREEMENT_RETURN_FAILURE = 102;
	public static final int UPDATE_FAILURE = 105;
	
	public static final int SEND_FEEDBACK_REQUEST_ID = 103;
	public static final int SHARE_REQUEST_ID = 104;
	
	public static final int RETURN_CODE_FEATURED = 200;
	public static final int RETURN_CODE_MOST_POPULAR = 201;
	public static final int RETURN_CODE_MYTV = 202;
	public static final int RETURN_CODE_SHOWS = 203;
	public static final int RETURN_CODE_SEARCH = 204;
	public static final int RETURN_CODE_MORE = 205;
	public static final int RETURN_CODE_RELAY = 206;
	
	public static final String ATTRIBUTE_IMAGE_HEIGHT = "IMGH";
	public static final String ATTRIBUTE_IMAGE_WIDTH = "IMGW";
	public static final String ATTRIBUTE_IMAGE_BACKGROUND = "IMGBG";
	
	public static final String ATTRIBUTE_HIDE_PAGE_BANNER = "HIDEPAGEBANNER";
	public static final String ATTRIBUTE_HIDE_NETWORK__DURATION = "HIDEANDDURATION";
	public static final String ATTRIBUTE_HIDE_DURATION = "HIDEDURATION";
	public static final String ATTRIBUTE_HIDE_THUMBNAILS = "HIDETHUMBS";
	public static final String ATTRIBUTE_SET_CHANNEL_GALLERY = "SETCHANGALLERY";
	
	public static final String ATTRIBUTE_ACTIVITY_ID = "ACTIVITYID";
	public static final String ATTRIBUTE_WIPE_RESUME_ON_HIDE = "WIPERESUMEONHIDE";
	
	/**
	 * Values equal to the TelephonyManager network-type codes, as the trailing comments note, so
	 * they can be compared with the int that getNetworkType() returns.
	 */
	public static final int NETWORK_TYPE_EVDO_0 = 5; // android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
	public static final int NETWORK_TYPE_EVDO_A = 6;
	public static final int NETWORK_TYPE_HSDPA = 8; // android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
	public static final int NETWORK_TYPE_HSPA = 10; // android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
	public static final int NETWORK_TYPE_HSUPA = 9; // android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
	/**
	 * Text labels for connection classes: edge, wifi and 3G.
	 */
	public static final String _EDGE = "edge";
	public static final String _WIFI = "wifi";
	public static final String _3G = "3G";
	public static final long AGE_BEFORE_UPDATE = 1000 * 60 * 60;  //1 hour

	public static final String SHARE_TITLE = "Check out the TV.com App";
    public static final String SHARE_TEXT = "Download the TV.com App from your Android device here: \nhttps://market.android.com/details?id=com.qualara.tvdotcom";
    
    public static final int MAX_SHOWS_IN_MY_SHOWS = 30;
    /**
     * Built by compile-time concatenation, reading "You may only have 30 shows added under my
     * shows."; changing MAX_SHOWS_IN_MY_SHOWS updates the text too.
     */
    public static final String TOO_MANY_IN_MY_SHOWS_ERROR_MSG = "You may only have " + MAX_SHOWS_IN_MY_SHOWS + " shows added under my shows.";
	
    public static final int MAX_CHARS_IN_CHANNEL_GALLERY_SPINNER = 24;
    
    /**
     * Final and true, so any branch testing it is fixed when the code is built.
     */
    public static final boolean CLIP_BROWSER_PROFF_ENABLED = true;
}
