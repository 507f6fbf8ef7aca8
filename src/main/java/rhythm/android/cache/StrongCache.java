/*
 * Keeps bitmaps in a concurrent map keyed by URL until they are removed or the cache is cleared,
 * and keeps a running byte total using the supplied size calculator. Bitmaps at or above a
 * per-item size limit are never stored. Removals add up the freed bytes in a counter shared by all
 * instances, and once that counter passes a threshold a garbage collection is requested and the
 * counter restarts from zero.
 */
package rhythm.android.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class StrongCache extends BaseCache<Bitmap> {
    /**
     * Static, so bytes removed by every StrongCache instance count toward the same GC threshold.
     */
    private static long memoryRemoved;
    private final ConcurrentHashMap<String, Bitmap> imageCache;
    private long maxItemMemorySize;
    private long memoryFootPrint=0;
    
    /**
     * Cache that holds items until they are removed or cleared.
     * 
     * @param maxNumImages
     * @param calc
     * @param maxItemMemorySize do not store items larger then this ...
     */
    public StrongCache(int maxNumImages, ItemSizeCalculater calc,long maxItemMemorySize) {
        super(maxNumImages,calc);
        this.maxItemMemorySize=maxItemMemorySize;
        imageCache = new ConcurrentHashMap<String, Bitmap>(maxNumImages);
    }

    @Override
    public void addToCache(String url, Bitmap image) {
        final int bytes = calc.getSize(image);
        // items of maxItemMemorySize or larger are not cached
        if(bytes<maxItemMemorySize){
            // Replacing an entry adjusts the total by the difference: adding 100 bytes under a URL
            // that held 40 bytes leaves the footprint 60 bytes higher.
            memoryFootPrint+=bytes;
            final Bitmap old = imageCache.put(url, image);
            if(old!=null){
                memoryFootPrint-=calc.getSize(old);
            }
        }
    }

    @Override
    public void clearCache() {
        synchronized (imageCache) {
            imageCache.clear();
            memoryFootPrint=0;
        }
    }

    @Override
    public Bitmap getFromCache(String url) {
        return imageCache.get(url);
    }

    /**
     * 300 * 1024 = 307200 bytes.
     */
    private static final long GC_REMOVED_BYTES = 300*1024;
    @Override
    public Bitmap removeFromCache(String url) {
        final Bitmap image = imageCache.remove(url);
        if(image!=null){
            final int bytes = calc.getSize(image);
            memoryFootPrint-=bytes;
            
            memoryRemoved+=bytes;

            // Two removals of 204800 bytes each: the first leaves the counter at 204800, below the
            // limit; the second brings it to 409600, which forces a GC and resets it to 0.
            if (memoryRemoved > GC_REMOVED_BYTES) {
                memoryRemoved = 0;
                Log.v(this.getClass().getSimpleName(), "forcing GC, since we had more then 300K of bitmaps removed from memory");
                System.gc();
            }
         
        }
        
        return image;
    }

    
    
    
    @Override
    public int getItemsCount() {
        return imageCache.size();
    }

    @Override
    public long getMemoryFootPrint() {
        return memoryFootPrint;
    }

    @Override
    public boolean hasInCache(Bitmap bitmap) {
        
        // ConcurrentHashMap.contains searches the values, not the keys, so this scans the cached
        // bitmaps for one equal to the argument.
        return imageCache.contains(bitmap);
    }
}
