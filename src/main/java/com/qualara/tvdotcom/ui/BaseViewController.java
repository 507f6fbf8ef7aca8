/*
 * The common lifecycle for screen controllers. init stores the handler and attributes and then
 * runs the subclass init hook. show decides whether to build the view, handle an orientation
 * change, or just refresh data. release drops the view, runs the subclass cleanup, and returns the
 * instance to ViewControllerFactory's cache so it can be reused by a later init.
 */
package com.qualara.tvdotcom.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qualara.tvdotcom.MainActivity;

public abstract class BaseViewController implements IViewController {
	
	final static String TAG = BaseViewController.class.getSimpleName();
	
	private View contentView;
	protected MainActivity.MainHandler handler;
	protected Bundle attributes;
	protected int currentOrientation;
	/**
	 * Changed only by init, show and hide.
	 */
	protected boolean isVisible;
	private int type;
	
	public int getType() {
		return type;
	}

	public boolean handleBack() {
		return false;
	}
	
	public void hide() {
		isVisible = false;
	}
	
	/**
	 * Fields are set before the hook, so _performInit may use handler and attributes.
	 */
	public final void init(MainActivity.MainHandler handler, Bundle attrs) {
		this.handler = handler;
		attributes = attrs;
		isVisible = false;
		_performInit();
	}
	
	protected abstract void _performInit();
	
	public final void release() {
		// Dropping the view forces the next show() to build a fresh one.
		contentView = null;	
		_performRelease();
		// The instance goes back into the cache for reuse, so _performRelease must clear any
		// per-use state.
		ViewControllerFactory.enterCache(this);
	}
	
	protected abstract void _performRelease();
	
	public final View getView() {
		return contentView;
	}
	
	/**
	 * sets the contentview which the controller will be responsible for
	 * @param v
	 */
	protected void setContentView(View v) {
		this.contentView = v;
	}
	
	public ViewGroup getTuckableAdContainer() {
		return null;
	}
	
	/**
	 * First show: the view is created. Show after rotating from portrait to landscape:
	 * configurationChanged runs. Same orientation: refreshData runs. In each case the orientation
	 * is recorded before the subclass call.
	 */
	public final void show(Configuration config) {
		isVisible = true;
		if(contentView == null) {
			this.currentOrientation = config.orientation;
			Log.d(TAG, "content view null, create it");
			createNewView(config);
		} else if(currentOrientation != config.orientation) {
			Log.d(TAG, "content not null, but orientation changed");
			this.currentOrientation = config.orientation;
			configurationChanged(config);
		} else {
			Log.d(TAG, "content not null, just refresh data");
			refreshData();
		}
		Log.v(TAG, "show(), this=" + this + " new content view " + getView());
	}
	
	public void configurationChanged(Configuration config) {
		// The default only records the orientation and does not rebuild the view.
		this.currentOrientation = config.orientation;
	}
	

	/**
	 * creates the contentview for the given configuration
	 */
	protected abstract void createNewView(Configuration config);
	
	protected abstract void refreshData();
	
	public boolean supportsAd() {
		return true;
	}
	
	public boolean supportsHeader() {
		return true;
	}

	public void onBack() {
		//do nothing
	}
	
	@Override
	public void contentForAliasesChanged(String action, String[] aliases) {}

	public void updateCursors(final String sectionAlias) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.tvdotcom.ui.IViewController#slideOnFinished()
	 */
	@Override
	public void slideOnFinished() {
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.tvdotcom.ui.IViewController#slideOffFinished()
	 */
	@Override
	public void slideOffFinished() {
	}

	
}
