/*
 * Contract for the screen controllers that MainActivity's handler switches between, plus byte
 * codes naming each screen type. Controllers are initialised with the handler and saved state,
 * then shown, hidden and released. They report whether they take back presses, ads and a header,
 * refresh data when cursors or alias content change, and are told when a slide animation ends.
 */
package com.qualara.tvdotcom.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.qualara.tvdotcom.MainActivity;

public interface IViewController {
	final byte LIST_TYPE = 0;
	final byte DETAILS_TYPE = 1;
	final byte SHOWS_TYPE = 2;
	final byte MY_TV_TYPE = 3;
	final byte MORE_TYPE = 4;
	final byte DEBUG_TYPE = 5;
	final byte ABOUT_TYPE = 7;
	final byte WEB_TYPE = 8;
	final byte ALL_CHANNELS_TYPE = 9;
	final byte ALL_SHOWS_TYPE = 10;
	final byte TOS_AGREE_TYPE = 11;
	final byte RELAY_TYPE = 12;
	
	
	public void init(MainActivity.MainHandler handler, Bundle savedInstanceState);
	
	public void configurationChanged(final Configuration newConfig);
	
	public void updateCursors(String reason);
	
	public boolean handleBack();
	
	public View getView();

	public int getType();

	public void show(final Configuration newConfig);
	
	public void hide();

	public void release();

	public boolean supportsAd();

	public boolean supportsHeader();

	public ViewGroup getTuckableAdContainer();	

	public boolean isContentStatic();

	public void contentForAliasesChanged(String reason, String[] aliases);

	public String getZone();
	
	public void slideOffFinished();
	
	public void slideOnFinished();

}
