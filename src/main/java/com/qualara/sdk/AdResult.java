/*
 * Outcome of an ad URI: a click action that defaults to none, a URL, and a state-injection flag.
 */
package com.qualara.sdk;

public class AdResult {
	public AdResolver.ClickAction action = AdResolver.ClickAction.none;
	public String url;
	public boolean shouldInjectState = true;

	public void setAction(AdResolver.ClickAction action) {
		this.action = action;
	}
}
