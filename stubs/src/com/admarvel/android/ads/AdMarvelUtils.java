// Stand-in for the AdMarvel SDK, not the real thing: the enums its callers name.
package com.admarvel.android.ads;

public class AdMarvelUtils {
	public enum ErrorReason { NO_AD_FOUND }

	public enum SDKAdNetwork { ADMARVEL, GREYSTRIPE, MEDIALETS, RHYTHM, ADMOB }
}
