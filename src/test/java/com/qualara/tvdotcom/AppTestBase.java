package com.qualara.tvdotcom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tvcomstub.FeedServer;

/**
 * Runs the app as Android would, against the local feed server (stubs/): the host's part only.
 * The app's own baseurl setting (what the Debug screen writes) points at the server; the app
 * is then relaunched, as after the Debug screen's quit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static FeedServer server;
	protected TVDotComApp app;
	protected ActivityController<MainActivity> mainController;
	protected MainActivity main;

	@Before
	public void startServerAndApp() throws IOException {
		// Static, so one feed server is started on first use and kept for every test after.
		if (server == null)
			server = FeedServer.start(0, new File("stubs/catalog.xml"));
		// Requests recorded and upgrade settings are reset so each test sees only its own.
		server.clearRecorded();
		server.setUpgrade(null, false);
		app = (TVDotComApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE).edit()
				.putString("baseurl", server.baseUrl()).commit();
		app.destroy();
		app.onCreate();
	}

	/** Launches MainActivity and lets its splash run to its end. */
	protected MainActivity launch() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// MainActivity starts the splash for a result; that splash is built and run here, as
		// Android would run it.
		Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
		splashShown(splash.get());
		waitFor("splash to end", () -> splash.get().isFinishing());
		ShadowActivity s = shadowOf(splash.get());
		// Pause, result, resume: the order in which Android returns a result to an activity.
		mainController.pause();
		shadowOf(main).receiveResult(splashIntent, s.getResultCode(), s.getResultIntent());
		mainController.resume();
		idle();
		return main;
	}

	protected void splashShown(SplashActivity splash) {
	}

	/** Launches the app and agrees to the terms when asked, then waits for the Featured home. */
	protected MainActivity launchToHome() {
		launch();
		View agree = main.findViewById(R.id.agree_btn);
		if (agree != null)
			agree.performClick();
		waitFor("Featured home", () -> findText(main, "Featured") != null);
		return main;
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, its clock keeping pace with real time, until done or 20 s have passed. */
	protected static void waitFor(String what, BooleanSupplier done) {
		// Twenty seconds in all before the wait fails.
		long last = System.currentTimeMillis(), end = last + 20000;
		while (true) {
			long now = System.currentTimeMillis();
			// The looper's clock moves by the real time passed, so delayed messages run when they
			// would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (done.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// Gives the server and the app's network threads time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static TextView findText(Activity a, String text) {
		return findText(a.getWindow().getDecorView(), text);
	}

	protected static TextView findText(View v, String text) {
		for (TextView t : texts(v))
			if (t.isShown() && t.getText().toString().contains(text))
				return t;
		return null;
	}

	protected static List<TextView> texts(View v) {
		List<TextView> out = new ArrayList<TextView>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<TextView> out) {
		if (v instanceof TextView)
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
