/*
 * Overlay button: type selects website, call or info, and action holds the URL or phone number.
 */
package com.qualara.sdk.video.model;

public class LegacyAdOverlayElement {
	public enum Type { url, call, info }

	public Type type;
	public String action;
}
