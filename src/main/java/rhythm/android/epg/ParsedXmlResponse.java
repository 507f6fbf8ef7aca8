package rhythm.android.epg;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import rhythm.android.util.HelperFunctions;

/**
 * Parses an XML response body with SAX into an in-memory Element tree and keeps three results: the
 * sectionable elements, the index section and the epg element.
 */
public class ParsedXmlResponse {
	public static final String EPG_NS_URI = "http://www.rhythmnetworks.com/epg";
	
	/**
	 * Bit flag: when set, character data is appended as received instead of going through
	 * HelperFunctions.checkCharArray.
	 */
	public final static int PARSE_FLAG_DONT_CHECK_CHARS = 0x0000001;
		
	protected final ParseListener listener;
	protected final String mLastEpgTag;
	protected final ArrayList<Element> mSectionContent;
	protected final Element mIndex;
	protected final Element mEpg;
		
	public interface ParseListener {
		void parsingStarts ();
		void onParseNotNeeded ();
		void parsingFinished ();
		
		void onStartElement (Element element);
		void onEndElement (Element element);
	}
	
	public interface ParseListenerFactory {
		ParseListener getNewListener (final String listenerId);
		Vector<String> getAllowedIds();
		void setAllowedIds (Vector<String> allowedIds);
		boolean listenerFinished(final String listenerId);
		void onParseNotNeeded(final String listenerId);
	}
	
	public ParsedXmlResponse (HttpResponse response, int parsingFlags,
			                  ParseListener listener)
			throws IOException, ParserConfigurationException, SAXException {
		// We treat the section id as our id for a valid <epg>
		this.listener = listener;
		// Stays null when the response has no such header.
		Header h = response.getFirstHeader(EpgCache.LASTEPGHEADER);
		if (h != null) {
			mLastEpgTag = h.getValue();
		} else {
			mLastEpgTag = null;
		}
		
		HttpEntity entity = response.getEntity();
		final Handler handler = new Handler(parsingFlags);
		try {
			InputStream in = entity.getContent();

			Header encoding = entity.getContentEncoding();
			if (encoding != null) {
				// Only the exact value "gzip" is unwrapped; any other encoding is handed to the
				// parser as is.
				if (encoding.getValue().equals("gzip")) {
					in = new GZIPInputStream(in);
				}
			}

			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			// Needed so localName and namespaceUri are filled in; the index test compares the
			// namespace against EPG_NS_URI.
			saxPF.setNamespaceAware(true);
			SAXParser saxP = saxPF.newSAXParser();
			
			if (this.listener != null) {
				this.listener.parsingStarts();
			}
			// XML element names are case-sensitive
			saxP.parse(in, handler);
			
			if (this.listener != null) {
				this.listener.parsingFinished();
			}
				
		} finally {
			// Runs even when parsing throws, so the entity's content is always consumed.
			entity.consumeContent();
		}
				
		// Reached only after a successful parse; a parse error leaves the constructor by
		// exception.
		mSectionContent = handler.listSections;
		mIndex = handler.index;
		mEpg = handler.epg;
	}
	
	public String getId() {
		// isEpg() guards get(0), so an empty list gives null rather than an exception.
		return isEpg() ? mSectionContent.get(0).getAttributes().get("id") : null;
	}
	
	public String getName() {
		return isEpg() ? mSectionContent.get(0).getAttributes().get("name") : null;
	}
	
	public Element getContent () {
		return mSectionContent != null && mSectionContent.size() > 0 ? mSectionContent.get(0) : null;
	}
	
	public String getLastEpgTag() {
		return mLastEpgTag;
	}
	
	/**
	 * Element 0 is the sectionable element that closed last (the list is reversed at endDocument),
	 * e.g. the outermost one. Without an "id" attribute on it, this is not an epg.
	 */
	public boolean isEpg() {
		return mSectionContent.size() > 0 && mSectionContent.get(0) != null ? mSectionContent.get(0).getStringAttribute("id") != null : false;
	}
	
	public Element getEpgElement() {
		return mEpg;
	}
	
	public Element getIndex() {
		return mIndex;
	}
		
	private class Handler extends DefaultHandler {
		// We're holding references to all elements still,
		// this means parse tree stays in memory.  This is
		// not ideal, but means below code only appends
		// elements interspersed with character data.
		//
		// It is possible to discard elements once their ends tags are
		// hit after handling them.  If so, that would need to
		// happen in 'endElement'.
				
		public ArrayList<Element> listSections = new ArrayList<Element>();
		public Element index = null;
		public Element epg = null;

		private Stack<Element> stack = new Stack<Element>();		
		private StringBuilder chars = new StringBuilder(512);

		private boolean inIndex = false;
		private Stack<Element> stackSections = new Stack<Element>();
		private int mParsingFlags;

		public Handler(int parsingFlags) {
			mParsingFlags = parsingFlags;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Never load external entities from the network or disk
			return new InputSource(new StringReader(""));
		}
		
		public void endDocument() throws SAXException {
			super.endDocument();
			
			// Sections were officially added in order of
			// their completion, that is the child has
			// to be finished before the parent
			
			// Reverse it and now they're in the order
			// encountered which is generally how they
			// were listed in the document itself
			
			Collections.reverse(listSections);
		}
		
		public void startElement (String namespaceUri, String localName,
				                  String qName, Attributes attr) {
			// Text is collected per element from scratch, so a parent with children keeps only the
			// text after its last child closes.
			chars.setLength(0);
			Element e = createElement (namespaceUri, localName, qName, attr);
			
			if (listener != null) listener.onStartElement(e);
			
			// epg and index elements are never pushed, so their children become roots with an
			// empty stack. endElement returns early for the same two cases, which keeps pushes and
			// pops paired.
			if (localName.equals("epg")) {
				// Be lenient, epg goes here no matter which namespace it's in
				epg = e;
			} else if (localName.equals("index") && namespaceUri.equals(EPG_NS_URI)) {
				// Be strict, only index in epg namespace
				inIndex = true;
			} else if (inIndex) {
				// Inside index, don't save elements as sections
				
				if (!stack.empty()) {
					final Element parent = stack.peek();
					parent.mElements.add(e);
				}
				stack.push(e);
			} else {

				if (e.isSectionable()) {
					// Popped in endElement when this same element closes; nesting order keeps the
					// two in step.
					stackSections.push(e);
				}

				if (!stack.empty()) {
					final Element parent = stack.peek();
					parent.mElements.add(e);
				}
				stack.push(e);
			}
		}
		
		/**
		 * SAX may deliver one text run in several calls, so it is appended.
		 */
		public void characters(char[] ch, int start, int length) {
			if ((mParsingFlags & PARSE_FLAG_DONT_CHECK_CHARS) != 0) {
				chars.append(ch, start, length);
			} else {
				chars.append(HelperFunctions.checkCharArray(ch), start, length);
			}
		}

		public void endElement(String namespaceUri,
				               String localName, String qName) { 

			if (localName.equals("epg") || (localName.equals("index") && namespaceUri.equals(EPG_NS_URI))) {
				if (listener != null) {
					// The listener gets a new element without attributes, not the one from
					// startElement.
					Element ee = createElement (namespaceUri, localName, qName, null);
					listener.onEndElement(ee);
				}
				return;
			}

			Element e = stack.pop();

			if (listener != null) listener.onEndElement(e);
			
			// Whitespace-only text leaves mBody unset.
			if (charsIsNonSpace()) {
				e.mBody = chars.toString();
			}
			chars.setLength(0);

			// 'inIndex' makes sure we don't add a section
			// AND an element referring to it.
			if (!inIndex && e.isSectionable()) {
				stackSections.pop();
				listSections.add(e);
			}

			// check if this is the index
			if (stack.empty() && inIndex) {
				if (localName.equals("section")) {
					index = e;
					inIndex = false;
				}
			}
		}
		
		private Element createElement (String namespaceUri,
				                       String localName, String qName,
				                       Attributes attr) {
			// Attributes are keyed by local name only; the namespace is dropped.
			Element e = new Element(localName);
			if (attr != null) {
				for (int i = 0, n = attr.getLength(); i < n; ++i) {
					e.mAttributes.put (attr.getLocalName(i),
							           attr.getValue(i));
				}
			}
			return e;
		}

		private boolean charsIsNonSpace () {
			int len = chars.length();
			for (int i = 0; i < len; ++i) {
				char c = chars.charAt(i);
				if (!Character.isWhitespace (c)) {
					return true;
				}
			}
			return false;
		}

	} // end of class Handler
} // end of class ParsedXmlResponse
