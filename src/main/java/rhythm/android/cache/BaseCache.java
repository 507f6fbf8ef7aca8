/*
 * Defines the contract for a URL-keyed cache of items of type T, with a size calculator that
 * subclasses use to measure each item and keep a running byte total of the cache contents.
 */
package rhythm.android.cache;

public abstract class BaseCache<T> {
    
    /**
     * Returns the size of one cached item; StrongCache treats the result as bytes and adds or
     * subtracts it from its running footprint.
     */
    public interface ItemSizeCalculater{
        int getSize(Object item);
    }
    
    protected ItemSizeCalculater calc;
    
    public BaseCache(int itemLimit, ItemSizeCalculater calc) {
        this.calc=calc;
    }
    
    public abstract T removeFromCache(String url);
    
    public abstract T getFromCache(String url);

    public abstract void clearCache();

    public abstract void addToCache(String url, T image);
    
    abstract public int getItemsCount();

    abstract public long getMemoryFootPrint();

    abstract public boolean hasInCache(T bitmap);
}
