/*
 * Base Application whose onCreate loads configuration from the subclass's getProperties, builds a
 * Server from it and the client from createHttpClient, passes that Server to
 * RhythmStatsGatherer.init, and then builds the user agent from the configured "user-agent" plus
 * the app's version digits. If reading the properties fails, startup aborts with a
 * RuntimeException. determineUserId derives a device id from ANDROID_ID and stores it for
 * getUserId_2, which returns null until it has run. getServer returns null before onCreate
 * completes and after destroy.
 */
package rhythm.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.http.client.HttpClient;

import rhythm.android.stats.RhythmStatsGatherer;

public abstract class RhythmApplication extends Application {
	private final String LOGCLASS = "rhythm.android.app.RhythmApplication";

	public final Server getServer() {
		return mServer;
	}

	public final String getUserId_2() {
		return mUserId;
	}

	public final String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * The default null is handed straight to the Server constructor; subclasses override this to
	 * supply a client.
	 */
	protected HttpClient createHttpClient()
	{
		return null;
	}

	/**
	 * The result is "DROID" followed by the id and is also stored in mUserId; a SecurityException
	 * gives "DROIDunknown", and a null or blank ANDROID_ID gives "DROIDemulator".
	 */
	protected String determineUserId(Context ctx) {
		String userid = null;
		try {
			userid = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (java.lang.SecurityException e) {
			Log.w(LOGCLASS, "Could not read subscriber id");
			mUserId = "DROIDunknown";
			return "DROIDunknown";
		}
		if (userid != null && userid.trim().length() != 0) {
			// Some devices share this ANDROID_ID, so the hashed MAC address is appended.
			if (userid.equalsIgnoreCase("9774d56d682e549c")) {
				WifiManager m = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				if (m != null) {
					String macw = createMD5Digest(m.getConnectionInfo().getMacAddress());
					// The suffix is added only when a digest was produced, giving
					// "DROID<id>_<hex>"; otherwise the plain id is kept.
					if (macw != null && macw.trim().length() != 0)
						userid = String.format("%s_%s", userid, macw);
				}
			}
		} else {
			userid = "emulator";
		}
		mUserId = "DROID"+userid;
		return "DROID" + userid;
	}

	/**
	 * Returns the lowercase hex MD5 digest of the given string.
	 * 
	 * @param str
	 *            The string to hash.
	 * @return The hex digest, or null if the string is null or blank or hashing fails.
	 */
	static String createMD5Digest(String str) {
		// The trim means a whitespace-only string also returns null.
		if (null == str || str.trim().length() <= 0) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte messageDigest[] = md.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest){
				// Each byte becomes two lowercase hex digits, with a negative byte printed as
				// unsigned, so -1 gives "ff" and the 16-byte digest gives 32 characters.
				hexString.append(String.format("%02x", aMessageDigest));
			}
			return hexString.toString();
		} catch (Throwable t) {
			Log.w("Throwable Mesage:" + t.getMessage(), "Error while using MD5 algorithm");
		}
		return null;
	}

	protected String addDeviceString(String baseAgent) {
		StringBuilder sb = new StringBuilder();
		sb.append(baseAgent);
		sb.append("-");

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

			// Every character that is not a digit or a dot is removed, so version name
			// "2.4.1-beta" yields "<base>-2.4.1"; if the package lookup fails, the agent ends with
			// a bare "-".
			sb.append(pi.versionName.replaceAll("[^\\d\\.]", ""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("RhythmApplication", "Error retrieving packagemanager", e);
			e.printStackTrace();
		}

		return sb.toString();
	}

	protected String addRhythmSDKString(String baseAgent, String versionName)
	{
		// Applies the same digit-and-dot filter to the supplied version, so "3.0b" becomes "3.0".
		return baseAgent +"-"+ versionName.replaceAll("[^\\d\\.]", "");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		HttpClient client = createHttpClient();

		try {
			Properties config = getProperties();

			mServer = new Server(config, client, this);

			// This runs before mUserAgent is set, so getUserAgent still returns null during the
			// stats initialization.
			RhythmStatsGatherer.init(mServer);

			mUserAgent = addDeviceString(config.getProperty("user-agent"));
		} catch (IOException ex) {
			Log.e(LOGCLASS, "Failed to initialize", ex);
			// Rethrown unchecked because onCreate cannot declare IOException.
			throw new RuntimeException("Failed to initialize", ex);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
		Log.w(LOGCLASS, "Application onLowMemory");
	}

	@Override
	public void onTerminate() {
	}

	public void destroy() {
		mServer = null;
	}

	protected abstract Properties getProperties() throws IOException;

	/**
	 * Override this to handle an upgrade prompt.
	 */
	public void handleUpgrade(String version, String description, boolean bForced) {
	}

	private Server mServer;
	private String mUserAgent;
	private String mUserId;
}
