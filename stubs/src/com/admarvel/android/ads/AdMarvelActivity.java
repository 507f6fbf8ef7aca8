// Stand-in for the AdMarvel SDK, not the real thing: the activity that would show an interstitial ad.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
