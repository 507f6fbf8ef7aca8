/*
 * Tests, run with Robolectric shadows, of the app's image caches. Concurrent adds to the type 0
 * cache must leave exactly 40 entries. A StrongCache must keep answering for an entry while
 * another thread fills it. resize must keep the aspect ratio. A page served in place of an image
 * must fail with FILE_READ_ERROR_CODE.
 */
package com.qualara.android.cache;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.qualara.android.cache.impl.StrongCache;
import com.qualara.tvdotcom.AppTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

/** What the app's image caches keep, how they scale, and what they report for a download. */
public class ImageCacheTest extends AppTestBase {
	private interface Add {
		void add(String url);
	}

	@Test
	public void imagesFinishingTogetherKeepTheThumbsLimit() throws Exception {
		// After 200000 distinct adds from four racing threads, exactly 40 of the urls must still
		// resolve, so the bound has to hold under concurrency.
		ImageCache thumbs = ImageCacheHolder.getInstanceByDBType(0);
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		List<String> urls = inThreads(url -> thumbs.addToCache(url, b));
		int kept = 0;
		for (String url : urls)
			kept += thumbs.getBitmap(url, -1, -1) != null ? 1 : 0;
		assertEquals(40, kept);
	}

	@Test
	public void channelImageIsFoundWhileOthersAreAdded() throws Exception {
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		int misses = 0;
		// The reader polls "kept" for as long as the writer runs and counts every miss, even a
		// passing one; ten rounds give a race more chances to show.
		for (int round = 0; round < 10; round++) {
			StrongCache channels = new StrongCache(20);
			channels.addToCache("http://img/kept", b);
			Future<?> adding = pool.submit(() -> {
				for (int i = 0; i < 200000; i++)
					channels.addToCache("http://img/" + i, b);
			});
			while (!adding.isDone())
				misses += channels.getFromCache("http://img/kept") == null ? 1 : 0;
		}
		pool.shutdown();
		assertEquals(0, misses);
	}

	@Test
	public void wideImageKeepsItsShapeWhenScaledDown() {
		// 200x50 fitted into 100x100 scales by the smaller factor, 0.5, giving 100x25.
		Bitmap r = ImageCache.resize(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888), 100, 100, false);
		assertEquals("100x25", r.getWidth() + "x" + r.getHeight());
	}

	@Test
	public void pageThatIsNoImageIsReportedAsFailed() {
		// Makes the shadow decoder reject bytes that are not an image, so an HTML page fails to
		// decode as it would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String url = server.baseUrl() + "page/fall-preview.html";
		String[] result = { null };
		ImageCacheHolder.getInstanceByDBType(0).loadImage(url, new ImageCache.ImageCacheCallback() {
			public void imageLoadStarted(String u) {
			}

			public void imageLoadFailed(String u, int errorCode) {
				result[0] = "failed " + errorCode;
			}

			public void imageLoadCompleted(String u, Bitmap bitmap) {
				result[0] = "completed " + bitmap;
			}

			public void imageLoadCancelled(String u) {
			}
		}, -1, -1);
		// loadImage reports asynchronously, so the test polls until one of the callbacks has set
		// the result.
		waitFor("the load's result", () -> result[0] != null);
		assertEquals("failed " + ImageCache.FILE_READ_ERROR_CODE, result[0]);
	}

	/** Adds 4 x 50000 distinct urls from 4 threads started together and returns them. */
	private static List<String> inThreads(Add add) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// The barrier holds all four threads until each is ready, so their adds overlap instead of
		// running one after another.
		CyclicBarrier start = new CyclicBarrier(4);
		List<Future<?>> done = new ArrayList<Future<?>>();
		List<String> urls = new ArrayList<String>();
		for (int t = 0; t < 4; t++) {
			int thread = t;
			done.add(pool.submit(() -> {
				start.await();
				for (int i = 0; i < 50000; i++)
					add.add("http://img/" + thread + "/" + i);
				return null;
			}));
			// Builds the same urls the worker adds, on the calling thread, so the list needs no
			// locking.
			for (int i = 0; i < 50000; i++)
				urls.add("http://img/" + t + "/" + i);
		}
		for (Future<?> f : done)
			f.get();
		pool.shutdown();
		return urls;
	}
}
