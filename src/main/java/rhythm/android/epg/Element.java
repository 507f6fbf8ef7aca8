/*
 * Generic XML-style tree node holding a tag name, a body, a sorted attribute map, child elements,
 * an optional parent and a pubdate. It reads and writes itself recursively on data streams, so a
 * whole tree round-trips through writeSerialized and the stream constructor. Typed accessors read
 * the id, name, description and thumbnail, and parse numeric and date attributes. Equality and
 * hashing use the id attribute when one is present.
 */
package rhythm.android.epg;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class Element implements EpgEntity {
	private final String LOGCLASS = "rhythm.android.epg.Element";
	protected final String mName;
	protected final Map<String, String> mAttributes;
	protected final List<Element> mElements;
	protected String mBody;
	protected String mPubdate;
	protected Element parent;
	protected static final String EPG_DATE_FORMAT = "EEE, d MMM yyyy hh:mm:ss Z";

	/**
	 * Reads in the same order writeSerialized writes: name, body, attribute count, key/value
	 * pairs, child count, then each child recursively. Empty strings come back as null, pairs with
	 * an empty key or value are dropped, and parent and pubdate are not restored.
	 */
	public Element(DataInputStream in) throws IOException {
		mName = readUtfString(in);
		mBody = readUtfString(in);
		int numAttributes = in.readInt();
		mAttributes = new TreeMap<String, String>();
		for (int i = 0; i < numAttributes; i++) {
			String key = readUtfString(in);
			String val = readUtfString(in);
			if (key != null && val != null)
				mAttributes.put(key, val);
		}
		mElements = new ArrayList<Element>();
		int numChildElements = in.readInt();
		for (int i = 0; i < numChildElements; i++) {
			Element e = new Element(in);
			mElements.add(e);
		}
	}

	public Element(String name) {
		mName = name;
		mElements = new ArrayList<Element>(4);
		mAttributes = new TreeMap<String, String>();
		mBody = null;
		mPubdate = null;
	}

	/**
	 * The child list is a new list holding the same child Element objects, and parent and pubdate
	 * are not copied.
	 */
	public Element(Element e) {
		mName = e.getElementName();
		mElements = new ArrayList<Element>(e.getElements());
		mAttributes = new TreeMap<String, String>(e.getAttributes());
		mBody = e.getElementBody();
	}

	public String getElementName() {
		return mName;
	}

	public String getElementBody() {
		return mBody;
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	public List<Element> getElements() {
		return mElements;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Element: [").append(mName).append(']');
		sb.append(mAttributes);
		sb.append("\nBody [").append(mBody).append(']');
		sb.append("\nElements count: ").append(mElements.size());
		sb.append('\n');
		return sb.toString();
	}

	public String getType() {
		return getElementName();
	}

	/**
	 * Returns "" rather than null when the attribute is absent, and getId does the same.
	 */
	public String getName() {
		String n = getAttributes().get("name");
		if (n == null)
			n = "";
		return n;
	}

	public String getId() {
		String n = getAttributes().get("id");
		if (n == null)
			n = "";
		return n;
	}

	/**
	 * Uses the body of the first direct child named exactly description, and returns "" if there
	 * is none or its body is null.
	 */
	public String getDescription() {
		String d = null;
		for (Element e : getElements()) {
			if (e.getElementName().equals("description")) {
				d = e.getElementBody();
				break;
			}
		}
		if (d == null)
			d = "";
		return d;
	}

	public String getThumbnailUrl() {
		for (Element e : getElements()) {
			if (e.getElementName().equals("thumbnail")) {
				return e.getAttributes().get("src");
			}
		}
		return null;
	}

	public String getStringAttribute(String name) {
		return getAttributes().get(name);
	}

	/**
	 * "12.5" gives 12.5, a missing attribute gives null, and "abc" logs a warning and gives null.
	 */
	public Double getNumericAttribute(String name) {
		Double d = null;
		String value = getAttributes().get(name);
		if (value != null) {
			try {
				d = Double.valueOf(value);
			} catch (NumberFormatException e) {
				Log.w(LOGCLASS, "Bad float value " + name + " = " + value, e);
			}
		}
		return d;
	}

	public Date getDateAttribute(String name) {
		Date date = null;
		String value = getAttributes().get(name);
		if (value != null) {
			try {
				// Expects a 24-hour time and a zone name, such as "Tue, 05 Mar 2013 14:30:00 GMT";
				// a value that does not parse gives null without logging.
				date = DateUtils.parseDate(value, new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz" });
			} catch (DateParseException e) {
			}
		}
		return date;
	}

	/**
	 * Only direct children are checked, and the name match is case-sensitive, unlike the
	 * case-insensitive is* checks below.
	 */
	public List<EpgEntity> getContentEntities() {
		List<EpgEntity> list = new ArrayList<EpgEntity>(mElements.size());
		for (Element e : mElements) {
			if (e.getElementName().equals("content"))
				list.add(e);
		}
		return list;
	}

	public String getContentId() {
		return getId();
	}

	public String getPubdate() {
		return mPubdate;
	}
	
	public void setPubdate(String pubDate)
	{
		mPubdate = pubDate;
	}

	public boolean isSection() {
		return getElementName().equalsIgnoreCase("section");
	}

	public boolean isContentList() {
		return getElementName().equalsIgnoreCase("content-list");
	}

	public boolean isAdResponse() {
		return getElementName().equalsIgnoreCase("adresponse");
	}

	public boolean isPlaylistMania() {
		return getElementName().equalsIgnoreCase("playlistmania");
	}

	public boolean isSectionable() {
		return isSection() || isContentList() || isAdResponse() || isPlaylistMania();
	}

	/**
	 * Nulls are written as "", which readUtfString turns back into null, so an empty body or name
	 * also comes back as null. writeUTF throws UTFDataFormatException for strings longer than
	 * 65535 encoded bytes.
	 */
	public void writeSerialized(DataOutputStream out) throws IOException {
		out.writeUTF((mName != null) ? mName : "");
		out.writeUTF((mBody != null) ? mBody : "");
		out.writeInt(mAttributes.size());
		Set<String> attrKeySet = mAttributes.keySet();
		Iterator<String> attrIter = attrKeySet.iterator();
		while (attrIter.hasNext()) {
			String key = attrIter.next();
			String value = mAttributes.get(key);
			out.writeUTF((key != null) ? key : "");
			out.writeUTF((value != null) ? value : "");
		}
		out.writeInt(mElements.size());
		for (int i = 0; i < mElements.size(); i++) {
			Element e = mElements.get(i);
			e.writeSerialized(out);
		}
	}

	private static final String readUtfString(DataInputStream in) throws IOException {
		String s = in.readUTF();
		if ("".equals(s))
			s = null;
		return s;
	}

	@Override
	public boolean equals(Object o) {
		// An element without an id attribute equals only itself; otherwise the comparison is
		// between getId values.
		boolean eq;
		if (o == this)
			eq = true;
		else if (getStringAttribute("id") == null || !(o instanceof Element))
			eq = false;
		else {
			Element e = (Element) o;
			eq = getId().equals(e.getId());
		}
		return eq;
	}

	@Override
	public int hashCode() {
		// Uses identity hashing when there is no id attribute, matching the identity-only equality
		// in that case.
		return (getStringAttribute("id") == null) ? super.hashCode() : getId().hashCode();
	}

	public Element getParent() {
		return parent;
	}

	public void setParent(Element parent) {
		this.parent = parent;
	}
}
