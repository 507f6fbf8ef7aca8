/*
 * Table names, column names and section type codes shared by the schema and the cursor wrappers.
 * The CREATE statements in the open helper spell these names out literally. Renaming a constant
 * here therefore also means editing that schema text, or column lookups fail at read time. The
 * type codes are the integers stored in the sections type column.
 */
package com.qualara.db;

public class TVDotComDBConstants {

	public static final String	TABLE_SECTIONS						= "sections";
	public static final String	TABLE_VIDEOS						= "videos";
	public static final String	TABLE_SECTION_VIDEO_JOIN			= "sect_vid";
	public static final String	TABLE_SECTION_SECTION_JOIN			= "sect_sect";
	public static final String	TABLE_VIDEO_CONTENT_JOIN			= "vid_cont";
	public static final String	TABLE_CHANNEL_IMAGES				= "channel_images";
	public static final String	TABLE_FEATURED_CAROUSAL				= "featured_carousal";
	public static final String	TABLE_MY_SHOWS						= "myshows";

	/**
	 * Every table created by the open helper has this column as its autoincrement primary key.
	 */
	public static final String	COLUMN_ID							= "_id";
	public static final String	COLUMN_AIR_DATE						= "airdate";
	public static final String	COLUMN_ALIAS						= "alias";
	public static final String	COLUMN_BANNER_SUPPORT				= "allowbanner";
	public static final String	COLUMN_CHILD_ALIAS					= "childalias";
	public static final String	COLUMN_CHILD_ID						= "childid";
	public static final String	COLUMN_DESCRIPTION					= "description";
	public static final String	COLUMN_DURATION						= "duration";
	/**
	 * elementid is unique in videos and featured_carousal but not in sections, where alias is the
	 * unique key instead.
	 */
	public static final String	COLUMN_ELEMENT_ID					= "elementid";
	public static final String	COLUMN_FULL_EP						= "fullep";
	public static final String	COLUMN_LINKEND						= "linkend";
	public static final String	COLUMN_NAME							= "name";
	public static final String	COLUMN_NETWORK						= "network";
	public static final String	COLUMN_NUM_VIDEOS					= "num_videos";
	public static final String	COLUMN_ORDERING						= "ordering";
	public static final String	COLUMN_PARENT_ALIAS					= "parentalias";
	public static final String	COLUMN_PARENT_ID					= "parentid";
	public static final String	COLUMN_PUB_DATE						= "pubdate";
	public static final String	COLUMN_SEQUENCE_NUMBER				= "seqnumber";
	/**
	 * Thumbnail column shared by sections, videos and the content join table.
	 */
	public static final String	COLUMN_THUMBNAIL_URL				= "thumburl";
	public static final String	COLUMN_TIMESTAMP					= "timestamp";
	public static final String	COLUMN_TYPE							= "type";
	public static final String	COLUMN_URL							= "url";
	public static final String	COLUMN_VIEWS						= "views";
	public static final String	COLUMN_WIFI_ONLY					= "wifi";
	public static final String	COLUMN_ZONE							= "zone";

	public static final String	ALIAS_FEATURED						= "featured";

	/**
	 * Type codes are distinct small integers. TYPE_SHOW gates additions to the saved-shows list,
	 * and content wrappers always report TYPE_CONTENT.
	 */
	public static final int		TYPE_SHOW							= 1;
	public static final int		TYPE_VIDEO							= 2;
	public static final int		TYPE_PAGE							= 3;
	public static final int		TYPE_CATEGORY						= 4;
	public static final int		TYPE_CHANNEL						= 5;
	public static final int		TYPE_EPISODE						= 6;
	public static final int		TYPE_CONTENT						= 7;
	public static final int		TYPE_SEARCH_RESULTS					= 8;
}
