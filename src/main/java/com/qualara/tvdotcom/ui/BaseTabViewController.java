/*
 * Composes child controllers as tabs. createNewView inflates the container, lets populateTabs
 * register children through addTab, and then shows tab 0. The controllers list and the tab
 * widget's child indicators are parallel by index, and currentTabIndex tracks the visible one.
 * Showing a tab calls the child's show() and then swaps its view into the content frame with a
 * fade. Release hands every child back through its own release().
 */
package com.qualara.tvdotcom.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.widget.TabWidget;

import java.util.ArrayList;

public abstract class BaseTabViewController extends BaseViewController implements TabWidget.OnTabSelectionChanged {

	/**
	 * Entry i belongs to indicator i in the tab widget; null entries are allowed and leave the
	 * content frame empty.
	 */
	private ArrayList<IViewController> controllers = new ArrayList<IViewController>(3);
	private Animation fadeInAnimation;
	private TabWidget tabWidget;
	private FrameLayout tabContent;
	private int currentTabIndex;
	
	
	@Override
	protected void _performInit() {
		// Loaded once per init and reused for every tab switch.
		fadeInAnimation = AnimationUtils.loadAnimation(handler.getContext(), R.anim.fade);
	}

	@Override
	protected void _performRelease() {
		// removeAllTabs uses tabWidget and tabContent, so it must run before they are nulled.
		removeAllTabs();
		
		tabContent = null;
		tabWidget = null;
		fadeInAnimation = null;
	}
	
	protected int getCurrentTabIndex() {
		return currentTabIndex;
	}
	
	protected void removeAllTabs() {
		int end = controllers.size();
		for(int i=0; i < end; i++) {
			IViewController controller = controllers.get(i);
			if(controller != null) {
				// Each child's release() returns it to the factory cache.
				controller.release();
			}
		}
		
		tabWidget.removeAllViews();
		tabContent.removeAllViews();
		
		controllers.clear();
		currentTabIndex = 0;
	}
	
	@Override
	public void configurationChanged(Configuration config) {
		
		// Hidden children also get the change, and the current tab is then shown again for the new
		// orientation.
		this.currentOrientation = config.orientation;
		
		int end = controllers.size();
		
		for(int i=0; i < end; i++) {
			IViewController controller = controllers.get(i);
			if(controller != null) {
				controller.configurationChanged(config);
			}
		}
		
		showTabContent(currentTabIndex);
		
	}
	
	@Override
	public void hide() {
		super.hide();
	}

	abstract protected void populateTabs();
	
	protected synchronized void addTab(String label, IViewController view) {
		// The indicator and the controller are appended together, which keeps their indexes
		// aligned.
		tabWidget.addView(createIndicatorView(label, handler.getContext()));
		controllers.add(view);
	}

	@Override
	protected void createNewView(Configuration config) {
		final View v = View.inflate(handler.getContext(), R.layout.generic_tab_container, null);
		setContentView(v);
		
		tabWidget = (TabWidget) v.findViewById(android.R.id.tabs);
		tabWidget.setTabSelectionListener(this);
	
		populateTabs();
		
		if(controllers.size() == 0) {
			// Tab 0 must exist for the showTab(0) call below.
			throw new IllegalStateException(BaseTabViewController.class.getSimpleName() + " requires at least one tab to work correctly, use populateTabs");
		}
		
		// Looked up only after populateTabs, so addTab must not touch the content frame.
		tabContent = (FrameLayout) v.findViewById(android.R.id.tabcontent);					
		tabWidget.focusCurrentTab(0);
		
		showTab(0);
		
	}
	
	
	protected void showTab(int tabIndex) {
		// An out-of-range index is ignored; with three tabs, showTab(3) does nothing.
		if(tabIndex >= 0 && tabIndex <= controllers.size() - 1) {
			currentTabIndex = tabIndex;
			focusCurrentTabContents(currentTabIndex);
			tabWidget.setCurrentTab(tabIndex);
			showTabContent(tabIndex);
		}
	}

	protected void showTabContent(int tabIndex) {
		
		final IViewController view = controllers.get(tabIndex);
		// shown while still attached, so that its list hears of the requery
		if(view != null) {
			view.show(handler.getContext().getResources().getConfiguration());
		}
		// The previous child's view is detached first, since a view can have only one parent.
		tabContent.removeAllViews();
		if(view != null) {
			view.getView().startAnimation(fadeInAnimation);
			tabContent.addView(view.getView());
		}
		// Focus moves into the content frame after the swap.
		tabContent.requestFocus();
		
	}
	
	/**
	 * Helper for making simple text-only indicator view
	 * @param text label shown on the tab
	 * @param ctx context used to inflate the indicator
	 * @return the indicator view
	 */
	private View createIndicatorView(String text, final Context ctx) {
		final View tabIndicator = View.inflate(ctx, R.layout.tab_indicator, null);
		final TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
		tv.setText(text);
		
		final View icon = tabIndicator.findViewById(R.id.icon);
		// The icon is hidden, so indicators are text-only.
		icon.setVisibility(View.GONE);
		
		return tabIndicator;
	}
	
	public void onTabSelectionChanged(int tabIndex, boolean clicked) {		
		// Called before currentTabIndex is updated, so the previous tab's title turns black and
		// the new one turns white. Unlike showTab, this path does not range-check tabIndex.
		focusCurrentTabContents(tabIndex);
		currentTabIndex = tabIndex;
		tabWidget.focusCurrentTab(tabIndex);
		showTabContent(tabIndex);
	}
	
	public void focusCurrentTabContents( int tabIndex){
		// The tab to dim comes from the field currentTabIndex, not from the argument.
		View v = tabWidget.getChildAt(currentTabIndex);
		((TextView) v.findViewById(R.id.title)).setTextColor(Color.BLACK);
		
		TextView t = (TextView)tabWidget.getChildAt(tabIndex).findViewById(R.id.title);
		t.setTextColor(Color.WHITE);
	}

	@Override
	protected void refreshData() {

	}

	@Override
	public final boolean isContentStatic() {
		return false;
	}

	
}
