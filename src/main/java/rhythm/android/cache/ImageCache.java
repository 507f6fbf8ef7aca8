package rhythm.android.cache;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import rhythm.android.util.ImageUtils;

/**
 * thread safe mechanism to download images based on an asynchronous model. Requests
 * are accepted and processed in background threads. Client should pass a callback
 * object to get notified when the loading process completes. 
 * <p>
 * Additionally, the cache supports down-scaling the images. Simply pass the maxWidth 
 * and maxHeight parameters to your fetch request and the image will be down scaled 
 * to fit in a box with these dimensions.
 * 
 * <p>
 * The image cache is comprised from an http-downloader which connects the world
 * with the image cache. Its job is to get the bytes off the web, turn into
 * bitmaps and pass to the main cache. The cache which stores images in memory
 * and also stores the images on the local disk
 * 
 * <p>
 * The http client is given to the image cache at creation time.
 *
 */
public class ImageCache {
	/** tag used for logging */
	private static final String LOGTAG = ImageCache.class.getSimpleName();
	
	/**
	 * thread pool for the ImageCache for fetching/resizing images, highest parallelism for load of images
	 * and controller requests is number of thread in the pool.
	 * More threads means less time between fetch requests, yet it accounts for memory when there are
	 * too many images in the process of being downloaded. 
	 */
	private final static ExecutorService threadPool = Executors.newFixedThreadPool(2, new ThreadFactoryImpl("imageCachePool"));
	
	/** thread pool for file saving and directory measurement/purging/cleaning. Limit pool size to 1 since
	 * accessing a single file/directory should be done in a single thread
	 */
	private final static ExecutorService fileThread = Executors.newFixedThreadPool(1, new ThreadFactoryImpl("imageCacheFilePool"));
	
	/** maximum items in the cache itself, when reached, items are 
	 * discarded using the blind sliding window algorithm **/
	private static int MAX_CACHE_ITEMS;
	
	/**
	 * Per-item limit passed to StrongCache; default 100 KB, set in init.
	 */
	private static long MAX_CACHE_INMEMORY_ITEM_SIZE;
	
	/**
	 * Eviction in addToCache starts at this total; default 2 MiB.
	 */
	private static long MAX_CACHE_INMEMORY_FOOTPRINT;
	
	/**
	 * Exceeding this starts the directory cleaner; default 15 MiB.
	 */
	private static long MAX_CACHE_ON_DISK;
	
	/**
	 * 1 MiB, 1,048,576 bytes.
	 */
	public static final long MAX_CONTENT_LENGTH = 1 * 1024 * 1024;
	
	/**
	 * Chooses external storage or the app's own cache directory; default true.
	 */
	private static boolean STORE_THUMBS_ON_SD;
	
	/**
	 * Subdirectory holding the cached files; default "thumbs".
	 */
	private static String THUMBS_DIR_NAME;
	
	/** the image cache itself */
	private final BaseCache<Bitmap> imageCache;
	
	/** used to clean up images from memory, works under the assumption that whatever
	 * was least accessed the longest is the one to kick out, cheap hack for an LRU **/
	private final ConcurrentLinkedQueue<String> accessQueue;
	
	/** maintains the shared HTTP client to be used by Image requests*/
	private final HttpClient httpClient;
	
	/** application context used to look-up the file system */
	private Context ctx;
	
	/**
	 * Total bytes in the file cache, -1 until measured. Guarded by cacheOnDiskSizeLock.
	 */
	private long cacheOnDiskSize = -1;
	
	/**
	 * Guards cacheOnDiskSize across savers, the cleaner, the measurer and wipeCache.
	 */
	private Object cacheOnDiskSizeLock = new Object();
	
	/** a cache of workers to prevent too many allocations */
	private ConcurrentLinkedQueue<Worker> cacheOfWorkers;
	
	/** a cache of file savers to limit allocations */
	private ConcurrentLinkedQueue<FileSaver> cacheOfFileSavers;
	
	/** little callback object */
	public static interface ImageCacheCallback{
		/** 
		 * this method is called when the image loading has completed successfully. 
		 * It is called from a worker thread
		 */
		public void imageLoadCompleted(String requestUrl, Bitmap image);
		
		/** 
		 * this method is called when the image loading has failed(for whatever reason). 
		 * It is called from a worker thread
		 */
		public void imageLoadFailed(String requestUrl, int errorCode);
		
		/** 
		 * this method is called when the worker notices that the request was canceled.
		 * It is called from a worker thread
		 */
		public void imageLoadCancelled(String requestUrl);
		
		/** 
		 * this method is called when the image loading has begun
		 */
		public void imageLoadStarted(String requestUrl);
	}

	/** 
	 * used to save files asynchronously, in order to allow performance.
	 */
	private class FileSaver implements Runnable{
		private static final String TAG = "FileSaver";
		private Bitmap bitmap;
		private String requestUrl;
		
		protected FileSaver(){}
		
		protected void init(String requestUrl, Bitmap bitmap){
			this.requestUrl = requestUrl;
			this.bitmap = bitmap;
		}
		
		
		public void run(){
			
			File f;
			FileOutputStream output = null;
			String filename;
			try{
				// If external storage is not mounted, nothing is written and the saver still
				// returns to the pool.
				if(STORE_THUMBS_ON_SD){
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						filename = createFileName(requestUrl);
						f = new File(getCacheDir(ctx), filename);
						if(f.exists()){
							Log.w(TAG, "file already exists for :" + requestUrl);
						}
						else{
							f.createNewFile();
						}
						// The old length is taken before overwriting so only the difference is
						// added. Replacing a 40 KB file with a 45 KB one adds 5 KB.
						long oldLength = f.length();
						output = new FileOutputStream(f);
						// PNG is lossless, so the quality value has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
						// Submitting only queues the cleaner on fileThread, which takes this lock
						// itself later, so holding it here cannot block that thread.
						synchronized (cacheOnDiskSizeLock) {
							cacheOnDiskSize += f.length() - oldLength;
							if(cacheOnDiskSize > MAX_CACHE_ON_DISK){
								Log.v(TAG, "new size is larger then allowed, starting cleaner: " + cacheOnDiskSize);
								fileThread.submit(new CacheDirectoryCleaner());
							}
						}
					}
				}
				else{
					filename = createFileName(requestUrl);
					File cacheDir = getCacheDir(ctx);
					f = new File(cacheDir, filename);
					if(f.exists()){
						Log.w(TAG, "file already exists for :" + requestUrl);
					}
					else{
						f.createNewFile();
					}
					long oldLength = f.length();
					output = new FileOutputStream(f);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					synchronized (cacheOnDiskSizeLock) {
						cacheOnDiskSize += f.length() - oldLength;
						if(cacheOnDiskSize > MAX_CACHE_ON_DISK){
							Log.v(TAG, "new size is larger then allowed, starting cleaner: " + cacheOnDiskSize);
							fileThread.submit(new CacheDirectoryCleaner());
						}
					}
				}
			}
			catch(Throwable t){
				Log.e(TAG, "error saving file " + requestUrl, t);
			}
			finally{
				if(output != null){
					try {output.close();} catch (IOException e) {}
				}
				// A pooled saver keeps no reference to the bitmap it wrote.
				requestUrl = null;
				bitmap = null;
				putFileSaverInCache(this);
			}
			
		}
	}

	/** little object used to cancel a request (from the FE) */
	public static class ImageCacheRequestController{
		/**
		 * Synchronized so a cancel from one thread is seen by the worker thread.
		 */
		private boolean cancel;
		
		public synchronized void cancel(){
			cancel = true;
		}
		
		public synchronized boolean isCanceled(){
			return cancel;
		}
	}
	
	/** little Runnable that collects bytes from the web and decodes the images */
	private class Worker implements Runnable{
		private String requestUrl;
		private ImageCacheCallback callback;
		private ImageCacheRequestController controller;
		private int maxWidth;
		private int maxHeight;
		
		/**
		 * The buffer is per thread, but init runs on the thread that calls loadImage while run
		 * executes on a pool thread, so run may find no buffer there; the fallback at 327 covers
		 * that.
		 */
		private ThreadLocal<byte[]> buffRef = new ThreadLocal<byte[]>();
		
		protected Worker(){}
		
		public void init(String url,ImageCacheCallback callback, ImageCacheRequestController controller,
				int width, int height){
			this.requestUrl = url;
			this.callback = callback;
			this.controller = controller;
			this.maxWidth = width;
			this.maxHeight = height;
			if(buffRef.get() == null){
				buffRef.set(new byte[16 *1024]);
			}
		}
		
		public void run(){
			if(shouldCancel()){
				return;
			}
			Bitmap b = imageCache.getFromCache(requestUrl);
			if(b != null){
				callback.imageLoadCompleted(requestUrl, b);
				return;
			}
			else{
				
				HttpResponse resp;
				HttpGet get;
				HttpEntity entity = null;
				InputStream in = null;
				try{
					// first we try to load the image from the file cache
					b = loadFromFile(requestUrl);
					if(b != null){
						callback.imageLoadCompleted(requestUrl, b);
						return;
					}
					
					if(shouldCancel()){
						return;
					}
					
					
					// if we can't load from the file cache, try to fetch the image from the net.
					get = new HttpGet(requestUrl);
					resp = httpClient.execute(get);
					entity = resp.getEntity();
					if(entity == null){
						// Callbacks get either a raw HTTP status such as 404 or one of the 1001 to
						// 1006 codes.
						callback.imageLoadFailed(requestUrl, HTTP_ERROR_CODE);
						return;
					}
					else{
						int responseCode =  resp.getStatusLine().getStatusCode();
						if(responseCode != HttpStatus.SC_OK){
							callback.imageLoadFailed(requestUrl, responseCode);
							return;
						}
						
						// A missing length is negative and passes here; the read loop enforces the
						// cap instead.
						if(entity.getContentLength()> MAX_CONTENT_LENGTH){
							callback.imageLoadFailed(requestUrl, HTTP_CONTENT_TOO_LARGE);
							return;
						}
						if(shouldCancel()){
							return;
						}
						
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int num = 0;
						in = entity.getContent();
						byte[] buff = buffRef.get();
						if(buff == null){
							buff = new byte[16 * 1024];
						}
						
						long read = 0;
						try{
							while(true){
								if(shouldCancel()){
									return;
								}
								// This cap also applies when the content length was unknown
								// (negative) and so passed the check at 315. The check runs before
								// each read, so up to one buffer beyond 1 MiB can be collected.
								if(read < MAX_CONTENT_LENGTH){
									num = in.read(buff);
									if(num == -1){
										break;
									}
									else{
										read += num;
										bout.write(buff, 0, num);
										if(shouldCancel()){
											return;
										}
									}
								}
								else{
									callback.imageLoadFailed(requestUrl, HTTP_CONTENT_TOO_LARGE);
									return;
								}
							}	
						}
						finally{
							if(in != null){
								in.close();
							}
						}
						
						byte[] imgData = bout.toByteArray();
						bout.close();
						
						
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inTempStorage = buff;
						// A bounds-only pass fills outWidth and outHeight without allocating
						// pixels; its return value is null and is ignored.
						opt.inJustDecodeBounds = true;
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
						opt.inSampleSize = 1;
						
						//determine the closest size guess for the requested thumbnail
						int rowRatio = (opt.outHeight/maxHeight);
						int colRatio = (opt.outWidth/maxWidth );
						int ratio = Math.min(rowRatio, colRatio);
						if(ratio > 1){
							opt.inSampleSize = ratio;
						}
						
						opt.inJustDecodeBounds = false;
						
						// The first OutOfMemoryError triggers ImageUtils.onOutOfMemory and a
						// retry; a second one is reported to the callback.
						for(int i=0; i< 2; i ++){
							try{
								if(shouldCancel()){
									return;
								}
								b = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
								break;
							}
							catch(OutOfMemoryError e){
								if(i > 0){
									Log.e(LOGTAG, "error decoding img, current cache size: " + imageCache.getItemsCount(), e);
									callback.imageLoadFailed(requestUrl, OUTOFMEMORY_ERROR_CODE);
									return;
								}
								else{
									ImageUtils.onOutOfMemory();
								}
							}
						}
						
						if(b == null){
							callback.imageLoadFailed(requestUrl, CORRUPT_FILE_ERROR_CODE);
							Log.w(LOGTAG, "unable to decode img: " + requestUrl);
							return;
						}
						
						if(shouldCancel()){
							return;
						}
						
						Bitmap temp = ImageCache.this.resize(b, maxWidth, maxHeight);
						if(shouldCancel()){
							return;
						}
						// Resize returns null only after all three attempts ran out of memory.
						if(temp == null){
							// resizing failed, hand out the original without caching it
							callback.imageLoadCompleted(requestUrl, b);
							return;
						}
						
						
						// Caching before the callback lets a getBitmap call made from inside the
						// callback find the image.
						addToCache(requestUrl, temp);
						callback.imageLoadCompleted(requestUrl, temp);
						
						//cache to file, which happens in background. One question rising here, if someone asks
						// for the same image right now, will it be fetched again?
						FileSaver fs = getFileSaver();
						fs.init(requestUrl, temp);
						// File saving shares the two-thread download pool; only the cleaner and
						// the measurer use fileThread.
						threadPool.submit(fs);
					}
				}
				catch(MalformedURLException e){
					callback.imageLoadFailed(requestUrl, MALFORMED_URL_ERROR_CODE);
				}
				catch(IOException e){
					callback.imageLoadFailed(requestUrl, FILE_READ_ERROR_CODE);
					Log.e(LOGTAG, "io error ", e);
				}
				catch(Throwable t){
					Log.e(LOGTAG, "error in processing image request " + requestUrl, t);
					callback.imageLoadFailed(requestUrl, FILE_READ_ERROR_CODE);
				}
				finally{
					if(in != null){
						try {in.close();} catch (IOException e) {}
					}
					if(entity != null){
						// Consuming the entity releases the connection back to the thread-safe
						// connection manager for reuse.
						try {entity.consumeContent();} catch (IOException e) {}
					}
					// Pooled workers keep no references to the previous request; -1 is also the
					// "no limit" value in resize.
					callback =null;
					controller = null;
					requestUrl = null;
					maxHeight = -1;
					maxWidth = -1;
					putWorkerInCache(this);
				}
			}
		}
		
		/**
		 * Every true result also fires imageLoadCancelled, and every caller returns right after
		 * it, so the callback is told once per run.
		 */
		private boolean shouldCancel(){
			if(controller.isCanceled()){
				callback.imageLoadCancelled(requestUrl);
			}
			return controller.isCanceled();
		}
		
	}
	
	public ImageCache(Context ctx, BaseCache<Bitmap> cache, HttpClient client){
		
		this.httpClient = client;
		this.ctx = ctx;
		this.imageCache = cache;
		this.accessQueue = new ConcurrentLinkedQueue<String>();
		
		// The size stays -1 until this measurement runs on fileThread; it then replaces whatever
		// savers added in the meantime.
		fileThread.submit(new DirectorySizeMeasurer());
		cacheOfFileSavers = new ConcurrentLinkedQueue<ImageCache.FileSaver>();
		cacheOfWorkers = new ConcurrentLinkedQueue<ImageCache.Worker>();
		
		
	}
	
	protected void addToCache(String requestUrl, Bitmap b){

		imageCache.addToCache(requestUrl, b);
		accessQueue.offer(requestUrl);
		// The access queue is in insertion order, so eviction drops the oldest added URL first. A
		// URL added twice appears twice. The loop stops when both limits are met or the queue is
		// empty. The footprint test uses >=, so reaching the limit exactly already evicts.
		while(imageCache.getMemoryFootPrint() >= MAX_CACHE_INMEMORY_FOOTPRINT || imageCache.getItemsCount() > MAX_CACHE_ITEMS){
			String lastAccessedUri = accessQueue.poll();
			if(lastAccessedUri == null){
				Log.w(LOGTAG, "oops, lastAccessUri is null, while trying to clean up memory " + accessQueue.size());
				break;
			}
			else{
				imageCache.removeFromCache(lastAccessedUri);
				Log.v(LOGTAG, "cleaning up: " + lastAccessedUri + " memory after cleanup: " + imageCache.getMemoryFootPrint());
			}
		}
	}
	
	public void clearCache(){
		imageCache.clearCache();
		accessQueue.clear();
	}
	
	/**
	 * scales the bitmap into new Bitmap with the requested max dimensions
	 * @return the scaled bitmap, the given bitmap if no scaling is needed, or null if scaling ran out of memory
	 */
	public Bitmap resize(Bitmap b, int maxWidth, int maxHeight){
		Bitmap resized = null;
		// A -1 limit on either side means no scaling; the same Bitmap object is returned, not a
		// copy.
		if(maxWidth == -1 || maxHeight == -1 || (b.getWidth() <= maxWidth && b.getHeight() <= maxHeight) ){
			return b; // no need to scale
		}
		else{
			float dy=1,dx=1,d;
			
			// if image is too large or too wide then we try to down scale it
			if(b.getHeight() > maxHeight){
				// Only an oversized side gets a factor below 1, and min picks the tighter one.
				// Example: 400x300 into 200x200 gives dy 0.667 and dx 0.5, so the result is
				// 200x150.
				dy=  (float)maxHeight / b.getHeight();
			}
			if(b.getWidth() > maxWidth){
				dx=  (float)maxWidth / b.getWidth();
			}
			
			d= Math.min(dy, dx);
			
			if(d != 1){

				Matrix m = new Matrix();
				m.postScale(d, d);
				for (int i = 0; i < 3; i++) { // try to create scale matrix 3 times before failing
									// this approach prevents lockup since bitmap can
									// unpredictably fail due to low memory
					try {
						resized = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
								b.getHeight(), m, true);
						break;
					} catch (OutOfMemoryError e) {
						resized = null;
						ImageUtils.onOutOfMemory();
					}
				}
			}
			else{
				resized = b;
			}
		}
		return resized;
	}
	
	/**
	 * load the image from the file cache, if the image is not there returns null
	 */
	protected Bitmap loadFromFile(String requestUrl){
		Bitmap b = null;
		
		File f;

		File cacheDir = getCacheDir(ctx);

		// try to load from the cache, make sure file is not null lest a rouge
		// process deleted the file
		if (cacheDir != null) {

			String filename = createFileName(requestUrl);
			f = new File(cacheDir, filename);
			if (f.exists() && f != null && f.getName().equalsIgnoreCase(filename)) {
				byte[] buff = new byte[16*1024];
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inTempStorage = buff;
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// Two attempts; after a second OutOfMemoryError b stays null and the worker falls
				// back to the network.
				for(int i=0 ;i < 2; i ++){
					try{
						b = BitmapFactory.decodeFile(f.getPath(), opt);
						if(b != null){
							// Touching the file on each read makes the cleaner's oldest-first
							// order follow last use, not only last write.
							f.setLastModified(System.currentTimeMillis());
							addToCache(requestUrl,b);
						}
						break;	
					}
					catch(OutOfMemoryError e){
						ImageUtils.onOutOfMemory();
					}
				}
			}
		}
		return b;
	}
	
	/**
	 * creates a file name out of a request URL.
	 */
	protected static String createFileName(String requestUrl){
		// The name depends only on String.hashCode, so URLs with equal hash codes share one file,
		// and a negative hash gives a name such as "-123.cache".
		return requestUrl.hashCode() + ".cache";
	}
	
	/** 
	 * load the image from the given url and down scale it to the requested dimensions.
	 * The request is processed in the background and the result is reported through the callback */
	public ImageCacheRequestController loadImage(String url, ImageCacheCallback callback, 
			int maxWidth, int maxHeight){
		// Each request gets its own controller, so cancelling one leaves the others running.
		ImageCacheRequestController controller = new ImageCacheRequestController();
		Worker worker = getWorker();
		worker.init(url, callback, controller, maxWidth, maxHeight);
		threadPool.submit(worker);
		return controller;
	}
	
	/**
	 * returns the image identified by the given url from the in-memory cache, or null if it is not there
	 */
	public Bitmap getBitmap(String url, int requestWidth, int requestHeight){
		long t = System.currentTimeMillis();
		Bitmap b = imageCache.getFromCache(url);
		long delta = System.currentTimeMillis() - t;
		// A lookup longer than 100 ms is logged as blocking.
		if(delta > 100){
			Log.w(LOGTAG, "getBitmap() blocking on imageCache time  " + delta);
		}
		return b;
	}
	
	/**
	 * save the specified bitmap to cache (LRU + file cache) under the specified URL
	 * @param url
	 * @param bmp
	 * @param inLine whether to execute in line or async
	 */
	public void saveImage(String url, Bitmap bmp, boolean inLine){
		// The memory cache is updated first. Inline saving runs PNG compression on the calling
		// thread.
		addToCache(url, bmp);
		FileSaver fs = getFileSaver();
		fs.init(url, bmp);
		if(inLine){
			fs.run();
		}
		else{
			threadPool.submit(fs);
		}
	}
	
	/**
	 * removes all the cached files. This should be called if the data being downloaded by this
	 * image cache instance is changed (ie different HTTP server credentials or new resources).
	 * Nothing is deleted while the in-memory access queue is not empty.
	 */
	public synchronized void wipeCache(){
		// The access queue only empties through clearCache or destroy, so one of them must run
		// first. A failed listing is swallowed and the size is then not reset.
		if(accessQueue.size() ==0){
			try {
				File[] files = getCacheDir(ctx).listFiles();
				for (File f : files) {
					f.delete();
				}
				synchronized (cacheOnDiskSizeLock) {
					cacheOnDiskSize = 0;
				}
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Removes all cached data and tears down all the cache mechanism
	 */
	public synchronized void destroy(){
		imageCache.clearCache();
		accessQueue.clear();
		cacheOfFileSavers.clear();
		cacheOfWorkers.clear();
	}
	
	/** clean-up class that is used to delete older files in the local "image" cache directory.
	 * Algorithm is "blind" LRU (Least Recently Used first - LRU-first)*/
	protected class CacheDirectoryCleaner implements Runnable, Comparator<File>{
		private static final String TAG = "CacheDirectoryCleaner";

		public void run(){
			try{
				while(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					// FIRST make sure we aren't using already given up disk space
					synchronized (cacheOnDiskSizeLock) {
						if(cacheOnDiskSize < MAX_CACHE_ON_DISK){
							return;
						}
						Log.v(TAG, "need to clean. cacheonDisk: " + cacheOnDiskSize);
					}
					
					// list files
					File cacheDir = getCacheDir(ctx);
					// If listFiles returns null, the loop fails and the Throwable handler ends the
					// run.
					File[] files = cacheDir.listFiles();
					ArrayList<File> list = new ArrayList<File>(files.length);
					for(File f: files){
						list.add(f);
					}
					
					// sort files from LRU to MRU
					Collections.sort(list,this);
					
					// delete first (LRU) 5% of the files
					int numberToDelete = (int)((float)list.size() / 20f);
					if(numberToDelete == 0){
						numberToDelete = 1;
					}
					long size = 0;
					Log.v(TAG, "deleting files: " + numberToDelete);
					for(int i=0; i < numberToDelete; i ++){
						File toDelete = list.get(i);
						size += toDelete.length();
						toDelete.delete();
					}
					
					synchronized (cacheOnDiskSizeLock) {
						cacheOnDiskSize -= size;
					}
				}
			}
			catch(Throwable t){
				Log.e(TAG, " error cleaning dir: " + t);
			}
		}
		
		/**
		 * Ascending by modification time, so the oldest file sorts first.
		 */
		public int compare(File file1, File file2){
			 return file1.lastModified() == file2.lastModified() ? 0 : file1.lastModified() > file2.lastModified() ? 1 : -1;
		}
	}
	
	/** checks whether the given bitmap is held by the in-memory cache */
	public boolean isBitmapInCache(Bitmap b){
		return imageCache.hasInCache(b);
	}
	
	/** 
	 * calculate the size of the disk cache in the background
	 * 
	 */
	private class DirectorySizeMeasurer implements Runnable{
		public void run(){
			try{
				if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					File[] files = getCacheDir(ctx).listFiles();
					long totalSize = 0;
					for(File f : files){
						totalSize += f.length();
					}
					synchronized (cacheOnDiskSizeLock) {
						cacheOnDiskSize = totalSize;
					}
				}
				else{
					Log.w(LOGTAG, "unable to scan thumbs directory, since SDCARD is not mounted");
				}
			}
			catch( Throwable t){
				Log.w(LOGTAG, "error in measuring directory size", t);
			}
		}
	}
	
	/** simple constants for error code on return */
	public final static int MALFORMED_URL_ERROR_CODE = 1001;
	public final static int FILE_READ_ERROR_CODE = 1002;
	public final static int OUTOFMEMORY_ERROR_CODE = 1003;
	public final static int HTTP_ERROR_CODE = 1004;
	public final static int HTTP_CONTENT_TOO_LARGE = 1005;
	public final static int CORRUPT_FILE_ERROR_CODE = 1006;
	
	/** simple thread factory to give our threads some names */
	public static class ThreadFactoryImpl implements ThreadFactory{

		private final String name;
		private int counter;
		public ThreadFactoryImpl(String name){
			this.name = name + "-";
		}
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, name + ++ counter);
			// Minimum priority keeps loading work behind the UI thread.
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
		
	}
	
	/**
	 * return a new worker from cache
	 */
	private Worker getWorker(){
		Worker w = null;
		// Another thread can empty the queue between size and poll; a null poll falls through to a
		// new worker.
		if(cacheOfWorkers.size() > 0){
			w = cacheOfWorkers.poll();
		}
		
		// if still no worker
		if(w == null){
			w = new Worker();
		}
		
		return w;
	}
	
	/**
	 * returns a worker to the cache
	 */
	private void putWorkerInCache(Worker w){
		// Adding happens while the size is at most 20, so the pool holds at most 21 workers.
		if(cacheOfWorkers.size() > 20){
			// release
		}
		else{
			cacheOfWorkers.add(w);
		}
	}
	
	/**
	 * return a new file saver from cache
	 */
	private FileSaver getFileSaver(){
		FileSaver saver = null;
		if(cacheOfFileSavers.size() > 0){
			saver = cacheOfFileSavers.poll();
		}
		
		// if still no saver
		if(saver == null){
			saver = new FileSaver();
		}
		
		return saver;
	}
	
	/**
	 * returns a file saver to the cache
	 */
	void putFileSaverInCache(FileSaver h){
		// Same bound as for workers: at most 21 pooled savers.
		if(cacheOfFileSavers.size() > 20){
			// release
		}
		else{
			cacheOfFileSavers.add(h);
		}
	}
	
	// singleton stuff
	private static ImageCache INSTANCE;
	
	public static void init(Application app, Properties props){
		HttpClient http = createHttpClient(props);
		
		try {
			// A missing key or bad number leaves the field at 0, and 0 is replaced by the default.
			// An explicit 0 also gets the default.
			MAX_CACHE_ITEMS = Integer.parseInt(props.getProperty("image_cache_max_cache_items"));
		} catch (NumberFormatException e) {}
		if (MAX_CACHE_ITEMS == 0) {
			MAX_CACHE_ITEMS = 100; // 100 items
		}
		
		
		try{
			MAX_CACHE_INMEMORY_ITEM_SIZE  = Long.parseLong(props.getProperty("image_cache_max_inmemory_item_size")); 
		}
		catch (NumberFormatException e) {}
		if (MAX_CACHE_INMEMORY_ITEM_SIZE == 0) {
			MAX_CACHE_INMEMORY_ITEM_SIZE = 100 * 1024l; // 100KB per image
		}
		
		
		try {
			MAX_CACHE_INMEMORY_FOOTPRINT = Long.parseLong(props
					.getProperty("image_cache_max_inmemory_footprint"));
		} catch (NumberFormatException e) {
		}
		if (MAX_CACHE_INMEMORY_FOOTPRINT == 0) {
			MAX_CACHE_INMEMORY_FOOTPRINT = 2 * 1024 * 1024l; // 2MB
		}
		
		STORE_THUMBS_ON_SD = true;
		try{
			STORE_THUMBS_ON_SD = Boolean.parseBoolean(props.getProperty("image_cache_store_thumbs_on_sd", "true"));
		}
		catch(Exception e){
			
		}
		
		try {
			MAX_CACHE_ON_DISK = Long.parseLong(props
					.getProperty("image_cache_max_cache_on_disk"));
		} catch (NumberFormatException e) {
		}
		if (MAX_CACHE_ON_DISK == 0) {
			MAX_CACHE_ON_DISK = 15 * 1024 * 1024l; // 15MB
		} 

		THUMBS_DIR_NAME = props
				.getProperty("image_cache_thumbs_dirname", "thumbs");
		
		
		INSTANCE = new ImageCache(app, new StrongCache(MAX_CACHE_ITEMS, new BaseCache.ItemSizeCalculater(){
			public int getSize(Object t) {
				Bitmap b = (Bitmap)t;
				// The estimate counts 4 bytes per pixel, so a 160x160 image counts as 102,400
				// bytes, exactly the default per-item size.
				return b.getWidth() * b.getHeight() *4;
			}
		}, MAX_CACHE_INMEMORY_ITEM_SIZE), http);
	}
	
	/**
	 * Creates the shared HTTP client used by the image cache.
	 */
	public static HttpClient createHttpClient(Properties p){
	
		HttpParams params = new BasicHttpParams();
		int t;
		String s;
		
		s = p.getProperty("http-timeout");
		if(s==null){
			t=5000;
		}else{
			// The property is in seconds: "10" gives 10,000 ms. A non-numeric value throws
			// NumberFormatException out of this method and out of init.
			t = Integer.parseInt(s)*1000;
		}
		
		HttpConnectionParams.setConnectionTimeout(params, t);
		HttpConnectionParams.setSoTimeout(params, t);

		// No stale checking
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		Log.i("ImageCacheHttp", "Connection with no stale checking, timeouts = "+t);

		// no automatic authentication handling, follow redirects
		HttpClientParams.setAuthenticating(params,false);
		HttpClientParams.setRedirecting(params, true);

        // Create and initialize scheme registry 
		SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, sr);

        AbstractHttpClient c = new DefaultHttpClient(mgr, params);

        // Add User label to HTTP connections
        try {
			// Values are URL-encoded, so a space becomes '+'.
			final BasicHeader userHeader = new BasicHeader("user",URLEncoder.encode(p.getProperty("user"), "UTF-8"));
			final BasicHeader uaHeader = new BasicHeader("User-Agent",URLEncoder.encode(p.getProperty("user-agent"), "UTF-8"));
			final BasicHeader xrnmdHeader = new BasicHeader("X-rnmd-ua",URLEncoder.encode(p.getProperty("X-rnmd-ua"), "UTF-8"));
			c.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(final HttpRequest r, final HttpContext c) {
					r.addHeader(userHeader);	
					r.addHeader(uaHeader);	
					r.addHeader(xrnmdHeader);	
				}
			});
			
		} catch (UnsupportedEncodingException ex) {
			Log.e("ImageCacheHttp","Ooops - URL encoding fault");
			// UTF-8 is always supported by the platform, so this path is not reached in practice.
			throw new RuntimeException("URL encoding fault",ex);
		}
		
		return c;
	}

	
	/**
	 * Null until init has run.
	 */
	public static ImageCache getInstance(){ return INSTANCE; }
		
	/** Gets the HTTP client used by the image cache.
	 * The idea is to use the same http client for all interactions with the
	 * application server, because it shares the request headers and other settings.
	 * <p>
	 * Client should be able to use the given http client in a re-entrant fashion
	 * 
	 * @return the shared (internally thread safe) http client
	 */
	public HttpClient getSharedHttpClient(){
		return this.httpClient;
	}
	
	/**
	 * returns the file cache directory, creating it if needed, or null if it is not available
	 */
	private static File getCacheDir(Context ctx){
		File cacheDir = null;
		if(STORE_THUMBS_ON_SD){
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				File rootDir = new File(Environment.getExternalStorageDirectory(), "samplevendor");
				if(!rootDir.exists()){
					if(!rootDir.mkdirs()){
						Log.w(LOGTAG, "Unable to create root cache directory directory");
						return null;
					}
				}
				cacheDir = new File(rootDir, THUMBS_DIR_NAME);
				if(!cacheDir.exists()){
					if(!cacheDir.mkdirs()){
						Log.w(LOGTAG, "Unable to create thumbsCache directory");
						return null;
					}
				}
			}
		}
		else{
			// Falls back to the app's internal cache directory; null if it cannot be created.
			cacheDir = new File(ctx.getCacheDir(), THUMBS_DIR_NAME);
			if (!cacheDir.exists()) {
				if(!cacheDir.mkdirs()){
					cacheDir = null;
				}
			}
		}
		return cacheDir;
	}
}
