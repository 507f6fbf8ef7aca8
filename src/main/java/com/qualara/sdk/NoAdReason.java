/*
 * Why no ad was given: none was available, or an error occurred.
 */
package com.qualara.sdk;

public enum NoAdReason {
	noAd,
	error
}
