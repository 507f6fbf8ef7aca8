package com.qualara.android.cache.impl;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Caches Bitmaps through strong references.
 */
public class StrongCache extends BaseCache<Bitmap> {
	/**
	 * Bitmaps are held strongly and stay until removed or cleared; the size only sets initial
	 * capacity, not a limit.
	 */
	private final HashMap<String, Bitmap> imageCache;

    public StrongCache(int size) 
    {
    	super(size);
    	
    	imageCache = new HashMap<String, Bitmap>(size);
    }

    /**
     * Add the given Bitmap to the application's cache.
     */
    public void addToCache(String url, Bitmap b)
    {
		synchronized (imageCache) 
		{
			imageCache.put(url, b);	
		}
    }
    
    public void clearCache()
    {
		synchronized (imageCache) 
		{
			imageCache.clear();			
		}
    }
    

    public Bitmap removeFromCache(String url)
    {
		synchronized (imageCache) 
		{
			// Returns null when the url had no entry.
			return imageCache.remove(url);	
		}
    }
    
    /**
	 * Return the cache entry for the given url, null if none available
	 */
    public Bitmap getFromCache(String url)
    {
		synchronized (imageCache) 
		{
			return imageCache.get(url);	
		}
    }
    
    
    public int size()
    {
    	return imageCache.size();
    }
}
