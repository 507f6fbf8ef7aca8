/*
 * Collects feedback text and an optional email, validates both, and submits them through the app's
 * server when the network is available, then closes with RESULT_OK. Session start and end stats
 * are recorded, and an analytics session spans onStart to onStop. While resumed, the activity
 * listens for geo-failure broadcasts and shows their message. onPause finishes the activity, so
 * leaving the screen discards whatever was typed.
 */
package com.qualara.tvdotcom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rhythm.android.app.Server;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;

public class SendFeedbackActivity extends Activity implements View.OnClickListener {
	private EditText input, emailInput;
	private long sessionStartTime;
	private IntentReceiver intentReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(4, 4);
		View v = View.inflate(this, R.layout.send_feedback, null);
		setContentView(v);
		findViewById(R.id.send_feedback_btn).setOnClickListener(this);
		
		input = (EditText)findViewById(R.id.send_feedback_input_msg);
		emailInput = (EditText)findViewById(R.id.send_feedback_input_email);
		sessionStartTime = System.currentTimeMillis();
		
		// Fallback label, kept when the package lookup below throws.
		String versionName = "undertermined";

		try {
			PackageInfo info = getApplication().getPackageManager().getPackageInfo(getPackageName(), 1);
			versionName = info.versionName;
		} catch (Throwable e) {
			Log.e("MainActivity", "Error retrieving packagemanager", e);
		}
		
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_STARTED, Build.MODEL, Build.VERSION.RELEASE, versionName, getClass().toString());

	}

	public void onClick(View view) {
		sendResult();
	}
	
	/**
	 * Checks run in order: empty text, then the email, then the network. For example, feedback of
	 * only spaces trims to empty and shows the no-feedback toast before the email is checked.
	 */
	private void sendResult() {
		String email = emailInput.getText().toString().trim();
		String text = input.getText().toString().trim();
		boolean textEmpty = text.length() == 0;
		boolean validEmail = true;
		// The email is optional: a blank field leaves validEmail true.
		if (email != null && email.length() > 0) {
			validEmail = isEmailValid(email);
		}
		if (textEmpty) {
			RhythmToast.makeCenteredText(this, R.string.send_feedback_no_feedback, 0).show();
		} else if (!validEmail) {
			RhythmToast.makeCenteredText(this, R.string.send_feedback_invalid_email, 0).show();
		} else if (TVDotComUtilities.checkNetworkStatus(this)) {
			TVDotComApp app = (TVDotComApp) getApplication();
			// Sends the untrimmed input text, while emptiness was judged on the trimmed text.
			app.getServer().submitFeedback(email, input.getText().toString(), "text/plain", this, new Handler());
			setResult(RESULT_OK);
			finish();
		} else {
			RhythmToast.makeCenteredText(this, R.string.network_error, 0).show();
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, getString(R.string.project_api_key));
	}
	
	@Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(intentReceiver);
		intentReceiver = null;
		finish();
		// Whole seconds by integer division; for example, 125,400 ms gives 125.
		long sessionTime = (System.currentTimeMillis() - sessionStartTime) / 1000;
		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_END, sessionTime + "", null, null, getClass().toString());

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TVDotComUtilities.checkForGeoFail(this, false);
		// A receiver is registered only when none is held; onPause unregisters it and sets it to
		// null, so each resume registers a new one.
		if (intentReceiver == null) {
			intentReceiver = new IntentReceiver();
			IntentFilter intfilt = new IntentFilter();
			intfilt.addAction(Server.GEO_FAILURE_INTENT_ACTION);
			registerReceiver(intentReceiver, intfilt);
		}
		
		String versionName = "undertermined";

		try {
			PackageInfo info = getApplication().getPackageManager().getPackageInfo(getPackageName(), 1);
			versionName = info.versionName;
		} catch (Throwable e) {
			Log.e("SettingsActivity", "Error retrieving packagemanager", e);
		}

		RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_SESSION_STARTED, Build.MODEL, Build.VERSION.RELEASE, versionName, getClass().toString());
	}
	
	/**
	 * Requires word characters, dots or hyphens before '@', then one or more labels each followed
	 * by a dot, and a final label of 2 to 4 letters, matched case-insensitively. A domain with no
	 * dot, or one ending in a six-letter label, fails. The pattern is compiled on every call.
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	private class IntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	    	if (intent.getAction().equals(Server.GEO_FAILURE_INTENT_ACTION)) {
	    		// The previous geo-fail message is cleared before the new one from the intent
	    		// extra is shown.
	    		TVDotComUtilities.clearGeoFailMessage(SendFeedbackActivity.this);
	    		String msg = intent.getStringExtra(Server.ATTRIBUTE_GEO_FAIL_MSG);
	    		TVDotComUtilities.popGeoFailMessage(SendFeedbackActivity.this, msg, false);
	    	}
		}
		
	}
}
