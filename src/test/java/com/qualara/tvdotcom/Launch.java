package com.qualara.tvdotcom;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start command (README): launches the app as Android would, against the local feed server,
 * and prints what the screen shows at each step. Not part of the test run.
 */
public class Launch extends AppTestBase {
	@Test
	public void start() {
		System.out.println("Feed server: " + server.baseUrl());
		launch();
		print("Screen after the splash", main);
		View agree = main.findViewById(R.id.agree_btn);
		if (agree != null) {
			agree.performClick();
			waitFor("Featured home", () -> findText(main, "Featured") != null);
			idle();
			print("After Agree", main);
		}
	}

	@Override
	protected void splashShown(SplashActivity splash) {
		ImageView image = (ImageView) splash.findViewById(R.id.iv_splash);
		System.out.println("== Splash (" + splash.getClass().getSimpleName() + "): splash image "
				+ (image.isShown() ? "shown" : "hidden"));
	}

	private static void print(String step, Activity a) {
		List<String> shown = new ArrayList<String>();
		for (TextView t : texts(a.getWindow().getDecorView()))
			if (t.isShown() && t.getText().length() > 0)
				shown.add(t.getText().toString().replace('\n', ' '));
		System.out.println("== " + step + ":");
		for (String s : shown)
			System.out.println("   " + (s.length() > 100 ? s.substring(0, 100) + "..." : s));
	}
}
