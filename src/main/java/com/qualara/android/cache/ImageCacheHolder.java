/*
 * Builds two ImageCache instances that share one HttpClient built from the given properties, plus
 * two executors: a two-thread pool and a one-thread pool, which package code reaches through
 * executeOnThread and executedOnFileThread. init must run before getInstanceByDBType or either
 * execute method, because every field stays null until then. destroy tears down both caches and
 * shuts down the executors.
 */
package com.qualara.android.cache;

import android.content.Context;

import com.qualara.android.cache.impl.SoftCache;
import com.qualara.android.cache.impl.StrongCache;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;

/**
 * Holds the image caches of the app ("thumbs" and "channels") and the threads they share.
 */
public class ImageCacheHolder
{
    private static final int CACHE_TYPE_THUMBS = 0;
    private static final int CACHE_TYPE_CHANNELS = 1;
    private static final int DB_TYPE_CHANNEL = 5;

    private static ExecutorService threadPool;
    private static ExecutorService fileThread;
    private static ImageCache thumbsCache;
    private static ImageCache channelsCache;

    public static synchronized void init(Context ctx, Properties props)
    {
        threadPool = Executors.newFixedThreadPool(2, new rhythm.android.cache.ImageCache.ThreadFactoryImpl("imageCachePool"));
        fileThread = Executors.newFixedThreadPool(1, new rhythm.android.cache.ImageCache.ThreadFactoryImpl("imageCacheFilePool"));
        HttpClient http = rhythm.android.cache.ImageCache.createHttpClient(props);
        // Thumbnails get a SoftCache of 40 and channel icons a StrongCache of 20, and both use the
        // same HttpClient.
        thumbsCache = new ImageCache(ctx, CACHE_TYPE_THUMBS, new SoftCache(40), http);
        channelsCache = new ImageCache(ctx, CACHE_TYPE_CHANNELS, new StrongCache(20), http);
    }

    public static ImageCache getInstanceByDBType(int dbType)
    {
        // Only DB type 5 selects the channels cache. Any other value, including the -1 default of
        // ImgFromCacheView, gets the thumbs cache.
        return dbType == DB_TYPE_CHANNEL ? channelsCache : thumbsCache;
    }

    static void executeOnThread(Runnable r)
    {
        threadPool.execute(r);
    }

    static void executedOnFileThread(Runnable r)
    {
        fileThread.execute(r);
    }

    /**
     * The caches are destroyed before their executors are shut down. The executor fields are not
     * cleared.
     */
    public static synchronized void destroy()
    {
        thumbsCache.destroy();
        channelsCache.destroy();
        threadPool.shutdown();
        fileThread.shutdown();
        thumbsCache = null;
        channelsCache = null;
    }
}
