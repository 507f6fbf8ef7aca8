package com.qualara.android.cache.impl;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Caches Bitmaps through soft references.
 */
public class SoftCache extends BaseCache<Bitmap> {
	/**
	 * Values are soft references, so an entry can stay in the map after its Bitmap has been
	 * reclaimed, and size() still counts it.
	 */
	private final HashMap<String, SoftReference<Bitmap>> imageCache;

    public SoftCache(int initialSize) 
    {
    	super(initialSize);
    	
    	imageCache = new HashMap<String, SoftReference<Bitmap>>(initialSize);
    }

    /**
     * Add the given Bitmap to the application's cache.
     */
    public void addToCache(String url, Bitmap b)
    {
		// Soft references let the bitmaps be reclaimed when memory runs low
		synchronized (imageCache) 
		{
			imageCache.put(url, new SoftReference<Bitmap>(b));			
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
    	Bitmap retVal = null;
    	SoftReference<Bitmap> ref;
		// Only the map access is locked; the reference is read after the lock is released.
		synchronized (imageCache) {
			ref = imageCache.remove(url);
		}
		
		// A reclaimed Bitmap yields null, the same as a url with no entry.
		if(ref != null)
			retVal = ref.get();
		
		return retVal;
    }
    
    /**
	 * Return the cache entry for the given url, null if none available
	 */
    public Bitmap getFromCache(String url)
    {
    	Bitmap retVal = null;
    	SoftReference<Bitmap> ref;
		synchronized (imageCache) {
			ref = imageCache.get(url);
		}
		
		if(ref != null)
			retVal = ref.get();
		
		return retVal;
    }

    
    public int size()
    {
    	return imageCache.size();
    }
}
