/*
 * Holds one build-type constant naming the Android platform.
 */
package com.qualara.tvdotcom;

public class TVDotComTemplate {

	
	public final static String BUILD_TYPE = "android";
}
