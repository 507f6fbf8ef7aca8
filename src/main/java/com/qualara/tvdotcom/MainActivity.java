/*
 * Hosts one content frame whose screen is swapped among view controllers kept on a bounded back
 * stack, with the home list controller underneath as the fallback whenever the stack is empty.
 * Navigation requests from controllers and other components go through MainHandler, which turns
 * each call into a command message for MyHandler. MyHandler is built in onCreate on the main
 * thread, so every command runs there; it creates controllers through ViewControllerFactory and
 * passes them to showNewView or goBack. Startup launches a splash screen, then shows a terms
 * screen, builds the home view when the database already has structure, or waits under a progress
 * dialog until structure arrives. Banner ads follow the active orientation view and are requested
 * whenever the shown controller supports ads, while lifecycle callbacks start and stop analytics
 * and ad sessions and restore a saved details screen from shared preferences.
 */
package com.qualara.tvdotcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.flurry.android.FlurryAgent;
import com.qualara.db.TVDotComDatabase;
import com.qualara.tvdotcom.ui.AllChannelsListView;
import com.qualara.tvdotcom.ui.BaseViewController;
import com.qualara.tvdotcom.ui.DetailsViewController;
import com.qualara.tvdotcom.ui.IViewController;
import com.qualara.tvdotcom.ui.ListViewController;
import com.qualara.tvdotcom.ui.MoreViewController;
import com.qualara.tvdotcom.ui.MyTvViewController;
import com.qualara.tvdotcom.ui.UiUtilities;
import com.qualara.tvdotcom.ui.ViewControllerFactory;
import com.qualara.tvdotcom.ui.ViewStackDistributor;
import com.qualara.tvdotcom.ui.WebViewController;
import com.qualara.tvdotcom.widget.CustomMenuContainer;
import com.qualara.tvdotcom.widget.RhythmProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rhythm.android.app.Server;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.HelperFunctions;

/**
 * Serves as click listener for the logo, receiver of custom menu panel selections, and the
 * ViewStackDistributor whose peek reports the top controller, or home when the stack is empty.
 */
public class MainActivity extends Activity implements View.OnClickListener,
		CustomMenuContainer.OnMenuItemSelectedListener, ViewStackDistributor {

	/**
	 * Set at the start of onCreate, so getInstance returns the most recently created activity and
	 * null before any has been created.
	 */
	private static MainActivity mInstance;

	public enum ListType {
		FEATURED, MOST_POPULAR
	}

	private RhythmProgressDialog progress;

	/**
	 * Integer.MIN_VALUE means no pending page; onResume acts only on values of zero or more and
	 * then resets the field to this sentinel. Being public and static, it can be set while another
	 * activity is in front.
	 */
	public static int REQUEST_NEXT_PAGE = Integer.MIN_VALUE;

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request code for the splash activity; onActivityResult clears mSplashShowing when this code
	 * returns.
	 */
	private static final int SPLASH_ACTIVITY_CODE = 4101;

	/**
	 * The featured list controller shown at the bottom of navigation; it is not pushed on
	 * viewsStack by the shown navigation paths, and getCurrentView returns it when the stack is
	 * empty.
	 */
	private BaseViewController homeView;

	/**
	 * Holds the controllers above home, at most MAX_VIEWS of them; a push past that limit evicts
	 * the oldest entry, which the caller releases.
	 */
	private Stack<BaseViewController> viewsStack;

	private ViewGroup mainContentView;

	public boolean dbUpdated;

	/**
	 * True from onPause until the end of the next onResume, and also cleared by
	 * CMD_CONTENT_CHANGED; onResume reads it to tell a resume after a pause from a first resume.
	 */
	private boolean isPaused = false;

	/**
	 * The four slide animations are loaded once in onCreate and reused by every switchFrames call,
	 * which is why their listeners are cleared in onAnimationEnd.
	 */
	private Animation slideLeftOutAnimation;

	private Animation slideRightOutAnimation;

	private Animation slideLeftInAnimation;

	private Animation slideRightInAnimation;

	/**
	 * With 5, pushing a sixth controller drops the oldest one; the stack list is sized 5 + 1
	 * because push adds before trimming.
	 */
	private final static int MAX_VIEWS = 5;

	private BroadcastReceiver intentReceiver;

	/**
	 * Second progress dialog whose cancel listener navigates back instead of finishing the
	 * activity as the plain progress dialog does; showProgress never shows both at once.
	 */
	private RhythmProgressDialog dismissableProgress;

	/**
	 * Set on every onResume; onPause turns the difference into whole seconds for the session-end
	 * stat.
	 */
	private long sessionStartTime;

	private CustomMenuContainer menuPanel;

	/**
	 * Static flag raised while the back key is being handled and lowered when handling completes,
	 * immediately or after the 800 ms delay in the More-content path.
	 */
	public static boolean backPressed = false;

	protected MainHandler handlerWrapper;

	private int currentOrientation;

	private boolean bWaitingOnStructure;

	private AdMarvelActivity adMarvelActivity = null;

	private AdMarvelVideoActivity adMarvelVideoActivity = null;

	/**
	 * adMarvelAd is the last interstitial received; oldAdMarvelAd is what showAds displays, and
	 * null there means nothing is shown.
	 */
	AdMarvelAd adMarvelAd;

	AdMarvelAd oldAdMarvelAd;

	/**
	 * Set by any onActivityResult so that the following onResume skips the saved-details restore
	 * once and then clears this flag.
	 */
	private boolean bDontPushDetails = false;

	private boolean bShowSearchBar = false;

	/**
	 * True from onCreate until the splash activity returns; adMarvelActiveAdRequest requests no
	 * banner while it is set.
	 */
	private boolean mSplashShowing = false;

	/**
	 * Static slot filled by MainHandler.resumeVideo just before CMD_RESUME_VIDEO is sent, and read
	 * when that command runs.
	 */
	private static DetailsViewController videoView;

	/**
	 * Re-adds the top controller's view, or home's when the stack is empty, to the frame with no
	 * animation and no header update.
	 */
	public void reattachCurrentView() {

		BaseViewController view = getCurrentView(false);
		mainContentView.removeAllViews();
		mainContentView.addView(view.getView());
	}

	/**
	 * Replaces whatever the frame holds with the controller's view and shows or hides the header
	 * bar from supportsHeader; does nothing when either the frame or the controller is null.
	 */
	private void addContentView(IViewController viewController) {
		if (mainContentView != null && viewController != null) {
			mainContentView.removeAllViews();
			mainContentView.addView(viewController.getView());
			if (viewController.supportsHeader()) {
				findViewById(R.id.header_bar).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.header_bar).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Pops the current controller and shows the one beneath it, or home, collecting every popped
	 * controller so switchFrames can release them after the slide-out finishes. With goHome true
	 * the whole stack is emptied and home is rebuilt fresh.
	 */
	protected void goBack(boolean goHome) {
		MoreViewController.clickCount = 0;
		AllChannelsListView.channelsClickCount = 0;
		// Banner views are created lazily here when no active one exists yet, so a back navigation
		// can rebuild them.
		if (adMarvelViewActive == null) {
			adMarvelCreateViews();
		}

		BaseViewController current = getCurrentView(false);

		Log.d(TAG, "goBack, current= " + current);

		// Class detection relies on the controller's toString containing its class name, as the
		// default Object toString does.
		if (current != null && current.toString().contains("ListViewController")) {

			ListViewController.showVirtualKBS = true;
		}

		// When home is current, it gets its own handleBack call first; the method then continues
		// with the pop below.
		if (current != null && current == homeView) {

			current.handleBack();
			Log.d(TAG, "goBack, current is home!");
		}

		// If the stack is empty this returns homeView without removing anything, so current and
		// the next view can both be home.
		current = getCurrentView(true);
		ArrayList<BaseViewController> listForRelease = new ArrayList<BaseViewController>(
				MAX_VIEWS);

		Log.d(TAG, "goBack " + goHome);

		if (goHome) {

			// Pops until the top is home; once the stack is empty getCurrentView(false) yields
			// homeView and the loop stops. Example: stack A, B, C with C popped above, this pops B
			// then A, leaving the stack empty.
			while (getCurrentView(false) != homeView) {

				listForRelease.add(getCurrentView(true));
			}

			// Passing true builds a new featured list controller in place of the previous homeView
			// object.
			createHomeView(true);

			BaseViewController newView = homeView;

			newView.handleBack();
			listForRelease.add(current);
			// forward is false, so the old view slides out to the right and the new one slides in
			// from the left.
			switchFrames(current, newView, false, listForRelease);

		} else {
			// Builds home only if it does not exist yet; otherwise the existing home object is
			// kept.
			createHomeView(false);
			BaseViewController newView = getCurrentView(false);
			listForRelease.add(current);

			switchFrames(current, newView, false, listForRelease);
		}
	}

	/**
	 * Creates the home list controller from the featured attributes when none exists or when
	 * overwriteCurrent asks for a new one, and initialises it with the shared handler wrapper.
	 */
	private void createHomeView(boolean overwriteCurrent) {

		if (homeView == null || overwriteCurrent) {

			homeView = ViewControllerFactory.getView(IViewController.LIST_TYPE);
			homeView.init(handlerWrapper,
					UiUtilities.buildFeaturedAttributes());
		}
	}

	@Override
	public void onClick(View v) {

		// Only the logo id is handled; clicks from any other view fall through with no effect.
		switch (v.getId()) {

		case R.id.tvcomlogo:
			// Away from home the logo records a page view and posts a go-home command; on home it
			// is passed to home's handleBack instead.
			if (getCurrentView(false) != homeView) {

				RhythmStatsGatherer.recordStat(
						RhythmStatsGatherer.CODE_PAGE_VIEW,
						"100", "-1",
						"7",
						RhythmStatsGatherer
								.getOrientationDataArgument(getResources()
										.getConfiguration()), null, null);
				handlerWrapper.goHome();
				closeOptionsMenu();

			} else {
				homeView.handleBack();
			}
			break;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The options panel is closed first so it is not left open across the layout change.
		closeOptionsMenu();

		super.onConfigurationChanged(newConfig);

		// Swaps the visible banner to the view for the new orientation and makes it the target of
		// later ad requests; skipped until both banner views exist.
		if (adMarvelViewPort != null && adMarvelViewLand != null) {

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				adMarvelViewPort.setVisibility(View.GONE);
				adMarvelViewLand.setVisibility(View.VISIBLE);
				adMarvelViewActive = adMarvelViewLand;

			} else {

				adMarvelViewPort.setVisibility(View.VISIBLE);
				adMarvelViewLand.setVisibility(View.GONE);
				adMarvelViewActive = adMarvelViewPort;

			}
		}

		// Only a real orientation change relayouts the top controller and re-requests an ad; other
		// configuration changes leave currentOrientation equal and skip this block.
		if (currentOrientation != newConfig.orientation) {

			if (!viewsStack.isEmpty()) {

				IViewController view = getCurrentView(false);

				if (view.supportsAd()) {

					Log
							.e(TAG,
									"@@@@@@@@@@ onConfigurationChanged adMarvelActiveAdRequest @ view.supportsAd()");
					adMarvelActiveAdRequest();
				}

				view.configurationChanged(newConfig);
				// Re-adding the view also recomputes the header bar visibility for the new
				// configuration.
				addContentView(view);

			} else if (homeView != null) {

				homeView.configurationChanged(newConfig);
				addContentView(homeView);

				Log
						.e(TAG,
								"@@@@@@@@@@ onConfigurationChanged adMarvelActiveAdRequest @ homeView != null");
				adMarvelActiveAdRequest();
			}
			currentOrientation = newConfig.orientation;
		}
	}

	@Override
	protected void onPause() {

		// Paired with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
		Log.d(TAG, "@@@@@@@@ onPause()");
		isPaused = true;

		// The receiver is registered in onResume; nulling it here makes the next onResume register
		// a new one.
		unregisterReceiver(intentReceiver);
		intentReceiver = null;
		closeOptionsMenu();
		// Whole seconds since onResume; for example 125400 ms gives 125.
		long sessionTime = (System.currentTimeMillis() - sessionStartTime) / 1000;

		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_END,
				sessionTime + "", null, null, this.getClass().toString());
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session started in onStart, then shuts down the ad SDK session.
		FlurryAgent.onEndSession(this);
		adMarvelOnStop();
	}

	/**
	 * Builds the same per-network id map that adMarvelOnStart uses and uninitializes the ad SDK
	 * with it; any exception is logged so the stop callback still completes.
	 */
	private void adMarvelOnStop() {
		Log.d(TAG, "adMarvelOnStop");
		try {
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.GREYSTRIPE, "YOUR_GREYSTRIPE_APP_ID");
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, "1.0");
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.RHYTHM, "YOUR_RHYTHM_PUBLISHER_ID");
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMOB, "YOUR_ADMOB_PUBLISHER_ID");

			AdMarvelView.uninitialize(this, publisherIds);
		} catch (Exception e) {
			Log.e(TAG, "Error occured while stoping Admarvel session");
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.project_api_key));
		adMarvelOnStart();
	}

	/**
	 * Initializes the ad SDK for this activity with the per-network id map; a failure is only
	 * logged, and the activity carries on without the SDK session.
	 */
	private void adMarvelOnStart() {
		Log.d(TAG, "adMarvelOnStart");
		try {
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.GREYSTRIPE, "YOUR_GREYSTRIPE_APP_ID");
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, "1.0");
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.RHYTHM, "YOUR_RHYTHM_PUBLISHER_ID");
			publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMOB, "YOUR_ADMOB_PUBLISHER_ID");
			AdMarvelView.initialize(this, publisherIds, null);
		} catch (Exception e) {
			Log.e(TAG, "Error occured while starting Admarvel session");
			e.printStackTrace();

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases every controller still on the stack, at most MAX_VIEWS of them, and then the
		// home controller, which is never on the stack.
		while (!viewsStack.isEmpty()) {
			getCurrentView(true).release();
		}
		if (homeView != null)
			homeView.release();
	}

	/**
	 * Returns homeView whenever the stack is empty, even when pop is true, because home is never
	 * removed; otherwise returns the top controller, removing it only when pop is true. Example:
	 * stack A, B with pop true returns B and leaves A.
	 */
	private BaseViewController getCurrentView(boolean pop) {

		BaseViewController v = null;
		if (viewsStack.isEmpty()) {

			v = homeView;

		} else if (!viewsStack.isEmpty()) {

			if (pop)
				v = viewsStack.pop();
			else
				v = viewsStack.peek();
		}

		return v;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Published before anything else so other code can reach this activity during startup.
		mInstance = this;

		long t = System.currentTimeMillis();

		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

		// The splash activity is launched before the layout is set; until its result arrives
		// mSplashShowing keeps banner requests from being made.
		mSplashShowing = true;
		Intent i = new Intent(MainActivity.this, SplashActivity.class);
		startActivityForResult(i, SPLASH_ACTIVITY_CODE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.singlemainlayout);

		findViewById(R.id.tvcomlogo).setOnClickListener(this);

		mainContentView = (ViewGroup) findViewById(R.id.primary_full_frame);

		TVDotComConstants.INTERSTITIAL_SESSIONOFFSET = true;

		// The interstitial view comes from the layout, while the request view is built in code; if
		// construction throws, the request view stays null.
		adMarvelViewInterstitial = (AdMarvelView) findViewById(R.id.ad_marvel_load);
		try {
			adMarvelViewInterstitialRequest = new AdMarvelView(this);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception occured while creating AdMarvelView");
		}
		slideLeftOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		slideLeftInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		slideRightInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		slideRightOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		Log.v(TAG, "onCreate, time to load views "
				+ (System.currentTimeMillis() - t));

		TVDotComDatabase db = ((TVDotComApp) getApplication()).getDatabase();

		// The handler is created on the main thread here, so every command sent through
		// handlerWrapper runs on the UI thread; the wrapper also carries the database and this
		// activity for the controllers.
		MyHandler handler = new MyHandler();
		handlerWrapper = new MainHandler(handler, db, this);

		// The stack must exist before any navigation below, since showNewView pushes onto it.
		viewsStack = new Stack<BaseViewController>();
		currentOrientation = getResources().getConfiguration().orientation;

		// Database updates report back through handlerWrapper, whose MyHandler maps MSG_DB_UPDATED
		// to handleDBChanged.
		if (db != null) {

			db.initializeDBUpdater(handlerWrapper);
		}

		// Order matters: the terms screen wins; with terms accepted, existing structure builds
		// home now; otherwise a non-dismissable progress dialog stays up until CMD_GOT_STRUCTURE
		// runs handleDBChanged.
		if (!hasUserAgreedToTerms()) {
			BaseViewController agreement = ViewControllerFactory.getView(IViewController.TOS_AGREE_TYPE);
			agreement.init(handlerWrapper, null);
			showNewView(agreement);
		} else if (db.hasStructure()) {
			handleDBChanged();
		} else {
			showProgress(false);
			bWaitingOnStructure = true;

		}

		Log.v(TAG, "onCreate " + (System.currentTimeMillis() - t));

	}

	public static MainActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult, requestCode " + requestCode
				+ " result code " + resultCode);

		// Any returning activity marks the next onResume so it does not push the saved details
		// screen.
		bDontPushDetails = true;

		switch (requestCode) {

		// UPDATE_FAILURE arrives here as a request code, not as a result code.
		case TVDotComConstants.UPDATE_FAILURE:

			dbUpdateFailed();

			break;
		case SPLASH_ACTIVITY_CODE:
			mSplashShowing = false;
			break;
		default:

			// Any other request that returns result code 666 quits the app.
			if (resultCode == 666) {

				quitApp(false);
			}
		}
	}

	/**
	 * Acts only when the database is still empty; the dialog's Exit button and its cancel listener
	 * both quit the app.
	 */
	private void dbUpdateFailed() {

		if (handlerWrapper.getDatabase().isEmpty()) {

			stopProgressBar();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage(
							"There was an error downloading the menu.  Please try again later")
					.setCancelable(false).setPositiveButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									quitApp(false);
								}
							});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					quitApp(false);
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Stops progress and shows an error dialog. For a structure failure the button is Exit and
	 * quits; for a content failure the OK button behaves like back: the controller handles it, or
	 * the stack is popped, or the app quits when home is current.
	 */
	private void handleContentLoadFailure(final boolean failedOnStructure) {
		stopProgressBar();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String positiveButtonLabel;

		if (failedOnStructure)
			positiveButtonLabel = "Exit";
		else
			positiveButtonLabel = "OK";

		builder.setMessage(
				"There was an error downloading the content.  Please try again later")
				.setCancelable(false).setPositiveButton(positiveButtonLabel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (failedOnStructure) {

									quitApp(false);
								} else {

									BaseViewController current = getCurrentView(false);

									if (current != null
											&& current.handleBack()) {

										RhythmStatsGatherer
												.recordStat(
														RhythmStatsGatherer.CODE_PAGE_BACK,
														"1",
														RhythmStatsGatherer
																.getOrientationDataArgument(getResources()
																		.getConfiguration()),
														null, null, null, null);

									} else {

										// Only a non-home screen can be popped; at home the OK
										// button quits instead.
										if (current != homeView) {

											RhythmStatsGatherer
													.recordStat(
															RhythmStatsGatherer.CODE_PAGE_BACK,
															"1",
															RhythmStatsGatherer
																	.getOrientationDataArgument(getResources()
																			.getConfiguration()),
															null, null, null, null);
											goBack(false);
										} else {
											quitApp(false);
										}
									}
								}
							}
						});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				quitApp(false);
			}
		});
		builder.create().show();

	}

	/**
	 * Builds the home view once the database has content and restores a
	 * recently saved details view if one was forced.
	 */
	private boolean finishOnCreate(boolean createHome) {

		// Start time for the duration logged at the end.
		long tt = System.currentTimeMillis();

		TVDotComDatabase db = ((TVDotComApp) getApplication()).getDatabase();
		boolean hasDBData = false;

		// An empty database shows the progress dialog and removes the stored lastUpdateHdr and
		// lastUpdateTime values; hasDBData stays false.
		if (db != null && db.isEmpty()) {

			showProgress(false);

			SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs", 0);

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("lastUpdateHdr");
			editor.remove("lastUpdateTime");
			editor.commit();

		} else {

			// With createHome the home view is built and shown, possibly with a restored details
			// screen on top.
			if (createHome) {

				long t = System.currentTimeMillis();

				createHomeView(false);

				System.out
						.println("MainActivity.finishOnCreate() createhomeview "
								+ (System.currentTimeMillis() - t));

				// Banner views are created after home exists so that the first ad request has a
				// current view to check.
				adMarvelCreateViews();

				long time = System.currentTimeMillis();

				SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs",
						0);

				String resumeId = prefs.getString("resumeid", null);
				long resumeTime = prefs.getLong("resumetimesaved", 0);
				boolean bForced = prefs.getBoolean("resumeforce", false);
				BaseViewController current = getCurrentView(false);
				// Restores only when the force flag is set, an id is stored, a view exists and the
				// save is under 86400000 ms old. Example: saved 3 hours ago gives 10800000, which
				// is less, so it restores.
				if (bForced
						&& resumeId != null
						&& current != null
						&& System.currentTimeMillis() - resumeTime < 86400000L) {

					// An id no longer in the database clears all three resume keys and shows home
					// instead.
					if (!db.elementIdExistsInDB(resumeId)) {

						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("resumeforce");
						editor.remove("resumetimesaved");
						editor.remove("resumeid");
						editor.commit();

						switchFrames(null, homeView, true, null);

					} else if (!current.toString().equals(
							TVDotComUtilities.buildDetailsIDString(resumeId))) {

						BaseViewController detailsView = ViewControllerFactory
								.getView(IViewController.DETAILS_TYPE);
						Bundle b = UiUtilities.buildBasicDetailsAttributes(
								resumeId, false);
						detailsView.init(handlerWrapper, b);

						Log.d(TAG,
								"finishOnCreate, add view in stack "
										+ detailsView);

						// Pushed first so the details view is the top; switchFrames with a null
						// old view runs no slide-out and releases nothing, and a later back pops
						// to home.
						viewsStack.push(detailsView);

						switchFrames(null, detailsView, true, null);
					}

					// Only the force flag is removed, so this restore happens once while the id
					// and time remain stored.
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("resumeforce");
					editor.commit();

				} else
					switchFrames(null, homeView, true, null);

				// True whenever home was built, whichever restore branch ran.
				hasDBData = true;

			} else {

				// Without createHome, the result is true only when the featured alias has videos.
				if (db.aliasContainsVideos("featured"))
					hasDBData = true;

			}
		}

		// Zones and the menu panel are set up on every path, including the empty-database one.
		loadZones();

		setupMenuPanel();

		Log.v(TAG, "finishOnCreate time: " + (System.currentTimeMillis() - tt));
		return hasDBData;
	}

	/**
	 * Reads each section's ad zone from the zones preferences, falling back to the default site id
	 * when a key is missing; interstitial spacing and session offset default to 0.
	 */
	private void loadZones() {

		SharedPreferences prefs = getSharedPreferences("tvdotcomPrefsZones",
				Activity.MODE_PRIVATE);

		TVDotComConstants.ZONE_MORE = prefs.getString("More",
				TVDotComConstants.ADS_ADMARVEL_SITE_ID);
		TVDotComConstants.ZONE_ABOUT = prefs.getString("About",
				TVDotComConstants.ADS_ADMARVEL_SITE_ID);
		TVDotComConstants.ZONE_MY_TV = prefs.getString("My_TV",
				TVDotComConstants.ADS_ADMARVEL_SITE_ID);
		TVDotComConstants.ZONE_SHOWS = prefs.getString("Shows",
				TVDotComConstants.ADS_ADMARVEL_SITE_ID);
		TVDotComConstants.ZONE_ALL_CHANNELS = prefs.getString("Channels",
				TVDotComConstants.ADS_ADMARVEL_SITE_ID);
		TVDotComConstants.ZONE_MOST_POPULAR = prefs.getString("Most_Popular",
				TVDotComConstants.ADS_ADMARVEL_SITE_ID);

		TVDotComConstants.INTERSTITIAL_SPACING = prefs.getInt("spacing", 0);
		TVDotComConstants.INTERSTITIAL_SESSION_OFFSET = prefs.getInt(
				"session_offset", 0);
	}

	private AdMarvelView adMarvelViewActive;
	private AdMarvelView adMarvelViewPort;
	private AdMarvelView adMarvelViewLand;
	private AdMarvelView adMarvelViewInterstitial;
	private AdMarvelView adMarvelViewInterstitialRequest;

	/**
	 * Finds both banner views, gives them one shared listener and makes the view for
	 * currentOrientation the active one. It is called again from goBack when no active view
	 * exists.
	 */
	private void adMarvelCreateViews() {

		adMarvelViewPort = (AdMarvelView) findViewById(R.id.ad_marvel_port);
		adMarvelViewLand = (AdMarvelView) findViewById(R.id.ad_marvel_land);

		adMarvelViewPort.setEnableClickRedirect(true);
		adMarvelViewPort.setDisableAnimation(false);
		adMarvelViewLand.setEnableClickRedirect(true);

		adMarvelViewLand.setDisableAnimation(false);

		AdMarvelView.AdMarvelViewListener listener = new AdMarvelView.AdMarvelViewListener() {

			@Override
			public void onClickAd(AdMarvelView adView, String url) {

				Log.d(TAG, "==>ADMARVEL - onClickAdd event");
				// The stat is recorded through adView.post, so it runs later from the view's
				// message queue instead of inside the callback.
				adView.post(new Runnable() {
					@Override
					public void run() {
						RhythmStatsGatherer.recordStat(
								RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_CLICKED, "-1",
								"5", null);
					}
				});

			}

			@Override
			public void onReceiveAd(AdMarvelView adView) {

				Log.d(TAG, "==>ADMARVEL - onReceiveAd event");
				// Shows the banner only if adView is the active one, as the two-argument
				// visibility method checks.
				adMarvelChangeVisibility(adView, true);

				adView.post(new Runnable() {
					@Override
					public void run() {
						RhythmStatsGatherer.recordStat(
								RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_SHOWN, "-1",
								"5", null);
					}
				});
			}

			@Override
			public void onRequestAd(AdMarvelView adView) {

				Log.d(TAG, "==>ADMARVEL - onRequestAd event");
				adMarvelViewActive.destroy();
			}

			@Override
			public void onFailedToReceiveAd(AdMarvelView adView,
					int errorCode, final AdMarvelUtils.ErrorReason reason) {

				Log.d(TAG, "==>ADMARVEL - onFailedToReceiveAd event, reasone "
						+ reason.name());

				adView.post(new Runnable() {
					@Override
					public void run() {

						RhythmStatsGatherer.recordStat(
								RhythmStatsGatherer.CODE_BANNER_AD_ACTION, RhythmStatsGatherer.AACODE_AD_REQUEST_FAILED, "-1",
								"5", null);
					}
				});

			}

			@Override
			public void onClose() {
				Log.e(TAG, "@@@@@ Admarvel Ad onClose()");
			}

			@Override
			public void onExpand() {
				Log.e(TAG, "@@@@@ Admarvel Ad onExpand()");
			}

		};

		// One listener serves both views, so every callback receives the view it came from.
		adMarvelViewLand.setListener(listener);
		adMarvelViewPort.setListener(listener);

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			adMarvelViewActive = adMarvelViewLand;

		} else {

			adMarvelViewActive = adMarvelViewPort;
		}
	}

	/**
	 * Inflates the custom options panel once and keeps it; later calls do nothing while menuPanel
	 * is set.
	 */
	private void setupMenuPanel() {

		if (menuPanel == null) {
			menuPanel = (CustomMenuContainer) View.inflate(this,
					R.layout.menu_panel, null);
			menuPanel.setOnMenuItemSelectedListener(this);
		}

	}

	/**
	 * Back runs a cascade: the controller's own handling, then stopping a search bar, then popping
	 * the stack, and at home a rate or exit dialog. The search key opens the search list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			backPressed = true;

			BaseViewController current = getCurrentView(false);

			// A controller that handles back itself keeps the stack intact; the back stat and its
			// onBack still run.
			if (current != null && current.handleBack()) {

				RhythmStatsGatherer.recordStat(
						RhythmStatsGatherer.CODE_PAGE_BACK,
						"1", RhythmStatsGatherer
								.getOrientationDataArgument(getResources()
										.getConfiguration()), null, null, null, null);

				current.onBack();
				backPressed = false;
				handled = true;

			} else {

				if (current != homeView) {

					if (current.toString().contains("WebViewController")) {
						((WebViewController) current).stopLoading();
					}
					if (current.toString().contains("MyTvViewController")) {
						MyTvViewController.currentTab = null;
					}

					// A visible search bar on the current screen sends back to the More screen
					// instead of popping.
					View view = null;
					if (current.getView() != null)
						view = current.getView().findViewById(R.id.search_linlay);
					if (view != null
							&& view.getVisibility() == View.VISIBLE) {
						handlerWrapper.startMoreView();
						backPressed = false;
						handled = true;
					} else {

						// showContent works as a gate: it is cleared for 800 ms, so a second back
						// press inside that window is reported handled but pops nothing.
						if (MoreViewController.showContent) {

							RhythmStatsGatherer
									.recordStat(
											RhythmStatsGatherer.CODE_PAGE_BACK,
											"1",
											RhythmStatsGatherer
													.getOrientationDataArgument(getResources()
															.getConfiguration()),
											null, null, null, null);

							MoreViewController.showContent = false;
							current.getView().postDelayed(new Runnable() {
								public void run() {

									MoreViewController.showContent = true;
									backPressed = false;

								}
							}, 800);

							// Back from the More screen returns all the way home; from any other
							// screen it pops one level.
							if (current.toString().contains(
									"MoreViewController")) {
								goBack(true);
							} else {
								goBack(false);
							}
						}
						handled = true;

					}
				} else {

					SharedPreferences prefs = getSharedPreferences(
							"tvdotcomPrefs", 0);
					int launchCount = prefs.getInt(
							"appLaunchesCount", 0);

					// On the sixth launch count the rating prompt replaces the exit dialog; the
					// button labelled cancel quits, while the one labelled ok records a stat and
					// opens the store.
					if (launchCount == 6) {

						AlertDialog.Builder rateBuilder = new AlertDialog.Builder(
								this);

						rateBuilder.setTitle("Rate the app");
						rateBuilder.setMessage("Do you want to rate the app?");
						rateBuilder.setPositiveButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										quitApp(false);
									}
								});
						rateBuilder.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
										RhythmStatsGatherer
												.recordStat(
														RhythmStatsGatherer.CODE_PAGE_BACK,
														"2",
														RhythmStatsGatherer
																.getOrientationDataArgument(getResources()
																		.getConfiguration()),
														null, null, null, null);
										openAppStore();

									}
								});

						rateBuilder.create().show();
						backPressed = false;
						handled = true;

					} else {

						// The exit confirmation: the cancel-labelled button only dismisses, the
						// ok-labelled one records a stat and quits.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(R.string.exit);
						builder.setMessage(R.string.are_you_sure);
						builder.setPositiveButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										RhythmStatsGatherer
												.recordStat(
														RhythmStatsGatherer.CODE_PAGE_BACK,
														"2",
														RhythmStatsGatherer
																.getOrientationDataArgument(getResources()
																		.getConfiguration()),
														null, null, null, null);
										quitApp(false);
									}
								});
						builder.create().show();
						backPressed = false;
						handled = true;
					}
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			RhythmStatsGatherer
					.recordStat(
							RhythmStatsGatherer.CODE_PAGE_VIEW,
							"11",
							"-1",
							"2",
							RhythmStatsGatherer
									.getOrientationDataArgument(getResources()
											.getConfiguration()), null, null);

			// Opens the search list and still passes the key to the default handling.
			bShowSearchBar = true;
			handlerWrapper.startListView(UiUtilities.buildSearchAttributes(),
					true);

			handled = super.onKeyDown(keyCode, event);
		} else {
			handled = super.onKeyDown(keyCode, event);

		}

		return handled;
	}

	/**
	 * Overridden without calling super, so the framework's default restore of view state does not
	 * run.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Restarts cookie sync, geo checking and the stats session, re-registers the broadcast
	 * receiver, settles banner visibility, then either runs a pending page request or restores a
	 * saved details screen, and finally checks for a forced upgrade.
	 */
	@Override
	protected void onResume() {

		long t = System.currentTimeMillis();

		super.onResume();

		CookieSyncManager.getInstance().startSync();

		TVDotComUtilities.checkForGeoFail(this, true);

		sessionStartTime = System.currentTimeMillis();
		TVDotComUtilities.startLogSession(this, this.getClass().toString());

		// isPaused is false here only when no onPause has occurred since the last resume, as after
		// onCreate or CMD_CONTENT_CHANGED; then the top view is shown and an ad requested.
		if (!isPaused) {

			if (!viewsStack.isEmpty()) {

				getCurrentView(false).show(getResources().getConfiguration());

				if (getCurrentView(false).supportsAd()) {

					adMarvelActiveAdRequest();
				}

			} else {

				adMarvelActiveAdRequest();
			}

		}
		// Registers for database, update-failure, section, channel-deletion and geo-failure
		// broadcasts; IntentReceiver acts only on the geo-failure one.
		if (intentReceiver == null) {
			intentReceiver = new IntentReceiver();
			IntentFilter intfilt = new IntentFilter();
			intfilt
					.addAction(TVDotComConstants.SERVICE_INTENT_ACTION_DB_UPDATED);
			intfilt
					.addAction(TVDotComConstants.SERVICE_INTENT_ACTION_UPDATE_FAILED);
			intfilt
					.addAction(TVDotComConstants.SERVICE_INTENT_DB_SECTION_UPDATED);
			intfilt
					.addAction(TVDotComConstants.SERVICE_INTENT_ACTION_CHANNELS_DELETED);
			intfilt
					.addAction(Server.GEO_FAILURE_INTENT_ACTION);

			registerReceiver(intentReceiver, intfilt);
		}

		if (!TVDotComConstants.adOverlayClick) {
			TVDotComConstants.adOverlayClick = false;
			findViewById(R.id.blankscreen).setVisibility(View.GONE);
			findViewById(R.id.blankframe).setVisibility(View.GONE);
			findViewById(R.id.ad_frame_portrait).setVisibility(View.VISIBLE);

		}

		// Ad containers start hidden; a resume after a pause shows the existing active banner
		// again, while a first resume keeps it hidden until an ad arrives.
		findViewById(R.id.ad_landscape_container).setVisibility(View.GONE);
		findViewById(R.id.ad_frame_portrait).setVisibility(View.GONE);

		if (adMarvelViewActive != null) {

			if (!isPaused) {

				adMarvelViewActive.setVisibility(View.GONE);

			} else {
				findViewById(R.id.ad_landscape_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.ad_frame_portrait)
						.setVisibility(View.VISIBLE);
				adMarvelViewActive.setVisibility(View.VISIBLE);
			}

		}

		isPaused = false;

		// Each pending page is opened after a 1000 ms delay, and the request is reset to the
		// sentinel so it is acted on only once.
		if (REQUEST_NEXT_PAGE >= 0) {
			switch (REQUEST_NEXT_PAGE) {

			case TVDotComConstants.RETURN_CODE_FEATURED:

				mainContentView.postDelayed(new Runnable() {
					public void run() {

						handlerWrapper.goHome();
					}
				}, 1000);

				break;

			case TVDotComConstants.RETURN_CODE_MOST_POPULAR:

				mainContentView.postDelayed(new Runnable() {
					public void run() {

						handlerWrapper
								.startListView(UiUtilities
										.buildMostPopularAttributes(), true);
					}
				}, 1000);

				break;

			case TVDotComConstants.RETURN_CODE_MYTV:
				mainContentView.postDelayed(new Runnable() {
					public void run() {
						handlerWrapper.startMyTVView();
					}
				}, 1000);
				break;

			case TVDotComConstants.RETURN_CODE_SHOWS:
				mainContentView.postDelayed(new Runnable() {
					public void run() {
						handlerWrapper.startShowsView();
					}
				}, 1000);
				break;

			case TVDotComConstants.RETURN_CODE_SEARCH:
				mainContentView.postDelayed(new Runnable() {
					public void run() {
						bShowSearchBar = true;
						handlerWrapper.startListView(UiUtilities
								.buildSearchAttributes(), true);
					}
				}, 1000);

				break;

			case TVDotComConstants.RETURN_CODE_MORE:
				mainContentView.postDelayed(new Runnable() {
					public void run() {
						handlerWrapper.startMoreView();
					}
				}, 1000);
				break;

			case TVDotComConstants.RETURN_CODE_RELAY:
				mainContentView.postDelayed(new Runnable() {
					public void run() {
						handlerWrapper.startRelayView();
					}
				}, 1000);
				break;

			default:
				break;

			}

			REQUEST_NEXT_PAGE = Integer.MIN_VALUE;

		} else if (!bDontPushDetails) {

			SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs", 0);

			String resumeId = prefs.getString("resumeid", null);
			long resumeTime = prefs.getLong("resumetimesaved", 0);
			boolean bForced = prefs.getBoolean("resumeforce", false);
			BaseViewController current = getCurrentView(false);

			if (bForced
					&& resumeId != null
					&& current != null
					&& System.currentTimeMillis() - resumeTime < 86400000L
					&& System.currentTimeMillis() - resumeTime > 1000) {

				if (!((TVDotComApp) getApplication()).getDatabase()
						.elementIdExistsInDB(resumeId)) {

					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("resumeforce");
					editor.remove("resumeid");
					editor.remove("resumetimesaved");
					editor.commit();

				} else {

					// With ResumeVideo set, the details view is pushed if needed and its video
					// resumed through the handler; otherwise the details view is only pushed.
					if (prefs.getBoolean("ResumeVideo", false)) {

						if (!current
								.toString()
								.equals(
										TVDotComUtilities
												.buildDetailsIDString(resumeId))) {

							BaseViewController detailsView = ViewControllerFactory
									.getView(IViewController.DETAILS_TYPE);
							Bundle b = UiUtilities
									.buildBasicDetailsAttributes(resumeId,
											false);
							detailsView.init(handlerWrapper, b);

							viewsStack.push(detailsView);
							switchFrames(current, detailsView, true, null);
							handlerWrapper
									.resumeVideo((DetailsViewController) detailsView);

						} else {

							handlerWrapper
									.resumeVideo((DetailsViewController) current);

						}

					} else {

						// The controller is built before the comparison and used only when the
						// current view shows a different element.
						BaseViewController detailsView = ViewControllerFactory
								.getView(IViewController.DETAILS_TYPE);

						if (!current
								.toString()
								.equals(
										TVDotComUtilities
												.buildDetailsIDString(resumeId))) {

							Bundle b = UiUtilities
									.buildBasicDetailsAttributes(resumeId,
											false);
							detailsView.init(handlerWrapper, b);

							viewsStack.push(detailsView);
							switchFrames(current, detailsView, true, null);
						}
					}
				}

				// Only the force flag is removed after a restore attempt, as in finishOnCreate.
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("resumeforce");
				editor.commit();

			} else {

				// Outside the restore window every resume key, including ResumeVideo, is removed.
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("resumeforce");
				editor.remove("resumeid");
				editor.remove("resumetimesaved");
				editor.remove("ResumeVideo");
				editor.commit();
			}

		} else if (bDontPushDetails) {

			// The suppression set by onActivityResult covers exactly one resume.
			bDontPushDetails = false;
		}

		// Runs on every resume, so a stored forced upgrade message reappears each time.
		checkForUpgrade();

		Log.v(TAG, "MainActivity.onResume() time: "
				+ (System.currentTimeMillis() - t));
	}

	/**
	 * Opens the search list after a 100 ms delay posted on the content frame.
	 */
	public void callForSearchView() {

		mainContentView.postDelayed(new Runnable() {
			public void run() {

				bShowSearchBar = true;
				handlerWrapper.startListView(
						UiUtilities.buildSearchAttributes(), true);
			}
		}, 100);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private AdMarvelInterstitialAds adMarvelInterstitialAds;

	/**
	 * Detaches the listener from the interstitial request view after a failed request.
	 */
	void finishAndStart() {

		adMarvelViewInterstitialRequest.setListener(null);

	}

	AdMarvelUtils.SDKAdNetwork sdkAdNetwork;

	String publisherid;

	/**
	 * Displays the stored interstitial only when one was received; it needs
	 * adMarvelInterstitialAds, which only requestAdmarvelInterstitial sets, so a request must come
	 * first.
	 */
	private synchronized void showAds() {

		if (oldAdMarvelAd != null) {

			adMarvelViewInterstitial.setVisibility(View.VISIBLE);
			adMarvelInterstitialAds.displayInterstitial(this, sdkAdNetwork, publisherid,
					oldAdMarvelAd);

		}

	}

	/**
	 * Pushes the controller and switches to it with a forward slide; an entry evicted by the
	 * bounded stack is released once the old view's slide-out ends. Example: with five stacked,
	 * pushing a sixth evicts the first.
	 */
	protected void showNewView(BaseViewController viewController) {

		BaseViewController currentViewController = getCurrentView(false);
		// Showing the controller that is already current gives no old view, so nothing slides out
		// or is released.
		if (currentViewController == viewController) {
			currentViewController = null;
		}

		ArrayList<BaseViewController> listForRelease = new ArrayList<BaseViewController>(
				MAX_VIEWS);

		Log.d(TAG, "showNewView, add new controller at stack "
				+ viewController);

		BaseViewController release = viewsStack.push(viewController);

		Log.d(TAG, "showNewView, stack size  " + viewsStack.list.size());

		if (release != null) {
			Log.d(TAG, "showNewView, add to release");
			listForRelease.add(release);
		}

		switchFrames(currentViewController, viewController, true,
				listForRelease);
	}

	/**
	 * Hides and slides out the old view, releasing listed controllers when that animation ends,
	 * then shows, attaches and slides in the new view and requests or hides the banner. A null new
	 * view is rejected before any change.
	 */
	protected void switchFrames(final BaseViewController oldView,
			final BaseViewController newView, boolean forward,
			final ArrayList<BaseViewController> listForRelease) {

		if (newView == null) {

			Log.e(TAG, "Error: MainActivity.switchFrames(), cant swith to null controller");
			return;
		}

		Log.d(TAG, "switch from " + oldView + " to " + newView);

		long t = System.currentTimeMillis();

		// The menu and any progress dialog are closed before the swap so neither stays over the
		// new screen.
		closeOptionsMenu();

		stopProgressBar();

		if (oldView != null) {

			// forward slides the old view left and brings the new one in from the right; backward
			// does the reverse.
			Animation slideLeftOutAnimation = forward ? this.slideLeftOutAnimation
					: slideRightOutAnimation;

			oldView.hide();
			slideLeftOutAnimation
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {

							oldView.slideOffFinished();
							// The listener is cleared because these animation objects are shared
							// fields reused by later switches.
							animation.setAnimationListener(null);

							// Release happens only in onAnimationEnd, so it runs only if the old
							// view had a view to animate.
							if (listForRelease != null) {
								int end = listForRelease.size();
								for (int i = 0; i < end; i++) {
									listForRelease.get(i).release();
								}
								listForRelease.clear();
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});

			if (oldView.getView() != null) {
				oldView.getView().startAnimation(slideLeftOutAnimation);
			}
		}

		// show is called before the view is attached so the controller can prepare it for the
		// current configuration.
		newView.show(this.getResources().getConfiguration());

		if (newView.getView() != null) {

			addContentView(newView);

			Animation inAnim = forward ? slideRightInAnimation
					: slideLeftInAnimation;
			inAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					animation.setAnimationListener(null);
					newView.slideOnFinished();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			newView.getView().startAnimation(inAnim);

			long tt = System.currentTimeMillis();

			// A view without ads makes both banners INVISIBLE, which keeps their layout space.
			if (newView.supportsAd()) {

				Log.e(TAG,
						"@@@@@@@@@@ adMarvelActiveAdRequest newView.supportsAd()");
				adMarvelActiveAdRequest();

			} else {
				Log
						.e(TAG,
								"@@@@@@@@@@ adMarvelChangeVisibility(false) !newView.supportsAd()");
				adMarvelChangeVisibility(false);
			}

			System.out.println("MainActivity.switchFrames() "
					+ (System.currentTimeMillis() - t) + " addview "
					+ (System.currentTimeMillis() - tt));

			// Restores the showContent gate 800 ms after a menu or back action cleared it.
			if (!MoreViewController.showContent) {

				newView.getView().postDelayed(new Runnable() {
					public void run() {

						MoreViewController.showContent = true;
					}
				}, 800);

			}
		} else {

			Log.e(TAG, "Error, new controller have null view");
		}
	}

	/**
	 * Showing requires v to be the active view and also shows both ad containers; hiding applies
	 * to v and the containers whatever view v is.
	 */
	private void adMarvelChangeVisibility(AdMarvelView v, boolean value) {

		Log.e(TAG, "@@@@@@@@@@ adMarvelChangeVisibility(v, value)");

		if (value) {
			if (v == adMarvelViewActive) {
				findViewById(R.id.ad_landscape_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.ad_frame_portrait)
						.setVisibility(View.VISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		} else {

			findViewById(R.id.ad_landscape_container).setVisibility(View.GONE);
			findViewById(R.id.ad_frame_portrait).setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets both banners VISIBLE or INVISIBLE and leaves the containers unchanged, unlike the
	 * two-argument form that uses GONE.
	 */
	private void adMarvelChangeVisibility(boolean value) {
		Log.e(TAG, "@@@@@@@@@@ adMarvelChangeVisibility");

		if (adMarvelViewLand != null) {
			adMarvelViewLand.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		}
		if (adMarvelViewPort != null) {
			adMarvelViewPort.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Requests a banner for the active view when no splash is showing and the top controller
	 * supports ads. The banner is hidden first and shown again by onReceiveAd; a null or empty
	 * zone makes it INVISIBLE instead.
	 */
	private void adMarvelActiveAdRequest() {

		if (adMarvelViewActive != null && !mSplashShowing
				&& getCurrentView(false).supportsAd()) {
			String zone = getCurrentZone();

			if (zone != null && !"".equals(zone)) {

				final String PARTNER_ID = "YOUR_ADMARVEL_PARTNER_ID";

				Log.d(TAG, "==>ADMARVEL, adMarvelActiveAdRequest, PARTNER_ID = " + PARTNER_ID + " SITE_ID = " + zone);

				// Reference comparison with the default id, used only for logging.
				if (zone == TVDotComConstants.ADS_ADMARVEL_SITE_ID) {

					Log.d(TAG, "adMarvelActiveAdRequest, default zone");
				}

				adMarvelChangeVisibility(adMarvelViewActive, false);
				
				adMarvelViewActive.requestNewAd(null, PARTNER_ID, zone, this);
				Log.d(TAG, "@@@@@@@@@@ requesting new Admarvel Banner");
			} else {

				Log.d(TAG, "==>ADMARVEL, adMarvelActiveAdRequest, zone NOT setup!");

				Log.e(TAG, "@@@@@@@@@@ Setting adMarvelViewActive to Visible in adMarvelActiveAdRequest");
				adMarvelViewActive.setVisibility(View.INVISIBLE);

			}

		} else {
			
			if (getCurrentView(false) != null)
				Log.d(TAG, "==>ADMARVEL, adMarvelActiveAdRequest cancel, supports ads = " + getCurrentView(false).supportsAd());
		}
	}

	/**
	 * Builds a new interstitial object each call, requests an ad with a screen-change target
	 * parameter and stores what arrives in fields that showAds reads; any exception is logged and
	 * leaves the fields as they were.
	 */
	public void requestAdmarvelInterstitial() {
		try {

			adMarvelViewInterstitialRequest.setDisableAnimation(true);
			adMarvelInterstitialAds = new AdMarvelInterstitialAds(this, 0,
					7499117, 65280, 0);
			adMarvelViewInterstitialRequest
					.setListener(new AdMarvelView.AdMarvelViewListener() {

						@Override
						public void onRequestAd(AdMarvelView adView) {

						}

						@Override
						public void onReceiveAd(AdMarvelView adView) {

							Log.d(TAG, "onReceiveAd");
							// On the request view's receive callback, the last interstitial from
							// the static listener is copied for display.
							oldAdMarvelAd = adMarvelAd;

						}

						@Override
						public void onClickAd(AdMarvelView adView, String url) {
							Log.e(TAG, "@@@@@@@@@ onClose()");
						}

						@Override
						public void onClose() {
							Log.e(TAG, "@@@@@@@@@ onClose()");
						}

						@Override
						public void onExpand() {
							Log.e(TAG, "@@@@@@@@@ onExpand()");
						}

						@Override
						public void onFailedToReceiveAd(AdMarvelView adView,
								int errorCode, final AdMarvelUtils.ErrorReason reason) {

							Log
									.d(TAG,
											"onFailedToReceiveInterstitialAd, reason "
													+ reason.name());
							// A failure clears the ad to display and detaches this listener
							// through finishAndStart.
							oldAdMarvelAd = null;
							finishAndStart();

						}

					});

			Map<String, String> targetParams = new HashMap<String, String>(1);
			targetParams.put("INT_TYPE", "ScreenChange");
			adMarvelInterstitialAds
					.requestNewInterstitialAd(
							this,
							targetParams,
							"YOUR_ADMARVEL_PARTNER_ID",
							"YOUR_ADMARVEL_SITE_ID",
							this);

			AdMarvelInterstitialAds
					.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {

						@Override
						public void onRequestInterstitialAd() {

							Log.d(TAG, "onRequestInterstitialAd");

						}

						@Override
						public void onReceiveInterstitialAd(
								AdMarvelUtils.SDKAdNetwork arg0, String arg1, AdMarvelAd arg2) {

							Log.d(TAG, "onReceiveInterstitialAd, network  "
									+ arg0 + " some " + arg1);
							// Network, publisher id and ad are kept together because
							// displayInterstitial needs all three.
							sdkAdNetwork = arg0;
							publisherid = arg1;
							adMarvelAd = arg2;
							oldAdMarvelAd = adMarvelAd;

						}

						@Override
						public void onFailedToReceiveInterstitialAd(
								AdMarvelUtils.SDKAdNetwork arg0, String arg1, int arg2,
								final AdMarvelUtils.ErrorReason reason) {
							oldAdMarvelAd = null;
							Log.d(TAG,
									"onFailedToReceiveInterstitialAd, reason "
											+ reason.name());

						}

						@Override
						public void onAdMarvelVideoActivityLaunched(
								AdMarvelVideoActivity arg0) {

							adMarvelVideoActivity = arg0;
						}

						@Override
						public void onAdmarvelActivityLaunched(
								AdMarvelActivity arg0) {

							adMarvelActivity = arg0;

						}

						@Override
						public void onClickInterstitialAd(String arg0) {

						}

						@Override
						public void onCloseInterstitialAd() {

							// Closing finishes whichever ad activity was recorded, the plain one
							// first and the video one otherwise.
							if (adMarvelActivity != null) {

								adMarvelActivity.finish();

							} else if (adMarvelVideoActivity != null) {

								adMarvelVideoActivity.finish();

							}

						}

					});

		} catch (Exception e) {
			Log.e("Interstitial Ad", "e");
			System.err.println("Exceotipn e " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Returns the top controller's zone with any prefix up to the first comma removed. Example:
	 * "abc,123" gives "123"; ",123" stays whole because the comma is at index 0; no comma keeps
	 * the string.
	 */
	private String getCurrentZone() {

		IViewController top = getCurrentView(false);

		String zone;
		if (top != null) {
			zone = top.getZone();
			if (zone != null) {
				int idx = zone.indexOf(",");
				if (idx > 0) {
					zone = zone.substring(idx + 1);
				}
			}
		} else {
			zone = null;
		}

		return zone;
	}

	/**
	 * Replaces the options panel with the custom one, built only after the terms are accepted;
	 * before that the returned panel can be null. Other panel types use the default.
	 */
	@Override
	public View onCreatePanelView(int featureId) {
		View menuPanel;
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			if (this.menuPanel == null && hasUserAgreedToTerms()) {
				setupMenuPanel();
			}
			menuPanel = this.menuPanel;

		} else {
			menuPanel = super.onCreatePanelView(featureId);
		}
		return menuPanel;
	}

	/**
	 * Clears showContent for 1000 ms, logs the tab event, posts the navigation command and records
	 * a page view, then closes the menu.
	 */
	@Override
	public void onMenuItemSelected(View menuItem) {

		MoreViewController.showContent = false;

		menuItem.postDelayed(new Runnable() {
			public void run() {

				MoreViewController.showContent = true;

			}
		}, 1000);

		String targetMetaId = null;
		TVDotComConstants.adOverlayClick = false;
		HashMap<String, String> parameters = new HashMap<String, String>();
		switch (menuItem.getId()) {
		case R.id.menu_featured:

			targetMetaId = TVDotComConstants.PAGE_VIEW_FEATURED;
			parameters.put("Tab Name", "Featured");
			FlurryAgent.onEvent("Tab Selected", parameters);
			handlerWrapper.goHome();
			break;
		case R.id.menu_popular:
			targetMetaId = TVDotComConstants.PAGE_VIEW_MOST_POPULAR;
			parameters.put("Tab Name", "Popular");
			FlurryAgent.onEvent("Tab Selected", parameters);
			handlerWrapper.startListView(UiUtilities
					.buildMostPopularAttributes(), true);
			break;
		case R.id.menu_mytv:
			targetMetaId = TVDotComConstants.PAGE_VIEW_MY_TV;
			parameters.put("Tab Name", "My TV");
			FlurryAgent.onEvent("Tab Selected", parameters);
			handlerWrapper.startMyTVView();
			break;
		case R.id.menu_shows:
			targetMetaId = TVDotComConstants.PAGE_VIEW_SHOWS;
			parameters.put("Tab Name", "Shows");
			FlurryAgent.onEvent("Tab Selected", parameters);
			handlerWrapper.startShowsView();
			break;
		case R.id.menu_search:

			ListViewController.showVirtualKBS = true;
			targetMetaId = TVDotComConstants.PAGE_VIEW_SEARCH;
			parameters.put("Tab Name", "Search");
			FlurryAgent.onEvent("Tab Selected", parameters);

			bShowSearchBar = true;
			handlerWrapper.startListView(UiUtilities.buildSearchAttributes(),
					true);
			break;
		case R.id.menu_more:
			MoreViewController.clickCount = 0;
			AllChannelsListView.channelsClickCount = 0;

			BaseViewController current = getCurrentView(false);
			// Picking More while already on More sends no navigation and records no page view.
			if (current != null && current.toString().contains("MoreViewController")) {
				targetMetaId = null;
			} else {
				targetMetaId = TVDotComConstants.PAGE_VIEW_MORE;
				parameters.put("Tab Name", "More");
				FlurryAgent.onEvent("Tab Selected", parameters);
				handlerWrapper.startMoreView();
			}
			break;
		}

		if (targetMetaId != null) {
			RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW, targetMetaId, "-1",
					"2", RhythmStatsGatherer.getOrientationDataArgument(getResources().getConfiguration()), null, null);
		}

		closeOptionsMenu();
	}

	/**
	 * Clears dbUpdated, closes any progress dialog while ignoring errors from it, and builds the
	 * home view.
	 */
	private void handleDBChanged() {
		System.err.println("handleDBChanged");

		dbUpdated = false;

		try {
			stopProgressBar();
		} catch (Exception e) {
			Log.e(TAG, "Exception occured while closing dialog box "
					+ e.getMessage());
		}

		finishOnCreate(true);

	}

	/**
	 * Creates the requested dialog lazily and shows it only when neither dialog is already
	 * showing. Each show arms a 90-second timeout that reports a content load failure unless
	 * stopProgressBar has since replaced the field.
	 */
	protected void showProgress(boolean dismissable) {

		if (dismissable) {

			if (dismissableProgress == null) {

				dismissableProgress = new RhythmProgressDialog(
						this, R.style.Theme_RnmdDialog);

				dismissableProgress.setCancelable(false);
				dismissableProgress.getWindow().requestFeature(
						Window.FEATURE_NO_TITLE);

				dismissableProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						BaseViewController current = getCurrentView(false);
						if ((current == null || !current.handleBack())
								&& current != homeView) {
							goBack(false);
						}

					}
				});
			}
		} else {

			if (progress == null) {

				progress = new RhythmProgressDialog(this,
						R.style.Theme_RnmdDialog);

				progress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

			}
		}

		try {

			if (dismissable) {
				if ((progress == null || !progress.isShowing())
						&& !dismissableProgress.isShowing()) {
					dismissableProgress.show();
					dismissableProgress.setProgress(0);
					final RhythmProgressDialog currentDialog = dismissableProgress;
					mainContentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Identity check: stopProgressBar sets the field to null and a later
							// dialog is a new object, so an old timeout does nothing.
							if (currentDialog != null
									&& currentDialog == dismissableProgress) {
								handlerWrapper.contentLoadFails();
							}
						}
					}, 90000); // 90 seconds
				}
			} else {
				if (!progress.isShowing()
						&& (dismissableProgress == null || !dismissableProgress
								.isShowing())) {
					progress.show();
					progress.setProgress(0);
					final RhythmProgressDialog currentDialog = progress;
					mainContentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (currentDialog != null
									&& currentDialog == progress) {
								handlerWrapper.contentLoadFails();
							}
						}
					}, 90000); // 90 seconds
				}
			}

		} catch (Throwable e) {

			Log.w("MainActivity", "unable to start progress", e);
			e.printStackTrace();
		}

	}

	/**
	 * A field is nulled only when its dialog was showing; a created but unshown dialog is kept and
	 * reused.
	 */
	protected void stopProgressBar() {

		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}

		if (dismissableProgress != null && dismissableProgress.isShowing()) {
			dismissableProgress.dismiss();
			dismissableProgress = null;
		}

	}

	/**
	 * Finishes this activity, the splash activity and any media player activity; the application
	 * object is destroyed only when destroy is true.
	 */
	public void quitApp(boolean destroy) {

		stopProgressBar();
		TVDotComApp app = (TVDotComApp) getApplication();

		finish();

		SplashActivity.getInstance().finish();

		if (MediaPlayerActivity.getInstance() != null)
			MediaPlayerActivity.getInstance().finish();

		if (destroy)
			app.destroy();
	}

	/**
	 * Opens the store listing, or shows a toast when no activity handles the intent, and quits in
	 * either case.
	 */
	public void openAppStore() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=com.qualara.tvdotcom"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d("Open App Store", "Google Market not found");
			Toast.makeText(this, "Google Market App not found on your device",
					Toast.LENGTH_LONG).show();
		}

		quitApp(false);
	}

	/**
	 * Turns calls from controllers into messages for MyHandler, so callers on any thread cause
	 * work on the UI thread. Data rides in msg.obj and flags in arg1.
	 */
	public static class MainHandler {

		private final Handler handler;
		private final TVDotComDatabase db;
		private final Activity context;

		public MainHandler(Handler handler, TVDotComDatabase dataBase,
				Activity activity) {
			this.handler = handler;
			this.db = dataBase;
			this.context = activity;
		}

		public TVDotComDatabase getDatabase() {
			return db;
		}

		public Activity getContext() {
			return context;
		}

		public void goHome() {
			handler.sendEmptyMessage(MyHandler.CMD_GO_HOME);
		}

		public void overlay() {
			handler.sendEmptyMessage(MyHandler.CMD_OVERLAY_VISIBLE);
		}

		public void startDetailsView(Bundle attrs) {
			Message msg = handler.obtainMessage(MyHandler.CMD_SHOW_CLIP_DETAIL, attrs);
			handler.sendMessage(msg);
		}

		private static final String KEY_TOP_LEVEL_START = null;
		public void startListView(Bundle attrs, boolean topLevel) {
			attrs.putBoolean(KEY_TOP_LEVEL_START, topLevel);
			Message msg = handler.obtainMessage(MyHandler.CMD_SHOW_LIST, attrs);
			handler.sendMessage(msg);
		}

		public void startShowsView() {
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_SHOWS);
		}

		public void goBack() {
			handler.sendEmptyMessage(MyHandler.CMD_GO_BACK);
		}

		public void startMyTVView() {
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_MY_TV);
		}

		public void startMoreView() {
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_MORE);
		}

		public void startRelayView() {
			FlurryAgent.onEvent("Relay View");
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_RELAY);
		}

		public void startDebugView() {
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_DEBUG);
		}

		public void startAboutView() {
			FlurryAgent.onEvent("About Page");
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_ABOUT);
		}

		public void startWebView(Bundle attrs) {
			Message msg = handler.obtainMessage(MyHandler.CMD_SHOW_WEB, attrs);

			handler.sendMessage(msg);
		}

		public void quitApp() {
			handler.sendEmptyMessage(MyHandler.CMD_QUIT_APP);
		}

		/**
		 * The static field is set before the message goes out, so CMD_RESUME_VIDEO reads this
		 * controller.
		 */
		public void resumeVideo(DetailsViewController detailsView) {
			videoView = detailsView;
			handler.sendEmptyMessage(MyHandler.CMD_RESUME_VIDEO);
		}

		/**
		 * arg1 is 1 to destroy the app; the no-argument quitApp leaves arg1 at 0.
		 */
		public void quitApp(boolean destroyApp) {
			Message msg = handler.obtainMessage(MyHandler.CMD_QUIT_APP);

			if (destroyApp)
				msg.arg1 = 1;

			handler.sendMessage(msg);
		}

		public void showLoading(boolean dismissable) {

			// The dismissable choice travels as arg1, 1 or 0.
			Message msg = handler.obtainMessage(MyHandler.CMD_SHOW_LOADING, dismissable ? 1
					: 0, 0);
			handler.sendMessage(msg);
		}

		public void requestInterstitial() {
			handler.sendEmptyMessage(MyHandler.CMD_REQUEST_INTERSTITIAL);
		}

		public void showInterstitial() {
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_INTERSTITIAL);
		}

		public void hideLoading() {
			handler.sendEmptyMessage(MyHandler.CMD_HIDE_LOADING);
		}

		public void startAllChannelsView() {
			handler.sendEmptyMessage(MyHandler.CMD_SHOW_ALL_CHANNELS);
		}

		public void contentChanged() {
			handler.sendEmptyMessage(MyHandler.CMD_CONTENT_CHANGED);
		}

		public void reattachCurrentView() {
			handler.sendEmptyMessage(MyHandler.CMD_REATTACH_CURRENT_VIEW);
		}

		public void userAgreesToTerms() {
			handler.sendEmptyMessage(MyHandler.CMD_TOS_AGREED_TO);
		}

		public void gotStructure() {
			handler.sendEmptyMessage(MyHandler.CMD_GOT_STRUCTURE);
		}

		public void getStructureFails() {
			handler.sendEmptyMessage(MyHandler.CMD_GOT_STRUCTURE_FAILS);
		}

		public void contentLoadFails() {
			handler.sendEmptyMessage(MyHandler.CMD_CONTENT_LOAD_FAILS);
		}

		public void setLoadingProgress(int newProgress) {
			Message msg = handler.obtainMessage(MyHandler.CMD_UPDATE_PROGRESS, newProgress, 0);
			handler.sendMessage(msg);
		}

		public void showUpgradeNotification(String strMsg, boolean forced) {
			// forced travels as arg1 and the text as obj.
			Message msg = handler.obtainMessage(MyHandler.CMD_SHOW_UPGRADE_ALERT, forced ? 1 : 0, 0, strMsg);
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * Runs each command on the UI thread. Codes count up from 1001 for CMD_SHOW_CLIP_DETAIL,
	 * CMD_GO_BACK is 0, and CMD_SHOW_ABOUT is CMD_SHOW_DEBUG plus 2, so 1008 goes unused and the
	 * codes stay distinct.
	 */
	private class MyHandler extends Handler {

		static final int CMD_GO_BACK = 0;
		static final int CMD_SHOW_CLIP_DETAIL = 1001;
		static final int CMD_SHOW_SHOWS = CMD_SHOW_CLIP_DETAIL + 1;
		static final int CMD_GO_HOME = CMD_SHOW_SHOWS + 1;
		static final int CMD_SHOW_LIST = CMD_GO_HOME + 1;
		static final int CMD_SHOW_MY_TV = CMD_SHOW_LIST + 1;
		static final int CMD_SHOW_MORE = CMD_SHOW_MY_TV + 1;
		static final int CMD_SHOW_DEBUG = CMD_SHOW_MORE + 1;
		static final int CMD_SHOW_ABOUT = CMD_SHOW_DEBUG + 2;
		static final int CMD_SHOW_WEB = CMD_SHOW_ABOUT + 1;
		static final int CMD_QUIT_APP = CMD_SHOW_WEB + 1;
		static final int CMD_SHOW_LOADING = CMD_QUIT_APP + 1;
		static final int CMD_HIDE_LOADING = CMD_SHOW_LOADING + 1;
		static final int CMD_SHOW_ALL_CHANNELS = CMD_HIDE_LOADING + 1;
		static final int CMD_CONTENT_CHANGED = CMD_SHOW_ALL_CHANNELS + 1;
		static final int CMD_REATTACH_CURRENT_VIEW = CMD_CONTENT_CHANGED + 1;
		static final int CMD_TOS_AGREED_TO = CMD_REATTACH_CURRENT_VIEW + 1;
		static final int CMD_GOT_STRUCTURE = CMD_TOS_AGREED_TO + 1;
		static final int CMD_GOT_STRUCTURE_FAILS = CMD_GOT_STRUCTURE + 1;
		static final int CMD_CONTENT_LOAD_FAILS = CMD_GOT_STRUCTURE_FAILS + 1;
		static final int CMD_UPDATE_PROGRESS = CMD_CONTENT_LOAD_FAILS + 1;
		static final int CMD_SHOW_UPGRADE_ALERT = CMD_UPDATE_PROGRESS + 1;
		static final int CMD_SHOW_RELAY = CMD_SHOW_UPGRADE_ALERT + 1;
		static final int CMD_REQUEST_INTERSTITIAL = CMD_SHOW_RELAY + 1;
		static final int CMD_SHOW_INTERSTITIAL = CMD_REQUEST_INTERSTITIAL + 1;
		static final int CMD_OVERLAY_VISIBLE = CMD_SHOW_INTERSTITIAL + 1;
		static final int CMD_RESUME_VIDEO = CMD_OVERLAY_VISIBLE + 1;

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// database update finished
			case TVDotComConstants.MSG_DB_UPDATED:
				handleDBChanged();
				break;

			case CMD_SHOW_CLIP_DETAIL:

				// Each show command builds a new controller, initialises it with the wrapper and
				// any attributes, and pushes it with showNewView.
				BaseViewController view = ViewControllerFactory.getView(IViewController.DETAILS_TYPE);
				Bundle attributes = (Bundle) msg.obj;
				view.init(handlerWrapper, attributes);
				showNewView(view);

				break;

			case CMD_SHOW_SHOWS:

				view = ViewControllerFactory.getView(IViewController.SHOWS_TYPE);
				view.init(handlerWrapper, null);
				showNewView(view);

				break;

			case CMD_GO_HOME:

				goBack(true);

				break;

			case CMD_SHOW_LIST:

				attributes = (Bundle) msg.obj;
				view = ViewControllerFactory.getView(IViewController.LIST_TYPE);
				view.init(handlerWrapper, attributes);
				showNewView(view);

				break;

			case CMD_GO_BACK:

				goBack(false);
				break;

			case CMD_SHOW_MY_TV:

				view = ViewControllerFactory.getView(IViewController.MY_TV_TYPE);
				view.init(handlerWrapper, null);
				showNewView(view);
				break;

			case CMD_SHOW_WEB:

				attributes = (Bundle) msg.obj;
				view = ViewControllerFactory.getView(IViewController.WEB_TYPE);
				view.init(handlerWrapper, attributes);
				showNewView(view);
				break;

			case CMD_SHOW_DEBUG:

				view = ViewControllerFactory.getView(IViewController.DEBUG_TYPE);
				view.init(handlerWrapper, null);
				showNewView(view);
				break;

			case CMD_SHOW_MORE:

				view = ViewControllerFactory.getView(IViewController.MORE_TYPE);
				view.init(handlerWrapper, null);
				showNewView(view);
				break;

			case CMD_SHOW_ABOUT:

				view = ViewControllerFactory.getView(IViewController.ABOUT_TYPE);
				view.init(handlerWrapper, null);
				showNewView(view);
				break;

			case CMD_QUIT_APP:

				// arg1 of 1 asks for the application to be destroyed as well.
				quitApp(msg.arg1 == 1 ? true : false);

				break;

			case CMD_SHOW_LOADING:

				showProgress(msg.arg1 == 1 ? true : false);
				break;

			case CMD_HIDE_LOADING:

				stopProgressBar();
				break;

			case CMD_SHOW_ALL_CHANNELS:

				// startAllChannelsView sends an empty message, so on that path attributes is null
				// here.
				attributes = (Bundle) msg.obj;
				view = ViewControllerFactory.getView(IViewController.ALL_CHANNELS_TYPE);
				view.init(handlerWrapper, attributes);
				showNewView(view);

				break;

			case CMD_CONTENT_CHANGED:

				Log.d(TAG, "@@@@@@@@@@ adMarvelActiveAdRequest @ CMD_CONTENT_CHANGED");
				// Clearing isPaused makes the next onResume take the first-resume path.
				isPaused = false;
				adMarvelActiveAdRequest();
				break;

			case CMD_REATTACH_CURRENT_VIEW:

				reattachCurrentView();
				break;

			case CMD_TOS_AGREED_TO:

				userAgreesToTerms();
				break;

			case CMD_GOT_STRUCTURE:

				// Structure arriving before the terms are accepted is ignored here;
				// userAgreesToTerms checks for it afterwards.
				if (hasUserAgreedToTerms())
					handleDBChanged();
				break;

			case CMD_GOT_STRUCTURE_FAILS:

				handleContentLoadFailure(true);
				break;

			case CMD_CONTENT_LOAD_FAILS:

				handleContentLoadFailure(false);
				break;

			case CMD_UPDATE_PROGRESS:

				updateProgress(msg.arg1);
				break;

			case CMD_SHOW_UPGRADE_ALERT:

				showUpgradeNotification((String) msg.obj, msg.arg1 == 1 ? true : false);
				break;

			case CMD_SHOW_RELAY:

				view = ViewControllerFactory.getView(IViewController.RELAY_TYPE);
				view.init(handlerWrapper, null);
				showNewView(view);
				break;

			case CMD_REQUEST_INTERSTITIAL:

				requestAdmarvelInterstitial();
				break;

			case CMD_SHOW_INTERSTITIAL: {
				showAds();
				break;
			}
			
			case CMD_OVERLAY_VISIBLE: {

				findViewById(R.id.blankframe).setVisibility(View.VISIBLE);
				findViewById(R.id.blankscreen).setVisibility(View.VISIBLE);
				findViewById(R.id.ad_frame_portrait).setVisibility(View.GONE);
			}
				break;

			case CMD_RESUME_VIDEO: {

				videoView.resumeVideo();
			}
				break;
			}

		}
	}

	/**
	 * Removes the agreement screen by clearing the frame and stack, then follows the same
	 * structure check as onCreate and stores the acceptance flag.
	 */
	private void userAgreesToTerms() {
		mainContentView.removeAllViews();
		viewsStack.clear();
		TVDotComDatabase db = ((TVDotComApp) getApplication()).getDatabase();
		if (db.hasStructure()) {
			handleDBChanged();
		} else {
			showProgress(false);
			bWaitingOnStructure = true;
		}

		SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("agreedtoconditions", true);
		editor.commit();
	}

	public boolean hasUserAgreedToTerms() {
		SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs",
				Activity.MODE_PRIVATE);
		// Only the key's presence counts, not its value.
		return prefs.contains("agreedtoconditions");
	}

	/**
	 * Handles only the geo-failure broadcast by clearing any earlier message and showing the new
	 * one; other registered actions reach it and are ignored.
	 */
	private class IntentReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(Server.GEO_FAILURE_INTENT_ACTION)) {
				
				TVDotComUtilities.clearGeoFailMessage(MainActivity.this);
				
				String msg = intent.getStringExtra(Server.ATTRIBUTE_GEO_FAIL_MSG);
				TVDotComUtilities.popGeoFailMessage(MainActivity.this, msg, true);
			}
			
		}
	};

	/**
	 * Applies the value to whichever progress dialogs exist.
	 */
	private void updateProgress(int newProgress) {

		if (dismissableProgress != null) {
			dismissableProgress.setProgress(newProgress);
		}

		if (progress != null) {
			progress.setProgress(newProgress);
		}
	}

	/**
	 * Looks up a version-specific key, upgrademessage-V for version name V, and shows the stored
	 * message as forced, so it reappears on every resume while that version is installed.
	 */
	private void checkForUpgrade() {

		SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs",
				Activity.MODE_PRIVATE);

		String pref = "upgrademessage" + "-"
				+ HelperFunctions.getVersionName(this);

		if (prefs.contains(pref)) {

			String msg = prefs.getString(pref, null);

			if (msg != null) {

				showUpgradeNotification(msg, true);
			}
		}
	}

	/**
	 * Forced alerts are stored under the version key, cannot be cancelled and have no No button;
	 * their Yes button opens the store and quits.
	 */
	private void showUpgradeNotification(final String msg,
			final boolean forced) {

		final SharedPreferences prefs = getSharedPreferences("tvdotcomPrefs",
				Activity.MODE_PRIVATE);
		// Example: a last alert 420000 ms ago is within 600000, so a non-forced alert is skipped.
		long lastUpdateTime = prefs.getLong("lastupgradealerttime", 0);

		// a non-forced alert is shown at most once every ten minutes
		if (forced
				|| System.currentTimeMillis() - lastUpdateTime > 600000L) {

			// The timestamp is updated for forced alerts too, which holds back a non-forced one
			// for the next ten minutes.
			SharedPreferences.Editor e = prefs.edit();
			e.putLong("lastupgradealerttime", System
					.currentTimeMillis());

			if (forced) {
				String pref = "upgrademessage" + "-"
						+ HelperFunctions.getVersionName(this);
				e.putString(pref, msg);
			}

			e.commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (forced) {
				builder.setCancelable(false);
			} else {
				builder.setCancelable(true);
			}

			builder
					.setMessage(msg)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									Intent i = new Intent(
											Intent.ACTION_VIEW,
											Uri
													.parse("market://search?q=pname:com.qualara.tvdotcom"));
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									MainActivity.this.startActivity(i);
									quitApp(false);
								}
							});

			if (!forced) {
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			}
			System.err.println("showing the alert");
			builder.create().show();
		}
	}

	/**
	 * Interface form of getCurrentView(false), so home is returned when the stack is empty.
	 */
	@Override
	public IViewController peek() {
		return getCurrentView(false);
	}

	/**
	 * Bounded stack: pushing beyond MAX_VIEWS drops and returns the oldest
	 * entry so the caller can release it.
	 */
	private class Stack<T> {

		private final ArrayList<T> list = new ArrayList<T>(MAX_VIEWS + 1);

		public boolean isEmpty() {
			return list.size() == 0;
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Returns null on an empty stack instead of throwing.
		 */
		public T pop() {
			return list.size() > 0 ? list.remove(list.size() - 1) : null;
		}

		public T push(T t) {

			// Adds, then trims from the bottom. Example: with A to E stored, pushing F makes six,
			// so A is removed and returned, leaving B to F.
			list.add(t);

			return list.size() > MAX_VIEWS ? list.remove(0) : null;
		}

		public T peek() {
			return list.size() > 0 ? list.get(list.size() - 1) : null;
		}
	}

}
