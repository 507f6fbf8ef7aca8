package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualara.android.widget.BumperView;
import com.qualara.android.widget.RhythmClipBrowser;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.sdk.video.overlay.AdOverlayView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rhythm.android.widget.Gallery;
import rhythm.android.widget.VerticalGallery;

/** J10 play a clip, J11 player controls and the next clip, J12 the video ad, J13 resume later. */
@Config(shadows = TextToastShadow.class)
public class PlaybackTest extends AppTestBase {
	ActivityController<MediaPlayerActivity> playerController;
	MediaPlayerActivity player;
	/** The host's media player the app plays with. */
	MediaPlayer media;

	@Test
	public void playsTheServersUrlWithUpNextBumper() {
		DataSource video = media("v201", 420);
		launchToHome();
		tapRow("The Flatmates: Moving Day");
		startPlayer();
		assertNotNull(findText(player, "Up Next"));
		assertNotNull(findText(player, "The Flatmates: Moving Day"));
		waitFor("playback", () -> media != null && media.isPlaying());
		assertTrue(server.recorded("getAds").get(0).contains("contentID=v201"));
		assertEquals(video, shadowOf(media).getDataSource());
	}

	@Test
	public void serverErrorToastsAndClosesThePlayer() {
		launchToHome();
		tapRow("The Flatmates: Moving Day");
		server.stop(); // the server is gone: getAds fails
		server = null; // the next test's setup starts a new one
		startPlayer();
		waitFor("the player to close", () -> player.isFinishing());
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wifiOnlyClipIsRefusedOffWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		launchToHome();
		DetailsTest.openMostPopular(main);
		tapRow("Night Shift: Episode 1 Preview");
		assertEquals(app.getString(R.string.wifi_only_perm_fail), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));
	}

	@Test
	public void controlsPauseSeekCloseThenNextClipPlays() {
		media("v102", 110);
		DataSource next = media("v103", 240);
		launchToHome();
		DetailsTest.openMostPopular(main);
		tapRow("Harbor Lights: Season Trailer");
		startPlayer();
		waitFor("playback", () -> media != null && media.isPlaying());
		advance(16000); // past the 15 s ad
		tapScreen();
		View controls = player.findViewById(R.id.control_panel);
		assertTrue(controls.isShown());
		player.findViewById(R.id.pause).performClick();
		assertFalse(media.isPlaying());
		assertTrue(player.findViewById(R.id.play).isShown());
		player.findViewById(R.id.play).performClick();
		assertTrue(media.isPlaying());
		drag((SeekBar) player.findViewById(R.id.video_controls_seekbar), 0.9f);
		advance(1000);
		assertTrue("seeked to " + media.getCurrentPosition(), media.getCurrentPosition() > 95000);
		tapScreen();
		player.findViewById(R.id.video_controls_close).performClick();
		assertFalse(controls.isShown());
		assertTrue(media.isPlaying());
		for (int i = 0; i < 30 && findText(player, "Up Next") == null; i++)
			advance(500); // to the end of the clip
		assertNotNull(findText(player, "Up Next"));
		assertNotNull(findText(player, "Behind the Scenes"));
		waitFor("the next clip", () -> media.isPlaying() && next.equals(shadowOf(media).getDataSource()));
		assertTrue(server.recorded("getAds").get(1).contains("contentID=v103"));
	}

	@Test
	public void videoAdShowsOverlayRefusesSeekAndIsAcked() {
		media("v102", 110);
		launchToHome();
		DetailsTest.openMostPopular(main);
		tapRow("Harbor Lights: Season Trailer");
		startPlayer();
		waitFor("playback", () -> media != null && media.isPlaying());
		advance(4000); // the "Up next" bumper has gone, the ad plays
		ViewGroup overlay = (ViewGroup) player.findViewById(R.id.ad_overlay);
		assertTrue(overlay.isShown() && overlay.getChildAt(0) instanceof AdOverlayView);
		WebView page = (WebView) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
		assertEquals(server.baseUrl() + "page/ad-1.html", shadowOf(page).getLastLoadedUrl());
		tapScreen(); // no controls, so no seeking, during the ad
		assertFalse(player.findViewById(R.id.video_controls_seekbar).isShown());
		advance(12000);
		assertFalse(overlay.isShown());
		waitFor("adServed", () -> !server.recorded("adServed").isEmpty());
		String ack = server.recorded("adServed").get(0);
		assertTrue(ack, ack.contains("id=ad-1&completed=100"));
	}

	@Test
	public void leavingSavesPositionAndDetailsOffersToResume() {
		media("v201", 420);
		launchToHome();
		tapRow("The Flatmates: Moving Day");
		startPlayer();
		waitFor("playback", () -> media != null && media.isPlaying());
		advance(30000);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		closePlayer();
		waitFor("the clip's details", () -> findText(main, "Air date: 11/14/2011") != null);
		main.findViewById(R.id.thumbnail).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(offer);
		assertEquals("Would you like to resume where you last left off?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent resume = nextStarted(main);
		long at = resume.getLongExtra("resumetime", 0);
		assertTrue("resumes at " + at, at >= 29000 && at <= 31000);
		startPlayer(resume);
		assertNotNull(findText(player, "Resuming"));
		waitFor("playback", () -> media.isPlaying());
		advance(5000);
		// the user leaves for another app and comes back: the host hides the surface, then shows it again
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
		playerController.pause().stop();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		playerController.restart().resume();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		waitFor("playback", () -> media.isPlaying());
		assertTrue("goes on at " + media.getCurrentPosition(), media.getCurrentPosition() >= 34000);
		// left part-way again: another clip starts at its beginning
		advance(5000);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		closePlayer();
		DetailsTest.openMostPopular(main);
		tapRow("Harbor Lights: Season Trailer");
		startPlayer();
		assertNotNull(findText(player, "Up Next"));
		assertNull(findText(player, "Resuming"));
	}

	@Test
	public void touchShowsClipBrowserWhoseClipPlays() {
		media("v201", 420);
		DataSource picked = media("v101", 2000);
		launchToHome();
		tapRow("The Flatmates: Moving Day");
		startPlayer();
		waitFor("playback", () -> media != null && media.isPlaying());
		advance(4000); // the "Up next" bumper has gone
		tapScreen();
		assertTrue(player.findViewById(R.id.clipborwser).isShown());
		VerticalGallery names = player.findViewById(R.id.channels_gallery), rows = player.findViewById(R.id.clips_gallery_list);
		waitFor("the channel rows", () -> rows.getSelectedView() != null);
		for (String channel : new String[] { "Featured", "Most Popular", "Comedy Lane", "The Flatmates" })
			assertNotNull(channel, UserSteps.exact(names, channel));
		assertNotNull(UserSteps.exact(rows, "The Flatmates: Moving Day")); // the row of the show, at the playing clip
		Gallery show = rows.getSelectedView().findViewById(R.id.clip_horizontal_gallery);
		// the player looks up the clip to play next: the show's row still shows its clips
		((RhythmClipBrowser) player.findViewById(R.id.clipborwser)).findNextToPlay();
		advance(100);
		assertNotNull(clip(show, "The Flatmates: Moving Day"));
		touch(names, UserSteps.exact(names, "Featured"));
		advance(1000); // the rows slide to the Featured clips
		Gallery clips = rows.getSelectedView().findViewById(R.id.clip_horizontal_gallery);
		// an item view of a full episode, given again for an ordinary clip, drops the full-episode icon
		assertEquals("Harbor Lights: Pilot", ((VideoClipBean) clips.getItemAtPosition(0)).getName());
		View item = clips.getAdapter().getView(0, null, clips);
		assertEquals(View.VISIBLE, item.findViewById(R.id.img_full_ep).getVisibility());
		assertEquals("The Flatmates: Moving Day", ((VideoClipBean) clips.getItemAtPosition(1)).getName());
		clips.getAdapter().getView(1, item, clips);
		assertEquals(View.GONE, item.findViewById(R.id.img_full_ep).getVisibility());
		touch(clips, clip(clips, "Harbor Lights: Pilot"));
		waitFor("the picked clip", () -> media.isPlaying() && picked.equals(shadowOf(media).getDataSource()));
		assertTrue(server.recorded("getAds").get(1).contains("contentID=v101"));
	}

	@Test
	public void bumperShowsTheNextClipBeforeItsFirstLayout() {
		BumperView bumper = (BumperView) View.inflate(app, R.layout.media_player, null).findViewById(R.id.bumper);
		VideoClipBean next = new VideoClipBean();
		next.setName("Harbor Lights: Pilot");
		bumper.show(null, next, false);
		assertEquals("Harbor Lights: Pilot", ((TextView) bumper.findViewById(R.id.bumper_next_title)).getText().toString());
	}

	/** The host's media: the stitched ads and content the server's getAds names for a clip, of this length. */
	DataSource media(String clip, int seconds) {
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = mp);
		DataSource source = DataSource.toDataSource(server.baseUrl() + "video/" + clip + ".mp4");
		ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(seconds * 1000, 0));
		return source;
	}

	/** The user taps a list row, scrolling the list to it first. */
	void tapRow(String title) {
		tapRow(main, title);
	}

	static void tapRow(MainActivity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.collection);
		waitFor("list rows", () -> list.getCount() > 0);
		for (int i = 0; findText(list, title) == null && i < list.getCount(); i++) {
			list.setSelection(i);
			idle();
		}
		View row = UserSteps.row(findText(list, title));
		settle();
		int position = list.getPositionForView(row);
		assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
		settle();
	}

	/** The next activity the app started, past the splash launch() handled. */
	static Intent nextStarted(MainActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		while (intent != null && intent.getComponent().getClassName().equals(SplashActivity.class.getName()))
			intent = shadowOf(main).getNextStartedActivity();
		return intent;
	}

	void startPlayer() {
		startPlayer(nextStarted(main));
	}

	void startPlayer(Intent intent) {
		playerController = startPlayer(mainController, intent);
		player = playerController.get();
	}

	/** The host starts the player the app asked for, over MainActivity, and creates its video surface. */
	static ActivityController<MediaPlayerActivity> startPlayer(ActivityController<MainActivity> mainController, Intent intent) {
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		mainController.pause().stop();
		ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
		idle();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		idle();
		return controller;
	}

	/** The host closes the finished player and brings the app back. */
	void closePlayer() {
		playerController.pause().stop().destroy();
		settle();
		mainController.restart().resume();
		idle();
	}

	/** A second of the user's time passes (the app's taps ignore quicker ones; its clock is the real one). */
	static void settle() {
		long start = System.currentTimeMillis();
		waitFor("a second", () -> System.currentTimeMillis() - start > 1100);
	}

	/** Media time passes (the main looper's clock). */
	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void tapScreen() {
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 240, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 240, 0));
		idle();
	}

	/** The user drags the seek bar's thumb to a fraction of its length. */
	static void drag(SeekBar bar, float fraction) {
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The user's tap on a child of a strip, delivered to the strip. */
	static void touch(ViewGroup strip, View child) {
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The shown item of a clip browser row for the clip with this title. */
	static View clip(Gallery row, String title) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View v = row.getChildAt(i);
			VideoClipBean bean = (VideoClipBean) row.getItemAtPosition(row.pointToPosition(v.getLeft() + 1, v.getTop() + 1));
			if (bean != null && title.equals(bean.getName()))
				return v;
		}
		throw new AssertionError("no clip " + title);
	}

	@Test
	public void networkErrorPlaysOnWhereTheClipWas() {
		media("v201", 420);
		launchToHome();
		tapRow("The Flatmates: Moving Day");
		startPlayer();
		waitFor("playback", () -> media != null && media.isPlaying());
		advance(30000);
		shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // a device's player rules
		// the host's part in a network error: the player is in its error state, onError is told and, unhandled, onCompletion
		shadowOf(media).setState(ShadowMediaPlayer.State.ERROR);
		if (!player.onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO))
			player.onCompletion(media);
		advance(1000);
		assertFalse(player.isFinishing());
		assertTrue(media.isPlaying());
		assertTrue("plays on at " + media.getCurrentPosition(), media.getCurrentPosition() >= 29000);
	}
}
