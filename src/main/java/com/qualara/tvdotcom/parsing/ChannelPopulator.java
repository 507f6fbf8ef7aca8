/*
 * Turns one channel element of a parsed SAX stream (or a search-results or most-popular content
 * list) into section, video, join and featured rows in the database. ChannelPopulator receives
 * startElement, characters and endElement calls and passes them to the open ShowPopulator or
 * VideoPopulator; each child returns true from endElement once its closing tag has been handled
 * and its rows written. The shared prepared statements from db are bound in stages: aliases,
 * timestamps and the network are bound when the channel or child is created, and the remaining
 * parameters when the record is written, so call order matters. Deletion lists are filled from
 * rows already stored, shrink as items reappear in the stream, and whatever remains is deleted at
 * the closing tag. Loading progress is pushed to the handler as videos are found.
 */
package com.qualara.tvdotcom.parsing;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.qualara.db.SectionWrapperDataElement;
import com.qualara.db.TVDotComDBConstants;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.VideoWrapperDataElement;
import com.qualara.tvdotcom.MainActivity;
import com.qualara.tvdotcom.TVDotComUtilities;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import rhythm.android.util.HelperFunctions;

/**
 * An instance lives for one channel element and keeps its state across calls. At most one of
 * currChildShow and currChannelChildVideo is non-null at a time, because each is only created when
 * both are null.
 */
public class ChannelPopulator {
	private static final String TAG = "ChannelPopulator";

	private static final String AD_UNIT_TYPE_BANNER = "banner";
	private static final String ALIAS_FEATURED = "featured";

	public static final String
	TAG_SECTION 		= "section",
	TAG_IMAGE 			= "thumbnail",
	TAG_DESCRIPTION 	= "description",
	TAG_ADUNIT 			= "adunit",
	TAG_LINK_ITEM 		= "link_item",
	TAG_CONTENT_LIST	= "content-list",
	TAG_PARAM			= "param",
	TAG_DIV				= "div",
	TAG_CONTENT			= "content",
	TAG_INDEX			= "index",
	TAG_XREF			= "xref";

	public static final String
	ATTR_COUNT 			= "items",
	ATTR_NAME 			= "name",
	ATTR_ALIAS 			= "alias",
	ATTR_CLASS 			= "class",
	ATTR_TYPE 			= "type",
	ATTR_SRC 			= "src",
	ATTR_ID 			= "id",
	ATTR_HREF 			= "href",
	ATTR_DURATION 		= "duration",
	ATTR_URL 			= "url",
	ATTR_ZONE 			= "zone",
	ATTR_LONGFORM_COUNT = "lf",
	ATTR_AIRDATE		= "airdate",
	ATTR_PUB_DATE		= "pubdate",
	ATTR_VIEWS			= "views",
	ATTR_LAST_MODIFIED	= "lastModified",
	ATTR_CONNS_ALLOWED	= "connection_type",
	ATTR_SERIES			= "series",
	ATTR_XREF_LINKEND	= "linkend";
	
	
	// Search results and most popular are parsed as a wrapper section
	// whose end element is content-list instead of section
	public static final int PARSE_FLAG_SEARCH_RESULTS = 0x001;
	/**
	 * The constructor compares the flag argument with ==, so only these exact values select a
	 * special mode; any other value, including both bits together, parses a normal channel.
	 */
	public static final int PARSE_FLAG_MOST_POPULAR = 0x002;

	/**
	 * True when inserting from the index: section rows are inserted with the section write
	 * statement and the show deletion list is used. When false, existing section rows are updated
	 * and video deletion lists are used instead.
	 */
	private boolean parsingFromIndex;
	
	/**
	 * Handles one section element nested in the channel, together with its link items, and writes
	 * the show row when its closing section tag arrives.
	 */
	private class ShowPopulator
	{
		private boolean showAllowsBanners;
		private String showId;
		private String showName;
		private String showAlias;
		private String showZone;
		private String showUrl;
		private String showThumbUrl;
		private int showType;

		private VideoPopulator currShowChildVideo;

		private boolean showVideoJoinSetup;
		private boolean showHasFullEpisodes;

		private static final String FULL_EPISODE_ALIAS_FLAG = "F_";

		// Deletion list for this show's child videos
		private ArrayList<String> showsVideoList;


		public ShowPopulator(Attributes attr){

			showId = attr.getValue(ATTR_ID);
			showName = attr.getValue(ATTR_NAME);
			showAlias = attr.getValue(ATTR_ALIAS);
			showZone = attr.getValue(ATTR_ZONE);
			showUrl = attr.getValue(ATTR_HREF);
			showThumbUrl = null;

			// Taken from the channel's childType as it stands when the section starts. A later div
			// class on the channel only affects shows that start afterwards.
			showType = ChannelPopulator.this.childType;
			showVideoJoinSetup = false;

			showHasFullEpisodes = false;

			// Any positive lf count marks the show as having full episodes. For example "3" sets
			// the flag, while "0" or a non-numeric value leaves it false.
			String strNumFullEpisodes = attr.getValue(ATTR_LONGFORM_COUNT);
			if (strNumFullEpisodes != null)
			{
				try
				{
					int numLongForm = Integer.parseInt(strNumFullEpisodes);
					if (numLongForm > 0)
					{
						showHasFullEpisodes = true;

					}
				}
				catch(Exception e)
				{
				}
			}

			// keep this show from being deleted with the channel's leftovers
			removeShowFromDeletionList(showAlias);

			// point the video join statement at this show
			SQLiteStatement videoJoin = db.getVideoJoinStatement();
			// Parameter 1 of the shared video join is the section alias;
			// VideoPopulator.writeRecord binds parameter 2 for each video, so each video written
			// under this show is joined to showAlias.
			DatabaseUtils.bindObjectToProgram(videoJoin, 1, showAlias);

			// build a deletion list from the show's current child videos
			if (!parsingFromIndex)
			{
				// Outside index parsing, the show's stored child video ids are loaded here; ids
				// seen in link items are removed later, and the rest are deleted when the section
				// closes.
				showsVideoList = new ArrayList<String>();
				VideoWrapperDataElement videosCursor = (VideoWrapperDataElement) db.getBlockingCursorForChildren(showAlias, null, true);

				showsVideoList = new ArrayList<String>();

				videosCursor.moveToFirst();
				while (!videosCursor.isAfterLast())
				{
					showsVideoList.add(videosCursor.getElementId());
					videosCursor.moveToNext();
				}
				videosCursor.close();
			}

			// The show's items count is added to the channel's running total; a non-numeric value
			// is ignored.
			String videoCount = attr.getValue(ATTR_COUNT);
			if (videoCount != null)
			{
				try
				{
					int count = Integer.parseInt(videoCount);
					incrementSectionsTotalVideoCount(count);
				}
				catch(Exception e)
				{}
			}
		}

		/**
		 * Tags inside an open video go to that video, including nested link items, so only a
		 * link_item seen while no video is open starts a new one.
		 */
		public void startElement(String uri, String localName, String name, Attributes attr){
			if (currShowChildVideo != null){
				currShowChildVideo.startElement(uri, localName, name, attr);
			}
			else if (localName.equals(TAG_LINK_ITEM)){
				currShowChildVideo = new VideoPopulator(attr, this);
				// The id is removed from the show's deletion list as soon as the link_item opens,
				// so the video survives the end-of-section cleanup.
				removeVideoFromShowsDeletionList(currShowChildVideo.videoId);
				

				// The join alias is rebound only on the first link item of the show; later videos
				// rely on parameter 1 staying bound, which VideoPopulator.writeRecord restores
				// after any second join.
				if (!showVideoJoinSetup){
					showVideoJoinSetup = true;
					SQLiteStatement videoJoin = db.getVideoJoinStatement();
					DatabaseUtils.bindObjectToProgram(videoJoin, 1, showAlias);
				}
			}
			else
				checkForUsefulAttributes(localName, attr);
		}

		/**
		 * Text goes to the open video and is also checked by the featured-web-link capture below;
		 * both branches can run for the same characters.
		 */
		public void characters(char[] ch, int start, int length){
			if (currShowChildVideo != null){
				currShowChildVideo.characters(ch, start, length);
			}

			// the first description of a featured web link holds its name,
			// the nested one holds its description
			if (inFeaturedWebLinkDescription)
			{
				// Text is appended to the outer ChannelPopulator's xrefName until a nested
				// description opens, and then to xrefDescription. For example, chunks "Top" and
				// "Pick" give xrefName "TopPick".
				StringBuilder s = new StringBuilder(!inWebLinkDescription ? xrefName : xrefDescription);
				s.append(HelperFunctions.checkCharArray(ch), start, length);
				if (!inWebLinkDescription)
					xrefName = s.toString();
				else
					xrefDescription = s.toString();
			}
		}

		private boolean inFeaturedWebLinkDescription = false;
		private boolean inWebLinkDescription;
		/**
		 * Reached only while no child video is open. A thumbnail sets the show's thumbnail and
		 * also fills the channel's thumbnail if it is still null; inside the first
		 * featured-web-link description it becomes the xref link target.
		 */
		protected void checkForUsefulAttributes(String name, Attributes attr){
			if (name.equals(TAG_IMAGE))
			{
				showThumbUrl = attr.getValue(ATTR_SRC);

				if (channelThumbUrl == null)
				{
					channelThumbUrl = showThumbUrl;
				}
				
				if (inFeaturedWebLinkDescription && !inWebLinkDescription)
					xrefLinkend = showThumbUrl;
			}
			else if (name.equals(TAG_ADUNIT))
			{
				String adType = attr.getValue(ATTR_TYPE);

				if (adType != null && adType.equals(AD_UNIT_TYPE_BANNER))
				{
					showAllowsBanners = true;
				}
			}
			else if (showAlias.equalsIgnoreCase("featuredWebLink") && name.equals(TAG_DESCRIPTION))
			{
				// The first description in a show aliased featuredWebLink (case ignored) starts
				// capturing the name; a second description opened before the first closes starts
				// capturing the description.
				if (!inFeaturedWebLinkDescription)
				{
					inFeaturedWebLinkDescription = true;
					xrefName = "";
				}
				else
				{
					inWebLinkDescription = true;
					xrefDescription = "";
				}
			}
		}

		public boolean endElement(String uri, String localName, String name)
		{
			boolean finished = false;

			// If the open video takes the tag but does not finish, the same tag is still tested
			// against this show's cases below.
			if (currShowChildVideo != null && currShowChildVideo.endElement(uri, localName, name))
			{
				currShowChildVideo = null;
			}
			else if (localName.equals(TAG_SECTION))
			{
				// Leftover videos are removed from this show before its row is written, and true
				// is returned so the channel drops this child.
				deleteRemainingShowsVideos();
				writeRecord();
				finished = true;
			}
			else if (inFeaturedWebLinkDescription && inWebLinkDescription)
			{
				// Closing the nested description writes the featured row from the captured name,
				// description and thumbnail link, then clears both capture flags.
				if (localName.equals(TAG_DESCRIPTION))
				{
					writeXrefDocument();
					inWebLinkDescription = false;
					inFeaturedWebLinkDescription = false;
				}
			}

			return finished;
		}

		/***
		 * If the video is never removed from the list it will get deleted from its show
		 *
		 * @param elementid
		 */
		private void removeVideoFromShowsDeletionList(String elementid)

		{
			// The list is null during index parsing, so nothing is tracked then. ArrayList.remove
			// drops the first matching id and does nothing when the id is absent.
			if (showsVideoList != null)
				showsVideoList.remove(elementid);
		}

		/***
		 * Delete all videos associated to this show that weren't found and
		 * removed from the deletion list
		 */
		private void deleteRemainingShowsVideos()
		{
			// Each id still in the list was stored under this show but missing from the stream, so
			// its link to showAlias is deleted.
			if (showsVideoList != null)
			{
				for (int i = 0; i < showsVideoList.size(); i++)
				{
					String alias = showAlias;
					String elementid = showsVideoList.get(i);

					db.deleteVideoFromSection(alias, elementid);
				}
			}
		}

		/**
		 * Outside index parsing the existing row is updated: the full update also sets the
		 * thumbnail and keys on the alias at parameter 7, and the short update keys on parameter
		 * 6. Parameter 1 holds the timestamp bound in the channel constructor. During index
		 * parsing a new row is inserted and joined to the channel.
		 */
		protected void writeRecord()
		{
			long start = System.currentTimeMillis();
			if (!parsingFromIndex)
			{
				if (showThumbUrl != null)
				{
					SQLiteStatement sectionUpdate =
						db.getSectionUpdateStatement();
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 2, showThumbUrl);
					
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 7, showAlias);
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 3, (showAllowsBanners ? 1 : 0));
					// A show without its own zone inherits the channel's zone.
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 4, ((showZone != null) ? showZone : channelZone));
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 5, showType);
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 6, 0);

					sectionUpdate.execute();
				}
				else
				{
					SQLiteStatement sectionUpdate =
						db.getShortSectionUpdateStatement();

					DatabaseUtils.bindObjectToProgram(sectionUpdate, 6, showAlias);
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 2, (showAllowsBanners ? 1 : 0));
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 3, ((showZone != null) ? showZone : channelZone));
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 4, showType);
					DatabaseUtils.bindObjectToProgram(sectionUpdate, 5, 0);

					sectionUpdate.execute();
				}
			}
			else
			{
				SQLiteStatement sectionStatement =
					db.getSectionWriteStatement();
				DatabaseUtils.bindObjectToProgram(sectionStatement, 1, showId);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 2, showName);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 3, showAlias);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 4, showType);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 5, showThumbUrl);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 6, showZone);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 7, (showAllowsBanners ? 1 : 0));
				// Parameter 8 (timestamp) is left as bound in the channel constructor, so it is
				// not rebound here.
				DatabaseUtils.bindObjectToProgram(sectionStatement, 9, showUrl);
				DatabaseUtils.bindObjectToProgram(sectionStatement, 10, (showHasFullEpisodes ? 1 : 0));

				// These static counters in ElementPopulatorFactory accumulate elapsed milliseconds
				// and write counts across all populators.
				ElementPopulatorFactory.sectionBindTime += System.currentTimeMillis() - start;
				start = System.currentTimeMillis();
				// A failed insert is swallowed, so the join row below is still written.
				try{
					sectionStatement.execute();
				}
				catch(Exception e)
				{
				}
				ElementPopulatorFactory.sectionWriteTime += System.currentTimeMillis() - start;
				ElementPopulatorFactory.sectionWrites++;

				// insert the section into the join table
				start = System.currentTimeMillis();
				SQLiteStatement joinStatement = db.getSectionJoinStatement();
				// Parameter 1 of the section join holds the channel alias, bound in the channel
				// constructor; this adds the show alias to make the channel-to-show row.
				DatabaseUtils.bindObjectToProgram(joinStatement, 2, showAlias);
				joinStatement.execute();
			}
			ElementPopulatorFactory.sectionJoinTime += System.currentTimeMillis() - start;
			ElementPopulatorFactory.sectionJoins++;
		}
	}

	/**
	 * Handles one link_item element. parentShow is the enclosing ShowPopulator, or null for a
	 * video placed directly under the channel.
	 */
	private class VideoPopulator
	{
		private static final String MOBILE_ONLY_FLAG = "mobile_only";
		private static final String WIFI_ONLY_FLAG = "wifi_only";

		private String videoId;
		private String videoName;

		private String videoThumbUrl;
		private ArrayList<String> contentThumbnails;

		private int views;

		private StringBuilder description;
		private String currentOpenTag;

		private boolean bInContentElement;

		private int iTotalDuration;
		private boolean bDurationInLinkItem;

		private long pubDate;
		private long airDate;

		private boolean bWifiOnly;
		private ShowPopulator parentShow;
		
		// Second section alias the video is also joined to
		private String secondAliasToJoinTo;

		/**
		 * Counts the video for loading progress before reading its attributes. Missing or
		 * unparsable airdate, pubdate and views leave the value at zero.
		 */
		public VideoPopulator(Attributes attr, ShowPopulator show){
			videoFound();

			videoId = attr.getValue(ATTR_ID);
			videoName = attr.getValue(ATTR_NAME);

			contentThumbnails = new ArrayList<String>();
			bWifiOnly = false;
			description = new StringBuilder("");
			currentOpenTag = null;

			bInContentElement = false;

			parentShow = show;

			bDurationInLinkItem = false;
			iTotalDuration = 0;

			String strAirDate = attr.getValue(ATTR_AIRDATE);
			if (strAirDate != null)
			{
				airDate = TVDotComUtilities.getDateIntFromRFC1123(strAirDate);
			}

			String strPubDate = attr.getValue(ATTR_PUB_DATE);
			if (strPubDate != null)
			{
				pubDate = TVDotComUtilities.getDateIntFromRFC1123(strPubDate);
			}
			
			String strViews = attr.getValue(ATTR_VIEWS);
			if (strViews != null)
			{
				try
				{
					views = Integer.parseInt(strViews);
				}catch(Exception e){}
			}

			String strDuration = attr.getValue(ATTR_DURATION);
			if (strDuration != null)
			{

				try
				{

					// A duration on the link_item itself is final; bDurationInLinkItem stops the
					// durations of nested content elements from being added.
					iTotalDuration = TVDotComUtilities.parseToIntNoThrow(strDuration);
					bDurationInLinkItem = true;
				}
				catch(Exception e)
				{}
			}
			
			String strWifi = attr.getValue(ATTR_CONNS_ALLOWED);
			if (strWifi != null)
			{
				// Only a connection_type equal to wifi_only, ignoring case, marks the video as
				// Wi-Fi only.
				if (strWifi.equalsIgnoreCase(WIFI_ONLY_FLAG))
					bWifiOnly = true;				
			}

			// bind this video's id for its content thumbnail rows
			SQLiteStatement joinStatement = db.getContentJoinStatement();
			// Binding the video id as parameter 1 now lets writeContentThumbnails bind only the
			// thumbnail and its position.
			DatabaseUtils.bindObjectToProgram(joinStatement, 1, videoId);
			
			// In featured, most-popular and search-results lists the series attribute names the
			// owning show or channel. Its alias becomes a second join target, and its channel name
			// becomes the network on the non-replacing write statement.
			if (channelAlias.equalsIgnoreCase(ALIAS_FEATURED) || parsingMostPopular || parsingSearchResults)
			{
				String series = attr.getValue(ATTR_SERIES);
				if (series != null)
				{
					TVDotComDatabase.VideoWriteStatementWrapper videoWrite = db.getNonReplaceVideoWriteStatement();
					 
					SectionWrapperDataElement section = (SectionWrapperDataElement) db.getShowByAlias(series);
					if (section.getCount() > 0)
					{
						section.moveToFirst();
						String showsAlias = section.getAlias();
						section.close();
						
						secondAliasToJoinTo = showsAlias;
						
						// When the show is found but has no channel, the network keeps whatever
						// was bound before.
						section = (SectionWrapperDataElement) db.getChannelCursorFromShow(showsAlias);
						if (section.getCount() > 0)
						{
							section.moveToFirst();
							videoWrite.bindNetwork(section.getName());
						}
						section.close();

					}
					else
					{
						// It could still be a channel
						section.close();
						section = (SectionWrapperDataElement) db.getChannelByAlias(series);
						if (section.getCount() > 0)
						{
							section.moveToFirst();
							secondAliasToJoinTo = section.getAlias();
							videoWrite.bindNetwork(section.getName());
						}
						else
							videoWrite.bindNetwork("");

						section.close();
					}
				}
			}
		}

		/***
		 * 	Write the video record and its join rows
		 */
		protected void writeRecord(){

			// Without its own thumbnail, the video falls back to the first content thumbnail.
			if (videoThumbUrl == null && contentThumbnails.size() > 0)
				videoThumbUrl = contentThumbnails.get(0);

			// Featured, most popular and search results use the non-replacing write
			TVDotComDatabase.VideoWriteStatementWrapper videoWrapper = null; 
			// The non-replacing statement has its network bound by the channel constructor or by
			// this video's constructor; the other statement was bound to the channel name when the
			// channel was created.
			if (parsingSearchResults || channelAlias.equalsIgnoreCase(ALIAS_FEATURED) || parsingMostPopular)
				videoWrapper = db.getNonReplaceVideoWriteStatement();
			else
				videoWrapper = db.getVideoWriteStatement();
			
			// The multiple-thumbnail flag is 1 only when more than one content thumbnail exists,
			// the same condition writeContentThumbnails uses to write them.
			videoWrapper.bindAndExecute(videoId,
					videoName,
					description.toString(),
					pubDate,
					airDate,
					videoThumbUrl,
					iTotalDuration,
					(contentThumbnails.size() > 1 ? 1 : 0),
					(bWifiOnly ? 1 : 0),
					views);

			// join this video with its associated section
			long start = System.currentTimeMillis();
			SQLiteStatement joinStatement = db.getVideoJoinStatement();
			
			// Parameter 1 already holds the show or channel alias, so binding the video id
			// completes the join.
			DatabaseUtils.bindObjectToProgram(joinStatement, 2, videoId);
			joinStatement.execute();

			if (secondAliasToJoinTo != null)
			{
				// The second join is only written for featured and most-popular lists, not search
				// results. Parameter 1 is then bound back to the parent show or channel alias so
				// the next video joins correctly. For example, a featured video with series
				// resolved to "x" is joined to both featured and x.
				if (channelAlias.equalsIgnoreCase(ALIAS_FEATURED) || parsingMostPopular)
				{
					DatabaseUtils.bindObjectToProgram(joinStatement, 1, secondAliasToJoinTo);
					joinStatement.execute();
					DatabaseUtils.bindObjectToProgram(joinStatement, 1, (parentShow != null ? parentShow.showAlias : channelAlias));
				}
			}

			ElementPopulatorFactory.videoJoinTime += System.currentTimeMillis() - start;
			ElementPopulatorFactory.videoJoins++;
			writeContentThumbnails();
		}

		/**
		 * Inside a content element only thumbnails are collected and every other tag is ignored.
		 * Outside it, content durations are summed when the link_item had none: contents of 30 and
		 * 45 give 75.
		 */
		public void startElement(String uri, String localName, String name, Attributes attr){
			if (bInContentElement)
			{
				// only thumbnails should exist in the content node
				if (localName.equals(TAG_IMAGE))
				{
					String thumbnail = attr.getValue(ATTR_SRC);
					contentThumbnails.add(thumbnail);
				}

			}
			else
			{
				if (localName.equals(TAG_CONTENT))
				{
					bInContentElement = true;

					if (!bDurationInLinkItem)
					{
						String strDuration = attr.getValue(ATTR_DURATION);
						if (strDuration != null)
						{
							try
							{
								iTotalDuration += TVDotComUtilities.parseToIntNoThrow(strDuration);
							}
							catch(Exception e)
							{}
						}
					}
				}
				else if (localName.equals(TAG_DESCRIPTION))
				{
					currentOpenTag = TAG_DESCRIPTION;
				}
				else if (localName.equals(TAG_IMAGE))
				{
					videoThumbUrl = attr.getValue(ATTR_SRC);
					
					// The first video thumbnail becomes the parent show's thumbnail when the show
					// has none yet.
					if (parentShow != null && parentShow.showThumbUrl == null)
					{
						parentShow.showThumbUrl = videoThumbUrl;
					}
				}
			}
		}

		public void characters(char[] ch, int start, int length){
			// Text is kept only while a description is open. Text in tags nested inside the
			// description is appended too, until any closing tag clears currentOpenTag.
			if (currentOpenTag != null){
				if (currentOpenTag.equals(TAG_DESCRIPTION)){
					description.append(HelperFunctions.checkCharArray(ch), start, length);
				}
			}
		}

		/***
		 * 	Determine if we close the video
		 * 	reset the save tag
		 *
		 * @param uri
		 * @param localName
		 * @param name
		 */
		public boolean endElement(String uri, String localName, String name){
			// Inside a content element only its closing tag matters. Outside it, closing the
			// link_item writes the record and returns true; any other closing tag ends description
			// capture.
			boolean finished = false;

			if (bInContentElement)
			{
				if (localName.equals(TAG_CONTENT))
				{
					bInContentElement = false;
				}
			}
			else
			{
				// close the video out
				if (localName.equals(TAG_LINK_ITEM)){
					writeRecord();
					finished = true;
				}
				else{
					currentOpenTag = null;
				}
			}

			return finished;
		}


		/***
		 * 	Join each content thumbnail to the video when there is more than one
		 */
		public void writeContentThumbnails()
		{
			// Rows are written only when there is more than one thumbnail, with positions counting
			// from 0; three thumbnails give positions 0, 1 and 2. The list is cleared in every
			// case.
			long start, contentBindTime;

			if (contentThumbnails.size() > 1)
			{
				for (int i = 0; i < contentThumbnails.size(); i++)
				{
					start = System.currentTimeMillis();
					SQLiteStatement joinStatement = db.getContentJoinStatement();
					DatabaseUtils.bindObjectToProgram(joinStatement, 2, contentThumbnails.get(i));
					DatabaseUtils.bindObjectToProgram(joinStatement, 3, i);

					contentBindTime = System.currentTimeMillis() - start;
					ElementPopulatorFactory.contentBindTime += contentBindTime;

					start = System.currentTimeMillis();
					joinStatement.execute();

					ElementPopulatorFactory.contentWriteTime += System.currentTimeMillis() - start;
					ElementPopulatorFactory.contentJoins++;
				}
			}
			contentThumbnails.clear();
		}
	}

	private ShowPopulator currChildShow;
	private VideoPopulator currChannelChildVideo;

	private MainActivity.MainHandler handler;
	private TVDotComDatabase db;

	// channel creation info
	private String channelId;
	private String channelName;
	private String channelAlias;
	private String channelUrl;
	private String channelThumbUrl;
	private String channelZone;

	// Section type written for this channel
	private int channelType;

	// childType refers specifically to the
	// branch under a channel. 1 === Show and
	// 4 === Category
	private int childType;
	private boolean channelAllowsBanners;
	/**
	 * Set once a channel-level link_item has bound the video join to channelAlias. It is reset
	 * after each show closes because the show rebound parameter 1 to its own alias.
	 */
	private boolean channelVideoJoinSetup;

	/**
	 * Bound as parameter 1 of both update statements and parameter 8 of the section write. It is
	 * zero for search results and index parsing, and the current time otherwise.
	 */
	private long lTimeStamp;

	// Deletion list for the channel's child shows (index parsing)
	private ArrayList<String> channelsShowList;

	// Deletion list for the channel's own videos
	private ArrayList<String> channelsVideoList;

	// Special parse modes selected by the parse flag
	private boolean parsingSearchResults, parsingMostPopular, mostPopularExists;
	
	public ChannelPopulator(MainActivity.MainHandler handler,
							Attributes attr,
							TVDotComDatabase db,
							boolean parseFromIndex, 
							int specialParseFlags)
	{
		
		// The flag selects one of four modes: search results, most popular, index parsing, or a
		// normal channel refresh. Only the normal and index modes read the channel's attributes.
		if (specialParseFlags == PARSE_FLAG_SEARCH_RESULTS)
			parsingSearchResults = true;
		else if (specialParseFlags == PARSE_FLAG_MOST_POPULAR)
		{
			parsingMostPopular = true;
			mostPopularExists = false;
		}
		
		if (parsingSearchResults)
		{
			parsingFromIndex = false;

			channelType = TVDotComDBConstants.TYPE_SEARCH_RESULTS;
			channelAlias = "searchresults";
			channelName  = "Search Results";

			channelThumbUrl = "";
			channelUrl = "";
			channelZone = "";
			channelId = "";
			lTimeStamp = 0L;
		}
		else if (parsingMostPopular)
		{
			parsingFromIndex = false;
			channelType = TVDotComDBConstants.TYPE_PAGE;
			channelAlias = "most_popular";
			channelName = "most_popular";

			channelThumbUrl = "";
			channelUrl = "";
			channelZone = "";
			channelId = "";
			lTimeStamp = System.currentTimeMillis();
		}
		else
		{
			channelId = attr.getValue(ATTR_ID);
			channelName = attr.getValue(ATTR_NAME);
			channelAlias = attr.getValue(ATTR_ALIAS);
			channelZone = attr.getValue(ATTR_ZONE);
			Log.d(TAG, "Channel " + channelName +" zone " + channelZone);
			channelUrl = attr.getValue(ATTR_HREF);
			channelThumbUrl = null;

			// Index parsing writes a zero timestamp
			parsingFromIndex = parseFromIndex;

			if (parsingFromIndex)
				lTimeStamp = 0;
			else
				lTimeStamp = System.currentTimeMillis();

			// The featured section is stored with featured type, not show
			if (channelAlias != null
					&& channelAlias.equalsIgnoreCase(ALIAS_FEATURED))
			{
				channelType = TVDotComDBConstants.TYPE_PAGE;
				// Whatever the case of the incoming featured alias, it is stored as lower-case
				// featured, which later comparisons ignore case on anyway.
				channelAlias = ALIAS_FEATURED;
			}			
			else
			{
				channelType = TVDotComDBConstants.TYPE_CHANNEL;
			}
		}

		// Add the channel's item count to the running total
		String strItems = attr.getValue(ATTR_COUNT);

		// A count of "0" is skipped and a non-numeric one only prints a stack trace. The modes
		// other than index parsing reset videosTotalCurrent to zero later in this constructor, so
		// this count persists only for index parsing.
		if (strItems != null && !strItems.equals("0"))
    	{
    		try
    		{
    			int items = Integer.parseInt(strItems);
    			incrementSectionsTotalVideoCount(items);
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    	}

		this.db = db;
		this.handler = handler;

		if (parsingSearchResults)
		{
			// Search results share the non-replacing write with an empty network and join every
			// video to the searchresults alias.
			db.getNonReplaceVideoWriteStatement().bindNetwork("");
			channelVideoJoinSetup = true;
			SQLiteStatement videoJoin = db.getVideoJoinStatement();
			DatabaseUtils.bindObjectToProgram(videoJoin, 1, channelAlias);
		}
		else if (parsingMostPopular)
		{
			// Most-popular associations are cleared first so the list reflects only this parse;
			// the timestamp is bound to both updates and to the insert, since writeRecord may
			// insert or update.
			db.clearMostPopularAssociations();
			channelVideoJoinSetup = true;
			db.getNonReplaceVideoWriteStatement().bindNetwork("");
			SQLiteStatement videoJoin = db.getVideoJoinStatement();
			DatabaseUtils.bindObjectToProgram(videoJoin, 1, channelAlias);
			SQLiteStatement sectionTSUpdate = db.getShortSectionUpdateStatement();
			DatabaseUtils.bindObjectToProgram(sectionTSUpdate, 1, lTimeStamp);
			SQLiteStatement sectionUpdate = db.getSectionUpdateStatement();
			DatabaseUtils.bindObjectToProgram(sectionUpdate, 1, lTimeStamp);
			
			SQLiteStatement sectionWrite = db.getSectionWriteStatement();
			DatabaseUtils.bindObjectToProgram(sectionWrite, 8, lTimeStamp);
			
		}
		else if (parsingFromIndex)
		{
			SQLiteStatement sectionWrite = db.getSectionWriteStatement();
			DatabaseUtils.bindObjectToProgram(sectionWrite, 8, lTimeStamp);

			// The channel's stored shows and categories form the show deletion list; shows seen in
			// the stream are removed in ShowPopulator's constructor.
			SectionWrapperDataElement showsCursor =
				(SectionWrapperDataElement) db.getShowsAndCategoriesOfChannelByAlias(channelAlias, false);

			// The child shows deletion list
			channelsShowList = new ArrayList<String>();
			showsCursor.moveToFirst();
			while(!showsCursor.isAfterLast())
			{
				channelsShowList.add(showsCursor.getAlias());
				showsCursor.moveToNext();
			}

			showsCursor.close();

		}
		else
		{
			// Featured channels bind an empty network
			if (channelType == TVDotComDBConstants.TYPE_PAGE)
			{
				db.getNonReplaceVideoWriteStatement().bindNetwork("");
			}				
			else
			{
				TVDotComDatabase.VideoWriteStatementWrapper videoWrite = db.getVideoWriteStatement();
				videoWrite.bindNetwork(channelName);
			}
	        		
	        SQLiteStatement sectionTSUpdate = db.getShortSectionUpdateStatement();
	        DatabaseUtils.bindObjectToProgram(sectionTSUpdate, 1, lTimeStamp);
	        	
	        SQLiteStatement sectionUpdate = db.getSectionUpdateStatement();
			DatabaseUtils.bindObjectToProgram(sectionUpdate, 1, lTimeStamp);

			// All the videos of this channel, used as a deletion list;
			// videos are removed from it once they are found again
			VideoWrapperDataElement videosCursor =
				(VideoWrapperDataElement) db.getBlockingCursorForChildren(channelAlias, null, true);

			channelsVideoList = new ArrayList<String>();

			videosCursor.moveToFirst();
			while (!videosCursor.isAfterLast())
			{
				channelsVideoList.add(videosCursor.getElementId());
				videosCursor.moveToNext();
			}

			videosCursor.close();
		}

		SQLiteStatement sectionJoin = db.getSectionJoinStatement();
		// Parameter 1 of the section join is the channel alias; ShowPopulator binds parameter 2
		// with each show alias during index parsing.
		DatabaseUtils.bindObjectToProgram(sectionJoin, 1, channelAlias);
		
		// Cleared for every mode, so the first channel-level link_item always binds the join
		// alias.
		channelVideoJoinSetup = false;

		// Unless we found a >= 1 category/pathway, we stay
		// default, which is a show
		childType = TVDotComDBConstants.TYPE_SHOW;
		// Search results and most popular estimate 50 earlier videos for progress. A normal
		// channel uses the stored child video count, or 0 when no section exists, which keeps
		// progress at 0. Index parsing does not report progress.
		if (parsingSearchResults)
		{
			videosFound = 0;
			videosTotalOld = 50;
			videosTotalCurrent = 0;
			
			handler.setLoadingProgress(0);
		}
		else if (parsingMostPopular)
		{
			videosFound = 0;
			videosTotalOld = 50;
			videosTotalCurrent = 0;
			
			handler.setLoadingProgress(0);
			
			SectionWrapperDataElement section = db.getMostPopularSection();
			if (section.getCount() > 0)
				mostPopularExists = true;
			
			section.close();
		}
		else if (!parsingFromIndex)
		{
			videosFound = 0;
			videosTotalOld = 0;
			videosTotalCurrent = 0;
			
			SectionWrapperDataElement section = (SectionWrapperDataElement) db.getSectionCursorByAlias(channelAlias);
			if (section.getCount() > 0){
				section.moveToFirst();
				videosTotalOld = section.getChildVideosCount();
			}

			section.close();
			
			handler.setLoadingProgress(0);
		}
	}

	public String getAlias(){
		return channelAlias;
	}

	/***
	 * 	Start events are passed on to the open child show or video;
	 * 	otherwise the channel creates children or reads its own elements.
	 *
	 * @param uri
	 * @param localName
	 * @param name
	 * @param attr
	 */
	public void startElement(String uri, String localName, String name, Attributes attr){
		// Events go to the open show first, then the open video; only when neither is open does
		// the channel start a child or read its own tags.
		if (currChildShow != null){
			currChildShow.startElement(uri, localName, name, attr);
		}
		else if (currChannelChildVideo != null){
			currChannelChildVideo.startElement(uri, localName, name, attr);
			// Removal runs on each start tag nested in the video, not on the link_item itself, so
			// the id leaves the deletion list once the video has any child element.
			removeVideoFromChannelsDeletionList(currChannelChildVideo.videoId);
		}
		else if (localName.equals(TAG_SECTION)){
			currChildShow = new ShowPopulator(attr);
		}
		else if (localName.equals(TAG_LINK_ITEM)){
			currChannelChildVideo = new VideoPopulator(attr, null);

			// The show constructor rebinds the video join to its own alias, so this rebinds it to
			// the channel alias for the first channel-level video after a show.
			if (!channelVideoJoinSetup){
				// Mark that we've set this channel and video up
				channelVideoJoinSetup = true;
				SQLiteStatement videoJoin = db.getVideoJoinStatement();
				DatabaseUtils.bindObjectToProgram(videoJoin, 1, channelAlias);
			}
		}
		else if (localName.equals(TAG_XREF))
		{
			// The xref's name and linkend come from its attributes; only a description nested in
			// it is read as text.
			xrefName = attr.getValue(ATTR_NAME);
			xrefLinkend = attr.getValue(ATTR_XREF_LINKEND);
			
			inXRefSection = true;
		}
		else if (localName.equals(TAG_DESCRIPTION) && inXRefSection)
		{
			inFeaturedDescription = true;
			xrefDescription = "";
		}
		else
			checkForUsefulAttributes(localName, attr);
	}

	public void characters(char[] ch, int start, int length){
		if (currChannelChildVideo != null){
			currChannelChildVideo.characters(ch, start, length);
		}
		else if (currChildShow != null){			
			currChildShow.characters(ch, start, length);
		}
		else if (inFeaturedDescription)
		{
			StringBuilder s = new StringBuilder(xrefDescription);
			s.append(HelperFunctions.checkCharArray(ch), start, length);
			xrefDescription = s.toString();
		}
	}

	/**
	 * Unlike the show path, a channel thumbnail always overwrites the previous one. A div class of
	 * category or show sets the type used by later shows; other classes leave it.
	 */
	private void checkForUsefulAttributes(String name, Attributes attr){
		if (name.equals(TAG_IMAGE))
		{
			channelThumbUrl = attr.getValue(ATTR_SRC);
		}
		else if (name.equals(TAG_DIV))
		{
			// Determine if our current child type for this channel is show or sub-channel
			String childTypeString = attr.getValue(ATTR_CLASS);
			if (childTypeString != null)
			{
				if (childTypeString.equals("category"))
					childType = TVDotComDBConstants.TYPE_CATEGORY;
				else if (childTypeString.equals("show"))
					childType = TVDotComDBConstants.TYPE_SHOW;
			}
		}
		else if (name.equals(TAG_ADUNIT))
		{
			String adType = attr.getValue(ATTR_TYPE);

			if (adType != null && adType.equals(AD_UNIT_TYPE_BANNER))
			{
				channelAllowsBanners = true;
			}
		}
	}

	/**
	 * These xref fields are shared by channel-level xref elements and by a show's
	 * featured-web-link descriptions, and writeXrefDocument reads them.
	 */
	private boolean inXRefSection;
	private boolean inFeaturedDescription;
	private String xrefName;
	private String xrefLinkend;
	private String xrefDescription;
	
	
	/**
	 * @return true once the channel's closing element has been handled
	 */
	public boolean endElement(String uri, String localName, String name)
	{
		// A closing section tag that belongs to an open show is consumed by the show first, so
		// only the channel's own closing tag reaches the end-of-channel branch.
		boolean finished = false;

		if (currChildShow != null && currChildShow.endElement(uri, localName, name))
		{
			currChildShow = null;
			channelVideoJoinSetup = false;
		}
		else if (currChannelChildVideo != null && currChannelChildVideo.endElement(uri, localName, name))
		{
			currChannelChildVideo = null;
			
			// A featured or most-popular video may have rebound the join to a second alias; this
			// points it back at the channel for the next video.
			if (channelAlias.equalsIgnoreCase(ALIAS_FEATURED) || parsingMostPopular)
			{
				SQLiteStatement videoJoin = db.getVideoJoinStatement();
				DatabaseUtils.bindObjectToProgram(videoJoin, 1, channelAlias);
			}
		}
		else if (localName.equals(TAG_DESCRIPTION) && inXRefSection)
		{
			inFeaturedDescription = false;
		}
		else if (localName.equals(TAG_XREF))
		{
			writeXrefDocument();
		}
		else if (localName.equals(getEndElement()))
		{
			// drop whatever is left in the deletion lists, then write the channel
			deleteRemainingShows();
			deleteRemainingChannelVideos();
			writeRecord();
			finished = true;
		}

		return finished;
	}
	
	private String getEndElement()
	{
		// Search results and most popular are wrapped in a content-list; every other channel
		// closes with section.
		return (parsingSearchResults || parsingMostPopular) ? TAG_CONTENT_LIST : TAG_SECTION;
	}

	/**
	 * Remove a show from the deletion list; a show not in the list
	 * marks the sections as changed
	 *
	 * @param alias
	 */
	private void removeShowFromDeletionList(String alias)
	{
		// Only active during index parsing. An alias not in the list belongs to a new show, so the
		// sections-changed flag is set; a known alias is removed so the show is kept.
		if (channelsShowList != null)
		{
			if (!channelsShowList.contains(alias))
			{
				//force a rewrite of the search filter
				db.setSectionsChangedFlag();
			}
			else
				channelsShowList.remove(alias);
		}
	}

	/***
	 * Remove a found video from the channel's deletion list
	 * 'channelsVideoList' so it isn't deleted
	 */
	private void removeVideoFromChannelsDeletionList(String elementid)
	{
		// The list is null outside a normal channel refresh, so nothing is tracked then.
		if (channelsVideoList != null)
		{
			channelsVideoList.remove(elementid);
		}
	}

	private void deleteRemainingShows()
	{
		if (channelsShowList != null)
		{
			// Shows still in the list were stored under the channel but absent from the index, so
			// they are deleted.
			for (int i = 0; i < channelsShowList.size(); i++)
			{
				String alias = channelsShowList.get(i);
				db.deleteShow(alias);
			}
		}
	}



	/**
	 * Delete all videos associated to this channel that weren't found and
	 * removed from the deletion list
	 */
	private void deleteRemainingChannelVideos(){
		
		if (channelsVideoList != null)
		{
			// Each remaining id was linked to this channel but missing from the stream, so its
			// link to channelAlias is deleted.
			for (int i = 0; i < channelsVideoList.size(); i++)
			{
				String alias = channelAlias;
				String elementid = channelsVideoList.get(i);

				db.deleteVideoFromSection(alias, elementid);
			}
		}
	}

	private void videoFound()
	{
		// Progress is the percentage of the earlier total found so far, using integer division.
		// With videosTotalOld 50, the 7th video gives 100*7/50 = 14 and the 60th gives 120. With a
		// total of 0, progress stays 0.
		++videosFound;
		
		int progress = 0;
		if (videosTotalOld > 0)
			progress = (int) (100 * videosFound / videosTotalOld);
		
		handler.setLoadingProgress(progress);
	}

	private int videosFound;
	private int videosTotalOld;
	private int videosTotalCurrent;

	private void incrementSectionsTotalVideoCount(int count){
		videosTotalCurrent += count;
	}

	/**
	 * Writes a new section row or updates the existing one.
	 */
	private void writeRecord(){
		// A new row is inserted when parsing from the index, or for most popular when no such
		// section exists yet; otherwise the short update keys on the alias at parameter 6. Both
		// paths write the running video total, and the timestamp comes from the constructor's
		// binding.
		long start = System.currentTimeMillis();

		if (parsingFromIndex || (parsingMostPopular && !mostPopularExists))
		{
			SQLiteStatement sectionStatement = db.getSectionWriteStatement();
			DatabaseUtils.bindObjectToProgram(sectionStatement, 1, channelId);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 2, channelName);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 3, channelAlias);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 4, channelType);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 5, channelThumbUrl);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 6, channelZone);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 7, (channelAllowsBanners ? 1 : 0));
			DatabaseUtils.bindObjectToProgram(sectionStatement, 9, channelUrl);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 10, 0);
			DatabaseUtils.bindObjectToProgram(sectionStatement, 11, videosTotalCurrent);

			ElementPopulatorFactory.sectionBindTime += System.currentTimeMillis() - start;
			start = System.currentTimeMillis();

			// A failed insert is swallowed, so the timing counters are still updated.
			try
			{
				sectionStatement.execute();
			}
			catch(Exception e)
			{
			}

		}
		else
		{
			SQLiteStatement sectionUpdate =
				db.getShortSectionUpdateStatement();
			DatabaseUtils.bindObjectToProgram(sectionUpdate, 6, channelAlias);
			DatabaseUtils.bindObjectToProgram(sectionUpdate, 2, (channelAllowsBanners ? 1 : 0));
			DatabaseUtils.bindObjectToProgram(sectionUpdate, 3, channelZone);
			DatabaseUtils.bindObjectToProgram(sectionUpdate, 4, channelType);

			DatabaseUtils.bindObjectToProgram(sectionUpdate, 5, videosTotalCurrent);

			sectionUpdate.execute();
		}

		ElementPopulatorFactory.sectionWriteTime += System.currentTimeMillis() - start;
		ElementPopulatorFactory.sectionWrites++;
	}
	
	private void writeXrefDocument()
	{
		// Binds the link target, name and description captured from an xref or a featured web
		// link. A failed insert is swallowed, and the write is counted with the section writes.
		long start = System.currentTimeMillis();
		SQLiteStatement featuredStatement = db.getFeaturedCarousalStatement();
		DatabaseUtils.bindObjectToProgram(featuredStatement, 1, xrefLinkend);
		DatabaseUtils.bindObjectToProgram(featuredStatement, 2, xrefName);
		DatabaseUtils.bindObjectToProgram(featuredStatement, 3, xrefDescription);
		ElementPopulatorFactory.sectionBindTime += System.currentTimeMillis() - start;
		
		start = System.currentTimeMillis();
		
		try{
			featuredStatement.execute();
		}
		catch(Exception e)
		{
		}
		ElementPopulatorFactory.sectionWriteTime += System.currentTimeMillis() - start;
		ElementPopulatorFactory.sectionWrites++;
	}
}
