/*
 * Static holder of targeting values read through getters. Each value stays at its field default,
 * null or false, unless assigned.
 */
package com.qualara.sdk;

import java.util.Calendar;

public final class AdParameters {
	public enum Gender { male, female }

	/**
	 * A fixed constant, returned by getVersion.
	 */
	private static final String VERSION = "1.0";
	private static String appId;
	private static boolean testMode;
	private static Gender gender;
	private static String postalCode;
	private static String areaCode;
	private static Calendar birthday;

	/**
	 * Private, so the class is used only through its static getters.
	 */
	private AdParameters() {
	}

	public static String getVersion() { return VERSION; }
	public static String getAppId() { return appId; }
	public static boolean isTestMode() { return testMode; }
	public static Gender getGender() { return gender; }
	public static String getPostalCode() { return postalCode; }
	public static String getAreaCode() { return areaCode; }
	public static Calendar getBirthday() { return birthday; }
}
