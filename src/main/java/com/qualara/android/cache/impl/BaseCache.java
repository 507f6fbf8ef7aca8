package com.qualara.android.cache.impl;

/**
 * Base class for caches that map a url to a cached entry.
 */
public abstract class BaseCache<T> {
	
    /**
     * The size is not stored here; subclasses pass it on as the initial capacity of their map.
     */
    public BaseCache(int size) 
    {
    	
    }

    /**
     * Add the given entry to the cache.
     */
    public abstract void addToCache(String url, T t);
    
    /**
     * Remove the given entry from the cache
     */
    public abstract T removeFromCache(String url);
    
    /**
     * Return the cache entry for the given url, null if none available
     */
    public abstract T getFromCache(String url);
    
    /**
     * Remove all entries from the cache
     */
    public abstract void clearCache();
    
    
    public abstract int size();
}
