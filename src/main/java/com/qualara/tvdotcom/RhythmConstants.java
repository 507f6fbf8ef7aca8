/*
 * Holds shared string, numeric and URL constants; a class that implements this interface can use
 * them without qualification.
 */
package com.qualara.tvdotcom;

public interface RhythmConstants {

	static public final String _3G = "3G";
	static public final String _EDGE = "edge";
	static public final String _WIFI = "wifi";
	
	static public final String BASE_LOG = "Rnmd/";
	
	static public final long BANNER_THROTTLE_THRESHOLD = 2500;
	
	static public final int HIDE_ACTION_DELAY = 4000;
	
	/**
	 * 30 * 60 * 1000 evaluates to 1,800,000.
	 */
	static public final long INDEX_RELOADING_INTERVAL = 30 * 60 * 1000;
	
	static public final int MAX_CELEBS_TO_FOLLOW = 10;
	
	static public final int MAX_CACHE_ITEMS = 40;
	
	/**
	 * Evaluates to 15,728,640; the L suffix makes the product a long.
	 */
	static public final long MAX_CACHE_ON_DISK = 15L * 1024 * 1024;
	static public final String BANNER_KILL_SWITCH = "bannerads";
	static public final int MAX_FAVORITES_FETCH_RETRIES = 10;
	
	static public final String BASE_JUMPTAP_URL = "http://a.jumptap.com/a/ads/v28/eo/";
	static public final String JUMPTAP_URL_PARAMS = "?l=en&format=xhtml";
}
