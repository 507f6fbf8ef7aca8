/*
 * Fetches EPG sections over HTTP, parses them and caches them in memory through weak references,
 * in an optional strong map, and as gzip-compressed serialized files in the app cache directory.
 * fetchSection builds the URI, checks status and content type, runs the upgrade check, then
 * updateForResponse replaces the index and alias table when the last-epg tag changes and hands the
 * sections to a background thread running this class's run method, which writes them to disk one
 * at a time. getSection reads back in order: weak map, strong map, disk file, then the pending
 * write queue. The static SECTION_FILE_LOCK guards disk access and the queue, while the instance
 * monitor guards the maps and the index.
 */
package rhythm.android.epg;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

import rhythm.android.app.RhythmApplication;

/*
 * EPG cache that keeps instantiated Elements in memory through weak references and
 * maintains a disk cache of serialized sections. Fetches are sync (use in background thread),
 * but updates to cached state (Element instances) are synchronized.
 * 
 * Warning: modification to Elements in one instance will propagate to other instances. So, for
 * example, if you update the pubdate of an Element, all internal structures holding that element
 * will see the new value.
 */

public class EpgCache implements Runnable {
    /**
     * Index element from the last response that replaced it; null before the first fetch and after
     * clearOnMemoryCache, in which case the alias and root-id getters return null.
     */
    protected Element mIndex;
    protected final HttpClient mClient;
    protected final String mBaseUri;
    protected final BasicHeader mAcceptEncodingHdr;
    protected BasicHeader mUaHeader, mXrnmdHeader;
    /**
     * Values are raw section elements keyed by the requested id; a null key is used for the root
     * fetch, and entries whose referent was collected are removed on lookup.
     */
    private final Map<String, WeakReference<Element>> mSections; // in memory cache
    /**
     * Only filled when PARSE_FLAG_HOLD_SECTIONS_IN_MEMORY is set; unlike mSections, values are
     * already wrapped in an "epg" element together with the index.
     */
    private final Map<String, Element> mHardSections;
    /**
     * Maps alias to section id; rebuilt from the index each time the index is replaced, so a later
     * duplicate alias overwrites an earlier one.
     */
    private final Map<String, String> mAliases;
    /**
     * Sections waiting to be written to disk, consumed from the head by run; guarded by
     * SECTION_FILE_LOCK.
     */
    private final Vector<Element> mSerializingList;
    protected final String mIdParamString;
    /**
     * Stores the tag under the header name "x-rhythm-epg"; only its value is read back, by
     * getLastEpgTag.
     */
    protected Header mLastEpgHeader;
    protected final File cacheDir;
    protected final int mParsingFlags;
    private Context ctx;
    // Sections with alias 'androidupgrade-<version>' announce an application upgrade
    private static final String PREFIX_UPGRADE = "androidupgrade-";
    /**
     * A section name equal to this, ignoring case, marks the announced upgrade as forced.
     */
    private static final String FORCED_UPGRADE = "forced";

    /**
     * Where both are set, globalListener takes precedence over listenerFactory in getSection and
     * fetchSection.
     */
    private ParsedXmlResponse.ParseListener globalListener;
    private ParsedXmlResponse.ParseListenerFactory listenerFactory;

    public void setParseListener(ParsedXmlResponse.ParseListener l) {
        globalListener = l;
    }

    public void setParseListenerFactory(ParsedXmlResponse.ParseListenerFactory f) {
        listenerFactory = f;
    }

    private static final String SECTION_CACHE_DIR_NAME = "sections", LOGCLASS = EpgCache.class
            .getName();
    /**
     * Static, so every EpgCache instance in the process shares one lock for file I/O and queue
     * access.
     */
    private static final Object SECTION_FILE_LOCK = new Object();
    public static final String LASTEPGHEADER = "x-rhythm-lastepg";
    /**
     * Bit flags: 2 appends "&recurse=true" to the URI when the section id is null; 4 keeps fetched
     * sections in mHardSections instead of writing them to disk.
     */
    public static final int PARSE_FLAG_RECURSE_TRUE_FOR_NULL_SECTION_ID = 2,
            PARSE_FLAG_HOLD_SECTIONS_IN_MEMORY = 4;

    /**
     * Pass in a httpclient with a custom URI handler if needed.
     * 
     * @param baseUri
     * @param c
     * @param pflags
     *            combination of the PARSE_FLAG_* values
     * @param cx
     */
    public EpgCache(String baseUri, HttpClient c, int pflags, Context cx, Properties p) {
        mClient = c;
        mBaseUri = baseUri;
        mAcceptEncodingHdr = new BasicHeader("Accept-Encoding", "gzip");
        try {
            // Property values are URL-encoded before being used as header values.
            mUaHeader = new BasicHeader("User-Agent", URLEncoder.encode(
                    p.getProperty("user-agent"), "UTF-8"));
            mXrnmdHeader = new BasicHeader("X-rnmd-ua", URLEncoder.encode(
                    p.getProperty("X-rnmd-ua"), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        mSections = new HashMap<String, WeakReference<Element>>();
        mHardSections = new HashMap<String, Element>();
        mAliases = new HashMap<String, String>();
        mSerializingList = new Vector<Element>();
        if (baseUri.indexOf('?') < 0)
            mIdParamString = "?id=";
        else
            mIdParamString = "&id=";
        mLastEpgHeader = null;
        ctx = cx;
        mParsingFlags = pflags;
        // Failure to create the directory is ignored; later writes then fail inside run, where
        // their exceptions are swallowed.
        cacheDir = new File(cx.getCacheDir(), SECTION_CACHE_DIR_NAME);
        try {
            if (!cacheDir.exists())
                cacheDir.mkdir();
        } catch (Exception e) {
        }
    }

    protected String makeSectionUri(String sectionId) {
        try {
            return sectionId == null ? ((mParsingFlags & PARSE_FLAG_RECURSE_TRUE_FOR_NULL_SECTION_ID) != 0 ? mBaseUri
                    + "&recurse=true"
                    : mBaseUri)
                    : mBaseUri + mIdParamString + URLEncoder.encode(sectionId, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Shouldn't happen
            throw new RuntimeException("Programming fault", ex);
        }
    }

    /**
     * Get a cached EPG section, wrapped in an epg element together with the index.
     * Looks in memory, then on disk, then in the list of sections waiting to be serialized.
     * 
     * @param sectionId
     * @return Element section with index, or null if the section isn't cached
     * */
    public synchronized Element getSection(String sectionId) {
        WeakReference<Element> el = mSections.get(sectionId);
        if (el != null) {
            Element epgEl = el.get();
            if (epgEl != null) {
                // A fresh wrapper is built on each call, but it holds the same cached section
                // instance, so changes to it are seen by every holder.
                Element epg = new Element("epg");
                epg.mElements.add(epgEl);
                epg.mElements.add(mIndex);
                if (globalListener != null) {
                    globalListener.onParseNotNeeded();
                } else if (listenerFactory != null) {
                    listenerFactory.onParseNotNeeded(sectionId);
                }
                return epg;
            }
            // Weak ref got GC'd, remove it and try to read from disk
            mSections.remove(sectionId);
        }
        // Strong entries are already wrapped and are returned as they are, without notifying any
        // listener.
        Element e = mHardSections.get(sectionId);
        if (e == null) {
            e = readSectionFromFileCacheOrSerializationList(sectionId);
            if (e != null) {
                if (globalListener != null) {
                    globalListener.onParseNotNeeded();
                } else if (listenerFactory != null) {
                    listenerFactory.onParseNotNeeded(sectionId);
                }
            }
        }
        return e;
    }

    /**
     * Returns null for a null id or on any read failure; a section found on disk or in the queue
     * is also registered in mSections as a weak reference.
     */
    private Element readSectionFromFileCacheOrSerializationList(String sectionId) {
        Element epg = null;
        try {
            synchronized (SECTION_FILE_LOCK) {
                if (sectionId == null)
                    return null;

                // An id that resolves outside cacheDir yields null here and skips the file read,
                // falling through to the queue search.
                File sectionFile = resolveSectionFile(sectionId);
                if (sectionFile != null && sectionFile.exists()) {
                    FileInputStream fis = null;
                    GZIPInputStream gis = null;
                    DataInputStream is = null;
                    try {
                        fis = new FileInputStream(sectionFile);
                        gis = new GZIPInputStream(fis);
                        is = new DataInputStream(new RhythmSmallFileInputStream(gis));
                        Element section = new Element(is);
                        WeakReference<Element> sectionRef = new WeakReference<Element>(section);
                        epg = new Element("epg");
                        epg.mElements.add(section);
                        epg.mElements.add(mIndex);
                        mSections.put(sectionId, sectionRef);
                    } catch (Exception e) {
                        e.printStackTrace();
                        epg = null;
                    } finally {
                        try {
                            // Each stream is closed in its own try so that a null stream, left
                            // when an earlier constructor threw, or a failing close does not skip
                            // the others.
                            is.close();
                        } catch (Exception e) {
                        }
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                        try {
                            gis.close();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // No file yet: the section may still be queued for writing; ids are compared
                    // ignoring case.
                    for (int i = 0; i < mSerializingList.size(); i++) {
                        Element e = mSerializingList.elementAt(i);
                        if (e.getId().equalsIgnoreCase(sectionId)) {
                            WeakReference<Element> sectionRef = new WeakReference<Element>(e);
                            epg = new Element("epg");
                            epg.mElements.add(e);
                            epg.mElements.add(mIndex);
                            mSections.put(sectionId, sectionRef);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }

    // Returns the cache file for a section, or null if the id would resolve outside cacheDir
    private File resolveSectionFile(String sectionId) throws IOException {
        // Example: cacheDir "/c/sections" and id "../x" canonicalize to "/c/x", which lacks the
        // prefix "/c/sections/", so null is returned; the appended separator also keeps a sibling
        // such as "/c/sections2" from matching.
        File f = new File(cacheDir, sectionId);
        String base = cacheDir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base))
            return null;
        return f;
    }

    public synchronized String getIdForAlias(String alias) {
        return mIndex == null ? null : mAliases.get(alias);
    }

    public synchronized String getRootSectionId() {
        return mIndex == null ? null : mIndex.getAttributes().get("id");
    }

    /**
     * Deletes only the files; in-memory state is untouched, and a failing delete is logged and the
     * loop continues.
     */
    public synchronized void clearOnFileCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    files[i].delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clearing the queue ends the writer thread's loop at its next emptiness check, so queued
     * sections are not written; clearing mIndex makes the next fetch replace the index.
     * mHardSections and mAliases are left as they are.
     */
    public synchronized void clearOnMemoryCache() {
        mSections.clear();
        if (mSerializingList != null)
            mSerializingList.clear();
        mIndex = null;
    }

    /**
     * Stream over a fully buffered in-memory copy of its source, read completely at construction.
     */
    private class RhythmSmallFileInputStream extends InputStream {
        private byte[] buffer;
        private static final int READ_SIZE = 4096; // initial buffer size
        private int available;
        private int currentPosition;

        public RhythmSmallFileInputStream(InputStream src) throws IOException {
            buildBuffer(src);
            currentPosition = 0;
        }

        // Reads the whole source into memory, doubling the buffer whenever it fills up
        private void buildBuffer(InputStream src) throws IOException {
            // Example: a 10000-byte source fills 4096, grows to 8192, fills again, grows to 16384,
            // then reads end at 10000, so available is 10000.
            int currentBufferSize = READ_SIZE;
            buffer = new byte[currentBufferSize];
            int offset = 0;
            while (true) {
                int bread = src.read(buffer, offset, currentBufferSize - offset);
                if (bread == -1)
                    break;
                offset += bread;
                // Growing as soon as the buffer is full keeps the requested length above zero; a
                // zero-length read returns 0 rather than -1 and the loop would never end.
                if (offset == currentBufferSize) {
                    byte[] newBuffer = new byte[currentBufferSize * 2];
                    System.arraycopy(buffer, 0, newBuffer, 0, currentBufferSize);
                    buffer = newBuffer;
                    currentBufferSize *= 2;
                }

            }
            available = offset;
        }

        /**
         * The caller closes the underlying streams itself.
         */
        @Override
        public void close() throws IOException {
            // do nothing for now
        }

        @Override
        public int read() throws IOException {
            if (currentPosition >= available)
                return -1;
            return buffer[currentPosition++] & 0xFF;
        }

        @Override
        public int available() throws IOException {
            // Reports the total buffered length fixed at construction.
            return available;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 only when no bytes remain; otherwise the number copied, which can be less
            // than length, or 0 when length is 0.
            int ret = -1;
            if (currentPosition < available) {
                ret = 0;
                // copy up to length bytes starting at offset
                for (int b = offset; b < offset + length && currentPosition < available; b++) {
                    buffer[b] = this.buffer[currentPosition++];
                    ret++;
                }
            }
            return ret;
        }
    }

    /**
     * Fetch an EPG from the server
     * 
     * @param sectionId
     * @param listener
     * @return
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public Element fetchSection(String sectionId,
            ParsedXmlResponse.ParseListener listener) throws IOException, SAXException, ParserConfigurationException {
        // Blocking network call; this method holds no lock itself, and cache state is changed only
        // inside the synchronized updateForResponse.
        HttpUriRequest req = new HttpGet(makeSectionUri(sectionId));
        req.addHeader(mAcceptEncodingHdr);
        req.addHeader(mUaHeader);
        req.addHeader(mXrnmdHeader);
        HttpResponse resp = mClient.execute(req);
        if (resp.getStatusLine().getStatusCode() != 200)
            throw new IOException("Bad HTTP status: " + resp.getStatusLine().getStatusCode());
        Header contentIsXmlHdr = resp.getFirstHeader("Content-Type");
        // The type must equal "application/xml" exactly, so a value carrying a charset parameter
        // is rejected.
        if (contentIsXmlHdr == null
                || !contentIsXmlHdr.getValue().equals("application/xml"))
            throw new IOException("Bad content type status: "
                    + (contentIsXmlHdr == null ? "" : contentIsXmlHdr));
        // An explicit listener wins; otherwise the global one, otherwise a new listener from the
        // factory for this section, otherwise none.
        if (listener == null) {
            if (globalListener != null) {
                listener = globalListener;
            } else if (listenerFactory != null) {
                listener = listenerFactory.getNewListener(sectionId);
            }        
        }
        ParsedXmlResponse parsedEpg = new ParsedXmlResponse(resp, mParsingFlags, listener);
        // The upgrade check runs before the cache is updated and cannot make the fetch fail.
        checkForUpdateSection(parsedEpg);
        return updateForResponse(parsedEpg, sectionId, mParsingFlags);
    }

    public synchronized String getLastEpgTag() {
        return mLastEpgHeader != null ? mLastEpgHeader.getValue() : null;
    }

    /**
     * Handles only the first section whose alias has the upgrade prefix: alias
     * "androidupgrade-2.1" gives version "2.1", name "Forced" sets forced, and the body of the
     * first "description" child becomes the text; every exception is swallowed.
     */
    private void checkForUpdateSection(ParsedXmlResponse response) {
        try {
            boolean forcedUpdate;
            ArrayList<Element> contents = response.mSectionContent;
            for (int i = 0; i < contents.size(); i++) {
                String sAlias = contents.get(i).getStringAttribute("alias");
                if (sAlias != null && sAlias.startsWith(PREFIX_UPGRADE)) {
                    String version = sAlias.substring(PREFIX_UPGRADE.length());
                    String sName = contents.get(i).getStringAttribute("name");
                    forcedUpdate = sName != null && sName.equalsIgnoreCase(FORCED_UPGRADE);

                    // Get description of upgrade section
                    String description = "";
                    for (int j = 0; j < contents.get(i).mElements.size(); j++) {
                        Element sDesc = contents.get(i).mElements.get(j);
                        if (sDesc.mName.equalsIgnoreCase("description")) {
                            description = sDesc.mBody;
                            break;
                        }
                    }

                    ((RhythmApplication) ctx.getApplicationContext()).handleUpgrade(version,
                            description, forcedUpdate);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized Element getIndex() {
        return mIndex;
    }

    /**
     * The index is replaced when none is held, no tag is stored, or the response tag differs;
     * stored "A" with response "B" replaces it, while a null response tag with stored "A" keeps
     * it. Replacement without an index in the response throws.
     */
    private synchronized Element updateForResponse(ParsedXmlResponse r, String id, int flags)
            throws IOException {
        boolean updateIndex = false;
        if (mIndex == null)
            updateIndex = true;
        if (mLastEpgHeader == null)
            updateIndex = true;
        else {
            if (r.getLastEpgTag() != null && !r.getLastEpgTag().equals(getLastEpgTag()))
                updateIndex = true;
        }
        if (updateIndex && r.getIndex() == null)
            throw new IOException("Missing index, last tag " + mLastEpgHeader);
        if (updateIndex) {
            String tag = r.getLastEpgTag();
            mIndex = r.getIndex();
            // A null tag clears the stored header, so the next response replaces the index again.
            if (tag == null)
                mLastEpgHeader = null;
            else
                mLastEpgHeader = new BasicHeader("x-rhythm-epg", tag);
            // A new index invalidates the weak cache and the aliases; the strong map and disk
            // files are kept.
            mSections.clear();
            mAliases.clear();
            SectionWalker w = new SectionWalker(mIndex);
            while (w.hasNext()) {
                Element el = w.next();
                String sid = el.getAttributes().get("id");
                String alias = el.getAttributes().get("alias");
                // Empty or missing aliases are not recorded.
                if (alias != null && !alias.equals(""))
                    mAliases.put(alias, sid);
            }
        }

        // The first section is treated as the requested one; an empty list makes get(0) throw.
        ArrayList<Element> sections = r.mSectionContent;
        if ((mParsingFlags & PARSE_FLAG_HOLD_SECTIONS_IN_MEMORY) == 0) {
            startSerialization(sections);
            // Only the first section goes into the weak map, under the requested id; the others
            // are reachable through the queue or, once written, on disk.
            WeakReference<Element> sectionRef = new WeakReference<Element>(sections.get(0));

            if (id == null) {
                mSections.put(null, sectionRef);
            } else {
                mSections.put(id, sectionRef);
            }
        } else {
            // The strong map is replaced on every fetch and keyed by each section's own id, not by
            // the requested id.
            mHardSections.clear();
            for (int i = 0; i < sections.size(); i++) {
                Element e = sections.get(i);
                Element epg = new Element("epg");
                epg.mElements.add(e);
                epg.mElements.add(mIndex);
                mHardSections.put(e.getId(), epg);
            }
        }

        // The returned wrapper holds the first section and the current index.
        Element epg = new Element(r.mEpg);
        epg.mElements.add(sections.get(0));
        epg.mElements.add(mIndex);
        return epg;
    }

    /**
     * Selects only elements named "section"; used to collect aliases from the index.
     */
    private static class SectionWalker extends ElementWalker {
        public SectionWalker(Element root) {
            super(root);
        }

        @Override
        protected boolean includeElement(Element e) {
            return e.getElementName().equals("section");
        }
    }

    /**
     * Replaces the queue with this response's sections and starts a new writer thread; an earlier
     * writer still running shares the same queue and keeps draining it.
     */
    @SuppressWarnings("unchecked")
    private void startSerialization(ArrayList<Element> sections) {
        // add all elements to the serializing list
        try {
            synchronized (SECTION_FILE_LOCK) {
                mSerializingList.clear();
                for (int i = 0; i < sections.size(); i++) {
                    mSerializingList.add(sections.get(i));
                }
                serializationThread = new Thread(this);
                serializationThread.start();
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * The most recently started writer; finishSerialization compares against it.
     */
    private Thread serializationThread;

    /**
     * Only the most recently started thread resets the queue and this reference when it finishes.
     */
    private void finishSerialization() {
        synchronized (SECTION_FILE_LOCK) {
            // a newer fetch has queued its sections for its own thread
            if (serializationThread != Thread.currentThread())
                return;
            mSerializingList.clear();
            serializationThread = null;
        }
    }

    /**
     * Writes the queue head, removes it and sleeps 500 ms between items; the lock is released
     * during the sleep so readers can get through.
     */
    @Override
    public void run() {
        while (!mSerializingList.isEmpty()) {
            try {
                synchronized (SECTION_FILE_LOCK) {               
	            	final Element s = mSerializingList
	            			.get(0);
	            	final String sectionId = s.getId();
	            	File f = null;
	
	            	FileOutputStream fos = null;
	            	GZIPOutputStream gos = null;
	            	DataOutputStream os = null;
	            	try {
	            		// An id that resolves outside cacheDir throws here and is caught below, so
	            		// no file is written.
	            		f = resolveSectionFile(sectionId);
	            		if (f == null)
	            			throw new IOException("Invalid section id: " + sectionId);
	            		// An existing file is replaced, so the newest fetched version wins.
	            		if (f.exists())
	            			f.delete();
	            		f.createNewFile();
	            		fos = new FileOutputStream(f);
	            		gos = new GZIPOutputStream(fos);
	            		os = new DataOutputStream(gos);
	            		s.writeSerialized(os);
	            		// Closing os in the finally block also closes the gzip stream, which
	            		// writes the gzip trailer; readers need the lock, so they never see a
	            		// half-written file.
	            		fos.flush();
	            	} catch (Exception e) {
	            	} finally {
	            		try {
	            			os.close();
	            		} catch (Exception e) {
	            		}
	
	            		try {
	            			fos.close();
	            		} catch (Exception e) {
	            		}
	            		try {
	            			gos.close();
	            		} catch (Exception e) {
	            		}
	            	}
	
	            	// Removed even when the write failed, so a failing section is not retried.
	            	mSerializingList.remove(0);
                }
                
            	// sleep a bit and allow the system to do its thing
            	Thread.sleep(500); // 0.5sec
            } catch (Exception e) {
                // An interrupt during the sleep is also caught here, and the loop carries on.
                continue;
            }
        }

        // Runs once the queue is empty.
        finishSerialization();
    }
}
