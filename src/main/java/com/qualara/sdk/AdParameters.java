package com.qualara.sdk;

import java.util.Calendar;

public final class AdParameters {
	public enum Gender { male, female }

	private static final String VERSION = "1.0";
	private static String appId;
	private static boolean testMode;
	private static Gender gender;
	private static String postalCode;
	private static String areaCode;
	private static Calendar birthday;

	private AdParameters() {
	}

	public static String getVersion() { return VERSION; }
	public static String getAppId() { return appId; }
	public static void setAppId(String id) { appId = id; }
	public static boolean isTestMode() { return testMode; }
	public static void setTestMode(boolean on) { testMode = on; }
	public static Gender getGender() { return gender; }
	public static void setGender(Gender g) { gender = g; }
	public static String getPostalCode() { return postalCode; }
	public static void setPostalCode(String code) { postalCode = code; }
	public static String getAreaCode() { return areaCode; }
	public static void setAreaCode(String code) { areaCode = code; }
	public static Calendar getBirthday() { return birthday; }
	public static void setBirthday(Calendar date) { birthday = date; }
}
