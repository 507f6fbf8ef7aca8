/*
 * Holds process-wide static timers and counters for binding, joining, writing and parsing of
 * videos, sections and content, plus a root id and two on/off switches. The values are plain
 * statics, so they build up across every caller in the process until initialize() sets them back
 * to zero.
 */
package com.qualara.tvdotcom.parsing;

public class ElementPopulatorFactory {

	public static final int ROOT_ID = 0;

	public static final boolean ENABLE_BINDING = true;
	public static final boolean ENABLE_WRITES = true;
	
	public static long videoBindTime = 0;
	public static long sectionBindTime = 0;
	public static long contentBindTime = 0;
	
	public static long sectionJoinTime = 0;
	public static long videoJoinTime = 0;

	public static long videoWriteTime = 0;
	public static long sectionWriteTime = 0;
	public static long contentWriteTime = 0;
	
	public static int videoWrites = 0;
	public static int sectionWrites = 0;
	
	public static int videoJoins = 0;
	public static int sectionJoins = 0;
	public static int contentJoins = 0;
	
	public static long contentParseTime = 0;
	public static long sectionParseTime = 0;
	public static long videoParseTime = 0;
	
	public static long contentMiscTime = 0;
	public static int videosIgnored = 0;
	
	/**
	 * Zeroes every mutable timer and counter declared above; ROOT_ID and the two boolean switches
	 * are final and are not touched. Call it before a run whose totals should start from zero.
	 */
	public static void initialize(){
		
		videoBindTime = 0;
		sectionBindTime = 0;
		contentBindTime = 0;
		sectionJoinTime = 0;
		videoJoinTime = 0;
		videoWriteTime = 0;
		sectionWriteTime = 0;
		contentWriteTime = 0;
		
		videoWrites = 0;
		sectionWrites = 0;
		
		videoJoins = 0;
		sectionJoins = 0;
		contentJoins = 0;
		
		contentParseTime = 0;
		sectionParseTime = 0;
		videoParseTime = 0;
		
		contentMiscTime = 0;
		videosIgnored = 0;
		
	}
}
