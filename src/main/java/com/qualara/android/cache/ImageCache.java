/*
 * Keeps downloaded bitmaps in two layers: an in-memory BaseCache capped by item count, and a
 * directory of PNG files named from the URL's hash code. loadImage hands a pooled Worker to a
 * background thread, which tries memory, then disk, then an HTTP GET, reporting through
 * ImageCacheCallback and checking the caller's ImageCacheRequestController between stages.
 * Downloaded images go into memory at once and are written to disk by a pooled FileSaver. The disk
 * total in cacheOnDiskSize is measured at construction, grown by each save and shrunk by
 * CacheDirectoryCleaner, always under cacheOnDiskSizeLock. The iCacheType index picks the
 * directory name, limits and storage location from CacheNameInterpretor.
 */
package com.qualara.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.qualara.android.cache.impl.BaseCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageCache
{
    private static final String LOGTAG = ImageCache.class.getSimpleName();
    /**
     * Error codes passed to imageLoadFailed; a non-200 HTTP reply passes its own status code
     * instead, and HTTP_ERROR_CODE is used only when the response carries no entity.
     */
    public static final int MALFORMED_URL_ERROR_CODE = 1001;
    public static final int FILE_READ_ERROR_CODE = 1002;
    public static final int OUTOFMEMORY_ERROR_CODE = 1003;
    public static final int HTTP_ERROR_CODE = 1004;
    /**
     * Total bytes of cache files on disk; stays -1 until DirectorySizeMeasurer finishes, and every
     * read or write goes through cacheOnDiskSizeLock because savers, the cleaner and the measurer
     * run on other threads.
     */
    private long cacheOnDiskSize = -1;
    private Object cacheOnDiskSizeLock = new Object();
    private final HttpClient httpClient;
    private Context ctx;

    /**
     * Invoked from Worker.run, so each method runs on the thread that executes the worker, not the
     * thread that called loadImage.
     */
    public static interface ImageCacheCallback
    {
        public void imageLoadStarted(String url);

        public void imageLoadFailed(String url, int errorCode);

        public void imageLoadCompleted(String url, Bitmap bitmap);

        public void imageLoadCancelled(String url);
    }

    /**
     * Shared between the caller and one Worker; cancelling does not interrupt an HTTP call or
     * decode in progress, it only takes effect at the worker's next shouldCancel check.
     */
    public static class ImageCacheRequestController
    {
        private boolean cancel;

        /**
         * Synchronized so a flag set on one thread is seen by the worker thread.
         */
        public synchronized void cancel()
        {
            cancel = true;
        }

        public synchronized boolean isCanceled()
        {
            return cancel;
        }
    }

    /**
     * Also used as the lock that guards both this cache and accessQueue together.
     */
    private final BaseCache<Bitmap> imageCache;
    /**
     * URLs in insertion order; eviction polls the head, so the entry dropped is the one added
     * earliest, since reads through getBitmap do not reorder it.
     */
    private final LinkedList<String> accessQueue;

    /**
     * Pools of reusable runnables, taken by getFileSaver and getWorker and refilled by the
     * runnables themselves when they finish.
     */
    private LinkedList<FileSaver> cacheOfFileSavers;
    private LinkedList<Worker> cacheOfWorkers;

    /**
     * Index into the CacheNameInterpretor tables: 0 selects the thumbs settings, 1 the channels
     * settings.
     */
    private int iCacheType;

    public ImageCache(Context ctx, int iCacheType, BaseCache<Bitmap> baseCache, HttpClient httpClient)
    {
        this.httpClient = httpClient;
        this.ctx = ctx;

        this.iCacheType = iCacheType;

        this.imageCache = baseCache;

        this.accessQueue = new LinkedList<String>();

        // Starts measuring the existing directory right away so cacheOnDiskSize holds a real total
        // before saves start adding deltas to it.
        ImageCacheHolder.executedOnFileThread(new DirectorySizeMeasurer());

        cacheOfFileSavers = new LinkedList<FileSaver>();
        cacheOfWorkers = new LinkedList<Worker>();
    }

    /**
     * Adds to memory and evicts at most one entry per call; for type 0 (limit 40) the 41st add
     * polls and removes the earliest URL, while type 1's limit of -1 disables eviction.
     */
    protected void addToCache(String requestUrl, Bitmap bm)
    {
        synchronized (imageCache)
        {
            imageCache.addToCache(requestUrl, bm);

            accessQueue.offer(requestUrl);

            if (imageCache.size() > CacheNameInterpretor.getCacheMaxItems(iCacheType)
                && CacheNameInterpretor.getCacheMaxItems(iCacheType) != -1)
            {
                String lastAccessedUri = accessQueue.poll();

                imageCache.removeFromCache(lastAccessedUri);
            }
        }
    }

    /**
     * Scales down to fit inside maxWidth by maxHeight, keeping the aspect ratio by applying the
     * smaller of the two factors; it never enlarges, since a factor is only set below 1. Example:
     * 800x600 into 400x400 gives hScale 0.667 and wScale 0.5, so the result is 400x300. A bound of
     * -1 skips resizing, and on OutOfMemoryError the input bitmap is returned unchanged.
     */
    public static Bitmap resize(Bitmap b, int maxWidth, int maxHeight, Boolean isOriginal)
    {
        if ((maxWidth != -1 && maxHeight != -1) &&
            ((b.getWidth() > maxWidth || b.getHeight() > maxHeight) || isOriginal == true))
        {
            float hScale = 1.0f;
            float wScale = 1.0f;

            if (b.getHeight() > maxHeight)
            {
                hScale = (float)maxHeight / (float)b.getHeight();
            }
            if (b.getWidth() > maxWidth)
            {
                wScale = (float)maxWidth / (float)b.getWidth();
            }

            // only resize if we need to.
            if (Math.min(hScale, wScale) != 1.0f)
            {
                Matrix matrix = new Matrix();

                matrix.postScale(Math.min(hScale, wScale), Math.min(hScale, wScale));

                try
                {
                    Bitmap resized = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                    b = resized;
                }
                catch (OutOfMemoryError e)
                {
                    Log.e(LOGTAG, "unable to create bitmap.", e);
                }
            }
        }
        return b;
    }

    /**
     * Decodes the cached file for a URL, touches its modification time and puts the result into
     * memory; returns null when the directory is unavailable, the file is missing or decoding runs
     * out of memory.
     */
    protected Bitmap loadFromFile(String requestUrl)
    {
        File dir = getCacheDir(iCacheType, ctx);

        if (dir != null)
        {
            String filename = createFileName(requestUrl);

            File file = new File(dir, filename);

            if (file.exists() && file != null && file.getName().equalsIgnoreCase(filename))
            {
                // 16 KiB scratch buffer handed to the decoder as temporary storage.
                byte[] buff = new byte[1024 * 16];
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inTempStorage = buff;

                try
                {
                    Bitmap b = BitmapFactory.decodeFile(file.getPath(), opt);

                    // Marks the file as recently used, so CacheDirectoryCleaner, which deletes
                    // files with the oldest lastModified first, keeps it longer.
                    file.setLastModified(System.currentTimeMillis());

                    addToCache(requestUrl, b);
                    return b;
                }
                catch (OutOfMemoryError e)
                {
                    Log.e(LOGTAG, "error decoding file", e);
                    System.gc();
                }
            }
        }
        return null;
    }

    /**
     * Uses String.hashCode, so two URLs with the same hash map to one file; the hash may be
     * negative, giving names such as "-12345.cache".
     */
    protected static String createFileName(String requestUrl)
    {
        return requestUrl.hashCode() + ".cache";
    }

    /**
     * Returns at once; the image arrives later through the callback, and the returned controller
     * can cancel the request.
     */
    public ImageCacheRequestController loadImage(final String url, final ImageCacheCallback callback,
        int maxWidth, int maxHeight)
    {
        ImageCacheRequestController controller = new ImageCacheRequestController();

        Worker w = getWorker();

        w.init(url, callback, controller, maxWidth, maxHeight);

        ImageCacheHolder.executeOnThread(w);

        return controller;
    }

    /**
     * Synchronous lookup that never touches the network; a recycled bitmap in memory counts as a
     * miss, and the result is only scaled down when larger than the bounds.
     */
    public Bitmap getBitmap(String url, int width, int height)
    {
        Bitmap b = imageCache.getFromCache(url);
        if (b != null && !b.isRecycled())
        {
            return resize(b, width, height, false);
        }

        // cache type 1 (channels) falls back to the file cache
        if (iCacheType == 1)
        {
            Bitmap fromFile = loadFromFile(url);
            if (fromFile != null)
            {
                return resize(fromFile, width, height, false);
            }
        }
        return null;
    }

    /**
     * Stores the bitmap in memory at once; inLine writes the file on the calling thread before
     * returning, otherwise the write is queued to run later.
     */
    public synchronized void saveImage(String requestUrl, Bitmap bmp, boolean inLine)
    {
        this.addToCache(requestUrl, bmp);

        FileSaver fs = getFileSaver();
        fs.init(requestUrl, bmp);

        if (inLine)
        {
            fs.run();

        }
        else
        {
            ImageCacheHolder.executeOnThread(fs);
        }
    }

    /**
     * Deletes every file in the cache directory and resets the disk total to 0; any failure during
     * the deletion is swallowed.
     */
    public synchronized void wipeCache()
    {
        // dont wipe the cache if its still in use.
        if (accessQueue.size() == 0)
        {
            try
            {
                File dir = getCacheDir(iCacheType, ctx);
                File[] files = dir.listFiles();
                for (File f : files)
                {
                    f.delete();
                }
                synchronized (cacheOnDiskSizeLock)
                {
                    cacheOnDiskSize = 0;
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Clears memory and both pools; workers and savers already running may still add themselves
     * back to the pools after this returns.
     */
    public synchronized void destroy()
    {
        synchronized (imageCache)
        {
            imageCache.clearCache();
            accessQueue.clear();
        }

        synchronized (cacheOfFileSavers)
        {
            cacheOfFileSavers.clear();
        }

        synchronized (cacheOfWorkers)
        {
            cacheOfWorkers.clear();
        }
    }

    /**
     * Types that support the SD card get a subfolder of a root folder on external storage and null
     * when it is not mounted or a folder cannot be created; other types get a subfolder of the
     * app's internal cache directory, or null if it cannot be created.
     */
    private static File getCacheDir(int iCacheType, Context ctx)
    {
        File result = null;

        if (CacheNameInterpretor.typeSupportsSDCard(iCacheType))
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File cacheDir = new File(Environment.getExternalStorageDirectory(), "agilefusion");

                if (!cacheDir.exists() && !cacheDir.mkdirs())
                {
                    Log.w(LOGTAG, "Unable to create root cache directory directory");
                    return result;
                }

                cacheDir = new File(cacheDir, CacheNameInterpretor.getCacheNameDir(iCacheType));

                if (!cacheDir.exists() && !cacheDir.mkdirs())
                {
                    Log.w(LOGTAG, "Unable to create thumbsCache directory");
                    return result;
                }

                result = cacheDir;
            }
        }
        else
        {
            File cacheDir = new File(ctx.getCacheDir(), CacheNameInterpretor.getCacheNameDir(iCacheType));

            if (cacheDir.exists() || cacheDir.mkdirs())
            {
                result = cacheDir;
            }
        }

        return result;
    }

    /**
     * Writes one bitmap to its cache file. Callers must call init before run; run clears its
     * fields and returns itself to the pool in finally, so an instance must not be used again
     * after run.
     */
    private class FileSaver implements Runnable
    {
        private static final String TAG = "FileSaver";

        private String requestUrl;
        private Bitmap bitmap;

        protected FileSaver()
        {
        }

        protected void init(String requestUrl, Bitmap bitmap)
        {
            this.requestUrl = requestUrl;
            this.bitmap = bitmap;
        }

        @Override
        public void run()
        {
            FileOutputStream fo = null;

            try
            {
                String filename;
                // For SD-card types the write is skipped when external storage is not mounted; the
                // else branch does the same work in internal storage without that check.
                if (CacheNameInterpretor.typeSupportsSDCard(iCacheType))
                {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        filename = createFileName(requestUrl);

                        File file = new File(getCacheDir(iCacheType, ctx), filename);

                        if (file.exists())
                        {
                            Log.w(TAG, "file already exists for :" + requestUrl);
                        }

                        // Length before overwriting (0 if the file is missing) so only the change
                        // is added; overwriting a 10 KB file with 12 KB adds 2 KB.
                        long oldLength = file.length();
                        fo = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);

                        synchronized (cacheOnDiskSizeLock)
                        {
                            cacheOnDiskSize += file.length() - oldLength;

                            // A limit of -1 means unlimited; the cleaner is only scheduled here
                            // and re-checks the size itself before deleting anything.
                            if (cacheOnDiskSize > CacheNameInterpretor.getCacheMaxSize(iCacheType)
                                && CacheNameInterpretor.getCacheMaxSize(iCacheType) != -1)
                            {
                                Log.v(TAG, "new size is larger then allowed, starting cleaner: " + cacheOnDiskSize);
                                ImageCacheHolder.executedOnFileThread(new CacheDirectoryCleaner());
                            }
                        }
                    }
                }
                else
                {
                    filename = createFileName(requestUrl);

                    File cacheDir = getCacheDir(iCacheType, ctx);

                    File file = new File(cacheDir, filename);

                    if (file.exists())
                    {
                        Log.w(TAG, "file already exists for :" + requestUrl);
                    }

                    // Same size-delta bookkeeping as the external-storage branch.
                    long oldLength = file.length();
                    fo = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);

                    synchronized (cacheOnDiskSizeLock)
                    {
                        cacheOnDiskSize += file.length() - oldLength;

                        if (cacheOnDiskSize > CacheNameInterpretor.getCacheMaxSize(iCacheType)
                            && CacheNameInterpretor.getCacheMaxSize(iCacheType) != -1)
                        {
                            Log.v(TAG, "new size is larger then allowed, starting cleaner: " + cacheOnDiskSize);
                            ImageCacheHolder.executedOnFileThread(new CacheDirectoryCleaner());
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                Log.e(TAG, "error saving file " + requestUrl, e);
            }
            finally
            {
                try
                {
                    if (fo != null)
                    {
                        fo.close();
                    }
                }
                catch (IOException e)
                {
                }
                this.requestUrl = null;
                this.bitmap = null;
                putFileSaverInCache(this);
            }
        }
    }

    /**
     * Deletes the oldest files in passes while external storage is mounted: each pass sorts by
     * lastModified, removes 5% of the files (at least one), subtracts their sizes and loops until
     * the total drops below the limit.
     */
    protected class CacheDirectoryCleaner implements Runnable, Comparator<File>
    {
        private static final String TAG = "CacheDirectoryCleaner";

        @Override
        public void run()
        {
            try
            {
                while (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    synchronized (cacheOnDiskSizeLock)
                    {
                        // Holds the lock only for this check, so deletions below run without
                        // blocking savers.
                        if (cacheOnDiskSize < CacheNameInterpretor.getCacheMaxSize(iCacheType))
                        {
                            return;
                        }
                        Log.v(TAG, "need to clean. cacheonDisk: " + cacheOnDiskSize);
                    }

                    File dir = getCacheDir(iCacheType, ctx);

                    File[] files = dir.listFiles();

                    ArrayList<File> sortedFiles = new ArrayList<File>(files.length);

                    for (File f : files)
                    {
                        sortedFiles.add(f);
                    }

                    Collections.sort(sortedFiles, this);
                    // Example: 300 files give 300/20 = 15 deletions per pass; 10 files give 0.5,
                    // truncated to 0 and raised to 1 below.
                    int numberToDelete = (int) (sortedFiles.size() / 20f);

                    if (numberToDelete == 0)
                    {
                        numberToDelete = 1;
                    }

                    long totalSizeDeleted = 0;
                    Log.v(TAG, "deleting files: " + numberToDelete);

                    for (int i = 0; i < numberToDelete; i++)
                    {
                        File toDelete = sortedFiles.get(i);
                        // Length is read before delete, since a deleted file reports 0.
                        totalSizeDeleted += toDelete.length();
                        toDelete.delete();
                    }
                    synchronized (cacheOnDiskSizeLock)
                    {
                        cacheOnDiskSize -= totalSizeDeleted;
                    }
                }
            }
            catch (Throwable t)
            {
                Log.e(TAG, " error cleaning dir: " + t);
            }
        }

        @Override
        public int compare(File file1, File file2)
        {
            // Orders by ascending modification time, so index 0 is the least recently written or
            // read file.
            return (file1.lastModified() == file2.lastModified() ? 0 :
                (file1.lastModified() > file2.lastModified() ? 1 : -1));
        }
    }

    /**
     * Sums the lengths of the files directly in the cache directory and replaces cacheOnDiskSize
     * with that total; it only runs when external storage is mounted, otherwise the value stays as
     * it was.
     */
    private class DirectorySizeMeasurer implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    File thumbsDir = getCacheDir(iCacheType, ctx);

                    File[] files;

                    files = thumbsDir.listFiles();

                    long total = 0;

                    for (File f : files)
                    {
                        total += f.length();
                    }

                    synchronized (cacheOnDiskSizeLock)
                    {
                        cacheOnDiskSize = total;
                    }
                }
                else
                {
                    Log.w(LOGTAG, "unable to scan thumbs directory, since SDCARD is not mounted");
                }
            }
            catch (Throwable t)
            {
                Log.w(LOGTAG, "error in measuring directory size", t);
            }
        }
    }

    /**
     * Reuses a pooled Worker if one is free, else creates one; the lock covers only the list
     * access.
     */
    private Worker getWorker()
    {
        Worker result = null;
        synchronized (cacheOfWorkers)
        {
            if (cacheOfWorkers.size() > 0)
            {
                result = cacheOfWorkers.remove(0);
            }
        }

        if (result == null)
        {
            result = new Worker();
        }

        return result;
    }

    private void putWorkerInCache(Worker w)
    {
        synchronized (cacheOfWorkers)
        {
            // The check is made before adding, so the pool can reach 21 entries; extra instances
            // are simply dropped.
            if (cacheOfWorkers.size() <= 20)
            {
                cacheOfWorkers.add(w);
            }
        }
    }

    private FileSaver getFileSaver()
    {
        FileSaver result = null;
        synchronized (cacheOfFileSavers)
        {
            if (cacheOfFileSavers.size() > 0)
            {
                result = cacheOfFileSavers.remove(0);
            }
        }

        if (result == null)
        {
            result = new FileSaver();
        }

        return result;
    }

    void putFileSaverInCache(FileSaver saver)
    {
        synchronized (cacheOfFileSavers)
        {
            // Same bound as the worker pool: up to 21 pooled savers.
            if (cacheOfFileSavers.size() <= 20)
            {
                cacheOfFileSavers.add(saver);
            }
        }
    }

    /**
     * Loads one image request; init must be called before each run, and the 16 KiB decode buffer
     * is kept across reuses.
     */
    private class Worker implements Runnable
    {
        private String requestUrl;
        private ImageCacheCallback callback;
        private ImageCacheRequestController controller;
        private byte[] buff;
        private int maxWidth;
        private int maxHeight;

        public Worker()
        {
            buff = new byte[1024 * 16];
        }

        public void init(String url, ImageCacheCallback callback, ImageCacheRequestController controller,
            int maxWidth, int maxHeight)
        {
            this.requestUrl = url;
            this.callback = callback;
            this.controller = controller;

            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        /**
         * Tries memory, then disk, then HTTP, calling shouldCancel before the memory lookup,
         * before the request and before and after decoding. The finally block resets the fields
         * and returns the worker to the pool only on the disk and network path.
         */
        @Override
        public void run()
        {
            long startTime = System.currentTimeMillis();
            HttpGet httpget;

            InputStream in = null;
            HttpEntity entity = null;

            // check cache again. in case this is blocked behind another worker
            Bitmap toBeResized = null;

            if (!shouldCancel())
            {
                synchronized (imageCache)
                {
                    toBeResized = imageCache.getFromCache(requestUrl);
                }

                if (toBeResized != null)
                {
                    // Resizes only when the cached bitmap exceeds a bound, so the cached object
                    // itself is returned when it already fits.
                    if (toBeResized.getHeight() > maxHeight || toBeResized.getWidth() > maxWidth)
                    {
                        toBeResized = resize(toBeResized, maxWidth, maxHeight, false);
                    }
                }

                if (toBeResized != null)
                {
                    callback.imageLoadCompleted(requestUrl, toBeResized);
                }
                else
                {
                    try
                    {
                        toBeResized = loadFromFile(requestUrl);

                        if (toBeResized != null)
                        {
                            toBeResized = resize(toBeResized, maxWidth, maxHeight, true);

                            callback.imageLoadCompleted(requestUrl, toBeResized);
                            // Drops the local reference right after delivery, since the bitmap now
                            // belongs to the caller and the memory cache.
                            toBeResized = null;
                        }
                        else
                        {

                            if (!shouldCancel())
                            {
                                httpget = new HttpGet(requestUrl);
                                Log.v(LOGTAG, "loading image " + requestUrl);

                                // Network failures from execute surface as IOException and are
                                // reported as FILE_READ_ERROR_CODE.
                                HttpResponse resp = httpClient.execute(httpget);

                                entity = resp.getEntity();

                                if (entity == null)
                                {
                                    callback.imageLoadFailed(requestUrl, HTTP_ERROR_CODE);
                                }
                                else
                                {

                                    int httpStatusCode = resp.getStatusLine().getStatusCode();

                                    if (httpStatusCode != HttpStatus.SC_OK)
                                    {
                                        // The status code itself is passed as the error code, e.g.
                                        // 404.
                                        callback.imageLoadFailed(requestUrl, httpStatusCode);
                                    }
                                    else
                                    {

                                        if (!shouldCancel())
                                        {
                                            BitmapFactory.Options opt = new BitmapFactory.Options();

                                            opt.inTempStorage = buff;
                                            in = entity.getContent();

                                            Bitmap b = BitmapFactory.decodeStream(in, null, opt);

                                            // decodeStream returns null when the data is not a
                                            // decodable image.
                                            if (b == null)
                                            {
                                                callback.imageLoadFailed(requestUrl, FILE_READ_ERROR_CODE);
                                            }
                                            else if (!shouldCancel())
                                            {
                                                // The caller gets the resized bitmap, while the
                                                // full-size original is what goes into memory and
                                                // onto disk.
                                                Bitmap resizedBitmap = resize(b, maxWidth, maxHeight, false);

                                                addToCache(requestUrl, b);

                                                callback.imageLoadCompleted(requestUrl, resizedBitmap);

                                                resizedBitmap = null;

                                                FileSaver fs = getFileSaver();

                                                fs.init(requestUrl, b);

                                                // The file write runs later on another thread, so
                                                // the callback is not delayed by disk I/O.
                                                ImageCacheHolder.executeOnThread(fs);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        callback.imageLoadFailed(requestUrl, MALFORMED_URL_ERROR_CODE);
                    }
                    catch (IOException ioe)
                    {
                        callback.imageLoadFailed(requestUrl, FILE_READ_ERROR_CODE);
                    }
                    catch (OutOfMemoryError e)
                    {
                        // Logs how many items the memory cache holds to help judge memory
                        // pressure, then asks for a collection before reporting.
                        Log.e(LOGTAG, "error decoding img, current cache size: " + imageCache.size(), e);
                        System.gc();
                        callback.imageLoadFailed(requestUrl, OUTOFMEMORY_ERROR_CODE);
                    }
                    catch (Throwable t1)
                    {
                        Log.e(LOGTAG, "error in processing image request " + requestUrl, t1);
                        callback.imageLoadFailed(requestUrl, FILE_READ_ERROR_CODE);
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                        if (entity != null)
                        {
                            try
                            {
                                // Consumes any unread body so the HTTP connection can be released
                                // back to the client.
                                entity.consumeContent();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                        // References are cleared before pooling so the idle worker does not keep
                        // the callback or controller alive.
                        this.callback = null;
                        this.controller = null;
                        this.maxHeight = -1;
                        this.maxWidth = -1;
                        this.requestUrl = null;
                        toBeResized = null;

                        putWorkerInCache(this);

                        Log.v(LOGTAG, "time for run: " + (System.currentTimeMillis() - startTime)
                            + " " + Thread.currentThread().getName());
                    }
                }
            }
        }

        /**
         * Notifies imageLoadCancelled on every check that finds the flag set, so a cancelled
         * request can get this callback from any check that sees it.
         */
        private boolean shouldCancel()
        {
            if (controller.isCanceled())
            {
                callback.imageLoadCancelled(requestUrl);
            }
            return controller.isCanceled();
        }
    }

    /**
     * Parallel tables indexed by cache type: type 0 (thumbs) allows 25 MiB (26,214,400 bytes) and
     * 40 memory items on external storage; type 1 (channels) is unlimited (-1) in both and uses
     * internal storage. Out-of-range types get a null name, limits of 0 and SD-card storage.
     */
    private static class CacheNameInterpretor
    {
        private static final String[] cacheNames = new String[]
        {
            "thumbs",
            "channels",
        };
        private static final long[] maxCacheSizes = new long[]
        {
            25 * 1024l * 1024l,
            -1,
        };
        private static final int[] maxCacheItems = new int[]
        {
            40,
            -1,
        };
        private static final boolean[] supportSDCard = new boolean[]
        {
            true,
            false,
        };

        public static final String getCacheNameDir(int iCacheType)
        {
            return iCacheType >= 0 && iCacheType < cacheNames.length
                ? cacheNames[iCacheType]
                : null;
        }

        public static final long getCacheMaxSize(int iCacheType)
        {
            return iCacheType >= 0 && iCacheType < maxCacheSizes.length
                ? maxCacheSizes[iCacheType]
                : 0;
        }

        public static final int getCacheMaxItems(int iCacheType)
        {
            return iCacheType >= 0 && iCacheType < maxCacheItems.length
                ? maxCacheItems[iCacheType]
                : 0;
        }

        public static final boolean typeSupportsSDCard(int iCacheType)
        {
            return iCacheType >= 0 && iCacheType < supportSDCard.length
                ? supportSDCard[iCacheType] : true;
        }
    }
}
