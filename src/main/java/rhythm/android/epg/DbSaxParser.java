/*
 * Walks an EPG XML document with SAX callbacks, using a state machine that tracks whether the
 * parser is inside a section, a link_item or a content element. startElement moves to a deeper
 * state, and endElement moves to an END_ state or, once the outermost section closes, to IGNORE.
 * From IGNORE, the closing epg tag leads to FINISH. An array and depth counter follow how deeply
 * sections are nested. Description text is buffered between the description start tag and the next
 * end tag. Callers can read the section, link and content counters along with getState and
 * getDepth.
 */
package rhythm.android.epg;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DbSaxParser extends DefaultHandler {
	
	/**
	 * Parser states: START waits for the first section, the END_ states mean the matching element
	 * has just closed, IGNORE skips everything after the outermost section, and FINISH is reached
	 * at the closing epg tag.
	 */
	public static final int START = 0;
	public static final int SECTION = 1;
	public static final int LINK = 2;
	public static final int CONTENT = 3;
	public static final int END_CONTENT = 4;
	public static final int END_LINK = 5;
	public static final int END_SECTION = 6;
	public static final int IGNORE = 7;
	public static final int FINISH = 8;
	
	public static final String [] SECATTRS = { "alias", "id", "name", "zone" };
	public static final String [] CONTENTATTRS = { "airdate", "category", "duration", "id", "mediaType", "name", "pubdate", "series", "url", "views", "votes", "connection_type" };
	
	/**
	 * Opening more than 32 nested sections overflows mSections and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int MAXDEPTH = 32;
	
	private String mThumbUrl;
	private  String mDesc;
	
	private int mState = START;
	/**
	 * Number of sections that are open; reaching zero on a section close switches to IGNORE.
	 */
	private int mDepth = 0;
	private int [] mSections = new int[MAXDEPTH];
	private StringBuilder mChars = new StringBuilder(512);
	/**
	 * True only from a description start tag until the next end tag of any name, so text outside
	 * descriptions is never buffered.
	 */
	private boolean mCollect = false;
	
	/**
	 * Updated at several transitions: mSectionCount grows on a nested section or link_item start
	 * and on a section close while in SECTION state, and mLinkCount grows on content starts and on
	 * link_item closes.
	 */
	public int mSectionCount = 0;
	public int mLinkCount = 0;
	public int mContentCount = 0;
	
	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes attributes) {
		switch (mState) {
		case IGNORE: 
			break;
		case START:
			if ("section".equals(localName)) {
				mState = SECTION;
				mSections[mDepth++] = SECTION;
				populateSection(attributes);
			}
			break;
		case SECTION:
			if ("link_item".equals(localName)) {
				mSectionCount++;
				mState = LINK;
				populateContent(attributes);
			} else if ("section".equals(localName)) {
				populateSection(attributes);
				mSectionCount++;
				mSections[mDepth++] = SECTION;
			} else if ("description".equals(localName)) {
				mCollect = true;
				mChars.setLength(0);
			} else if ("thumbnail".equals(localName)) {
				getThumbnailUrl(attributes);
				
			} else if ("adunit".equals(localName)) {
				
			}
			break;
		case LINK:
			if ("content".equals(localName)) {
				mLinkCount++;
				populateContent(attributes);
				mState = CONTENT;
			} else if ("description".equals(localName)) {
				mCollect = true;
				mChars.setLength(0);
			} else if ("thumbnail".equals(localName)) {
				getThumbnailUrl(attributes);
				
			}
			break;
		case CONTENT:
			if ("description".equals(localName)) {
				mCollect = true;
				mChars.setLength(0);
			} else if ("thumbnail".equals(localName)) {
				getThumbnailUrl(attributes);
				
			} 
			break;
		// A sibling content element after one has closed puts the parser back into CONTENT.
		case END_CONTENT:
			if ("content".equals(localName)) {
				populateContent(attributes);
				mState = CONTENT;
			}
			break;
		case END_LINK:
			if ("link_item".equals(localName)) {
				populateContent(attributes);
				mState = LINK;
			}
			break;
		// After a nested section closes, a following link_item or section at the outer level
		// resumes parsing.
		case END_SECTION:
			if ("link_item".equals(localName)) {
				populateContent(attributes);
				mState = LINK;
			} else if ("section".equals(localName)) {
				populateSection(attributes);
				mState = SECTION;
				mSections[mDepth++] = SECTION;
			}
			break;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Cleared on every end tag, so characters after a description, or after a tag nested
		// inside one, are not appended.
		mCollect = false;
		switch (mState) {
		case SECTION:
			if ("description".equals(localName)) {
				mDesc = mChars.toString();
			} else if ("section".equals(localName)) {
				mSectionCount++;
				// For epg > section > section, the inner close leaves depth 1 and gives
				// END_SECTION, the outer close leaves depth 0 and gives IGNORE, and the closing
				// epg tag then gives FINISH.
				if (--mDepth > 0)
					mState = END_SECTION;
				else
					mState = IGNORE;
			}
			break;
		case LINK:
			if ("description".equals(localName)) {
				mDesc = mChars.toString();
			} else if ("link_item".equals(localName)) {
				mLinkCount++;
				mState = END_LINK;
			}
			break;
		case CONTENT:
			if ("content".equals(localName)) {
				mState = END_CONTENT;
				mContentCount++;
			} else if ("description".equals(localName)) {
				mDesc = mChars.toString();
			}
			break;
		case END_CONTENT:
			if ("link_item".equals(localName)) {
				mState = END_LINK;
			}
			break;
		case END_LINK:
			if ("section".equals(localName)) {
				if (--mDepth > 0)
					mState = END_SECTION;
				else
					mState = IGNORE;
			}
			break;
		case END_SECTION:
			if ("section".equals(localName)) {
				if (--mDepth > 0)
					mState = END_SECTION;
				else
					mState = IGNORE;
			}
			break;
		case IGNORE:
			if ("epg".equals(localName))
				mState = FINISH;
			break;
		}
	}
	
	private void populateSection(Attributes attr) {
		for (int i = 0; i < SECATTRS.length; ++i) {
			attr.getValue(SECATTRS[i]);
		}
	}
	
	private void populateContent(Attributes attr) {
		for (int i = 0; i < CONTENTATTRS.length; ++i) {
			attr.getValue(CONTENTATTRS[i]);
		}
	}
	
	private String getThumbnailUrl(Attributes attr) {
		attr.getValue("src");
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// assigned.
		if (mCollect) {
			mChars.append(ch, start, length);
		}
	}
	
	public int getDepth() {
		return mDepth;
	}
	
	public int getState() {
		return mState;
	}
}
