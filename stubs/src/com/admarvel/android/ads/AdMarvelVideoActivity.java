// Stand-in for the AdMarvel SDK, not the real thing: the activity that would show a video interstitial ad.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
