/*
 * Sends ad requests, click reports and ping requests through one lazily built Apache HttpClient,
 * each as a task on TaskRunner. requestAd builds a getAds URL from AdParameters, the request's
 * target and an optional location. It runs the URL through executeRequest, sorts the reply by
 * status code and Content-Type, and reports to the AdRequest callbacks. loadPreferences sets the
 * scheme and host from shared preferences, and getBaseUrl uses them for both ad and click URLs.
 * executeRequest adds the User-Agent, device and gzip headers, and every caller releases the
 * response in a finally block.
 */
package com.qualara.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.qualara.sdk.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class AdClient {

    /**
     * Describes one outgoing request: its URL, GET or POST, and whether the device headers are
     * added.
     */
    public static final class AdRequestSpec {
        public String url;
        boolean useGet = true;
        public boolean sendDeviceHeaders = true;
        public AdRequestSpec(final String url, final boolean useGet, final boolean sendDeviceHeaders) {
            this.url = url;
            this.useGet = useGet;
            this.sendDeviceHeaders = sendDeviceHeaders;
        }
        public static AdRequestSpec fromClickUrl(final String clickUrl) {
            // Click URLs are sent as POST with device headers.
            return new AdRequestSpec(clickUrl, false, true);
        }
    }

    /**
     * The reply format, chosen by requestAd from the Content-Type header.
     */
    public enum ContentType {
        html,
        xml
    }

    /**
     * noAd comes from status 204, unexpectedStatus from any other non-200 status, noContentType
     * from a missing header, unexpectedContentType from an unknown type, and serverError from any
     * exception.
     */
    public enum AdError {
        noAd,
        unexpectedStatus,
        noContentType,
        unexpectedContentType,
        serverError
    }

    public interface AdResponseHandler {
        void onError(AdError error);
        void onStream(InputStream inputStream);
    }

    public static interface AdRequest extends AdResponseHandler {
        String getTargetId();
        void onContentType(ContentType contentType);
        String getUserAgent();
        String getExtraUrl();
    }

    /**
     * These defaults are only replaced when loadPreferences runs, which the Context constructor
     * does first.
     */
    private String scheme = "http";
    private String host = "delivery.example";
    final private String deviceUser;
    private String userAgent;
    /**
     * Volatile so that the unlocked first check in getHttpClient sees a fully built client.
     */
    private volatile HttpClient httpClient;

    public AdClient() {
        // Uses a fixed formatted string as the device user, and reads no preferences and no
        // location.
        deviceUser = String.format("%stest", "DROID");
    }

    public AdClient(final Context context) {
        // Preferences are loaded first, then the device id is read. The location provider is
        // started only when it is enabled.
        loadPreferences(context);
        deviceUser = Util.getDeviceId(context);
        if (LocationProvider.isEnabled(context)) {
            LocationProvider.instance.start(context);
        }
    }

    /***********************************************************************_/
     * Create HTTP client first time it's needed                             *
     *_**********************************************************************/
    private HttpClient getHttpClient() {
        if (httpClient == null)
            synchronized (this) {
                // The second check under the lock makes sure only one client is built when two
                // threads find it null at once.
                if (httpClient == null) {
                    final BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpConnectionParams.setSoTimeout(params, 5000);
                    // Pooled connections are reused without a stale check first, which saves a
                    // read per request.
                    HttpConnectionParams.setStaleCheckingEnabled(params, false);
                    // At most five connections per route and five in total, so a sixth request
                    // waits for a connection to be freed. This is why every response must be
                    // consumed.
                    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
                        public int getMaxForRoute(final HttpRoute httpRoute) {
                            return 5;
                        }
                    });
                    ConnManagerParams.setMaxTotalConnections(params, 5);
                    HttpClientParams.setAuthenticating(params, false);
                    // Redirects are not followed, so a 3xx reply reaches requestAd as
                    // unexpectedStatus.
                    HttpClientParams.setRedirecting(params, false);
                    final SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    // A thread-safe manager lets the one client be shared by the tasks run on
                    // TaskRunner.
                    final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
                    httpClient = new DefaultHttpClient(manager, params);
                }
            }
        return httpClient;
    }

    private String getUserAgent() {
        // Built once and cached, so later changes to the app id or test mode do not change it.
        // Hyphens in the id become underscores, a null id appears as "null", and the version keeps
        // only digits and dots, so "3.1-beta" becomes "3.1".
        if (userAgent == null) {
            synchronized (this) {
                if (userAgent == null) {
                    String effectiveAppId = getEffectiveAppId();
                    userAgent = "RhythmSDK-" + (effectiveAppId != null ? effectiveAppId.replace('-', '_') : effectiveAppId) + "-" + AdParameters.getVersion().replaceAll("[^\\d\\.]", "");
                }
            }
        }
        return userAgent;
    }

    private static String getEffectiveAppId() {
        // Test mode uses a fixed id in place of the configured one. A null result makes requestAd
        // throw.
        return AdParameters.isTestMode() ? "55" : AdParameters.getAppId();
    }

    /***********************************************************************_/
     * Get scheme and host to connect to.                                    *
     *_**********************************************************************/
    protected final String getBaseUrl() {
        return String.format("%s://%s", scheme, host);
    }

    /***********************************************************************_/
     * Builds the URL string used for getting ads.                           *
     *_**********************************************************************/
    private static void appendParam(final StringBuilder builder, final String name, final String value) {
        // Null values are skipped, so missing parameters never appear. Values are appended as
        // given, so they must already be valid in a query string.
        if (value != null) {
            builder.append("&");
            builder.append(name);
            builder.append("=");
            builder.append(value);
        }
    }

    /**
     * Starts with appId and cl, then adds t, g, z, ac, dob, lat/lon and any extra text, leaving
     * out any that are absent.
     */
    final String buildAdUrl(final AdRequest adRequest) {
        final StringBuilder builder = new StringBuilder(getBaseUrl());
        builder.append("/getAds?appId=");
        builder.append(getEffectiveAppId());
        builder.append("&cl=");
        builder.append(3);

        appendParam(builder, "t", adRequest.getTargetId());
        appendParam(builder, "g", AdParameters.getGender() != null ? AdParameters.getGender().name() : null);
        appendParam(builder, "z", AdParameters.getPostalCode());
        appendParam(builder, "ac", AdParameters.getAreaCode());
        final Calendar bd = AdParameters.getBirthday();
        // The date is written as yyyymmdd with Calendar's zero-based month plus one, so 5 March
        // 1990 gives &dob=19900305.
        if (bd != null)
            builder.append(String.format("&dob=%04d%02d%02d", bd.get(Calendar.YEAR), bd.get(Calendar.MONTH) + 1, bd.get(Calendar.DAY_OF_MONTH)));

        if (LocationProvider.isAvailable()) {
            final Location loc = LocationProvider.instance.getLocation();
            // The location parameters are added only when a provider is available and it has a
            // fix.
            if (loc != null) {
                builder.append("&lat=");
                builder.append(loc.getLatitude());
                builder.append("&lon=");
                builder.append(loc.getLongitude());
            }
        }

        final String extraUrl = adRequest.getExtraUrl();
        // Appended as given after the last parameter, with no separator added.
        if (extraUrl != null)
            builder.append(extraUrl);

        return builder.toString();
    }

    /**
     * Consuming the entity returns the connection to the small pool. Failures here are only
     * logged.
     */
    protected static void consumeResponse(final HttpResponse response) {
        if (response != null) {
            final HttpEntity entity = response.getEntity();
            if (entity != null)
                try {
                    entity.consumeContent();
                } catch (Throwable e) {
                    Log2.debug("problem closing http connection");
                }
        }
    }

    /***********************************************************************_/
     * Loads the preferences                                                 *
     *_**********************************************************************/
    public final void loadPreferences(final Context context) {
        // The defaults are reset on each call, so values from an earlier call do not carry over.
        String adScheme = "http";
        String adHost = "delivery.example";

        try {
            final SharedPreferences sp = context.getSharedPreferences("rnmdSDKPrefs", Context.MODE_PRIVATE);

            final String preferredScheme = sp.getString("RhythmSDKAdScheme", null);
            // A missing or blank scheme keeps http.
            if (preferredScheme != null && !preferredScheme.trim().equals(""))
                adScheme = preferredScheme;

            final String devbox = sp.getString("rnmdAdServer", null);
            if (devbox == null || devbox.trim().equals(""))
                adHost = "delivery.example";
            else
                adHost = devbox;
        } catch (Exception e) {
            Log2.debug("error getting adserver host");
            adHost = "delivery.example";
        }

        scheme = adScheme;
        host = adHost;
    }

    protected final HttpResponse executeRequest(final AdRequestSpec spec, final AdRequest adRequest)
            throws IOException {
        final HttpUriRequest request;

        if (spec.useGet)
            request = new HttpGet(spec.url);
        else
            request = new HttpPost(spec.url);

        final boolean sendHeaders = spec.sendDeviceHeaders;
        // A random tag from 0 to 9999 pairs the request log line with its response log line.
        final int reqTag = (int)(10000 * Math.random());

        Log2.debug("(%d) Executing URL: %s", reqTag, request.getURI().toString());

        // The request's own user agent is used when there is one. Otherwise the global one is used
        // if it is not null; if it is null, no User-Agent header is added.
        if (adRequest != null)
            request.addHeader(new BasicHeader("User-Agent", adRequest.getUserAgent()));
        else {
            final String globalUserAgent = Util.getUserAgent();
            if (globalUserAgent != null)
                request.addHeader(new BasicHeader("User-Agent", globalUserAgent));
        }
        
        if (sendHeaders) {
            request.addHeader(new BasicHeader("user", deviceUser));
            request.addHeader(new BasicHeader("X-rnmd-ua", getUserAgent()));
        }

        request.addHeader(new BasicHeader("Cache-Control", "no-transform"));
        // gzip is accepted for every request, but only requestAd unwraps the body. The other
        // callers just discard it.
        request.addHeader(new BasicHeader("Accept-Encoding", "gzip"));

        // Blocking call: timeouts and network failures throw an IOException to the caller.
        final HttpResponse response = getHttpClient().execute(request);

        Log2.debug(" - (%d) response received", reqTag);

        return response;
    }

    public final void requestAd(final AdRequest adRequest) {
        // This check throws on the caller's thread, before any work is scheduled.
        if (getEffectiveAppId() == null)
            throw new IllegalStateException("Attempted to request an ad without first setting an appId - please call AdParameters.setAppId() or AdParameters.setTestMode(true)");

        TaskRunner.instance.execute(new Runnable() {
            public final void run() {
                HttpResponse response = null;
                final String requestUrl = buildAdUrl(adRequest);
                try {
                    response = executeRequest(new AdRequestSpec(requestUrl, true, true), adRequest);
                    final int statusCode = response.getStatusLine().getStatusCode();
                    Header header = response.getFirstHeader("Content-Type");
                    ContentType contentType = null;
                    // A 204 becomes onError(noAd), and other statuses are checked before the
                    // header. A 302, for example, gives unexpectedStatus even when a Content-Type
                    // is present.
                    if (statusCode == 204) {
                        adRequest.onError(AdError.noAd);
                    } else if (statusCode != 200) {
                        Log2.error("AdServer error: unexpected server status of %d", response.getStatusLine().getStatusCode());
                        adRequest.onError(AdError.unexpectedStatus);
                    } else if (header == null) {
                        Log2.error("AdServer error: no content type");
                        adRequest.onError(AdError.noContentType);
                    }
                    else {
                        if (header.getValue().indexOf("text/html") != -1 ||
                                header.getValue().indexOf("application/vnd.wap.xhtml+xml") != -1)
                            contentType = ContentType.html;
                        else if (header.getValue().indexOf("text/xml") != -1
                                || header.getValue().indexOf("application/xml") != -1)
                            contentType = ContentType.xml;
                        else {
                            Log2.error("AdServer error: unexpected content type of %s", header.getValue());
                        }

                        if (contentType == null)
                            adRequest.onError(AdError.unexpectedContentType);
                    }

                    // Also called with null after every error above, so an AdRequest sees onError
                    // followed by onContentType(null).
                    adRequest.onContentType(contentType);

                    if (contentType != null) {
                        final HttpEntity entity = response.getEntity();
                        final InputStream content = entity.getContent();

                        header = entity.getContentEncoding();
                        // The header variable now holds the Content-Encoding. The body is
                        // unwrapped only when that value is exactly "gzip".
                        final InputStream resultStream = header != null && header.getValue().equals("gzip")
                            ? new GZIPInputStream(content)
                            : content;
                        // The handler must read the stream before it returns, because the finally
                        // block then consumes what is left and frees the connection.
                        adRequest.onStream(resultStream);
                    }
                } catch (Throwable e) {
                    Log2.logException(e, "AdServer error");
                    adRequest.onError(AdError.serverError);
                } finally {
                    consumeResponse(response);
                }
            }
        });
    }

    /**
     * Reports a click as a POST to adClicked on a TaskRunner thread. Failures are only logged.
     */
    public final void reportClick(final String requestId, final String appId, final AdResolver.ClickAction action, final String triggeredUrl) {
        TaskRunner.instance.execute(new Runnable() {
            public final void run() {
                HttpResponse response = null;
                
                try  {
                    final StringBuilder builder = new StringBuilder(getBaseUrl());
                    builder.append("/adClicked?requestId=");
                    builder.append(requestId);
                    builder.append("&id=");
                    builder.append(appId);
                    builder.append("&");
                    builder.append("v");
                    builder.append("=");
                    builder.append(3);
                    
                    // The action parameter is left out for ClickAction.none.
                    if (action != AdResolver.ClickAction.none) {
                        builder.append("&action=");
                        builder.append(action.getCode());
                    }
                    
                    if (triggeredUrl != null) {
                        // Only the first 30 characters are kept before encoding, so a 45-character
                        // URL is cut to 30.
                        String triggeredUrlToEncode = triggeredUrl.length() > 30 ? triggeredUrl.substring(0, 30) : triggeredUrl;
                        builder.append("&label=");
                        builder.append(Util.urlEncode(triggeredUrlToEncode));
                    }

                    // A null AdRequest makes executeRequest use the global user agent.
                    response = executeRequest(AdRequestSpec.fromClickUrl(builder.toString()), null);
                } catch (Throwable t) {
                    Log2.logException(t, "Error during click report");
                } finally {
                    consumeResponse(response);
                }
            }
        });
    }

    /**
     * A null iterable does nothing. Specs with device headers are sent first and the rest after
     * them, so specs is walked twice and must support a second iteration. A failure is logged and
     * the loop goes on to the next spec.
     */
    public final void pingAll(final Iterable<AdRequestSpec> specs) {
        if (specs != null) {
            TaskRunner.instance.execute(new Runnable() {
                public final void run() {
                    for (final AdRequestSpec spec : specs) {
                        if (spec.sendDeviceHeaders) {
                            HttpResponse response = null;
                            try {
                                response = executeRequest(spec, null);
                            } catch (Throwable t) {
                                Log2.logException(t, "Error pinging %s", spec);
                            } finally {
                                consumeResponse(response);
                            }
                        }
                    }
                    for (final AdRequestSpec spec : specs) {
                        if (!spec.sendDeviceHeaders) {
                            HttpResponse response = null;
                            try {
                                response = executeRequest(spec, null);
                            } catch (Throwable t) {
                                Log2.logException(t, "Error pinging %s", spec);
                            } finally {
                                consumeResponse(response);
                            }
                        }
                    }
                }
            });
        }
    }
}
