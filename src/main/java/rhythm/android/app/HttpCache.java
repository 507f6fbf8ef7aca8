/*
 * Caches HTTP responses in memory, keyed by request URI, holding each buffered RawResponse behind
 * a SoftReference inside a WeightedLruMap weighted by body size. store buffers a response, records
 * it and returns a response rebuilt from the buffered copy, while get rebuilds a fresh response on
 * every hit. All instance methods are synchronized on the cache, so one instance can be shared
 * between threads. isCacheable is the static test for which request and response pairs qualify.
 */
package rhythm.android.app;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import rhythm.android.epg.RawResponse;
import rhythm.android.epg.WeightedLruMap;

public class HttpCache {

	public HttpCache(int maxCacheSize, int maxResponseSize) {
		mCache = new WeightedLruMap<Object, SoftReference<RawResponse>>(maxCacheSize, maxResponseSize);
	}

	public synchronized HttpResponse get(HttpRequest key) {
		RawResponse resp = getRaw(key);
		return (resp == null ? null : resp.makeHttpResponse());
	}

	public synchronized RawResponse getRaw(HttpRequest req) {

		WeightedLruMap.Record<SoftReference<RawResponse>> r = mCache.get(requestKey(req));

		// A missing record or an empty reference gives null, and r.obj.get() can also give null
		// once the garbage collector has cleared the soft reference, so a stored entry may still
		// miss.
		if (r == null || r.obj == null)
			return null;

		return r.obj.get();
	}

	public synchronized HttpResponse store(HttpRequest req, HttpResponse resp) throws IOException {
		RawResponse raw = new RawResponse(resp);
		WeightedLruMap.Record<SoftReference<RawResponse>> rec = new WeightedLruMap.Record<SoftReference<RawResponse>>(
				new SoftReference<RawResponse>(raw),
				raw.getBytes().length+1);
		mCache.put(requestKey(req), rec);
		return raw.makeHttpResponse();
	}

	public synchronized RawResponse remove(HttpRequest req) {
		// Read before removing so the removed response can be returned; this is null if the entry
		// was absent or already cleared.
		RawResponse resp = getRaw(req);
		mCache.remove(requestKey(req));
		return resp;
	}

	public synchronized void clear() {
		mCache.clear();
	}

	public synchronized int getTotalBytes() {
		return mCache.getCurrentWeight();
	}

	public synchronized int getMaxBytes() {
		return mCache.getMaxTotalWeight();
	}

	public synchronized int getMaxResponseBytes() {
		return mCache.getMaxSingleWeight();
	}

	public synchronized int count() {
		return mCache.size();
	}

	private final WeightedLruMap<Object, SoftReference<RawResponse>> mCache;

	/**
	 * Only the URI forms the key, so requests with the same URI but different methods or headers
	 * share one entry.
	 */
	public static Object requestKey(HttpRequest req) {
		return req.getRequestLine().getUri();
	}

	/**
	 * Only GET requests with status 200 qualify, URIs containing "getAds" are excluded, and a
	 * Cache-Control value containing no-cache or no-store anywhere blocks caching; with no
	 * Cache-Control header the response is cacheable.
	 */
	public static boolean isCacheable(HttpRequest req, HttpResponse resp) {
		if (!req.getRequestLine().getMethod().equals("GET"))
			return false;
		if (resp.getStatusLine().getStatusCode() != 200)
			return false;
		if (req.getRequestLine().getUri().contains("getAds"))
			return false;
		Header f = resp.getFirstHeader("Cache-Control");
		if (f == null)
			return true;
		return !(f.getValue().contains("no-cache") || f.getValue().contains("no-store"));
	}

}
