/*
 * Application subclass that builds the configuration Properties for its base class and holds
 * process-wide services: the database, a three-thread background pool, the image cache and the
 * current video clip. onCreate captures the WebView user agent first, so getProperties can put it
 * into the user-agent property. getProperties merges the raw XML config with runtime values such
 * as the user id, user-agent strings, a normalized base URI and the debug flag. destroy releases
 * the database, the pool and the caches.
 */
package com.qualara.tvdotcom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.webkit.WebView;

import com.qualara.android.cache.ImageCacheHolder;
import com.qualara.db.TVDotComDatabase;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.sdk.AdParameters;
import com.qualara.tvdotcom.ui.ViewControllerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import rhythm.android.app.RhythmApplication;

public class TVDotComApp extends RhythmApplication
{
	public final static String UA_PREFIX = "Rhythm-TVCOM";
	public final static String UA_PREFIX_SDK = "RhythmSDK-TVCOM";

	private VideoClipBean currentVideoClip;
	
	private TVDotComDatabase db;
	private ExecutorService threadPool;

	private static final String LOGCLASS = TVDotComApp.class.getSimpleName();
	
	public static boolean DEBUG_BUILD = false;
	
	public static boolean VIDEO_ACTIVE = false;
	@Override
	protected Properties getProperties()
	{
		InputStream in = this.getResources().openRawResource(R.raw.config);
		Properties p = new Properties();

		try
		{
			// Set before loadFromXML, so the XML may override it; the values set after the load
			// override the XML.
			p.setProperty("PROP_SHARED_FILE", "tvdotcomPrefs");
			p.loadFromXML(in);
			p.setProperty("user", determineUserId(this.getApplicationContext()));
			p.setProperty("user-agent", userAgent);
			p.setProperty("X-rnmd-ua", addDeviceString(UA_PREFIX));
			p.setProperty("X-rnmd-ua-video", addRhythmSDKString(UA_PREFIX_SDK, AdParameters.getVersion()));
			
			// The base uri may be overridden from the shared preferences
			String baseURL = this.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE).getString("baseurl", null);
			if (baseURL == null)
				baseURL = "http://api.example/";
			else if (!baseURL.startsWith("http://") && !baseURL.startsWith("https://"))
				baseURL = "http://" + baseURL;
			if (!baseURL.endsWith("/"))
				baseURL += "/";
			p.setProperty("base-uri", baseURL);
						
			try 
			{
				ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				// Side effect: DEBUG_BUILD reflects the manifest's debuggable flag each time the
				// properties are built.
				DEBUG_BUILD = ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			} catch (NameNotFoundException e) {
			}
		} catch (IOException ex)
		{
			Log.e(LOGCLASS, "Could not read properties", ex);
			// A read failure returns null instead of a partial set; the stream is still closed in
			// finally.
			p = null;
		} finally
		{
			try
			{
				in.close();
			} catch (IOException e) {
			}
		}

		return p;
	}

	private static String userAgent;
	
	@Override
	public void onCreate()
	{
		long t = System.currentTimeMillis();
		long tt;

		WebView tvomWebView = new WebView(getApplicationContext());
		userAgent = tvomWebView.getSettings().getUserAgentString();
		super.onCreate();

		tt = System.currentTimeMillis();
		ImageCacheHolder.init(getApplicationContext(), getProperties());
		System.out.println("TVDotComApp.onCreate() time to init imgcache " + (System.currentTimeMillis() - tt));

		THUMBNAIL_HEIGHT =  this.getResources().getDimension(R.dimen.thumbnail_height);
		THUMBNAIL_WIDTH = this.getResources().getDimension(R.dimen.thumbnail_width);

		tt = System.currentTimeMillis();
		// Three worker threads at minimum priority, named uiThread-1 to uiThread-3; tasks beyond
		// three wait in the pool's queue.
		threadPool = Executors.newFixedThreadPool(3, new ThreadFactory()
		{
			int count = 0;

			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "uiThread-" + ++count);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			}

		});
		System.out.println("TVDotComApp.onCreate() time to create threadpool " + (System.currentTimeMillis() - tt));

		// database
		tt = System.currentTimeMillis();
		db = new TVDotComDatabase(this);

		Log.v(TVDotComApp.class.getSimpleName(), "onCreate: " + (System.currentTimeMillis() - t) + " setup db " + (System.currentTimeMillis() - tt));
	}

	public TVDotComDatabase getDatabase()
	{
		return db;
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// Assumes onCreate has created db. Clearing the fields lets later getDatabase calls return
		// null rather than a closed database.
		db.close();
		db = null;
		if (threadPool != null)
		{
			threadPool.shutdown();
			threadPool = null;
		}
		ImageCacheHolder.destroy();
		ViewControllerFactory.clearAllCaches();
		
	}

	public VideoClipBean getCurrentLink()
	{
		return currentVideoClip;
	}
	
	public void setCurrentClip(VideoClipBean clip)
	{
		currentVideoClip = clip;
	}

	public void runInTheBackground(Runnable r)
	{
		// submit keeps any exception thrown by r inside the returned Future, which is discarded
		// here, so such failures go unreported.
		threadPool.submit(r);
	}

	/**
	 * Pixel sizes read from dimension resources in onCreate; they stay 0 until then.
	 */
	public static float THUMBNAIL_HEIGHT;
    public static float THUMBNAIL_WIDTH;
}
