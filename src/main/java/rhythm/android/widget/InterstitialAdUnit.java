package rhythm.android.widget;

/**
 * Shared pacing of the interstitial ads shown between gallery items: counts the items viewed
 * since the last interstitial and says when the next one is due, every {@link #getSpacing()} views.
 */
public class InterstitialAdUnit {

	private static final int DEFAULT_SPACING = 5;

	private static InterstitialAdUnit unit;

	private final int spacing;
	private int viewsSinceLastAd;
	private boolean shownInGallery;

	private InterstitialAdUnit(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * Created lazily with a spacing of 5. Synchronized so every caller shares one instance.
	 */
	public static synchronized InterstitialAdUnit instance() {
		if (unit == null) {
			unit = new InterstitialAdUnit(DEFAULT_SPACING);
		}
		return unit;
	}

	/**
	 * Does not reset the view count; the count carries over into the new gallery.
	 */
	public synchronized void setNewGallery() {
		shownInGallery = false;
	}

	/**
	 * Blocks further interstitials in this gallery and restarts the count.
	 */
	public synchronized void setHasBeenShown() {
		shownInGallery = true;
		viewsSinceLastAd = 0;
	}

	public synchronized int getViewsSinceLastAd() {
		return viewsSinceLastAd;
	}

	public int getSpacing() {
		return spacing;
	}

	public synchronized void resetViews() {
		viewsSinceLastAd = 0;
	}

	public synchronized void incrementViewsSinceLastAd() {
		viewsSinceLastAd++;
	}

	/**
	 * Due on the fifth view since the last ad, and at most once per gallery until setNewGallery().
	 */
	public synchronized boolean shouldShow() {
		return !shownInGallery && viewsSinceLastAd >= spacing;
	}
}
