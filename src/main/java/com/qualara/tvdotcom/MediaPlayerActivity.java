/*
 * Plays a chain of video clips full screen on a SurfaceView through a MediaPlayer, with a clip
 * browser, seek controls, a bumper and an ad overlay on top. Once the surface exists, playNext
 * asks the server for a stream URL. The reply goes through ServerHandler to MyHandler's PLAY_CMD,
 * which calls play(). prepareAsync then leads to onPrepared, which seeks, starts playback and
 * begins a 500 ms updateProgress loop on the main-thread handler. onCompletion either retries the
 * same URL after an I/O error or moves to the next clip. onPause saves the position and releases
 * the player, while onResume and surfaceCreated rebuild playback from the saved state.
 */
package com.qualara.tvdotcom;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.qualara.android.widget.BumperView;
import com.qualara.android.widget.ClipInfoController;
import com.qualara.android.widget.RhythmClipBrowser;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.ui.DetailsViewUtil;
import com.qualara.tvdotcom.ui.ListViewController;
import com.qualara.tvdotcom.ui.MoreViewController;
import com.qualara.tvdotcom.widget.CustomMenuContainer;

import java.util.HashMap;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ParsedXmlResponse;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;

public class MediaPlayerActivity extends Activity implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener, View.OnClickListener, MediaPlayer.OnErrorListener,
		RhythmClipBrowser.RhythmClibBrowserCallbacks, SeekBar.OnSeekBarChangeListener,
		CustomMenuContainer.OnMenuItemSelectedListener, DetailsViewUtil.DetailsVideoCallback,
		MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Set in onCreate and returned by getInstance, so it refers to the most recently created
	 * player activity.
	 */
	static MediaPlayerActivity playerInstance;
	private static final String TAG = MediaPlayerActivity.class.getSimpleName();
	private VideoControlsBean videoControls;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private MediaPlayer mediaPlayer;
	protected Element adResponse;
	private RhythmClipBrowser clipBrowser;
	private AdController adController;
	private ClipInfoController clipInfoController;
	private BumperView bumper;
	private TVDotComApp app;
	private CustomMenuContainer menuPanel;
	private Handler handler;
	/**
	 * Position, duration and buffered amount, all in milliseconds; currentPosition is refreshed
	 * only by the updateProgress loop.
	 */
	private int currentPosition;
	private int currentDuration;
	private int currentBuffer;
	/**
	 * Resume offset in milliseconds, filled from the "resumetime" intent extra, the preferences or
	 * onPause; onPrepared seeks to it once and resets it to 0, and playNext uses it to tell the
	 * bumper this start is a resume.
	 */
	private int positionWhenPaused;
	private PowerManager.WakeLock mWakeLock;
	private int mVideoWidth;
	private int mVideoHeight;
	private long sessionStartTime;
	private String currentlyPlayingUrl;
	/**
	 * Recorded in onPause; when true, surfaceCreated replays currentlyPlayingUrl directly instead
	 * of asking the server for a new URL.
	 */
	private boolean wasPlayingWhenPaused;
	/**
	 * Set by init; onResume only schedules the delayed INIT_CMD while this is still false.
	 */
	private boolean initialized;
	/**
	 * Target of the last seek; updateProgress keeps the spinner up until playback passes it by 500
	 * ms, then sets it to -1.
	 */
	private int nowSeekingPosition;
	public static boolean overlayClick = true;
	/**
	 * Cleared by the back key so that onPause does not store the ResumeVideo flag.
	 */
	private boolean videoResume = true;
	/**
	 * Set by onError on an I/O error so that the onCompletion call that follows retries instead of
	 * advancing; numberOfTries limits this to 3 consecutive retries.
	 */
	private boolean isNetworkChange = false;
	private int numberOfTries = 0;

	public static boolean startedVideoPlayback = true;

	public static MediaPlayerActivity getInstance() {
		return playerInstance;
	}

	private VideoClipBean findNextLinkToPlay() {
		return clipBrowser.findNextToPlay();
	}

	/**
	 * Showing clears the ad overlay and shows controls and browser. Hiding also closes the clip
	 * info panel and, unless the caller has already started playback, resumes a paused player or
	 * advances when less than a second remains.
	 */
	void hideShowClipBrowser(boolean show,
			boolean hasVideoPlaybackAlreadyStarted) {
		// The play button is shown while paused and the pause button while playing.
		if (mediaPlayer != null)
			videoControls.updatePlayPauseButtons(!mediaPlayer.isPlaying());
		if (show) {
			// remove the ad overlay off the screen
			ViewGroup v = (ViewGroup) findViewById(R.id.ad_overlay);
			v.removeAllViews();
			videoControls.show();
			clipBrowser.show();
		} else {
			videoControls.hide();
			clipBrowser.hide(false);
			if (clipInfoController != null && clipInfoController.isDisplayed())
				clipInfoController.close();
			// Example: duration 120000 and position 119500 gives 119500 < 119000, which is false,
			// so startPlaying advances to the next clip rather than restarting the last half
			// second.
			if (!hasVideoPlaybackAlreadyStarted)
				if (mediaPlayer != null && !mediaPlayer.isPlaying())
					if (currentPosition < mediaPlayer.getDuration() - 1000)
						mediaPlayer.start();
					else
						startPlaying();
		}
	}

	/**
	 * Builds the layout and wires the surface callback; actual playback waits for surfaceCreated.
	 * The initialized flag is set first so the onResume path does not run this twice.
	 */
	private synchronized void init() {
		initialized = true;
		setContentView(R.layout.media_player);
		mPreview = (SurfaceView) findViewById(R.id.surface);
		initClipBrowser();
		bumper = (BumperView) findViewById(R.id.bumper);
		ViewGroup v = (ViewGroup) findViewById(R.id.ad_overlay);
		v.removeAllViews();
		adController = new AdController(v);
		initVideoControls();
		SurfaceHolder h = mPreview.getHolder();
		h.addCallback(this);
		// Push-buffer surfaces are what older platform releases need for MediaPlayer output; newer
		// releases set the type themselves.
		h.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder = h;
	}

	/**
	 * The browser starts invisible and is revealed by a tap through onTouchEvent.
	 */
	private void initClipBrowser() {
		clipBrowser = (RhythmClipBrowser) findViewById(R.id.clipborwser);
		clipBrowser.setVisibility(View.INVISIBLE);
		clipBrowser.setClipCallback(this);
		clipBrowser.init();
	}

	/**
	 * The control panel starts invisible; its buttons and seek bar report back to this activity,
	 * and only hideShowClipBrowser shows or hides it.
	 */
	private void initVideoControls() {
		View container = findViewById(R.id.control_panel);
		container.setVisibility(View.INVISIBLE);
		ImageButton pauseButton = (ImageButton) container
				.findViewById(R.id.pause);
		ImageButton playButton = (ImageButton) container.findViewById(R.id.play);
		SeekBar seekBar = (SeekBar) container.findViewById(R.id.video_controls_seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		pauseButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		Button close = (Button) container.findViewById(R.id.video_controls_close);
		close.setOnClickListener(this);
		videoControls = new VideoControlsBean(playButton, pauseButton, seekBar,
				close, container, (TextView) container.findViewById(R.id.video_controls_progressive_counter));
	}

	/**
	 * Turns the buffered percentage into milliseconds so it can be drawn as the seek bar's
	 * secondary progress. Example: duration 600000 at 25 percent gives 150000. The value is only
	 * updated while playing.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer p, int percent) {
		if (p.isPlaying()) {
			currentBuffer = (currentDuration * percent) / 100;
		}
	}

	/**
	 * Play resumes the player and restarts the progress loop; close hides the browser and controls
	 * (resuming playback) and records a dismissal stat.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause:
			pauseVideoPlayback(true);
			break;
		case R.id.play:
			if (mediaPlayer != null) {
				mediaPlayer.start();
				videoControls.updatePlayPauseButtons(false);
				// Dragging the seek bar removes pending progress messages, so playback restarts
				// the refresh loop here.
				handler.sendEmptyMessage(MyHandler.UPDATE_PROGRESS);
			}
			break;
		case R.id.video_controls_close:
			hideShowClipBrowser(false, false);
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_CLIP_BROWSER_DISMISSED, null,
					null, null, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Flips the buttons to the paused state even when the player was already paused.
	 */
	private void pauseVideoPlayback(boolean byUser) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			videoControls.updatePlayPauseButtons(true);
		}
	}

	/**
	 * Any browser interaction closes the clip info panel so the two overlays never stack.
	 */
	@Override
	public void onClipBrowserInteraction() {
		if (clipInfoController != null && clipInfoController.isDisplayed())
			clipInfoController.close();
	}

	/**
	 * The platform calls this both at the natural end of a stream and after onError returns false.
	 * After an I/O error it rebuilds the URL for the current network and replays from the last
	 * position, up to 3 times in a row; otherwise it acknowledges the content and advances.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (app != null) {
			if (app.getCurrentLink() != null) {
				try {
					if (isNetworkChange && numberOfTries < 3) {
						findViewById(R.id.ad_overlay)
								.setVisibility(View.GONE);
						adController.hide();
						showProgressDialog();
						Log.d(TAG,
								"onCompletion  - resuming the video"
										+ app.getCurrentLink().getName());
						isNetworkChange = false;
						numberOfTries++;
						// onPrepared seeks back to this offset once the replayed stream is ready.
						positionWhenPaused = currentPosition;
						// The network may have switched between Wi-Fi and mobile, so the link_type
						// parameter is recomputed before replaying.
						changeLinkTypeInUrl();
						mp.reset();
						play(currentlyPlayingUrl);
					} else {
						Log.d(TAG,
								"onCompletion "
										+ app.getCurrentLink().getName());
						if (progress != null && progress.isShowing())
							progress.dismiss();
						// A normal completion resets the retry budget for the next clip.
						numberOfTries = 0;
						adController.ackFinishedContent();
						videoControls.updatePlayPauseButtons(true);
						startPlaying();
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception is " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Replaces the value of the link_type query parameter with the current network type. Example
	 * with Wi-Fi: "...?a=1&link_type=3G&b=2" becomes "...?a=1&link_type=wifi&b=2". A URL without
	 * "&link_type" is kept unchanged.
	 */
	private void changeLinkTypeInUrl() {
		try {
			String link_type = getLinkType();
			String url = currentlyPlayingUrl;
			String modifiedUrl = url;
			if (url != null) {
				// Only a parameter preceded by '&' is matched; end is the next '&' or the string
				// end, and anything after it is appended again.
				int index = url.indexOf("&link_type");
				if (index != -1) {
					int end = url.indexOf("&", index + 1);
					if (end == -1)
						end = url.length();
					modifiedUrl = url.substring(0, index);
					modifiedUrl = modifiedUrl.concat("&link_type="
							+ link_type);
					if (end != url.length())
						modifiedUrl = modifiedUrl.concat(url
								.substring(end));
				}
				currentlyPlayingUrl = modifiedUrl;
				Log.d(TAG, "Resuming Url  is " + modifiedUrl);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception is " + e.getMessage());
		}
	}

	/**
	 * Sets up window, menu and handler, reads the starting resume time and calls init, so
	 * initialized is already true by the first onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		playerInstance = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Window window = getWindow();
		WindowManager.LayoutParams attr = window.getAttributes();
		// A value of 1 requests full screen brightness for this window only.
		attr.screenBrightness = 1;
		window.setAttributes(attr);
		// Window features must be requested before setContentView, which init calls further down.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		TVDotComConstants.adOverlayClick=false;
		TVDotComConstants.adOverlayClickResume=false;
		app = (TVDotComApp) getApplication();
		CustomMenuContainer menu = (CustomMenuContainer) View.inflate(this,
				R.layout.menu_panel, null);
		menu.setOnMenuItemSelectedListener(this);
		menuPanel = menu;
		handler = new MyHandler();
		// The launching intent may carry the offset, in milliseconds, to resume from.
		positionWhenPaused = (int) getIntent().getLongExtra(
				"resumetime", 0);
		FlurryAgent.onEvent("Video Launched");
		init();
	}

	/**
	 * An I/O error (checked on extra) marks the stream for retry and hides the overlays; any other
	 * error acknowledges partial viewing.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "error in Media player: " + what + " " + extra);
		TVDotComConstants.adOverlayClick=false;
		if (extra == MediaPlayer.MEDIA_ERROR_IO) {
			isNetworkChange = true;
			findViewById(R.id.control_panel).setVisibility(View.GONE);
			clipBrowser.setVisibility(View.GONE);
			adController.hide();
			videoControls.updatePlayPauseButtons(true);
		} else {
			ackVideo(app.getCurrentLink(), adController, false);
		}
		// Returning false makes MediaPlayer call onCompletion next, which performs the retry or
		// the advance.
		return false;
	}

	/**
	 * Order matters here: the position and playing state are read before closeEverything releases
	 * the player. The wake lock is released 2 seconds later, and onResume removes that pending
	 * message.
	 */
	@Override
	protected void onPause() {
		TVDotComApp.VIDEO_ACTIVE = false;

		// Marks that the video can be resumed later; skipped after the back key.
		if (videoResume) {
			SharedPreferences prefs = getSharedPreferences(
					"tvdotcomPrefs", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ResumeVideo", true);
			editor.commit();
		}

		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// which is only logged.
		try {
			if (intentReceiver != null)
				unregisterReceiver(intentReceiver);
		} catch (IllegalArgumentException iae) {
			Log.e("Illegal Argument", "Receiver not registered!");
		}
		intentReceiver = null;
		if (mediaPlayer != null) {
			positionWhenPaused = mediaPlayer.getCurrentPosition();
			// After an ad overlay click the saved position comes from the shared constant instead
			// of the player.
			if(TVDotComConstants.adOverlayClick){
				positionWhenPaused = TVDotComConstants.startPositionAfterAdOverlayClick;
			}
			wasPlayingWhenPaused = mediaPlayer.isPlaying();
			VideoClipBean link = app.getCurrentLink();
			// A content-type clip is saved under its parent's element id, the same id playNext
			// requests a URL for.
			if (link != null && link.isContentType()) {
				link = link.getParent();
			}
			if (link != null) {
				TVDotComUtilities.saveLastVideoState(this, link.getElementId(),
						positionWhenPaused, true);
			}
		}
		closeEverything();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Session length in whole seconds since the last onResume.
		long sessionTime = (System.currentTimeMillis() - sessionStartTime) / 1000;
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_END,
				sessionTime + "", null, null, this.getClass().toString());
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		handler.sendEmptyMessageDelayed(MyHandler.RELEASE_WAKELOCK_CMD, 2000);
		super.onPause();

	}

	/**
	 * Runs from RELEASE_WAKELOCK_CMD, posted by onPause.
	 */
	void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Reports partial viewing at the current position to the ad controller, then stops and
	 * releases the player and clears every overlay and the wake lock.
	 */
	private void closeEverything() {
		closeOptionsMenu();
		if (mediaPlayer != null) {
			adController.acknowledgePartial(mediaPlayer.getCurrentPosition());
			// stop() throws IllegalStateException in states such as preparing; this is ignored so
			// release still runs.
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		clipBrowser.hide(true);
		ViewGroup v = (ViewGroup) findViewById(R.id.ad_overlay);
		v.removeAllViews();
		adController.hide();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * The analytics session is bound to the visible lifetime between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.project_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Reports how much of the clip was watched, using the parent id for content-type clips;
	 * nothing is sent when no ad response is stored.
	 */
	private void ackVideo(final VideoClipBean link, AdController ad,
			boolean completed) {
		if (ad != null && ad.getAdResponse() != null) {
			try {
				final String requestId = ad.getAdResponse().requestId;
				String contentId;
				if (link.isContentType())
					contentId = link.getParent().getElementId();
				else
					contentId = link.getElementId();
				double percentage;
				if (completed) {
					percentage = 100;
				} else {
					double videoDuration = currentDuration;
					double completedVideoDuration = currentPosition;
					// Example: position 30000 of duration 120000 gives 25.0 percent.
					percentage = (completedVideoDuration / videoDuration) * 100;
				}
				app.getServer().ackVideo(requestId, contentId, percentage,
						new ServerHandler());
			} catch (Throwable e) {
				Log.e(TAG, "Error sending video clip ack " + link, e);
			}
		} else {
			Log.w(TAG, "trying to ack video with empty adresponse, skip ");
		}
	}

	/**
	 * Only the current player with a live surface is started; a stale player that finishes
	 * preparing is released instead.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Order: size the surface, start the ad, seek to the resume offset, start playback, then
		// size the seek bar to the duration and start the progress loop.
		if (mp == mediaPlayer && holder != null) {
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			if (holder != null)
				holder.setFixedSize(mVideoWidth, mVideoHeight);
			else
				Log.v(TAG,
						"this is not expected... how come the holder surface is null???");

			adjustSurfaceViewBounds(mVideoWidth, mVideoHeight);

			currentBuffer = 0;
			bumper.nextStarted();
			adController.startAd(adResponse);
			// Stays -1 when there is no resume offset; it tells fetchAllSections which part of a
			// long-form stream is current.
			int contentInitialPositionForLongForm = -1;
			if (positionWhenPaused > 0) {
				// When returning from an ad overlay click, the ad controller may move the offset
				// past the ad; -1 keeps the original offset. The flag is cleared so this happens
				// once.
				if(TVDotComConstants.adOverlayClickResume){
					int position = adController.skipAdForContent(positionWhenPaused);
					if(position != - 1)
						positionWhenPaused = position;
					TVDotComConstants.adOverlayClickResume=false;
				}
				contentInitialPositionForLongForm = adController
						.findContentBeanForMediaPosition(positionWhenPaused);
				mp.seekTo(positionWhenPaused);
				// Clearing it prevents a later prepare from seeking to an old offset.
				positionWhenPaused = 0; // this is a one time thing only
			}
			// A content-type clip is a section inside its parent's stream, so playback jumps to
			// that section's offset.
			if (app.getCurrentLink().isContentType()) {
				int seek = adController.getSeekPositionForContent(
						app.getCurrentLink(), currentPosition);
				mp.seekTo(seek);
			}
			mp.start();
			VideoControlsBean controls = videoControls;
			controls.updatePlayPauseButtons(false);
			controls.seekBar.setMax(mp.getDuration());
			controls.seekBar.setProgress(0);
			currentDuration = mp.getDuration();
			clipBrowser.fetchAllSections(contentInitialPositionForLongForm);
			// The progress loop starts half a second after start and then reposts itself.
			handler.sendEmptyMessageDelayed(MyHandler.UPDATE_PROGRESS, 500);
		} else {
			Log.v(TAG, "onPrepared event, when were are already stopped");
			mp.release();
		}
	}

	/**
	 * Letterboxes the surface to keep the video's aspect ratio inside the screen; with an unknown
	 * size of 0 it fills the screen.
	 */
	private void adjustSurfaceViewBounds(int videoWidth, int videoHeight) {
		if (mediaPlayer != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			// keep the video's aspect ratio inside the screen
			if (videoWidth > 0 && videoHeight > 0) {
				// Example: screen 800x480 and video 640x360 give 307200 > 288000, so the video is
				// wider than the screen and height becomes 800*360/640 = 450.
				if (videoWidth * height > width * videoHeight) {
					height = width * videoHeight / videoWidth;
				} else if (videoWidth * height < width * videoHeight) {
					width = height * videoWidth / videoHeight;
				}
			}

			SurfaceView preview = mPreview;
			preview.getLayoutParams().width = width;
			preview.getLayoutParams().height = height;
			preview.requestLayout();
		}
	}

	/**
	 * While the user drags, only the counter and bar are redrawn; the player is not moved until
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
		if (fromTouch && mediaPlayer != null) {
			VideoControlsBean controls = videoControls;
			if (controls.isVisible()) {
				controls.seekBar.setProgress(progress);
				controls.progressCounter.setText(formatDuration(progress) + "/"
						+ formatDuration(currentDuration));
				controls.seekBar.invalidate();
			}
		}
		// Dropping pending updates keeps the timer from overwriting the dragged position;
		// onStopTrackingTouch restarts the loop.
		handler.removeMessages(MyHandler.UPDATE_PROGRESS);
	}

	/**
	 * One buffering spinner shared by seeks, retries and stalls; it is created on first use and
	 * reused.
	 */
	private Dialog progress;

	/**
	 * Cancelling the spinner with back finishes the activity.
	 */
	private void showProgressDialog() {
		if (progress == null) {
			progress = new Dialog(this, R.style.Theme_RnmdDialog);
			progress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			progress.setContentView(R.layout.progress_dialog);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
		}
		progress.show();
	}

	/**
	 * Records a session start, restores the resume offset, takes a fresh bright-screen wake lock
	 * and registers for geo-failure broadcasts.
	 */
	@Override
	protected synchronized void onResume() {
		super.onResume();
		TVDotComApp.VIDEO_ACTIVE = true;
		TVDotComConstants.adOverlayClick=false;
		TVDotComUtilities.checkForGeoFail(this, false);
		sessionStartTime = System.currentTimeMillis();
		String versionName = "undertermined";
		try {
			PackageManager packageManager = getApplication()
					.getPackageManager();
			PackageInfo pinfo = packageManager.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionName = pinfo.versionName;
		} catch (Throwable e) {
			Log.e(TAG, "Error retrieving packagemanager", e);
		}
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_STARTED,
				Build.MODEL, Build.VERSION.RELEASE, versionName, this
						.getClass().toString());
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Precedence: an offset already held, then the intent extra, then the stored "resumetime"
		// preference.
		if (positionWhenPaused == 0) {
			positionWhenPaused = (int) getIntent().getLongExtra(
					"resumetime", 0);
		}
		if (positionWhenPaused == 0) {
			positionWhenPaused = (int) getSharedPreferences(
					"tvdotcomPrefs", 0).getLong(
					"resumetime", 0);
		}
		// Cancels the deferred release from onPause, and any old lock is released before a new one
		// is acquired so at most one is held.
		handler.removeMessages(MyHandler.RELEASE_WAKELOCK_CMD);
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				MediaPlayerActivity.class.getSimpleName());
		mWakeLock.acquire();
		if (!initialized) {
			Message msg = handler.obtainMessage(MyHandler.INIT_CMD);
			handler.sendMessageDelayed(msg, 500);
		}
		// onPause unregisters and nulls the receiver, so it is registered again on each resume.
		if (intentReceiver == null) {
			intentReceiver = new IntentReceiver();
			IntentFilter intfilt = new IntentFilter();
			intfilt.addAction(Server.GEO_FAILURE_INTENT_ACTION);
			registerReceiver(intentReceiver, intfilt);
		}
	}

	/**
	 * Only ACTION_DOWN is handled, and only when MoreViewController.clickCount is 0. The bumper
	 * gets touches while it is visible; otherwise a tap opens the browser unless an ad is playing
	 * or the info panel is open.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MoreViewController.clickCount != 0
				|| event.getAction() != MotionEvent.ACTION_DOWN)
			return false;
		if (bumper.getVisibility() == View.VISIBLE) {
			return bumper.onTouchEvent(event);
		} else {
			if (!adController.isAdPlaying()) {
				if (clipBrowser.getVisibility() != View.VISIBLE
						&& (clipInfoController == null || !clipInfoController
								.isDisplayed())) {
					hideShowClipBrowser(true, false);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reuses the current player, which callers reset first (playNext, onCompletion), or creates
	 * one with every listener attached. Any failure finishes the activity.
	 */
	protected void play(String url) {
		currentlyPlayingUrl = url;
		try {
			MediaPlayer mp = mediaPlayer;
			if (mp == null) {
				mp = new MediaPlayer();
				mp.setOnPreparedListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnErrorListener(this);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnVideoSizeChangedListener(this);
				mediaPlayer = mp;
			}
			mp.setDisplay(holder);
			mp.setDataSource(url);
			// Preparation is asynchronous, and onPrepared continues playback.
			mp.prepareAsync();
		} catch (Throwable e) {
			Log.e(TAG, "error in play", e);
			TVDotComConstants.adOverlayClick = false;
			finish();
		}
	}

	/**
	 * Stops and resets the player, shows the bumper between the previous and next clip, and asks
	 * the server for a progressive-download URL. The reply reaches play() through ServerHandler
	 * and PLAY_CMD.
	 */
	private void playNext(VideoClipBean prev, VideoClipBean lnext) {
		System.err.println("PLAYNEXT");
		MediaPlayer mp = mediaPlayer;
		if (mp != null) {
			try {
				mp.stop();
			} catch (Exception e) {
			}
			mp.reset();
		}
		startedVideoPlayback = true;
		String link_type = getLinkType();
		VideoClipBean link = lnext;
		// Content-type clips are requested through their parent; link is null only when such a
		// clip has no parent, and then nothing is requested.
		if (!lnext.isContentType())
			link = lnext;
		else
			link = lnext.getParent();
		adController.clearOldData();
		if (link != null) {
			bumper.show(prev, link, positionWhenPaused > 0);
			app.getServer().requestLongformVideoUrl(link.getElementId(),
					"progressiveDownload", link_type,
					new ServerHandler());
			Log.d(TAG, "Starting to play: " + link);
			// The current clip is the selected clip itself, not the parent, so onPrepared can seek
			// to its section.
			app.setCurrentClip(lnext);
		}
	}

	/**
	 * Reports "wifi" when a BSSID is known, otherwise "3G", upgraded to "4G" when the active
	 * network is WiMAX.
	 */
	private String getLinkType() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String bssid = wifiInfo.getBSSID();
		String link_type;
		if (bssid != null) {
			link_type = "wifi";
		} else {
			link_type = "3G";
			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network, getActiveNetworkInfo returns null; the resulting
				// exception is logged and the value stays "3G".
				if (connManager != null
						&& connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIMAX) {
					link_type = "4G";
				}
			} catch (Exception e) {
				Log.e(TAG,
						"While looking ConnectivityManager " + e.getMessage());
			}
		}
		return link_type;
	}

	/**
	 * Receives server replies and hands them to MyHandler so that playback starts from one place.
	 */
	private class ServerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Server.MSG_XML:
				ParsedXmlResponse response = (ParsedXmlResponse) msg.obj;
				Element adResponse = response.getContent();
				Message nMsg = handler
						.obtainMessage(MyHandler.PLAY_CMD, adResponse);
				handler.sendMessage(nMsg);
				break;
			case Server.MSG_ERROR:
				Log.e(TAG, "error fetching url", (Exception) msg.obj);
				handler.sendEmptyMessage(MyHandler.SHOW_ERROR_CMD);
				// The error toast is queued before finishing, so it is shown first.
				handler.sendEmptyMessage(MyHandler.FINISH_CMD);
				break;
			}
		}
	}

	/**
	 * Does nothing while the browser is visible; hiding the browser later resumes or advances.
	 * With no next clip the current clip is cleared and the activity finishes.
	 */
	private void startPlaying() {
		if (clipBrowser.getVisibility() != View.VISIBLE) {
			VideoClipBean next = findNextLinkToPlay();
			if (next != null)
				playNext(app.getCurrentLink(), next);
			else {
				app.setCurrentClip(null);
				handler.sendEmptyMessage(MyHandler.FINISH_CMD);
			}
		}
	}

	/**
	 * Runs player commands on the main thread; the codes are the values of Message.what.
	 */
	private class MyHandler extends Handler {
		protected static final int UPDATE_PROGRESS = 0;
		protected static final int PLAY_CMD = 2;
		protected static final int FINISH_CMD = 3;
		public static final int SHOW_ERROR_CMD = 4;
		protected static final int INIT_CMD = 5;
		public static final int HIDE_CLIP_BROWSER = 7;
		public static final int RELEASE_WAKELOCK_CMD = 8;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_CMD:
				// Kept in the field so onPrepared can hand it to the ad controller and ackVideo
				// can read its request id.
				adResponse = (Element) msg.obj;
				String url = adResponse
						.getStringAttribute("url");
				String requestId = adResponse
						.getStringAttribute("requestId");
				// URL and request id are decoded before the secure progressive-download URL is
				// built from them.
				url = TVDotComUtilities.urlDecode(url);
				requestId = TVDotComUtilities.urlDecode(requestId);
				String spdURL = TVDotComUtilities
						.getSecureProgressiveDownloadUrl(url, requestId);
				Log.d(TAG, "spdURL is " + spdURL);
				// A null URL means the stream type is not supported; it is logged and nothing
				// plays.
				if (spdURL != null)
					play(spdURL);
				else
					Log.e(TAG, "Secure HTTP Streaming is not supported");
				break;
			case FINISH_CMD:
				finish();
				break;
			case SHOW_ERROR_CMD:
				RhythmToast.makeCenteredText(MediaPlayerActivity.this,
						R.string.network_error, Toast.LENGTH_LONG).show();
				TVDotComConstants.adOverlayClick = false;
				break;
			case INIT_CMD:
				init();
				break;
			case UPDATE_PROGRESS:
				updateProgress();
				break;
			case HIDE_CLIP_BROWSER:
				hideShowClipBrowser(false, false);
				break;
			case RELEASE_WAKELOCK_CMD:
				releaseWakeLock();
				break;
			}
		}
	}

	/**
	 * Adopts the holder if none is stored yet, then sizes the buffer and refits the view to the
	 * last known video size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surface changed: " + width + "x" + height + " view: "
				+ mPreview.getWidth() + "x" + mPreview.getHeight());
		if (this.holder == null)
			this.holder = holder;
		if (holder != null) {
			holder.setFixedSize(width, height);
			adjustSurfaceViewBounds(mVideoWidth, mVideoHeight);
		}
	}

	/**
	 * Playback starts here once a surface exists. After a pause during playback, the same URL is
	 * replayed and onPrepared seeks to the saved offset; otherwise a fresh URL is requested for
	 * the current clip.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated: ");
		this.holder = holder;
		if (holder != null)
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The flag is one-shot: it is cleared after use so a later surface recreation requests a
		// new URL.
		if (!wasPlayingWhenPaused) {
			if (app.getCurrentLink() != null) {
				playNext(null, app.getCurrentLink());
			}
		} else {
			play(currentlyPlayingUrl);
			wasPlayingWhenPaused = false;
		}
	}

	/**
	 * Only the stored holder is cleared, so onPrepared will not start a player without a surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed: ");
		if (this.holder == holder)
			this.holder = null;
	}

	/**
	 * Pauses during the drag and cancels any pending hide so the browser stays up.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
		handler.removeMessages(MyHandler.HIDE_CLIP_BROWSER);
	}

	/**
	 * Seeks to the ad-adjusted position, resumes at once and shows the spinner until
	 * updateProgress sees playback past the target; the browser is hidden after 500 ms. Without a
	 * player the activity finishes.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		videoControls.updatePlayPauseButtons(false);
		handler.sendEmptyMessage(MyHandler.UPDATE_PROGRESS);
		// The ad controller gets both the requested and the current position and returns the
		// position actually used.
		int adjustedSeek = adController.adjustSeekPosition(
				seekBar.getProgress(), currentPosition);
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(adjustedSeek);
			mediaPlayer.start();
			nowSeekingPosition = adjustedSeek;
			showProgressDialog();
			Message msg = handler
					.obtainMessage(MyHandler.HIDE_CLIP_BROWSER);
			handler.sendMessageDelayed(msg, 500);
		} else {
			finish();
		}
	}

	/**
	 * Runs every 500 ms while a player exists: refreshes the controls, lets the ad controller
	 * react to the position, and detects stalls and the end of seeks.
	 */
	protected void updateProgress() {
		try {
			if (mediaPlayer != null) {
				try {
					int oldPosition = currentPosition;
					currentPosition = mediaPlayer.getCurrentPosition();
					VideoControlsBean controls = videoControls;
					if (controls.isVisible()) {
						controls.seekBar.setProgress(currentPosition);
						controls.seekBar.setSecondaryProgress(currentBuffer);
						controls.progressCounter.setText(formatDuration(currentPosition)
								+ "/"
								+ formatDuration(currentDuration));
						controls.seekBar.invalidate();

					}
					if (adController.updateProgress(currentPosition)
							&& clipBrowser.getVisibility() == View.VISIBLE)
						hideShowClipBrowser(false, true);
					// An unchanged position while the player reports playing is treated as
					// buffering.
					if (oldPosition == currentPosition
							&& mediaPlayer.isPlaying()) {
						showProgressDialog();
					}

					// Example: seek target 60000, previous 59800, now 60600 gives a jump of 800 >
					// 100 and 60600 >= 60500, so the spinner closes.
					if (progress != null && progress.isShowing()) {
						if (Math.abs(oldPosition - currentPosition) > 100) {
							if (currentPosition >= nowSeekingPosition + 500) {
								nowSeekingPosition = -1;
								progress.dismiss();
							}
						}
					} else {
						// In the last second the remaining time formats as "00:00". The browser is
						// hidden so that onCompletion's startPlaying can advance.
						if (formatDuration(currentDuration - currentPosition)
								.equals("00:00")
								&& clipBrowser.getVisibility() == View.VISIBLE) {
							hideShowClipBrowser(false, true);
						}
					}
				} catch (Throwable e) {
				}
				// Reposted only while a player exists, so the loop stops after release.
				handler.sendEmptyMessageDelayed(
						MyHandler.UPDATE_PROGRESS,
						500);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Formats milliseconds as mm:ss. Example: 125000 gives 2 minutes and 5 seconds, "02:05".
	 * Minutes are not capped, so 6000000 gives "100:00".
	 */
	private String formatDuration(int duration) {
		StringBuilder sb = new StringBuilder();
		final int mins = duration / 60000;
		if (mins < 10)
			sb.append('0');
		sb.append(mins);
		sb.append(':');
		int secs = (duration - mins * 60 * 1000) / 1000;
		if (secs < 10)
			sb.append('0');
		sb.append(secs);
		return sb.toString();
	}

	/**
	 * Back disables the resume flag. While the browser is visible, any key hides it and is
	 * consumed, except MENU, which is left to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			videoResume = false;
			TVDotComConstants.adOverlayClick=false;
		}
		boolean eaten = false;
		if (clipBrowser.getVisibility() == View.VISIBLE) {
			hideShowClipBrowser(false, false);
			// MENU still returns false so the options panel can open.
			if (keyCode != KeyEvent.KEYCODE_MENU)
				eaten = true;
		} else {
			eaten = super.onKeyDown(keyCode, event);
		}
		return eaten;
	}

	/**
	 * The details overlay is inflated and added full screen once, then reused for every clip.
	 */
	@Override
	public void onClipInfoClicked(VideoClipBean bean, View v) {
		if (clipInfoController == null) {
			View container = View.inflate(this, R.layout.clip_details, null);
			clipInfoController = new ClipInfoController(container, this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			addContentView(container, lp);
		}
		clipInfoController.setCurrentLink(bean);
	}

	/**
	 * Groups the control views; updatePlayPauseButtons(true) is the paused state, showing play and
	 * hiding pause.
	 */
	private class VideoControlsBean {
		ImageButton play;
		ImageButton pause;
		SeekBar seekBar;
		View container;
		TextView progressCounter;

		public VideoControlsBean(ImageButton play, ImageButton pause,
				SeekBar seekBar, Button close, View container,
				TextView progressCounter) {
			this.play = play;
			this.pause = pause;
			this.seekBar = seekBar;
			this.progressCounter = progressCounter;
			this.container = container;
		}

		public void hide() {
			container.setVisibility(View.GONE);
		}

		public boolean isVisible() {
			return container.getVisibility() == View.VISIBLE;
		}

		public void show() {
			container.setVisibility(View.VISIBLE);
		}

		/**
		 * Exactly one of the two buttons is visible at a time.
		 */
		void updatePlayPauseButtons(boolean pause) {
			play.setVisibility(pause ? View.VISIBLE : View.GONE);
			this.pause.setVisibility(!pause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The Wi-Fi-only check uses the parent of a content-type clip. Sections of the current stream
	 * are reached by seeking; other clips are acknowledged and loaded through playNext.
	 */
	@Override
	public void onNewClipSelected(VideoClipBean clip,
			RhythmClipBrowser.ChannelDefinition channel) {
		VideoClipBean link;
		if (clip.isContentType() && clip.getParent() != null) {
			link = clip.getParent();
			if (clip.isFromSearchResults()) {
				link.setFromSearchResults(true);
			}
		} else {
			link = clip;
		}
		// Blocked clips show a message, and the current playback and browser stay as they are.
		if (link.isWifiOnly() && !TVDotComUtilities.isWifiConnected(this)) {
			TVDotComConstants.adOverlayClick = false;
			RhythmToast.makeCenteredText(this, R.string.wifi_only_perm_fail,
					Toast.LENGTH_LONG).show();
		} else {

			// This path needs an existing player: it seeks within the current stream and shows the
			// spinner until the target is reached.
			if (clip.isContentType()) {
				adController.acknowledgePartial(currentPosition);
				int seekPosition = adController.getSeekPositionForContent(clip,
						currentPosition);
				mediaPlayer.seekTo(seekPosition);
				app.setCurrentClip(clip);
				showProgressDialog();
				nowSeekingPosition = seekPosition;
			} else {
				// The outgoing clip is reported as partially watched before the next one loads.
				ackVideo(app.getCurrentLink(), adController, false);
				playNext(app.getCurrentLink(), clip);
			}
			hideShowClipBrowser(false, true);
		}
	}

	@Override
	public void onClipBrowserClosing() {
		hideShowClipBrowser(false, false);
	}

	/**
	 * The custom panel replaces the standard options menu.
	 */
	@Override
	public View onCreatePanelView(int featureId) {
		return featureId == Window.FEATURE_OPTIONS_PANEL ? menuPanel : super
				.onCreatePanelView(featureId);
	}

	/**
	 * Maps the chosen item to a page id and return code and records tab statistics. Search is
	 * opened through MainActivity; every other item is returned as the result. The activity
	 * finishes in all cases.
	 */
	@Override
	public void onMenuItemSelected(View menuItem) {
		int returnCode = 0;
		String targetMetaId = null;
		boolean isSearchSelected = false;
		HashMap<String, String> parameters = new HashMap<String, String>();
		switch (menuItem.getId()) {
		case R.id.menu_featured:
			targetMetaId = TVDotComConstants.PAGE_VIEW_FEATURED;
			returnCode = TVDotComConstants.RETURN_CODE_FEATURED;
			parameters.put("Tab Name", "Featured");
			break;
		case R.id.menu_popular:
			targetMetaId = TVDotComConstants.PAGE_VIEW_MOST_POPULAR;
			returnCode = TVDotComConstants.RETURN_CODE_MOST_POPULAR;
			parameters.put("Tab Name", "Popular");
			break;
		case R.id.menu_mytv:
			targetMetaId = TVDotComConstants.PAGE_VIEW_MY_TV;
			returnCode = TVDotComConstants.RETURN_CODE_MYTV;
			parameters.put("Tab Name", "My TV");
			break;
		case R.id.menu_shows:
			targetMetaId = TVDotComConstants.PAGE_VIEW_SHOWS;
			returnCode = TVDotComConstants.RETURN_CODE_SHOWS;
			parameters.put("Tab Name", "Shows");
			break;
		case R.id.menu_search:
			isSearchSelected = true;
			ListViewController.showVirtualKBS = true;
			targetMetaId = TVDotComConstants.PAGE_VIEW_SEARCH;
			returnCode = 0;
			parameters.put("Tab Name", "Search");
			break;
		case R.id.menu_more:
			targetMetaId = TVDotComConstants.PAGE_VIEW_MORE;
			returnCode = TVDotComConstants.RETURN_CODE_MORE;
			parameters.put("Tab Name", "More");
			break;
		}
		// An unknown item leaves targetMetaId null, so no stats are recorded and the return code
		// stays 0.
		if (targetMetaId != null) {
			TVDotComConstants.adOverlayClick = false;
			FlurryAgent.onEvent("Tab Selected", parameters);
			RhythmStatsGatherer.recordStat(
					RhythmStatsGatherer.CODE_PAGE_VIEW,
					targetMetaId,
					"-1",
					"1",
					RhythmStatsGatherer
							.getOrientationDataArgument(getResources()
									.getConfiguration()), null, null);
		}
		// Search skips setResult, so the caller gets the default result.
		if (isSearchSelected) {
			MainActivity.getInstance().callForSearchView();
		} else {
			setResult(returnCode);
			MainActivity.REQUEST_NEXT_PAGE = returnCode;
		}
		// Finishing in all cases returns the user to the main screen.
		finish();
		closeOptionsMenu();

	}

	/**
	 * Tears down current playback and takes the new intent's resume time. Clearing the flag and
	 * URL makes the next surfaceCreated request a fresh URL.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		closeEverything();
		positionWhenPaused = (int) getIntent().getLongExtra(
				"resumetime", 0);
		wasPlayingWhenPaused = false;
		currentlyPlayingUrl = null;
		super.onNewIntent(intent);
	}

	/**
	 * On a geo-failure broadcast, the earlier message is cleared before the new one is shown.
	 */
	private class IntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(Server.GEO_FAILURE_INTENT_ACTION)) {
				TVDotComUtilities.clearGeoFailMessage(MediaPlayerActivity.this);
				String msg = intent
						.getStringExtra(Server.ATTRIBUTE_GEO_FAIL_MSG);
				TVDotComUtilities.popGeoFailMessage(MediaPlayerActivity.this,
						msg, false);
			}
		}
	}

	private IntentReceiver intentReceiver;

	/**
	 * Called from the details view. Content-type clips go through onNewClipSelected, which checks
	 * Wi-Fi again; others load through playNext.
	 */
	@Override
	public void onVideoClicked(VideoClipBean clip, long resumeTime) {
		VideoClipBean link;
		if (clip.isContentType()) {
			link = clip.getParent();
		} else {
			link = clip;
		}
		if (link.isWifiOnly() && !TVDotComUtilities.isWifiConnected(this)) {
			RhythmToast.makeCenteredText(this, R.string.wifi_only_perm_fail,
					Toast.LENGTH_LONG).show();
		} else {
			hideShowClipBrowser(false, true);
			// The browser is hidden with playback marked as started, so the old clip is not
			// resumed first.
			if (clip.isContentType()) {
				onNewClipSelected(clip, null);
			} else {
				playNext(app.getCurrentLink(), clip);
			}
		}
	}

	/**
	 * Size changes from a stale player are ignored; the current one refits the surface.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (mp == mediaPlayer) {
			mVideoHeight = height;
			mVideoWidth = width;
			adjustSurfaceViewBounds(width, height);
		}
	}
}
