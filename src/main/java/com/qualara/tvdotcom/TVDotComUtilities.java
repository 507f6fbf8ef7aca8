/*
 * Static helpers shared across the app: network checks, starting clip playback, resume state and
 * section aging kept in the app's shared preferences, the geo-restriction dialog, and forgiving
 * parsing of dates, integers, URLs and server addresses. The playback and resume helpers write the
 * same PREF_RESUME keys, so the last caller's values win.
 */
package com.qualara.tvdotcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.qualara.android.cache.ImageCacheHolder;
import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.DBUpdater;
import com.qualara.db.SectionWrapperDataElement;
import com.qualara.db.TVDotComDBConstants;
import com.qualara.db.bean.VideoClipBean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.HelperFunctions;
import rhythm.android.util.RhythmToast;

public class TVDotComUtilities
{
	private static final String TAG = TVDotComUtilities.class.getSimpleName();
	private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final String DATE_INT_PATTERN = "yyyyMMddHHmmss";

	public static boolean checkNetworkStatus(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network at all, and that counts as
		// offline.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * Moves the caller's cursor to position as a side effect; the clip is built from that row.
	 */
	public static void startVideoPlayback(int position, Context ctx, CursorWrapperDataElement cursor, boolean fromSearch)
	{
		cursor.moveToPosition(position);
		startVideoPlayback(VideoClipBean.populateFromCursor(cursor), 0, ctx, fromSearch);
	}

	public static void startVideoPlayback(VideoClipBean clip, Context ctx, boolean fromSearch)
	{
		startVideoPlayback(clip, 0, ctx, fromSearch);
	}

	public static void startVideoPlayback(VideoClipBean clip, long resumeTime, Context ctx, boolean fromSearch)
	{
		// For a content part that has a parent, the wifi rule and the saved resume id come from
		// the parent, while the part itself becomes the current clip.
		VideoClipBean link = (clip.isContentType() && clip.getParent() != null) ? clip.getParent() : clip;
		// Checked before any state changes, so a refused clip leaves the current clip and the
		// resume prefs as they were.
		if (link.isWifiOnly() && !isWifiConnected(ctx))
		{
			RhythmToast.makeCenteredText(ctx, R.string.wifi_only_perm_fail, Toast.LENGTH_LONG).show();
			return;
		}
		clip.setFromSearchResults(fromSearch);
		((TVDotComApp) ctx.getApplicationContext()).setCurrentClip(clip);
		// the player falls back on the saved position: it is this clip's from now on
		ctx.getSharedPreferences(TVDotComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
			.putString(TVDotComConstants.PREF_RESUME_ID, link.getElementId())
			.putLong(TVDotComConstants.PREF_RESUME_TIME_LOCATION, resumeTime).commit();
		// The player also gets resumeTime directly, as the "resumetime" extra.
		Intent intent = new Intent(ctx, MediaPlayerActivity.class);
		intent.putExtra("resumetime", resumeTime);
		ctx.startActivity(intent);
	}

	/**
	 * Unlike startVideoPlayback, this also stamps the save time and the force flag; commit writes
	 * synchronously before returning.
	 */
	public static void saveLastVideoState(Context ctx, String elementId, long position, boolean force)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences(TVDotComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TVDotComConstants.PREF_RESUME_ID, elementId);
		editor.putLong(TVDotComConstants.PREF_RESUME_TIME_LOCATION, position);
		editor.putLong(TVDotComConstants.PREF_RESUME_TIME_ADDED, System.currentTimeMillis());
		editor.putBoolean(TVDotComConstants.PREF_RESUME_FORCE, force);
		editor.commit();
	}

	public static void checkForGeoFail(Activity activity, boolean quit)
	{
		// The message is cleared before the dialog shows, so a later check finds nothing and the
		// message appears only once.
		String msg = activity.getSharedPreferences(TVDotComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).getString("geofailmsg", null);
		if (msg != null)
		{
			clearGeoFailMessage(activity);
			popGeoFailMessage(activity, msg, quit);
		}
	}

	public static void clearGeoFailMessage(Context ctx)
	{
		HelperFunctions.clearGeoFailMessage(ctx, TVDotComConstants.SHARED_PREF_NAME);
	}

	public static void popGeoFailMessage(final Activity activity, String msg, final boolean quit)
	{
		// With quit true, back cannot dismiss the dialog and OK finishes the activity.
		new AlertDialog.Builder(activity)
			.setMessage(msg)
			.setCancelable(!quit)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (quit)
					{
						activity.finish();
					}
				}
			})
			.show();
	}

	/**
	 * Re-formats an HTTP date as the 14 digits yyyyMMddHHmmss in the device's default time zone,
	 * so the values compare as numbers; an unparseable date gives 0.
	 */
	public static long getDateIntFromRFC1123(String date)
	{
		try
		{
			Date d = new SimpleDateFormat(RFC1123_PATTERN, Locale.US).parse(date);
			return Long.parseLong(new SimpleDateFormat(DATE_INT_PATTERN, Locale.US).format(d));
		}
		catch (ParseException e)
		{
			Log.w(TAG, "bad date " + date);
			return 0;
		}
	}

	public static int parseToIntNoThrow(String value)
	{
		try
		{
			// Trims first, so " 42 " gives 42; text that is not a number, or is outside int range,
			// gives 0.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static String urlDecode(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			// The UTF-8 charset is always present on Java, so the catch is not expected to run;
			// '+' decodes to a space and "%20" to a space too.
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	public static String getSecureProgressiveDownloadUrl(String url, String requestId)
	{
		return url;
	}

	public static String formatBaseUri(String uri)
	{
		if (uri == null || uri.trim().length() == 0)
		{
			return uri;
		}
		uri = uri.trim();
		if (!uri.startsWith("http://") && !uri.startsWith("https://"))
		{
			uri = "http://" + uri;
		}
		return uri.endsWith("/") ? uri : uri + "/";
	}

	public static String getBaseServerUri(Context ctx)
	{
		return DBUpdater.getBaseUrl(ctx);
	}

	/**
	 * Reads one stored aging value in milliseconds, PREF_AGING_VALUE, with UPDATE_PERIOD as the
	 * default, for every section type.
	 */
	public static long getAgingValueForSection(Context ctx, int sectionType)
	{
		return ctx.getSharedPreferences(TVDotComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE)
			.getLong(TVDotComConstants.PREF_AGING_VALUE, TVDotComConstants.UPDATE_PERIOD);
	}

	public static boolean isSectionStale(SectionWrapperDataElement section, Context ctx)
	{
		// A section is stale once its age in milliseconds reaches the aging value; a timestamp of
		// 0 counts as stale at once.
		return System.currentTimeMillis() - section.getTimestamp() >= getAgingValueForSection(ctx, section.getType());
	}

	public static String buildDetailsIDString(String elementId)
	{
		return "details:" + elementId;
	}

	public static void startLogSession(Context ctx, String caller)
	{
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_STARTED, Build.MODEL, Build.VERSION.RELEASE,
			HelperFunctions.getVersionName(ctx), caller);
	}

	public static void wipeChannelsImageCache(Context ctx)
	{
		// Only the cache for TYPE_CHANNEL images is wiped.
		ImageCacheHolder.getInstanceByDBType(TVDotComDBConstants.TYPE_CHANNEL).wipeCache();
	}
}
