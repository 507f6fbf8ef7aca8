/*
 * Holds the SQL text the app runs against its video database, as string constants with '?'
 * placeholders that callers bind in order. Most queries join the videos and sections tables
 * through two link tables. sect_vid maps a section alias (parentalias) to video element ids
 * (childid). sect_sect maps a parent section alias to child section aliases, which lets a query
 * climb from a show to its channel or descend from a channel to its shows. The myshows table
 * supplies the user's chosen aliases for the feed queries.
 */
package com.qualara.db;

public class TVDotComDBQueries {
	
	/**
	 * Returns every featured_carousal row with no filter or ordering; the leading tab characters
	 * are only whitespace inside the SQL.
	 */
	public static final String QUERY_FEATURED_CAROUSAL = "\tSELECT *\tFROM featured_carousal";
	
	/**
	 * No parameters: videos linked through sect_vid to any alias listed in myshows, newest pubdate
	 * first. There is no DISTINCT, so a video linked to two chosen shows comes back twice.
	 */
	public static final String QUERY_MY_FEED = "    SELECT   videos.*" +
											   "    FROM     videos," +
											   "             sect_vid," +
											   "             (SELECT * " +
											   "             FROM   myshows) AS res1" +
											   "    WHERE    res1.alias = sect_vid.parentalias" +
											   "             AND sect_vid.childid = videos.elementid" +
											   "    ORDER BY videos.pubdate DESC";
	
	/**
	 * Gives the parent aliases of all sections whose alias is in myshows, renamed to alias.
	 * DISTINCT collapses a channel that owns several chosen shows into one row.
	 */
	public static final String QUERY_CHANNELS_OF_MY_SHOWS = "    SELECT DISTINCT parentalias as alias" +
															"    FROM   sect_sect" +
															"    WHERE  childalias IN (SELECT alias" +
															"                          FROM   myshows)";
	
	/**
	 * One parameter, a child alias. Returns the parent section's columns joined with the matching
	 * sect_sect columns, one row per parent that lists the show.
	 */
	public static final String QUERY_CHANNEL_FROM_SHOW = "    SELECT *" +
														 "    FROM   sections," +
														 "           sect_sect" +
														 "    WHERE  sect_sect.childalias = ?" +
														 "           AND sections.alias = sect_sect.parentalias";
	
	/**
	 * One parameter, a section type. The inner query finds aliases that hold at least one video
	 * with fullep = 1 via sect_vid, so the result is derived from the videos rather than stored on
	 * the section. Sections are sorted by name.
	 */
	public static final String QUERY_FULL_EPISODES  =  "    SELECT   DISTINCT sections.*" +
													   "    FROM     sections," +
													   "             (SELECT DISTINCT sect_vid.parentalias AS alias" +
													   "              FROM   sect_vid," +
													   "                     videos" +
													   "              WHERE  sect_vid.childid = videos.elementid" +
													   "                     AND videos.fullep = 1) AS res1" +
													   "    WHERE    sections.alias = res1.alias" +
													   "             AND sections.type=?" +
													   "    ORDER BY sections.name";
	
	/**
	 * Unlike QUERY_FULL_EPISODES, this trusts a fullep column on sections itself and applies no
	 * type filter.
	 */
	public static final String QUERY_FULL_EPISODES2 =  "    SELECT   *" +
													   "    FROM     sections" +
													   "    WHERE    fullep = 1" +
													   "    ORDER BY name";
	
	/**
	 * One parameter, a section alias. It returns that section's videos ordered by the link row's
	 * _id rather than by date.
	 */
	public static final String QUERY_MOST_POPULAR = "    SELECT   videos.*" +
													"    FROM     videos," +
													"             sect_vid" +
													"    WHERE    elementid = childid" +
													"             AND parentalias = ?" +
													"    ORDER BY sect_vid._id";
	
	/**
	 * Ranks the whole videos table by VIEWS, breaks ties with the newer pubdate, and caps the
	 * result at 100 rows.
	 */
	public static final String QUERY_MOST_POPULAR2 = "    SELECT   *" +
													 "    FROM     videos" +
													 "    ORDER BY VIEWS DESC," +
													 "             pubdate DESC LIMIT 100";
	
	/**
	 * Five parameters in order: video name pattern, video description pattern, section type,
	 * section name pattern, section description pattern. LIKE matches the whole value unless the
	 * caller adds % wildcards. UNION drops a video found both directly and through a matching
	 * section, and the result is oldest pubdate first.
	 */
	public static final String QUERY_SEARCH =  "    SELECT   *" +
											   "    FROM     (SELECT videos.*" +
											   "              FROM   videos" +
											   "              WHERE  name LIKE ?" +
											   "                      OR DESCRIPTION LIKE ?" +
											   "              UNION" +
											   "              SELECT videos.*" +
											   "              FROM   videos," +
											   "                     sect_vid" +
											   "              WHERE  elementid = childid" +
											   "                     AND parentalias IN (SELECT alias" +
											   "                                         FROM   sections" +
											   "                                         WHERE  TYPE = ?" +
											   "                                                AND (name LIKE ?" +
											   "                                                      OR DESCRIPTION LIKE ?)))" +
											   "    ORDER BY pubdate";
	
	/**
	 * Produces the same rows and order as QUERY_MOST_POPULAR, with the columns qualified by table.
	 */
	public static final String QUERY_SEARCH_2 = "    SELECT   videos.*" +
												"    FROM     videos," +
												"             sect_vid" +
												"    WHERE    videos.elementid = sect_vid.childid" +
												"             AND sect_vid.parentalias = ?" +
												"    ORDER BY sect_vid._id";
	
	// Collects the other videos of the sections (of the given type) that contain
	// the current video, plus the videos of the given channel and of its other shows.
	// The current video itself is always excluded.
	public static final String QUERY_RELATED_VIDEOS_COMPLEX =
			"    SELECT *," +
			
			// This Category Puts the related clip/episodes of a show on top
			// Over the all episodes/clips from a channel
			"           CASE WHEN elementid IN (SELECT childid FROM sect_vid WHERE parentalias=?) THEN '1' ELSE '2' END as row_order" +
			
			"    FROM   (SELECT   videos.*" +
			"            FROM     videos," +
			"                     sect_vid," +
			"                    (SELECT sect_vid.parentalias AS alias" +
			"                     FROM   sect_vid," +
			"                            sections" +
			"                     WHERE  sect_vid.childid = ?" +
			"                            AND sections.alias=sect_vid.parentalias" +
			"                            AND sections.type = ? ) AS res1" +
			"            WHERE    sect_vid.parentalias = res1.alias" +
			"                     AND sect_vid.childid = videos.elementid" +
			"                     AND videos.elementid !=?" +
			"            UNION" +
			"            SELECT *" +
			"            FROM   (SELECT videos.*" +
			"                    FROM   videos," +
			"                           sect_vid" +
			"                    WHERE  sect_vid.parentalias = ?" +
			"                           AND videos.elementid = sect_vid.childid" +
			"                           AND videos.elementid !=?" +
			"                     UNION" +
			"                    SELECT videos.*" +
			"                    FROM   videos," +
			"                           sect_vid," +
			"                           (SELECT childalias AS alias" +
			"                            FROM   sect_sect" +
			"                            WHERE  sect_sect.parentalias = ?" +
			"                                   AND sect_sect.childalias !=?) AS res1" +
			"                    WHERE  res1.alias = sect_vid.parentalias" +
			"                           AND videos.elementid = sect_vid.childid" +
			"                           AND videos.elementid !=? ))" +
			"    ORDER BY row_order ASC, airdate DESC, pubdate DESC";
	
	/**
	 * Three parameters: the current video's element id, a section type, then the same element id
	 * again so that the video is excluded. It returns the other videos of the sections of that
	 * type holding it, newest first. A video sharing two such sections appears twice.
	 */
	public static final String QUERY_RELATED_VIDEOS_SIMPLE =
			"    SELECT   videos.*" +
			"    FROM     videos," +
			"             sect_vid," +
			"             (SELECT sect_vid.parentalias AS alias" +
			"              FROM   sect_vid," +
			"                     sections" +
			"              WHERE  sect_vid.childid = ?" +
			"                     AND sections.alias=sect_vid.parentalias" +
			"                     AND sections.type=?) AS res1" +
			"    WHERE    sect_vid.parentalias = res1.alias" +
			"             AND sect_vid.childid = videos.elementid" +
			"             AND videos.elementid !=?" +
			"    ORDER BY videos.pubdate DESC";
	
	/**
	 * Both parameters take the same section alias. The first branch takes videos linked to the
	 * section directly, and the second takes videos of its sect_sect children. UNION keeps each
	 * video once, and the result is newest first.
	 */
	public static final String QUERY_ALL_CHILD_VIDEOS = "     SELECT   *" +
														"     FROM     (SELECT videos.*" +
														"               FROM   videos," +
														"                      sect_vid" +
														"               WHERE  sect_vid.parentalias = ?" +
														"                      AND videos.elementid = sect_vid.childid" +
														"               UNION" +
														"               SELECT videos.*" +
														"               FROM   videos," +
														"                      sect_vid," +
														"                      (SELECT *" +
														"                       FROM   sect_sect" +
														"                       WHERE  parentalias = ?) AS res1" +
														"               WHERE  res1.childalias = sect_vid.parentalias" +
														"                      AND videos.elementid = sect_vid.childid)" +
														"     ORDER BY pubdate DESC";
	
	/**
	 * Returns nothing when the alias exists only under a different TYPE, because both conditions
	 * must hold.
	 */
	public static final String QUERY_SECTION_BY_ALIAS = "    SELECT sections.*" +
														"    FROM   sections" +
														"    WHERE  alias = ?" +
														"           AND TYPE = ?";
	
	/**
	 * Four parameters: alias, two accepted types, then the alias again. The first half returns the
	 * section itself if it has either type. The second half returns its sect_sect parents, so a
	 * show alias also yields its channel(s).
	 */
	public static final String QUERY_CHANNEL_FROM_ALIAS = "    SELECT sections.*" +
														  "    FROM   sections" +
														  "    WHERE  alias = ?" +
														  "           AND (TYPE = ?" +
														  "                 OR TYPE = ?)" +
														  "    UNION" +
														  "    SELECT sections.*" +
														  "    FROM   sections" +
														  "    WHERE  alias IN (SELECT parentalias" +
														  "                     FROM   sect_sect" +
														  "                     WHERE  childalias = ?)";
	
	/**
	 * Gives just the parent half of QUERY_CHANNEL_FROM_ALIAS, taking one child alias.
	 */
	public static final String QUERY_CHANNEL_FROM_SHOW_ALIAS = "    SELECT sections.*" +
														 	   "    FROM   sections" +
														 	   "    WHERE  alias IN (SELECT parentalias" +
														 	   "                     FROM   sect_sect" +
														 	   "                     WHERE  sect_sect.childalias = ? )";

}
