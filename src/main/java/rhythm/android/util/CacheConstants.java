package rhythm.android.util;

/**
 * Constants for the image/file caching framework.
 */
public interface CacheConstants {

    // memory cache
    static final int MAX_CACHE_ITEMS = 40;

    // directory cache
    static final boolean STORE_THUMBS_ON_SD = true;
    /**
     * 15728640 bytes is 15 * 1024 * 1024, that is 15 MiB.
     */
    static final long MAX_CACHE_ON_DISK = 15728640; // 15mbs
    static final String THUMBS_DIR_NAME = "thumbs";
}
