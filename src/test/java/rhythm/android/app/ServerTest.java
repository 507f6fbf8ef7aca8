/*
 * Calls Server's request methods and checks the request the test server recorded for each. A
 * recorded entry is the path and query, a newline, then the body. The send helper hands each
 * request a Handler on the main looper and waits for the first message other than MSG_STARTED.
 * That message's what tells XML from error, and arg1 carries the HTTP status. Further tests cover
 * the stored and broadcast geo-fail message, which answers are cached, and which User-Agent header
 * each request sends.
 */
package rhythm.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualara.tvdotcom.AppTestBase;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.Test;

/** What Server sends, how it treats a geo/fail answer, and which answers it serves again from its HttpCache. */
public class ServerTest extends AppTestBase {
	@Test
	public void getAdsAsksForTheClipAsThisUserAndApp() throws Exception {
		Server s = app.getServer();
		// The getAds query carries the URL-encoded user id and the app id, plus the content id,
		// delivery and link type passed in.
		assertEquals(Server.MSG_XML, send(h -> s.requestLongformVideoUrl("v102", "progressiveDownload", "wifi", h)).what);
		assertEquals("/getAds?user=" + URLEncoder.encode(s.getUserID(), "UTF-8")
				+ "&ack=no&appId=TVCOM&cl=3&contentID=v102&delivery=progressiveDownload&link_type=wifi\n",
				server.recorded("getAds").get(0));
	}

	@Test
	public void acksNameTheRequestTheAdAndWhatWasDone() {
		Server s = app.getServer();
		assertEquals(200, send(h -> s.ackVideo("req-7", "ad-1", 100, h)).arg1);
		assertEquals(200, send(h -> s.ackAdClick("req-7", "ad-1", (byte) 1, h)).arg1);
		// The int 100 is sent as completed=100.0, and the action byte 1 is sent as action=1.
		assertEquals(List.of("/adServed?requestId=req-7&id=ad-1&completed=100.0&carrier=TVCOM\n"), server.recorded("adServed"));
		assertEquals(List.of("/adClicked?requestId=req-7&id=ad-1&action=1&v=2&appId=TVCOM\n"), server.recorded("adClicked"));
	}

	@Test
	public void feedbackCarriesDeviceEmailAndMessage() throws Exception {
		Server s = app.getServer();
		send(h -> s.submitFeedback("viewer@example.com", "Love the app", "text/plain", app, h));
		// An empty email leaves the email parameter empty and writes "<not entered>" in the body.
		send(h -> s.submitFeedback("", "No email", "text/plain", app, h));
		List<String> sent = server.recorded("vsnaxepg/feedback.do");
		String query = "/vsnaxepg/feedback.do?carrier=TVCOM&version=1.0&model=android&os="
				+ URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") + "&email=";
		// Body lines end with CRLF, and the message follows a blank line.
		assertTrue(sent.get(0), sent.get(0).startsWith(query + "viewer%40example.com\nEmail address: viewer@example.com\r\nSoftware: "));
		assertTrue(sent.get(0), sent.get(0).contains("\r\nDevice: " + Build.MODEL + "\r\nOS version: " + Build.VERSION.RELEASE + "\r\n"));
		assertTrue(sent.get(0), sent.get(0).endsWith("\r\n\r\nLove the app"));
		assertTrue(sent.get(1), sent.get(1).startsWith(query + "\nEmail address: <not entered>\r\n"));
	}

	@Test
	public void activityLogIsPostedAsText() {
		Server s = app.getServer();
		send(h -> s.submitActivityLog("1,u-1,70\n2,u-1,71", "text/plain", h));
		assertTrue(server.recorded("asyncContent/a").contains("/asyncContent/a?carrier=TVCOM&v=2\n1,u-1,70\n2,u-1,71"));
	}

	@Test
	public void geoFailIsBroadcastAndKeptUntilAnAnswerComes() {
		Server s = app.getServer();
		String msg = "Sorry, this video is not available in your region.";
		// The answer for v202 is a geo fail: it arrives as MSG_ERROR, and its message is stored in
		// the preferences and broadcast.
		assertEquals(Server.MSG_ERROR, send(h -> s.requestLongformVideoUrl("v202", "progressiveDownload", "wifi", h)).what);
		SharedPreferences prefs = app.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
		assertEquals(msg, prefs.getString("geofailmsg", null));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent geofail = sent.get(sent.size() - 1);
		assertEquals("qualara.action.geofail", geofail.getAction());
		assertEquals(msg, geofail.getStringExtra("geofailmsg"));
		// A later answer that is not a geo fail removes the stored message.
		send(h -> s.requestLongformVideoUrl("v102", "progressiveDownload", "wifi", h));
		assertNull(prefs.getString("geofailmsg", null));
	}

	@Test
	public void cacheableAnswersAreServedAgainWithoutTheNetwork() {
		Server s = app.getServer();
		String thumb = server.baseUrl() + "thumb/v101.png", track = server.baseUrl() + "track?event=start";
		for (int i = 0; i < 2; i++) {
			assertEquals(200, send(h -> s.pingUrl(thumb, h)).arg1);
			assertEquals(200, send(h -> s.pingUrl(track, h)).arg1);
		}
		// Each URL was pinged twice, but the thumbnail reached the network only once because its
		// second answer came from the cache. The tracking URL was sent both times.
		assertEquals(1, server.recorded("thumb").size());
		assertEquals(2, server.recorded("track").size());
	}

	@Test
	public void onlyVideoRequestsTradeTheAppAgentForTheSdkAgent() throws Exception {
		Server s = app.getServer();
		Map<String, String> agents = new ConcurrentHashMap<String, String>();
		((AbstractHttpClient) s.mHttpClient).addRequestInterceptor((r, c) -> agents.put(
				r.getRequestLine().getUri().replaceFirst("\\?.*", ""), Arrays.toString(r.getHeaders("X-rnmd-ua"))));
		CountDownLatch busy = new CountDownLatch(1);
		// Occupies a pool thread until both requests below have been queued.
		s.mThreadPool.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// Slot 0 takes the ping's final message and slot 1 takes the video request's.
		Message[] last = new Message[2];
		s.pingUrl(server.baseUrl() + "track?event=start", answer(last, 0));
		s.requestLongformVideoUrl("v102", "progressiveDownload", "wifi", answer(last, 1));
		busy.countDown();
		waitFor("both answers", () -> last[0] != null && last[1] != null);
		// The ping carries the static app header, while getAds carries this Server's video header.
		assertEquals("[X-rnmd-ua: " + Server.mXrnmdHeader.getValue() + "]", agents.get("/track"));
		assertEquals("[X-rnmd-ua: " + s.mXrnmdVideoHeader.getValue() + "]", agents.get("/getAds"));
	}

	@Test
	public void failedXmlAnswersLeaveLaterRequestsServed() {
		Server s = app.getServer();
		// Three error answers in a row must not stop the next good request from getting MSG_XML.
		for (int i = 0; i < 3; i++)
			assertEquals(Server.MSG_ERROR, send(h -> s.requestLongformVideoUrl("v999", "progressiveDownload", "wifi", h)).what);
		assertEquals(Server.MSG_XML, send(h -> s.requestLongformVideoUrl("v102", "progressiveDownload", "wifi", h)).what);
	}

	/**
	 * Like send, but it stores the final message into a chosen slot without waiting, so several
	 * requests can be in flight at once.
	 */
	private static Handler answer(Message[] last, int i) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because Android recycles the original once
				// handleMessage returns.
				if (msg.what != Server.MSG_STARTED)
					last[i] = Message.obtain(msg);
			}
		};
	}

	/** Starts a request with a handler on the main looper and returns its final message (not MSG_STARTED). */
	private static Message send(Consumer<Handler> request) {
		Message[] last = { null };
		request.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != Server.MSG_STARTED)
					last[0] = Message.obtain(msg);
			}
		});
		// The helper does not return until the handler has stored a final message.
		waitFor("server answer", () -> last[0] != null);
		return last[0];
	}
}
