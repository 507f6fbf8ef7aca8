// Stand-in for the AdMarvel SDK, not the real thing: an opaque handle to a received interstitial ad.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
