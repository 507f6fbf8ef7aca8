package rhythm.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.SAXException;

import rhythm.android.epg.Element;
import rhythm.android.epg.EpgCache;
import rhythm.android.epg.ParsedXmlResponse;
import rhythm.android.epg.ParsedXmlResponse.ParseListener;
import rhythm.android.epg.ParsedXmlResponse.ParseListenerFactory;
import rhythm.android.util.HelperFunctions;

public class Server {
  private final String LOGCLASS = "rhythm.android.Server";
  
  /**
   * Shared preference file name passed in from consuming client
   */
  public static final String PROP_SHARED_PREF_FILE_NAME = "PROP_SHARED_FILE";
  
  /**
   * HTTP header holding the user. 
   */
  protected final BasicHeader mUserHeader;
  public static final String HDR_USER = "user";
  
  /**
   * HTTP api response headers where there is a geo/fail 
   */
  public static final String ATTRIBUTE_GEO_FAIL_MSG = "geofailmsg"; //In Shared Preferences   
  public static final String GEO_FAILURE_INTENT_ACTION = "qualara.action.geofail";
  public static final String GEO_FAILURE_CONTENT_TYPE = "geo/fail";
  public static final String DEFAULT_EMAIL_FOR_FEEDBACK_BODY = "<not entered>";
  
  /**
   * HTTP api response headers where there is a geo/fail 
   */
  public static final String PREF_GEO_FAIL_MSG = "geofailmsg"; //In Shared Preferences   
  
  /**
   * URL-encoded carrier string passed in as a property. Used for
   * most requests.
   */
  protected final String mCarrier;
  
  /**
   * URL-encoded app id string passed in as a property, or null. Used for
   * most requests.
   */
  protected final String mAppID;
  
  /**
   * HTTP header holding content type for outgoing requests
   */
  protected final BasicHeader mXmlContentHeader;

  /**
   * HTTP header holding compression for incoming responses
   */
  protected final BasicHeader mAcceptEncodingHdr;

  /** Cache-Control: no-transform header **/
  protected final BasicHeader mNoTransformHeader;

  /**
   * HTTP header holding user-agent
   */
  public static BasicHeader mUaHeader;

    public static BasicHeader mXrnmdHeader;
  
  /**
   * User identifier for syncing bookmarks.
   * Settable via passed in Properties.
   */
  protected final String mUserID;

  /**
   * The clientName for feedback bodies and the like.
   */
  protected final String mClientName;

  /**
   * Device Model
   */
  protected final String mDeviceModel;

  /**
   * Operating System for feedback bodies and the like.
   */
  protected final String mOsVersion;
  
  /**
   * The services base URI from which to build all service requests. Should
   * be no other path elements.
   */
  protected String mBaseUri;
  
  /**
   * HTTP Client
   */
  protected final HttpClient mHttpClient;
  
  /**
   * HTTP response cache
   */
  protected final HttpCache mCache;
  
  /**
   * Executor processing all server requests.
   */
  protected final ThreadPoolExecutor mThreadPool;
  
  /**
   * Current media content.
   */
  protected final EpgCache mEpgCache;
  
  /**
   * Parsing flags
   */
  private int mParsingFlags;
  
  /**
   * String that is base of getting video Ads
   */
  private String mBaseVideoUri;
  
  /**
   * Client context
   */
  private Context appContext;
  
  /**
   * Preference file for the geo-failure message. When it is null, geo failures are neither stored
   * nor broadcast, but they are still reported as MSG_ERROR.
   */
  private final String mSharedPrefFileName;
  

  /** Various request path component operators */
  public static final String URL_PATH_VIDEO = "getAds";
  public static final String URL_PATH_VIDEO_ACK = "adServed";
  public static final String URL_PATH_EPG = "vsnaxepg/epgxml.do";
  public static final String URL_PATH_RSS = "vsnaxepg/iphonerss.do";
  public static final String URL_PATH_SEARCH = "vsnaxepg/iphonesearch.do";
  public static final String URL_PATH_RATING = "vsnaxepg/postrating";
  public static final String URL_PATH_PPL_GET = "vsnaxepg/playlist.do";
  public static final String URL_PATH_PPL_ADD = "vsnaxepg/ppladd";
  public static final String URL_PATH_PPL_SYNC = "vsnaxepg/pplsync";
  public static final String URL_PATH_ACTIVITY_LOG = "asyncContent/a";
  public static final String URL_PATH_FEEDBACK = "vsnaxepg/feedback.do";
  public static final String URL_PATH_AD_ACK = "adClicked";
  
  public final String URL_PATH_COPYRIGHT;
  public final String URL_PATH_PRIVACY;
  public final String URL_PATH_TERMS;
  
  /**
   * Built-in properties for thread activity and cache sizes
   */
  public static final String PROP_THREAD_MAX_QUEUE = "thread-max-queue";
  public static final String PROP_THREAD_MAX_SIZE = "thread-max";
  public static final String PROP_THREAD_CORE_SIZE = "thread-core";
  public static final String PROP_THREAD_KEEPALIVE = "thread-keepalive";
  public static final String PROP_HTTP_CACHE_SIZE = "http-cache-size";
  public static final String PROP_HTTP_CACHE_ENTRY_SIZE = "http-cache-entry-size";
  public static final String PROP_SERVER_BASEURI = "base-uri";
  public static final String PROP_CLIENT_NAME = "client-name";
  public static final String PROP_CARRIER = "carrier";
  public static final String PROP_APPID = "app-id";
  public static final String PROP_DEVICE_MODEL = "device-model";
  public static final String PROP_OS_VERSION = "os-version"; 
  public static final String PROP_USERAGENT = "user-agent";
    public static final String PROP_RNMD = "X-rnmd-ua";
    public static final String PROP_RNMD_VIDEO = "X-rnmd-ua-video";
  public static final String PROP_HTTP_TIMEOUT = "http-timeout";
  public static final String PROP_USERID = "user";
  public static final String PROP_PARSING_FLAGS = "parsing-flags";
  
  /**
   * Messages sent by non-main threads indicating processing outcomes
   */
  public static final int MSG_ERROR = 2;
  public static final int MSG_HTTP = 3;
  public static final int MSG_XML = 4;
  public static final int MSG_BITMAP = 5;
  public static final int MSG_SECTION_OK = 1;
  public static final int MSG_STARTED = 6;

  /**
   * Creates a server.
   * @param props Properties for threads, cache, base uri, user, carrier, app id and headers.
   */
  public Server(Properties props, HttpClient client, Context appCtx) {
    appContext = appCtx;
    mSharedPrefFileName = props.getProperty(PROP_SHARED_PREF_FILE_NAME);

    String temp;
    int executorQueue;
    int coreThreads;
    int maxThreads;
    int keepAliveSecs;
    
    // Thread settings are optional and fall back to queue 50, core 1, max 3 and a 1 second
    // keep-alive. A value that is present but not an integer makes the constructor throw
    // NumberFormatException.
    temp = props.getProperty(PROP_THREAD_MAX_QUEUE);
    if (temp == null) {
      executorQueue = 50;
    } else {
      executorQueue = Integer.parseInt(temp);
    }
    
    temp = props.getProperty(PROP_THREAD_CORE_SIZE);
    if (temp == null) {
      coreThreads = 1;
    } else {
      coreThreads = Integer.parseInt(temp);
    }

    temp = props.getProperty(PROP_THREAD_MAX_SIZE);
    if (temp == null) {
      maxThreads = 3;
    } else {
      maxThreads = Integer.parseInt(temp);
    }
    
    temp = props.getProperty(PROP_THREAD_KEEPALIVE);
    if (temp == null) {
      keepAliveSecs = 1;
    } else {
      keepAliveSecs = Integer.parseInt(temp);
    }

    mUserID = props.getProperty(PROP_USERID);
    System.out.println("mUserID" + mUserID);
    mClientName = props.getProperty(PROP_CLIENT_NAME); // version code
    mOsVersion = android.os.Build.VERSION.RELEASE;
    mDeviceModel = props.getProperty(PROP_DEVICE_MODEL);

    // parsing flags
    String parsingFlags = props.getProperty(PROP_PARSING_FLAGS, "0");
    // Unlike the thread settings, a malformed parsing-flags value is ignored and 0 is used.
    mParsingFlags = 0;
    try {
      mParsingFlags = Integer.parseInt(parsingFlags);
    } catch (Exception e) {
      // we just accept the default value
    }

    // The queue is bounded, so the pool grows past coreThreads only while the queue is full. Once
    // threads and queue are both full, execute throws RejectedExecutionException, and each request
    // method turns that into a null return. With the defaults, at most 3 requests run and 50 wait.
    BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(executorQueue);
    mThreadPool = new ThreadPoolExecutor(coreThreads, maxThreads, keepAliveSecs, 
        TimeUnit.SECONDS, queue);
    
    // Both cache sizes are required. A missing property reaches parseInt as null, and the
    // constructor throws NumberFormatException.
    mCache = new HttpCache(Integer.parseInt(props.getProperty(PROP_HTTP_CACHE_SIZE)), 
        Integer.parseInt(props.getProperty(PROP_HTTP_CACHE_ENTRY_SIZE)));
    
    String baseUri = props.getProperty(PROP_SERVER_BASEURI);
    if (!baseUri.endsWith("/")) { baseUri = baseUri + "/"; }
    // serverPath starts equal to mBaseUri. It is public and is not read anywhere else in this
    // class.
    serverPath = baseUri;
    mBaseUri = baseUri;
    
    try {
      // user, user-agent, X-rnmd-ua, X-rnmd-ua-video and carrier are required, because
      // URLEncoder.encode throws NullPointerException on a null string. The values are stored
      // URL-encoded and later pasted into query strings without further encoding.
      mUserHeader = new BasicHeader(HDR_USER, URLEncoder.encode(props.getProperty(PROP_USERID), "UTF-8"));
      // mUaHeader and mXrnmdHeader are static. Every Server instance shares them, and the last
      // constructor to run decides their values.
      this.mUaHeader = new BasicHeader("User-Agent", URLEncoder.encode(props.getProperty(PROP_USERAGENT), "UTF-8")); // may throw, fine
      this.mXrnmdHeader = new BasicHeader(PROP_RNMD, URLEncoder.encode(props.getProperty(PROP_RNMD), "UTF-8")); // may throw, fine
      // The video header reuses the X-rnmd-ua name with the video value. When a request already
      // carries it, the interceptor sees that name and does not add the default X-rnmd-ua.
      this.mXrnmdVideoHeader = new BasicHeader(PROP_RNMD, URLEncoder.encode(props.getProperty(PROP_RNMD_VIDEO), "UTF-8"));
      mCarrier = URLEncoder.encode(props.getProperty(PROP_CARRIER), "UTF-8"); // may throw, fine
      
      // app-id is the only optional identity property. When it is absent, mAppID stays null and
      // getAppID falls back to the carrier.
      String tempDeviceID = props.getProperty(PROP_APPID);
      if (tempDeviceID != null) {
        mAppID = URLEncoder.encode(tempDeviceID, "UTF-8");
      } else {
        mAppID = null;
      }
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is always supported by the Java platform, so this branch is not expected to run.
      // Rethrowing keeps every final field definitely assigned on the normal path.
      Log.e("rhythm.android.Server", "Ooops - URL encoding fault");
      throw new RuntimeException("URL encoding fault", ex);
    }
    
    mAcceptEncodingHdr = new BasicHeader("Accept-Encoding", "gzip");
    mXmlContentHeader = new BasicHeader("Content-Type", "application/xml");
    mNoTransformHeader =  new BasicHeader("Cache-Control", "no-transform");
    
    // A client passed in is used as is. The interceptor that adds the user, User-Agent, X-rnmd-ua
    // and no-transform headers is attached only to a client built by createHttpClient.
    if (client == null) {
      mHttpClient = createHttpClient(props);
    } else {
      mHttpClient = client;
    }
    
    // setup epg cache
    String epgUri = mBaseUri + URL_PATH_EPG + "?carrier=" + mCarrier + "&v=2";
    
    // appId is added only when one was actually given, e.g.
    // "<base>vsnaxepg/epgxml.do?carrier=c1&v=2&appId=a1".
    if (this.getRealAppID() != null) {
      epgUri += "&appId=" + this.getRealAppID();
    }
    
    // internal epg cache. Parsed out of raw epg document
    mEpgCache = new EpgCache(epgUri, mHttpClient, mParsingFlags, appContext, props);
    
    // preload read of video Ad base
    StringBuilder baseVideoBuff = new StringBuilder();
    // The ad base URI is fixed here, and later requests only append to it, e.g.
    // "<base>getAds?user=u1&ack=no&appId=a1&cl=3". Here appId falls back to the carrier.
    baseVideoBuff.append(mBaseUri).append(URL_PATH_VIDEO);
    baseVideoBuff.append("?user=").append(mUserHeader.getValue());
    baseVideoBuff.append("&ack=no");
    baseVideoBuff.append("&appId=").append(this.getAppID());
    baseVideoBuff.append("&cl=3");
    mBaseVideoUri = baseVideoBuff.toString();

    // preload copyright, privacy and terms urls
    baseVideoBuff.setLength(0);
    baseVideoBuff.append(mBaseUri).append("vsnaxepg/hosted/").append(mCarrier).append("/copyright.html").append("?carrier=").append(mCarrier);
    URL_PATH_COPYRIGHT = baseVideoBuff.toString();
    
    baseVideoBuff.setLength(0);
    baseVideoBuff.append(mBaseUri).append("vsnaxepg/hosted/").append(mCarrier).append("/privacy.html").append("?carrier=").append(mCarrier);
    URL_PATH_PRIVACY = baseVideoBuff.toString();

    baseVideoBuff.setLength(0);
    baseVideoBuff.append(mBaseUri).append("vsnaxepg/hosted/").append(mCarrier).append("/terms.html").append("?appId=").append(this.getAppID());
    URL_PATH_TERMS = baseVideoBuff.toString();

  }
  
  /**
   * Creates a server with no client passed in.
   * @param props Properties for threads, cache, base uri, user, carrier, app id and headers.
   */
  public Server(Properties props, Context appCtx) {
    this(props, null, appCtx);
  }
  
  /**
   * Current user properties userId.
   */
  public String getUserID() {
    return mUserID;
  }

  /**
   * Current user properties device model 
   */
  public String getDevice() {
    return mDeviceModel;
  }
  
  public String serverPath;

  /**
   * Current user properties clientName 
   */
  public String getClientName() {
    return mClientName;
  }

  /**
   * Current client context
   */
  public Context getContext(){
	  return appContext;
  }
  
  /**
   * Current user properties carrier
   */
  public String getCarrier() {
    return mCarrier;
  }
  
  /**
   * Returns the app id actually passed in, or null if none was set
   * @return App id
   */
  public String getRealAppID() {
    return mAppID;
  }
  
  /**
   * Returns the app id actually passed in or defaults to the carrier
   * @return App id
   */
  public String getAppID() {
    return (mAppID == null) ? mCarrier : mAppID;
  }

  /**
   * Retrieve the User-Agent header in use.
   * @return The User-Agent header in use.
   */
  public BasicHeader getUserAgentHeader() { return mUaHeader; }

  /**
   * Retrieve the user header in use.
   * @return The user header in use.
   */
  public BasicHeader getUserHeader() { return mUserHeader; }

    protected final BasicHeader mXrnmdVideoHeader;

    /**
   * Returns the remaining capacity of the request queue
   * @return Number of requests that can still be queued
   */
  public int remainingCapacity() {
    // Counts free queue slots only. Idle or not-yet-started threads are not included, so 0 does
    // not by itself mean the next request is rejected.
    return mThreadPool.getQueue().remainingCapacity();
  }

  /**
   * Cancel a pending request. TODO: Awkward, passed Object, not a Runnable
   * @param cancelObject the object previously returned from a request.
   * @return True if canceled, False if not
   */
  public boolean cancelRequest(Object cancelObject) {
    // Removal succeeds only while the request is still waiting in the queue. A request that is
    // running or finished, or a token that is not a Runnable, gives false.
    if (cancelObject instanceof Runnable) {
      return mThreadPool.remove((Runnable) cancelObject);
    }
    
    return false;
  }

  /**
   * Creates a client. Used once in constructor.
   * @param props
   * @return
   */
  protected HttpClient createHttpClient(Properties props) {
    HttpParams params = new BasicHttpParams();
    String temp;
    int connectionTimeout;
    int socketTimeout;
    
    // http-timeout is in seconds and sets both the connect and the read timeout; "10" gives 10000
    // ms. Without it both are 5000 ms.
    temp = props.getProperty(PROP_HTTP_TIMEOUT);
    if (temp == null) {
      connectionTimeout = socketTimeout = 5000;
    } else {
      connectionTimeout = socketTimeout = Integer.parseInt(temp) * 1000;
    }
    HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
    HttpConnectionParams.setSoTimeout(params, socketTimeout);
    // With stale checking off, a pooled connection is reused without probing it first. A
    // connection the server has closed is only noticed when a request uses it.
    HttpConnectionParams.setStaleCheckingEnabled(params, false);
    
    Log.i("rhythm.android.Server", "Connection with no stale checking, timeouts = " + connectionTimeout);

    HttpClientParams.setAuthenticating(params, false);
    HttpClientParams.setRedirecting(params, true);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(
        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(
        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    
    // All pool threads share this one client, so it needs the thread-safe connection manager.
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

    AbstractHttpClient client = new DefaultHttpClient(cm, params);
    
    HttpRequestInterceptor ri = new HttpRequestInterceptor() {
      
      @Override
      public void process(final HttpRequest request, final HttpContext context) { 
        request.addHeader(mUserHeader);
        request.addHeader(mUaHeader);
            // Requests that set their own X-rnmd-ua, such as those carrying the video header, keep
            // it. Every other request gets the default one.
            if (!request.containsHeader(PROP_RNMD)) {
                request.addHeader(mXrnmdHeader);
            }
        request.addHeader(mNoTransformHeader);

      }
    };
    
    client.addRequestInterceptor(ri);
    
    return client;
  }
  
  /**
   * Requests a section of the EPG and returns an object to cancel the
   * operation. The section handler will receive a Message of type
   * Server.MSG_SECTION_OK with the root of the Element tree describing the
   * section in obj, or Server.MSG_ERROR in case of an error or unavailable tree.
   * @param sectionId The section Id to retrieve, null for index.
   * @param sectionHandler
   */
  public Object requestSection(String sectionId, Handler sectionHandler, 
      ParseListener listener) {
    // The queued runnable is returned as the cancel token. When the pool rejects the request, null
    // is returned and the handler gets no message at all.
    SectionRequestor ret = null;
    try {
      ret = new SectionRequestor(sectionId, sectionHandler, listener);
      mThreadPool.execute(ret);
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected section queue add for " + 
          sectionId + "ex = ", ex);
      ret = null;
    }
    
    return ret;
  }

  /**
   * Sets the ParseListener for all epgs. Should be done while the
   * epg is not parsing/refreshing. Not currently getting the value.
   * TODO: Should return the old value to do. 
   */
  public void setParseListener(ParseListener listener) {
    mEpgCache.setParseListener(listener);
  }
  
  /**
   * Sets the ParseListenerFactory for all epgs. Should be done while the
   * epg is not parsing/refreshing. Not currently getting the value.
   * TODO: Should return the old value to do. 
   */
  public void setParseListenerFactory(ParseListenerFactory factory) {
    mEpgCache.setParseListenerFactory(factory);
  }
  
  /**
   * Get a section bypassing network access using cached values.
   * If the section has not already been cached, returns immediately
   * with a null value.
   * 
   * @param sectionId The section id to retrieve or null for index (top)
   * @return The root element of the section's XML subtree or null if not found.
   */
  public Element getCachedSection(String sectionId) {
    return mEpgCache.getSection(sectionId);
  }
  /**
   * Returns the root element of the section's XML subtree or null
   * on failure. This generally uses a cached document. If no such
   * document has yet been reported, the call blocks the current
   * thread until it is available.
   * @param sectionId the section to fetch; null is for fetching index
   * @return the XML tree
   */
  public Element blockingGetSection(String sectionId) {
    return blockingGetSection(sectionId, null);
  }
  
  /**
   * Returns the root element of the section's XML subtree or null
   * on failure. This generally uses a cached document. If no such
   * document has yet been reported, the call blocks the current
   * thread until it is available.
   * @param sectionId the section to fetch; null is for fetching index
   * @return the XML tree
   */
  public Element blockingGetSection(String sectionId,
      ParseListener listener) {
    // A cached section returns at once. Otherwise the fetch runs on the calling thread, and any
    // exception is logged and turns into a null result.
    Element ret = mEpgCache.getSection(sectionId);
    
    if (ret == null) {
      try {
        ret = mEpgCache.fetchSection(sectionId, listener);
      } catch (Exception ex) {
        Log.e("rhythm.android.Server", "Error fetching section id =\"" + sectionId + "\"", ex);
      }
    }
    
    return ret;
  }
  
  public String getIdForAlias(String alias) {
    return mEpgCache.getIdForAlias(alias);
  }

  public Object requestSection(Handler idxSectionHandler) {
    return requestSection(null, idxSectionHandler, null);
  }

  public Object requestSection(Handler idxSectionHandler, 
      ParseListener listener) {
    return requestSection(null, idxSectionHandler, listener);
  }
  
  public Object requestSection(String sectionId, Handler sectionHandler) {
    return requestSection(sectionId, sectionHandler, null);
  }
  
  /**
   * Requests some xml and returns the response untouched. Service 
   * returning isn't necessarily XML. 
   * The section handler will receive a Message of
   * type Server.MSG_XML or Server.MSG_ERROR. The arg1 of the message will
   * be the HTTP status code and the obj of the message will be the
   * HttpResponse.
   * @param url the URL string.
   * @param sectionHandler  The handler that will be called to process
   * any response.
   * @return Some object used to allow canceling requests
   */
  public Object requestUntouchedXML(String url, Handler sectionHandler) {
    CleanXmlRequestor r = null;
    try {
      HttpGet req = new HttpGet(url);
      req.addHeader(mAcceptEncodingHdr);
      r = new CleanXmlRequestor(req, sectionHandler);
      mThreadPool.execute(r);
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected untouched xml for: " + url, ex);
      r = null;
    }
    
    return r;
  }

    public HttpResponse requestUntouchedXMLInline(String url) {
        return requestUntouchedXMLInline(url, null);
    }

    /**
     * Runs on the calling thread, bypassing both the pool and the response cache. Any failure is
     * logged and gives null, and the caller owns the returned response and its entity.
     */
    public HttpResponse requestUntouchedXMLInline(String url, Header[] headers) {
        try {
            HttpGet req = new HttpGet(url);
            req.addHeader(mAcceptEncodingHdr);
            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    req.addHeader(headers[i]);
                }
            }

            return mHttpClient.execute(req);
        } catch (Exception ex) {
            Log.e("rhythm.android.Server", "Rejected untouched xml inline for: " + url, ex);
        }
        return null;
    }


  public Object doRssQuery(String query, Handler sectionHandler) {
    return doRssQuery(query, sectionHandler, null);
  }
  
  /**
   * Performs a query against the RSS url and sends back a standard xml response
   * Used internally only for doing ItemDetails and search page
   * @param query Url query 
   * @param sectionHandler An object responsible for handling serverXML or MSG_ERROR
   * for processing results
   * @return An object used for cancelling query, keeping track of stuff
   */
  public Object doRssQuery(String query, Handler sectionHandler, ParseListener listener) {
    XmlRequestor r = null;
    try {
      // query is appended unchanged after the carrier, so it must begin with "&" and already be
      // URL-encoded, e.g. "&id=42".
      String url = mBaseUri + URL_PATH_RSS + "?carrier=" + mCarrier + query;
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      
      Log.v("rhythm.android.Server", "fetching rss: " + url);
      HttpGet req = new HttpGet(url);

      req.addHeader(mAcceptEncodingHdr);
      r = new XmlRequestor(req, sectionHandler, listener);
      mThreadPool.execute(r);
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected rss query " + query, ex);
      r = null;
    }
    return r;
  }

  /**
   * Performs the call to fetch video ads for a particular clip
   * @param clip the clip param
   * @param rtype the rtype param
   * @param linkType the link_type param
   * @param sectionHandler
   * @return
   */
  public Object requestVideoUrl(String clip, String rtype, String linkType, Handler sectionHandler) {
    return requestVideoUrl(clip, rtype, linkType, sectionHandler, null);
  }
  
  public Object requestVideoUrl(String clip, String rtype, String linkType, Handler sectionHandler, ParseListener listener) {
    XmlRequestor r = null;
    try {
      // Only clip is encoded. rtype and linkType go in as given.
      String url = mBaseVideoUri + "&clip=" + 
          URLEncoder.encode(clip, "UTF-8") + "&rtype=" + rtype + "&link_type=" + linkType;   
      
        HttpGet req = new HttpGet(url);
      req.addHeader(mAcceptEncodingHdr);
      req.addHeader(mUaHeader);
            req.addHeader(mXrnmdHeader);
      r = new XmlRequestor(req, sectionHandler, listener);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected getAds, URL encoding failed", ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected getAds queue add for " + clip, ex);
      r = null;
    }
    return r;
  }

    public Object requestIntersticialUrl (Handler sectionHandler) {
        return requestIntersticialUrl(sectionHandler, null);
        
    }

    public Object requestIntersticialUrl(Handler sectionHandler, String spotType) {
      return requestIntersticialUrl(sectionHandler, spotType, null);
    }

    public Object requestIntersticialUrl(Handler sectionHandler, String spotType,
        ParseListener listener) {
    XmlRequestor r = null;
    try {
     
      StringBuilder b = new StringBuilder();
        // device carries the already URL-encoded User-Agent value, and spotType is appended
        // without encoding.
        b.append(mBaseUri).append(URL_PATH_VIDEO);
        b.append("?user=").append(mUserHeader.getValue());
        b.append("&ack=no&device=").append(mUaHeader.getValue());
        b.append("&appId=").append(this.getAppID());
        b.append("&channel=interstitial");
        b.append("&tag=html");
        if (spotType != null) {
            b.append("&s=" + spotType);
        }

      String url = b.toString();
      
      Log.v("rhythm.android.Server", "fetching full page url: " + url);
      HttpGet req = new HttpGet(url);

      req.addHeader(mAcceptEncodingHdr);
      req.addHeader(mUaHeader);
        req.addHeader(mXrnmdHeader);
      r = new XmlRequestor(req, sectionHandler, listener);
      mThreadPool.execute(r);
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected getAds queue add for ", ex);
      r = null;
    }
    return r;
  }

  public String getEPGAdUnitsURL(){
	  return mBaseUri + URL_PATH_EPG + "?carrier=" + mCarrier + "&v=2";
  }

  /**
   * Performs the call to fetch longform video URL based on the passed in id
   * @param clip id of the video content
   * @param sectionHandler
   * @return
   */
  public Object requestLongformVideoUrl(String clip, String delivery, String rType, Handler sectionHandler) {
    return requestLongformVideoUrl(clip, delivery, rType, sectionHandler, null);
  }
  
  public Object requestLongformVideoUrl(String clip, String delivery, String rType, Handler sectionHandler, ParseListener listener) {
    XmlRequestor r = null;
    try {
      // Same base as requestVideoUrl, but with contentID and delivery. The video X-rnmd-ua header
      // takes the place of the default one.
      String url = mBaseVideoUri + "&contentID=" + 
          URLEncoder.encode(clip, "UTF-8") + "&delivery=" + delivery + "&link_type=" + rType;

      HttpGet req = new HttpGet(url);
      req.addHeader(mAcceptEncodingHdr);
          req.addHeader(mXrnmdVideoHeader);
      r = new XmlRequestor(req, sectionHandler, listener);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected getAds, URL encoding failed", ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected getAds queue add for " + clip, ex);
      r = null;
    }
    return r;
  }
  
  public Object ackVideo(String id, String ad, double completed, Handler sectionHandler) {
    HttpRequestor r = null;
    String url = null;
    try {
      // completed is written with Double.toString, so 0.75 becomes "0.75" and 1 becomes "1.0".
      url = mBaseUri + URL_PATH_VIDEO_ACK + "?requestId=" + 
          URLEncoder.encode(id, "UTF-8") + "&id=" + URLEncoder.encode(ad, "UTF-8") + 
          "&completed=" + Double.toString(completed) + "&carrier=" + mCarrier;
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      HttpPost req = new HttpPost(url);
            req.addHeader(mXrnmdVideoHeader);
      r = new HttpRequestor(req, sectionHandler, true);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected adServed, URL encoding failed", ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected adServed queue add for " 
          + id + "(clip = " + ad + ")", ex);
      r = null;
    }catch (Throwable e) {
      Log.e("rhythm.android.Server", "Error sending ack for video " 
          + id + "(clip = " + ad + ")", e);
      // Any other failure, such as a URL HttpPost cannot parse, is logged and returns null.
      return null;
    }
    return r;
  }
  
  
  /**
   * pings a url async. Used for pinging stuff from the main thread
   * will not impact performance of app
   * @param url to ping
   * @param sectionHandler
   * @return
   */
  public Object pingUrl(String url, Handler sectionHandler) {
    HttpRequestor r = null;
    try {
        // A URL HttpGet cannot parse throws IllegalArgumentException, which the Throwable catch
        // below turns into a null return.
        HttpGet req = new HttpGet(url);
      r = new HttpRequestor(req, sectionHandler, true);
      mThreadPool.execute(r);
    }catch (Throwable e) {
      Log.e("rhythm.android.Server", "Error pinging url" + 
          url);
      return null;
    }
    return r;
    
  }

  /**
   * Performs a search query on the server, and then sends back a standard xml response
   * Used internally only for doing search page
   * @param query Url query 
   * @param sectionHandler An object responsible for handling serverXML or MSG_ERROR
   * for processing results
   * @return An object used for cancelling query, keeping track of stuff
   */
  public Object doSearch(String query, int maxResCount, boolean bEscape, Handler sectionHandler, boolean bSortByPubdate) {
    return doSearch(query, maxResCount, bEscape, sectionHandler, bSortByPubdate, null);
  }
  
  public Object doSearch(String query, int maxResCount, boolean bEscape, Handler sectionHandler, boolean bSortByPubdate,
      ParseListener listener) {
    XmlRequestor r = null;
    
    String countOut = null;
    // A count of zero or less asks for 25 results.
    if (maxResCount <= 0) {
      countOut = "25";
    } else {
      countOut = Integer.toString(maxResCount);
    }
    
    try {
      // Only the query text is encoded; "a b" with a count of 10 gives "...&q=a+b&max=10&v=2".
      String url = mBaseUri + URL_PATH_SEARCH + "?carrier=" + mCarrier + "&output=metadata&q=" + 
          URLEncoder.encode(query, "UTF-8") + "&max=" + countOut + "&v=2" ;
      
      if (bSortByPubdate == true) {
        url += "&sort=-pubDate";
      }
      
      if (bEscape == true) {
        url += "&escape=yes";
      }
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
            

      Log.e("rhythm.android.Server", "Search URL " + url);
      HttpGet req = new HttpGet(url);
      req.addHeader(mAcceptEncodingHdr);
      r = new XmlRequestor(req, sectionHandler, listener);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) {
      Log.e("rhythm.android.Server", "Rejected search, URL encoding failed for " + query, ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected search queue add for " + query, ex);
      r = null;
    }
    return r;
  }
  
  public Object doSearch(String query, int maxResCount, boolean bEscape, Handler sectionHandler) {
    return doSearch(query, maxResCount, bEscape, sectionHandler, false);
  }
  
  public Object requestBitmap(String url, Rect outPadding, Options opts,
      Handler sectionHandler) {
    BitmapRequestor r = null;
    try {
        HttpGet req = new HttpGet(url);
      req.addHeader(mAcceptEncodingHdr);
      r = new BitmapRequestor(req, sectionHandler, outPadding, opts);
      mThreadPool.execute(r);
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected bitmap queue add for " + 
          url, ex);
      r = null;
    }
    return r;
  }

  /**
   * Checks the cache synchronously and returns filled bitmap or null
   * if there is no valid cached data to use.
   * @param url
   * @param outPadding
   * @param opts
   * @return a valid and filled bitmap or null
   */
  public Bitmap getCachedBitmap(String url, Rect outPadding, Options opts) {
    // Only the response cache is consulted. Nothing is fetched or queued.
    HttpGet req = new HttpGet(url);
    req.addHeader(mAcceptEncodingHdr);
    HttpResponse resp = mCache.get(req);
    
    Bitmap ret = null;
    if (resp != null) {
      // The requestor is used only to decode, so its request and handler are null; run is never
      // called on it.
      BitmapRequestor r = new BitmapRequestor(null, null, outPadding, opts);
      Message msg = Message.obtain();
      
      try {
        r.setResponseObject(msg, resp);
      } catch (IOException ex) {
        // Cache now confused
        msg.obj = null;
        Log.w("rhythm.android.Server", "Bitmap cache failure " + url + " " + ex);
      }
      // On any failure msg.obj is null and the caller gets null. msg goes back to the pool only
      // after the bitmap has been taken out.
      ret = (Bitmap) msg.obj;
      msg.recycle();
    }
    
    return ret;
  }

  /**
   * posts a video rating
   * @param contentId the contentId to rate
   * @param contentItem the desired rating
   * @return
   */
  public Object postRating(String contentId, int contentItem, Handler sectionHandler) {
    HttpRequestor r = null;
    String url = null;
    try {
      // contentId is encoded, and the rating is written as a decimal, e.g. 4 gives "&rating=4".
      url = mBaseUri + URL_PATH_RATING + "?carrier=" + mCarrier + "&async=true&rating=" + Integer.toString(contentItem) + "&contentID=" + URLEncoder.encode(contentId, "UTF-8");
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      HttpPost req = new HttpPost(url);
      r = new HttpRequestor(req, sectionHandler, true);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected rating, URL encoding failed for " + contentId, ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected rating for " + contentId, ex);
      r = null;
    }
    return r;
  }

  /**
   * gets the personal playlist
   * @param sectionHandler
   * @return
   */
  public Object getPersonalPlaylist(Handler sectionHandler) {
    return getPersonalPlaylist(sectionHandler, null);
  }
  
  public Object getPersonalPlaylist(Handler sectionHandler, ParseListener listener) {
    XmlRequestor r = null;
    try {
      String url = mBaseUri + URL_PATH_PPL_GET + "?v=2&carrier=" + mCarrier;
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      
      Log.v("rhythm.android.Server", "Getting All Favotites " + url);
        HttpGet req = new HttpGet(url);
      req.addHeader(mAcceptEncodingHdr);
      r = new XmlRequestor(req, sectionHandler, listener);
      mThreadPool.execute(r);
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected ppl get", ex);
      r = null;
    }
    return r;
  }

  /**
   * Add content to the personal playlist
   * @param contentId content to add
   * @return
   */
  public Object addToPersonalPlaylist(String contentId, Handler sectionHandler) {
    HttpRequestor r = null;
    String url = null;
    try {
      url = mBaseUri + URL_PATH_PPL_ADD + "?contentId=" + URLEncoder.encode(contentId, "UTF-8") + "&v=2&carrier=" + mCarrier;
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      
      Log.e("rhythm.android.Server", "Fav URL   " + url);
      

        HttpPost req = new HttpPost(url);
      r = new HttpRequestor(req, sectionHandler, true);
      
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected playlist add, URL encoding failed for " + contentId, ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected playlist add for " + contentId, ex);
      r = null;
    }
    return r;
  }

  /**
   * Sends the ids of the playlist's link items to the server for syncing.
   * @param sectionHandler
   * @return
   */
  public Object syncPersonalPlaylist(Element ppl, Handler sectionHandler) {
    java.lang.StringBuilder body = new java.lang.StringBuilder();
    body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    body.append("<playlist>");
    
    for(Element i : ppl.getElements()) {
      // Only link_item children with an id are sent, each as <content content="id"/>; other
      // elements are logged and skipped. One item with id 12 gives "<?xml ...?><playlist><content
      // content="12"/></playlist>".
      if(i.getElementName().equals("link_item") && i.getAttributes().get("id") != null) {
        body.append("<content content=");
        body.append("\"").append(i.getAttributes().get("id")).append("\"");
        body.append("/>");
      } else {
        Log.e(LOGCLASS, "Skipping playlist element " + i.getElementName() + 
            " id " + i.getAttributes().get("id"));
      }
    }
    body.append("</playlist>");
    
    return submitPlaylist(body.toString(), sectionHandler);
  }

  /**
   * Sends the given content ids to the server for syncing.
   * @param sectionHandler
   * @return
   */
  public Object syncPersonalPlaylist(List<String> ppl, Handler sectionHandler) {
    java.lang.StringBuilder body = new java.lang.StringBuilder();
    body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    body.append("<playlist>");
    
    // Ids are copied as given into the attribute value. An empty list still posts
    // "<playlist></playlist>".
    for(String id : ppl) {
        body.append("<content content=");
        body.append("\"").append(id).append("\"");
        body.append("/>");
    }
    body.append("</playlist>");
    
    return submitPlaylist(body.toString(), sectionHandler);
  }

  private Object submitPlaylist(String body, Handler sectionHandler) {
    HttpRequestor r = null;
    String  url = null;
    try {
      url = mBaseUri + URL_PATH_PPL_SYNC + "?carrier=" + mCarrier + "&v=2";
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      Log.v("rhythm.android.Server", "Add To Fav " + url);
      Log.v("rhythm.android.Server", "Body " + body);
      
      
      HttpPost req = new HttpPost(url);
      // The body is sent as UTF-8 with Content-Type application/xml, matching the declaration at
      // its head.
      req.setEntity(new StringEntity(body, "UTF-8"));
      req.addHeader(mXmlContentHeader);
      r = new HttpRequestor(req, sectionHandler, true);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected playlist sync, body encoding failed", ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected playlist sync ", ex);
      r = null;
    }
    return r;
    
  }

  /**
   * Submits information to rhythm's feedback service
   * @param email email address to include in the body of the submission
   * @param message the text of the body
   * @param contentType the content type
   *    for example text/plain or text/html
   * @param feedbackType carrier to use instead of the default one, or null
   * @param handler the handler to recieve result
   * @return the requesting object
   */
  public Object submitFeedback(String email,
      String message,
      String contentType,
      String feedbackType,
      Context appContext,
      Handler handler) {
    HttpRequestor r = null;
   
    String finalMessage;
    String url;
    try {
      finalMessage = buildFeedbackBody(email, message, appContext);

      // A non-null feedbackType replaces the carrier in the query and is appended without
      // encoding.
      String carrier = (feedbackType != null) ? feedbackType : mCarrier;
      
      // client-name and device-model must have been set: a null mClientName or mDeviceModel makes
      // URLEncoder.encode throw NullPointerException, which is not caught here. A null email sends
      // an empty email parameter.
      url = mBaseUri + URL_PATH_FEEDBACK + "?carrier=" + carrier + 
          "&version=" + URLEncoder.encode(mClientName, "UTF-8") + 
          "&model=" + URLEncoder.encode(mDeviceModel, "UTF-8") +
          "&os=" + URLEncoder.encode(mOsVersion, "UTF-8") +
          "&email=" + (email == null ? "" : URLEncoder.encode(email, "UTF-8"));
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getAppID();
      }
      
      HttpPost req = new HttpPost(url);
      req.setEntity(new StringEntity(finalMessage, "UTF-8"));
      req.addHeader(new BasicHeader("Content-Type", contentType));
      r = new HttpRequestor(req, handler, true);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) {
      Log.e("rhythm.android.Server", "Rejected feedback, body encoding failed" + email, ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected feedback ", ex);
      r = null;
    }
    
    return r;
  }

  /**
   * Submits information to rhythm's feedback service
   * @param email email address to include in the body of the submission
   * @param text the text of the body
   * @param contentType the content type
   *    for example text/plain or text/html
   * @param handler the handler to recieve result
   * @return the requesting object
   */
  public Object submitFeedback(String email,
      String text,
      String contentType,
      Context appContext,
      Handler handler) {
              
    return submitFeedback( email,
                                        text,
                                        contentType,
                                        null,
                                        appContext,
                                        handler);
  }
  

  public String buildFeedbackBody(String email, String text,
      Context appContext) {

    // Builds CRLF-separated lines, e.g. "Email address: <not entered>\r\nSoftware: Unknown
    // 0\r\nDevice: ...\r\nOS version: ...\r\nMetric: ...\r\n\r\n", followed by the text.
    String finalMessage = "";

    // Email 
    finalMessage += "Email address: ";
    if (email == null || email.equals("")) {
      finalMessage += DEFAULT_EMAIL_FOR_FEEDBACK_BODY;
    } else {
      finalMessage += email;
    }
    
    // Software
    String myVersion="0";
    // "0" and "Unknown" remain when the package is not found, has no versionName, or has no label
    // resource. Device below comes from Build.MODEL, not from the device-model property.
    String myApp = "Unknown";
    
    try {
      PackageManager pm = appContext.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
      if (pi != null) {
        if (pi.versionName != null) {
          myVersion = pi.versionName;
        }
        int labelID = pi.applicationInfo.labelRes;
        if (labelID != 0) {
          myApp = appContext.getString(pi.applicationInfo.labelRes);
        }
      }
    } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
      
    }
    
    finalMessage += "\r\nSoftware: " + myApp + " " + myVersion;
    
    // Device
    finalMessage += "\r\nDevice: " + android.os.Build.MODEL;
    
    //OS
    finalMessage += "\r\nOS version: " + mOsVersion;
    
    //Metric
    finalMessage += "\r\nMetric: " + HelperFunctions.getNetworkTypeAndID(appContext);

    // Feedback Text
    finalMessage += "\r\n\r\n" + text;

    return finalMessage;
  }

  public Object submitActivityLog(String text,
      String contentType,
      Handler handler) {
    HttpRequestor r = null;

    try {
      String url = mBaseUri + URL_PATH_ACTIVITY_LOG + "?carrier=" + mCarrier + "&v=2";
      
      if (this.getRealAppID() != null) {
        url += "&appId=" + this.getRealAppID();
      }
      
      HttpPost req = new HttpPost(url);
      
      req.setEntity(new StringEntity(text, "UTF-8"));
      
      req.addHeader(new BasicHeader("Content-Type", contentType));
      
      r = new HttpRequestor(req, handler, true);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) {
      Log.e("rhythm.android.Server", "Rejected feedback, body encoding failed", ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected feedback ", ex);
      r = null;
    }
    
    return r;
  }
    
  public Element getEpgIndex() {
    // Returns null when there is no EPG cache; otherwise the cache decides the result.
    if (mEpgCache != null) {
      return mEpgCache.getIndex();
    }
    
    return null;
  }
  
  public Object ackAdClick(String requestId, String webAdId, byte webActionType, Handler sectionHandler) {
      return ackAdClick(requestId, webAdId, webActionType, sectionHandler, false);
  }

    public Object ackAdClick(String requestId, String webAdId, byte webActionType, Handler sectionHandler, boolean isInterstitial) {
    HttpRequestor r = null;
      StringBuilder b = new StringBuilder();
    try {
        b.append(mBaseUri).append(URL_PATH_AD_ACK);
        b.append("?requestId=").append(URLEncoder.encode(requestId, "UTF-8"));
        b.append("&id=").append(URLEncoder.encode(webAdId, "UTF-8"));
        // The byte is written as a decimal number, so 2 gives "&action=2".
        b.append("&action=").append(webActionType);
        if (isInterstitial) {
            b.append("&channel=interstitial");
        }
        // appId is always sent here, falling back to the carrier.
        b.append("&v=2&appId=").append(this.getAppID());
      
        HttpPost req = new HttpPost(b.toString());

        req.addHeader(mXrnmdVideoHeader);
      r = new HttpRequestor(req, sectionHandler, true);
      mThreadPool.execute(r);
    } catch (UnsupportedEncodingException ex) { 
      Log.e("rhythm.android.Server", "Rejected adClicked, URL encoding failed", ex);
      r = null;
    } catch (RejectedExecutionException ex) {
      Log.e("rhythm.android.Server", "Rejected adClicked queue add for " 
          + requestId + "(ad = " + webAdId + ")", ex);
      r = null;
    }
    return r;
  }
  
  /****************************************************************************
   * Inner classes of the request objects *
   ****************************************************************************/

  /**
   * Hands the raw HTTP response and its status code to the handler.
   */
  public class CleanXmlRequestor extends UriRequestor {

    public CleanXmlRequestor(HttpUriRequest r, Handler h) {
      super(r, h);
    }

    @Override
    protected void setResponseObject(Message msg, HttpResponse resp) throws Exception {
        // There is no status or content-type check. Every response, error statuses included, goes
        // out as MSG_XML with the status in arg1, and the handler owns the unread entity.
        msg.what = MSG_XML;
        msg.arg1 = resp.getStatusLine().getStatusCode();
      msg.obj = resp;
    }
  }
  
  /**
   * Discards the response body and hands the status code and response
   * to the handler.
   */
  public class HttpRequestor extends UriRequestor {
    private final boolean discard;
    
    public HttpRequestor(HttpUriRequest r, 
        Handler h, boolean discard) {
      super(r, h);
        
      this.discard = discard;
    }
    

    @Override
    protected void setResponseObject(Message msg, HttpResponse resp) 
    throws IOException {
        // The body is always read to the end and dropped, which releases the connection. The
        // handler receives only the status line and headers.
        final HttpEntity entity = resp.getEntity();
        if (entity != null) {
            entity.consumeContent();
            resp.setEntity(null);
        }
        if (discard) {
        msg.what = MSG_HTTP;
        msg.arg1 = resp.getStatusLine().getStatusCode();
      msg.obj = resp;
    } else {
      // Every caller in this class passes true. False makes run report MSG_ERROR with this
      // exception.
      throw new UnsupportedOperationException("No reading HTTP yet");
    }
  }
  }  

  /**
   * Decodes an image response into a Bitmap in msg.obj with what set to MSG_BITMAP. Any other
   * outcome is MSG_ERROR.
   */
  public class BitmapRequestor extends UriRequestor {
    private final Rect outPadding;
    private final Options options;

    
    public BitmapRequestor(HttpUriRequest r,
        Handler h, Rect outPadding, Options options) {
      super(r, h);
      
      this.outPadding = outPadding;
      this.options = options;
    }
    
    @Override
    protected void setResponseObject(Message msg, HttpResponse resp) 
    throws IOException {
      HttpEntity entity = resp.getEntity();
      if (entity == null) {
        throw new IOException("No entity in " + resp);
      }
      try {
        msg.arg1 = resp.getStatusLine().getStatusCode();
        // Only status 200 is decoded. On other statuses arg1 still holds the status when run
        // reports the error.
        if (msg.arg1 != 200) {
          throw new IOException("Bad HTTP status: " + msg.arg1);
        }
        Header contentType = resp.getFirstHeader("Content-Type");
        // The Content-Type must be exactly image/jpeg or image/gif. Other types, or these with
        // parameters appended, are rejected.
        if (contentType == null || 
            (!contentType.getValue().equals("image/jpeg") &&
                !contentType.getValue().equals("image/gif"))) {
          throw new IOException("Bad content type status: " +
              (contentType == null ? "" : contentType));
        }
        
        InputStream s = entity.getContent();
        // decodeStream returns null for data it cannot decode, and that is reported as MSG_ERROR
        // with a null obj.
        msg.obj = BitmapFactory.decodeStream(s, outPadding, options);
        
        if (msg.obj != null) {
          msg.what = MSG_BITMAP;
        } else {
          msg.what = MSG_ERROR;
        }
        msg.arg1 = resp.getStatusLine().getStatusCode();
      } catch (OutOfMemoryError ex) {
        msg.what = MSG_ERROR;
        System.gc();
      } finally {
        // The entity is consumed on every path, so the connection is released even after an error.
        entity.consumeContent();
      }
    }
  }
  
  /**
   * General purpose class for doing an XML request of some sort. All 
   * sub-classes must implement abstract setResponseObject(Message, HttpResponse).
   */
  protected class XmlRequestor extends UriRequestor {
    final ParseListener listener;
    
    public XmlRequestor(HttpUriRequest r, Handler h, ParseListener listener) {
      super(r, h);
      
      this.listener = listener;
    }
    

    @Override
    protected void setResponseObject(Message msg, HttpResponse resp) 
    throws IOException, SAXException, ParserConfigurationException {
      // Before each throw the body is consumed, which releases the connection; run then reports
      // MSG_ERROR.
      if (resp.getStatusLine().getStatusCode() != 200) {
        if (resp.getEntity() != null) {
          resp.getEntity().consumeContent();
        }
        throw new IOException("Bad HTTP status: " +
            (resp.getStatusLine().getStatusCode()));
      }

      Header contentType = resp.getFirstHeader("Content-Type");
      // Only exactly application/xml or text/xml is accepted; a value with a charset parameter is
      // rejected.
      if (contentType == null || 
          (!contentType.getValue().equals("application/xml") &&
              !contentType.getValue().equals("text/xml"))) {
        if (resp.getEntity() != null) {
          resp.getEntity().consumeContent();
        }
        throw new IOException("Bad content type status: " +
           (contentType == null ? "" : contentType));
      }

        msg.what = MSG_XML;
        // The handler receives the ParsedXmlResponse built from the response, not the raw
        // response.
        msg.obj = new ParsedXmlResponse(resp, mParsingFlags, listener);
    }
  }
  
  /**
   * General purpose class for doing a request of some sort. All 
   * sub-classes must implement abstract setResponseObject(Message, HttpResponse).
   */
  protected abstract class UriRequestor implements Runnable {
    private final HttpUriRequest mReq;
    private final Handler mHandler;

    public UriRequestor(HttpUriRequest r, Handler h) {
      mReq = r;
      mHandler = h;
    }

    @Override
    public final void run() {
      // The message starts as MSG_HTTP and is sent in the finally block, so the handler gets
      // exactly one final message per run. MSG_STARTED may come before it. The handler must not be
      // null: obtainMessage is called outside the try, so a null handler throws before anything is
      // sent.
      Message msg = mHandler.obtainMessage(MSG_HTTP);
      
      try {
        // A cached response is used without touching the network, and then no MSG_STARTED is sent.
        // Only a cache miss signals that a fetch has begun.
        HttpResponse resp = mCache.get(mReq);
        
        if (resp == null) {
          mHandler.sendEmptyMessage(MSG_STARTED);
          resp = mHttpClient.execute(mReq);
          // Only responses HttpCache accepts are stored. The stored copy replaces resp, so the
          // rest of run reads what the cache returned.
          if (HttpCache.isCacheable(mReq, resp)) {
            resp = mCache.store(mReq, resp);
          }
        }
        
            // if we have a geofail msg , we need to send a geofail msg to the platform and tell it to stop the requests.
        if (resp != null && resp.containsHeader("content-type") && resp.getLastHeader("content-type").getValue().equals(GEO_FAILURE_CONTENT_TYPE)) {

                // We'll send a notifier to the platform 

          if ((appContext != null) && (mSharedPrefFileName != null)) {

                    // TODO: Instead of sending the msg, send the entire resp.
                    String geoFailMsg = HelperFunctions.readTextFromIS(resp.getEntity().getContent(), resp.getEntity().getContentLength());
                        
                    // A response whose content-type is exactly geo/fail counts as a geo failure,
                    // and the header lookup ignores case. Its body text is saved under
                    // ATTRIBUTE_GEO_FAIL_MSG, which has the same value as PREF_GEO_FAIL_MSG, and
                    // is broadcast with GEO_FAILURE_INTENT_ACTION. Both steps are skipped when no
                    // context or preference file name was given.
                    SharedPreferences settings = appContext.getSharedPreferences(mSharedPrefFileName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(ATTRIBUTE_GEO_FAIL_MSG, geoFailMsg); // Accessed anywhere by looking for PREF_GEO_FAIL_MSG
                    editor.commit();

              // Notify the host app
              Intent i = new Intent(GEO_FAILURE_INTENT_ACTION);
              i.putExtra(ATTRIBUTE_GEO_FAIL_MSG, geoFailMsg);
              appContext.sendBroadcast(i);
          }
          
          // A geo failure always ends as MSG_ERROR with obj left null, while the exception path
          // below puts the exception in obj.
          msg.what = MSG_ERROR;
        } else {
          // Prepare response for the caller
                  // If no failure, clear up the last error msg
                  if ((appContext != null) && (mSharedPrefFileName != null)) {
                      // Any response that is not a geo failure first clears the stored geo-failure
                      // message. The preference therefore holds only a failure newer than the last
                      // normal response.
                      HelperFunctions.clearGeoFailMessage(appContext, mSharedPrefFileName);
                  }
                  // The subclass fills in what, arg1 and obj. Anything it throws, including
                  // HttpRequestor's UnsupportedOperationException, becomes MSG_ERROR below.
                  setResponseObject(msg, resp);
        }
      } catch (Exception ex) {
        // Every exception ends here, whether it comes from the cache, the network, the geo-failure
        // handling or the subclass.
        msg.what = MSG_ERROR;
        msg.obj = ex;
        Log.e(Server.class.getSimpleName(), "Error fetching url: " + mReq.getURI().toString(), ex);
      } finally {
        mHandler.sendMessage(msg);
      }
    }
   
    /**
     * Implementations may throw, since run turns every exception into MSG_ERROR. getCachedBitmap
     * also calls BitmapRequestor's version directly on the caller's thread.
     */
    protected abstract void setResponseObject(Message msg, HttpResponse resp) 
    throws Exception;
  }

  /**
   * Fetches an EPG section and reports the result to the handler.
   */
  protected class SectionRequestor implements Runnable {
    protected final String mId;
    protected final Handler mHandler;
    protected final ParseListener listener;
    
    public SectionRequestor(String id, Handler handler, 
        ParseListener listener) {
      mId = id;
      mHandler = handler;
      this.listener = listener;
    }
    

    @Override
    public void run() {
      // This message starts without a what code, and every branch below sets one.
      Message msg = mHandler.obtainMessage();
      
      try {
        Element ret = mEpgCache.getSection(mId);
        if (ret == null) {
          // MSG_STARTED is sent only when the section is not cached and has to be fetched.
          mHandler.sendEmptyMessage(MSG_STARTED);
          ret = mEpgCache.fetchSection(mId, listener);
        }
        if (ret != null) {
          msg.what = MSG_SECTION_OK;
          msg.obj = ret;
        } else {
          // A fetch that yields no tree is an error with a null obj. The exception cases below put
          // the exception in obj.
          msg.what = MSG_ERROR;
          msg.obj = null;
          Log.e(LOGCLASS, "Section " + mId + " has no tree!");
        }
      } catch (IOException ex) {
        Log.e(LOGCLASS, "Section " + mId + " " + ex);
        msg.what = MSG_ERROR;
        msg.obj = ex;
      } catch (SAXException ex) {
        Log.e(LOGCLASS, "Section " + mId + " " + ex);
        msg.what = MSG_ERROR;
        msg.obj = ex;
      } catch (ParserConfigurationException ex) {
        Log.e(LOGCLASS, "Section " + mId + " " + ex);
        msg.what = MSG_ERROR;
        msg.obj = ex;
      }

      // Always send the callback
      mHandler.sendMessage(msg);
    }
  }

  /********************   Clear Cache *************/

  public void clearOnFileEpgCache() {
    mEpgCache.clearOnFileCache();
  }
  
  public void clearInMemoryEpgCache() {
    mEpgCache.clearOnMemoryCache();
  }


}
