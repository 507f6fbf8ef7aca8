/*
 * Helpers that classify Element nodes by their element name, and that find an ad section among the
 * children of an ad-units element by matching its alias attribute without regard to case.
 */
package rhythm.android.util;

import java.util.List;

import rhythm.android.epg.Element;

public class ElementUtils {

    public static final String ELEMENT_SECTION = "section";
    public static final String ELEMENT_LINK = "link_item";
    public static final String ELEMENT_CONTENT = "content";
    public static final String ATTR_MEDIATYPE = "mediaType";
    public static final String ATTR_ALIAS = "alias";
    
    public static final String MEDIA_TYPE_NEWS = "text";
    public static final String MEDIA_TYPE_PHOTO = "image";
    public static final String MEDIA_TYPE_VIDEO = "video";

    
    
    /**
     * The constant is the receiver of equals, so a null element name gives false rather than an
     * exception, but a null element still throws; the match is case-sensitive.
     */
    public static boolean isContent(Element e) {
        return ELEMENT_CONTENT.equals(e.getElementName());
    }
    
    public static boolean isLink(Element e) {
        return ELEMENT_LINK.equals(e.getElementName());
    }
    
    /**
     * Returns the first child in getElements() order whose alias attribute equals the given alias
     * ignoring case, so "Top" matches "TOP"; null input, a missing alias attribute or no match
     * gives null.
     */
    public static final Element getAdSectionFromAdUnits(Element adUnits, String alias) {
        if (adUnits!=null && alias!=null) {
            List<Element> list = adUnits.getElements();
            for (int i=0; i<list.size();i++) {
                Element e = list.get(i);
                String eAlias = e.getStringAttribute(ATTR_ALIAS);
                if (eAlias != null && eAlias.equalsIgnoreCase(alias)) {
                    return e;
                }
            }
        }
        return null;
    }
}
