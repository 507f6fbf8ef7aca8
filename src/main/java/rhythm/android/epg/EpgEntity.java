/*
 * Read access to an EPG item: its identity, pubdate (the only settable field), display fields,
 * child entities, and lookup of named attributes as a string, date or number.
 */
package rhythm.android.epg;

import java.util.Date;
import java.util.List;

public interface EpgEntity {
    public String getId();
    public String getPubdate();
    public void setPubdate(String pubdate);
    public String getName();
    public String getType();
    public String getContentId();
    public List<EpgEntity> getContentEntities();
    public String getThumbnailUrl();
    public String getDescription();
    public String getStringAttribute(String param);
    public Date getDateAttribute(String param);
    public Double getNumericAttribute(String param);
}
