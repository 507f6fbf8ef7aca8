/*
 * Loads drawables and decodes bitmap files with up to three attempts each. After every
 * OutOfMemoryError it calls onOutOfMemory, which clears the shared ImageCache, requests garbage
 * collection and pauses 100 ms before the next attempt.
 */
package rhythm.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import rhythm.android.cache.ImageCache;

public class ImageUtils {

    private ImageUtils() {
        
    }
    
    /**
     * Returns null if all three attempts run out of memory; other exceptions are not caught and
     * reach the caller.
     */
    public static Drawable getResource(Resources res, int id) {
        Drawable d = null;
        int tries = 0;
        while (tries < 3) {
            try {
                d = res.getDrawable(id);
                break;
            } catch (OutOfMemoryError oom) {
                tries++;
                onOutOfMemory();
            }
        }
        return d;
    }
    
    public static Bitmap decodeBitmapFile(String pathName, boolean supportTrasnparent) {
        Bitmap d = null;
        int tries = 0;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 drops alpha to save memory, and ARGB_4444 keeps transparency at 16 bits per
        // pixel.
        if(!supportTrasnparent) {
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
        } else {
            opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }
        while (tries < 3) {
            try {
                // decodeFile returns null for a file it cannot decode, and that null is returned
                // without a retry.
                d = BitmapFactory.decodeFile(pathName,opt);
                break;
            } catch (OutOfMemoryError oom) {
                tries++;
                onOutOfMemory();
            }
        }
        return d;
    }
    
    /**
     * An interrupt during the pause is caught and ignored.
     */
    public static void onOutOfMemory() {
        ImageCache.getInstance().clearCache();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }
}
