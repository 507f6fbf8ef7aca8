/*
 * Shows the About screen: it inflates a fixed layout, titles it with the installed app version,
 * and opens a web page for each of its three buttons.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComConstants;

public class AboutViewController extends BaseViewController implements
		View.OnClickListener {

	public AboutViewController() {

	}

	/**
	 * Returns true because the screen holds no data that needs loading, which is also why
	 * refreshData, init and release are empty.
	 */
	@Override
	public boolean isContentStatic(){
		return true;
	}
	
	@Override
	protected void refreshData() {}

	@Override
	protected void _performInit() {}

	@Override
	protected void _performRelease() {}

	@Override
	public void hide() {
		super.hide();
	}

	/**
	 * Inflates the layout, logs a Flurry page view, makes this controller the click listener for
	 * the three buttons, then builds the title from the package's versionName.
	 */
	@Override
	protected void createNewView(Configuration config) {
		Activity ctx = handler.getContext();

		View v = View.inflate(ctx, R.layout.about, null);
		setContentView(v);
		FlurryAgent.onPageView();
		v.findViewById(R.id.privacy_btn).setOnClickListener(this);
		v.findViewById(R.id.tos_btn).setOnClickListener(this);
		v.findViewById(R.id.user_agreement_btn).setOnClickListener(this);

		TextView title = (TextView) v.findViewById(R.id.about_title);

		// Fallback used when the package lookup throws, giving the title "TV.com 0".
		String version = "0";

		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = info.versionName;
		} catch (Throwable e) {
			Log.e("RhythmApplication", "Error retrieving packagemanager", e);
		}
		title.setText("TV.com " + version);
	}

	@Override
	public void onClick(View v) {
		// Each button id maps to one fixed page opened through the handler's web view; any other
		// id falls through and does nothing.
		switch (v.getId()) {
		case R.id.privacy_btn:
			handler.startWebView(UiUtilities
					.buildWebViewAttributes("http://www.tvnetwork-corp.example/privacy.php"));
			break;

		case R.id.user_agreement_btn:
			handler.startWebView(UiUtilities
					.buildWebViewAttributes("http://www.tvnetwork-corp.example/mobile_b.php"));
			break;
		case R.id.tos_btn:
			handler.startWebView(UiUtilities
					.buildWebViewAttributes("http://www.tvnetwork-corp.example/terms_of_use.php"));
			break;
		}
	}

	@Override
	public void configurationChanged(Configuration newConfig) {}

	@Override
	public String getZone() {
		return TVDotComConstants.ZONE_ABOUT;
	}
}
