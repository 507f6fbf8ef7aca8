package rhythm.android.epg;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Holds a whole response in memory, decompressed, so it can be rebuilt later with
 * makeHttpResponse.
 */
public class RawResponse {
	
	public static final int BUFSIZE = 8000;

	private final byte[] mBytes;
	private final StatusLine mStatusLine;
	private final Header[] mHeaders;
	private final boolean mWasGzipped;
	
	public RawResponse (HttpResponse response) throws IOException  {
		mStatusLine = response.getStatusLine();

		HttpEntity entity = response.getEntity();
		if (entity == null) {
			// Without an entity the headers stay untouched and no Content-Length is set.
			mBytes = new byte[0];
			mHeaders = response.getAllHeaders();
			mWasGzipped = false;
			return;
		}

		try {
			InputStream in = entity.getContent();
			Header encoding = entity.getContentEncoding();
			if (encoding != null && encoding.getValue().equals("gzip")) {
				in = new GZIPInputStream(in);
				mWasGzipped = true;
				
				// The stored bytes are already decompressed, so the
				// 'Content-Encoding' header no longer applies.
				
				response.removeHeaders("Content-Encoding");
			} else {
				mWasGzipped = false;
			}
			ByteArrayBuffer data = new ByteArrayBuffer(BUFSIZE);
			// A first read of -1 means an empty body and leaves the length at 0. Otherwise reading
			// goes on until end of stream.
			int n = in.read(data.buffer(), 0, data.capacity());
			if (n >= 0) {
				data.setLength(n);
				byte[] buf = new byte[BUFSIZE];
				int count = in.read(buf, 0, buf.length);
				while (count > 0) {
					data.append(buf,  0,  count);
					count = in.read(buf, 0, buf.length);
				}
			}
			mBytes = data.toByteArray();
			
			// The content may have been decompressed, so the
			// original content length no longer matches.  In any
			// case we just read it all into memory, so change
			// its length so output headers match what we
			// have to send.

			response.setHeader("Content-Length", Integer.toString(mBytes.length));
			// Taken after the header edits, so a gzipped response is stored with the new length
			// and without Content-Encoding.
			mHeaders = response.getAllHeaders();
		} finally {
			entity.consumeContent();
		}
	}

	public HttpResponse makeHttpResponse () {
		// Each call builds a new response over the same byte array and header array.
		HttpResponse result = new BasicHttpResponse(mStatusLine);
		result.setHeaders(mHeaders);
		result.setEntity(new ByteArrayEntity(mBytes));
		return result;
	}
	
	public byte[] getBytes () {
		// Returns the internal array itself.
		return mBytes;
	}
	
	public int getStatusCode() {
		return mStatusLine.getStatusCode();
	}
	
	public boolean wasGzipped() {
		return mWasGzipped;
	}
	
	public Header[] getHeaders() {
		return mHeaders;
	}
}
