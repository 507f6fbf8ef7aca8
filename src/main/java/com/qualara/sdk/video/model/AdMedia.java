/*
 * One ad media item: an immutable id, media URL, click URL and duration, plus a settable overlay
 * URL and a list of legacy overlay elements. AdOverlayView shows the overlay URL in a web view
 * when it is set, and otherwise one button per element. getElements returns the internal list
 * itself.
 */
package com.qualara.sdk.video.model;

import java.util.ArrayList;
import java.util.List;

public class AdMedia {
	public final String id;
	public final String mediaUrl;
	public final String clickUrl;
	public final int duration;
	private String overlayUrl;
	private final List<LegacyAdOverlayElement> elements = new ArrayList<LegacyAdOverlayElement>();

	public AdMedia(String id, String mediaUrl, String clickUrl, int duration) {
		this.id = id;
		this.mediaUrl = mediaUrl;
		this.clickUrl = clickUrl;
		this.duration = duration;
	}

	public String getOverlayUrl() {
		return overlayUrl;
	}

	public void setOverlayUrl(String overlayUrl) {
		this.overlayUrl = overlayUrl;
	}

	public void addElement(LegacyAdOverlayElement element) {
		elements.add(element);
	}

	public List<LegacyAdOverlayElement> getElements() {
		return elements;
	}
}
