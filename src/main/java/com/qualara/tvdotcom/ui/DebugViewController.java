/*
 * A debug screen that edits a base-URL override in two preference files, sets an aging value in
 * minutes, and schedules database wipes. The wipe buttons only set flags. quit(), reached from
 * hide or release, performs the chosen wipes, then asks the handler to quit the app and clears the
 * handler. Since quit nulls the handler, a release that follows a hide skips a second quit.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComConstants;
import com.qualara.tvdotcom.TVDotComUtilities;

public class DebugViewController extends BaseViewController implements View.OnClickListener {

	private EditText textEntry;
	private Button changeBaseUrlBtn;
	private Button wipeAllDBBtn;
	private Button wipeDownloadedDBBtn;
	private Button wipeGeneratedDBBtn;
	private Button setAgingValueBtn;
	private Button resetAgingValueBtn;
	private EditText agingValueTextEntry;
	
	/**
	 * Set by the wipe buttons and acted on only in quit().
	 */
	private boolean wipeFullDBOnExit;
	private boolean wipeDownloadedDBOnExit;
	private boolean wipeUserGeneratedDBOnExit;
	
	@Override
	protected void _performInit() {
		//do nothing
	}

	@Override
	protected void _performRelease() {
		// After hide() has already quit, handler is null, so quit() does not run twice.
		if(handler != null) {
			quit();
		}
	}

	@Override
	public void configurationChanged(Configuration config) {
		//do nothing
	}

	@Override
	public void hide() {
		super.hide();

		// Leaving this screen always ends in quitting the app.
		quit();
	}
	                        
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.set_baseurl_btn: {
			String newBaseUrl = textEntry.getText().toString();
			newBaseUrl = TVDotComUtilities.formatBaseUri(newBaseUrl);
			SharedPreferences prefs = handler.getContext().getSharedPreferences("rnmdSDKPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor rhythmEditor = prefs.edit();
			
			SharedPreferences settings = handler.getContext().getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// One trailing slash is trimmed after formatting, so an entry ending in "a/b/" is
			// stored as "a/b".
			if(newBaseUrl != null && newBaseUrl.endsWith("/")) {
				newBaseUrl = newBaseUrl.substring(0, newBaseUrl.length() - 1);
			}
			
			// An empty result removes both overrides.
			if(newBaseUrl != null && !newBaseUrl.equals("")) {
				editor.putString("baseurl", newBaseUrl);
				// The ad-server key stores the entry as typed, only trimmed, and not the formatted
				// value.
				rhythmEditor.putString("rnmdAdServer", textEntry.getText().toString().trim());
			} else {
				editor.remove("baseurl");
				rhythmEditor.remove("rnmdAdServer");
			}
			editor.commit();
			rhythmEditor.commit();
			break;
		}
		case R.id.wipe_db_btn:
			wipeFullDBOnExit = true;
			break;
		case R.id.wipe_dl_db_btn:
			wipeDownloadedDBOnExit = true;
			break;
		case R.id.wipe_gen_db_btn:
			wipeUserGeneratedDBOnExit = true;
			break;
		case R.id.aging_value_btn: {
			String text = agingValueTextEntry.getText().toString();
			if(text != null && !text.equals("")) {
				// Minutes are converted to milliseconds: "5" gives 5 × 60 × 1000 = 300000. The
				// product is computed in a long. Text that is not numeric makes parseInt throw
				// NumberFormatException.
				long agingVal = Integer.parseInt(text);
				agingVal = agingVal * 60 * 1000;
				SharedPreferences settings = handler.getContext().getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("agingvalue", agingVal);
				editor.commit();
			}
			break;
		}
		case R.id.aging_value_reset_btn: {
			SharedPreferences settings = handler.getContext().getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Removes the stored override, leaving readers to whatever default they use.
			editor.remove("agingvalue");
			editor.commit();
			break;
		}
		default:
		}
		
	}

	/**
	 * Clears the stored update header and time keys that accompany the downloaded data.
	 */
	private void resetDBState() {
		SharedPreferences prefs = handler.getContext().getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("lastUpdateHdr");
		editor.remove("lastUpdateTime");
		editor.commit();
	}
	
	@Override
	protected void createNewView(Configuration config) {
		final Activity ctx = handler.getContext();
		final View v = View.inflate(ctx, R.layout.debug, null);
		setContentView(v);
		
		wipeAllDBBtn = (Button) v.findViewById(R.id.wipe_db_btn);
		wipeAllDBBtn.setOnClickListener(this);
		
		wipeDownloadedDBBtn = (Button) v.findViewById(R.id.wipe_dl_db_btn);
		wipeDownloadedDBBtn.setOnClickListener(this);
		
		wipeGeneratedDBBtn = (Button) v.findViewById(R.id.wipe_gen_db_btn);
		wipeGeneratedDBBtn.setOnClickListener(this);
		
		agingValueTextEntry = (EditText)v.findViewById(R.id.aging_value);
		
		setAgingValueBtn = (Button) v.findViewById(R.id.aging_value_btn);
		setAgingValueBtn.setOnClickListener(this);

		resetAgingValueBtn = (Button) v.findViewById(R.id.aging_value_reset_btn);
		resetAgingValueBtn.setOnClickListener(this);
		
		
		
		changeBaseUrlBtn = (Button) v.findViewById(R.id.set_baseurl_btn);
		changeBaseUrlBtn.setOnClickListener(this);
		
		
		textEntry = (EditText)v.findViewById(R.id.debug_text_entry);
		// The field is prefilled with the stored base URL; the ad-server value is not shown.
		SharedPreferences prefs = ctx.getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
		String url = prefs.getString("baseurl", null);
		if(url != null) {
			textEntry.setText(url);
		}
		
	}

	@Override
	protected void refreshData() {
		
	}

	@Override
	public boolean isContentStatic() {
		return true;
	}

	@Override
	public String getZone() {
		return TVDotComConstants.ZONE_DEBUG;
	}

	private void quit() {
		// A full wipe drops both data sets, resets the update state, and also removes the
		// agreedtoconditions key.
		if(wipeFullDBOnExit) {
			handler.getDatabase().dropDBData();
			handler.getDatabase().dropMyShowsData();
			resetDBState();
			SharedPreferences prefs = handler.getContext().getSharedPreferences("tvdotcomPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("agreedtoconditions");
			editor.commit();
		}
		if(wipeDownloadedDBOnExit) {
			handler.getDatabase().dropDBData();
			resetDBState();
		}
		if(wipeUserGeneratedDBOnExit) {
			handler.getDatabase().dropMyShowsData();
		}
		
		// The app is asked to quit whether or not any wipe ran.
		handler.quitApp(true);
		handler = null;
	}

	
	
}
