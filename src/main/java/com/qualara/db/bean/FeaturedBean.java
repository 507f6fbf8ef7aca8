/*
 * Holds a carousel entry's display fields. populate copies name, thumbnail URL and alias from a
 * section row, but not description, which stays null until setDescription is called.
 */
package com.qualara.db.bean;

import com.qualara.db.SectionWrapperDataElement;

public class FeaturedBean {
	
	private String description;
	private String alias;
	private String name;
	private String thumbnailUrl;
	
	public void populate(SectionWrapperDataElement de) {
		this.name = de.getName();
		this.thumbnailUrl = de.getThumbnailURL();
		this.alias = de.getAlias();
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	public void setAlias(String link) {
		this.alias = link;
	}
	
	public void setThumbnailUrl(String url) {
		this.thumbnailUrl = url;
	}
}
