/*
 * Shows a full-screen vertical layout holding a white content frame and, when a subclass's
 * hasToolbar returns true, a bottom toolbar with back, forward and close buttons and a progress
 * spinner. createWebView builds a WebView whose client sends navigations through resolveAd, which
 * passes the URL to the shared AdResolver along with this view's app and placement keys. The
 * firstLoad flag is shared between those client callbacks and changes how the first page and later
 * links are handled. The constructor does not set the webView field, but the back and forward
 * handlers and onKeyDown read it.
 */
package com.qualara.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.qualara.sdk.util.Util;

public abstract class AdBrowserView extends LinearLayout implements AdViewHost.AdViewListener {

	protected final String appKey;
	protected final String placementId;
	protected Button backButton;
	protected Button forwardButton;
	protected Activity activity;
	protected WebView webView;
	protected FrameLayout contentFrame;
	protected ProgressBar progressBar;
	/**
	 * Fetched from ServiceRegistry once per instance when the object is built; resolveAd is the
	 * only user.
	 */
	protected final AdResolver adParser = ServiceRegistry.instance.get(AdResolver.class);
    /**
     * Stays true until the first onPageFinished, even when that page is the blank page loaded by
     * onPageStarted. While it is true, shouldOverrideUrlLoading never intercepts a URL.
     */
    protected boolean firstLoad = true;
	
	public AdBrowserView(final Activity context, final String appId, final String zoneId) {
		super(context);
		appKey = appId;
		placementId = zoneId;
		// The view can take focus in touch mode, so it can receive the key events that onKeyDown
		// handles.
		setFocusableInTouchMode(true);

		activity = context;
		
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOrientation(VERTICAL);

		contentFrame = new FrameLayout(activity);
		// In a vertical LinearLayout, weight 1 with a wrap-content height gives the frame all the
		// height the toolbar leaves free.
		final LayoutParams contentFrameParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentFrameParams.weight = 1;
		contentFrame.setBackgroundColor(0xFFFFFFFF);
		contentFrame.setLayoutParams(contentFrameParams);

		this.setBackgroundColor(0xFFFFFFFF);

		addView(contentFrame);
		
		if (hasToolbar()) {
	        // The toolbar is 50 dp converted to pixels, so a density of 2.0 gives 100 px. Without
	        // resources the value stays at 50 raw pixels.
	        int tbHeight = 50;
	        if (this.getResources() != null)
	        	tbHeight = (int) (tbHeight * this.getResources().getDisplayMetrics().density);

	        final ShapeDrawable tbOuterEdge = new ShapeDrawable(new RectShape());
	        tbOuterEdge.getPaint().setColor(0xFF2D3034);

	        final ShapeDrawable tbMidEdge = new ShapeDrawable(new RectShape());
	        tbMidEdge.getPaint().setColor(0xFFD8DEE6);

	        final GradientDrawable tbMidColor = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF33333C, 0xFF585757, 0xFF747373});

	        final RelativeLayout relLayout = new RelativeLayout(activity);
	        final FrameLayout.LayoutParams relLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, tbHeight);
	        relLayoutParams.gravity = Gravity.BOTTOM;
	        relLayout.setLayoutParams(relLayoutParams);
	        relLayout.setMinimumHeight(tbHeight);

	        // The dark edge fills the whole toolbar. The light edge is inset 1 px from the top and
	        // the gradient 2 px, which leaves a 1 px dark line above a 1 px light line above the
	        // gradient.
	        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {tbOuterEdge, tbMidEdge, tbMidColor});
	        layerDrawable.setLayerInset(1, 0, 1, 0, 0);
	        layerDrawable.setLayerInset(2, 0, 2, 0, 0);
	        relLayout.setBackgroundDrawable(layerDrawable);
	        
	        // The fixed ids let RelativeLayout rules point to siblings: forward sits RIGHT_OF
	        // back, and the spinner sits LEFT_OF close.
	        final int idPrefix = 100;
	        final int BACK_BUTTON_ID = idPrefix+0;
	        backButton = new ArrowButton(context, true);
	        backButton.setId(BACK_BUTTON_ID);
	        final RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(tbHeight, tbHeight);
	        backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        backButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        backButtonLayoutParams.leftMargin = 20; 
	        backButtonLayoutParams.rightMargin = 20; 
	        backButton.setLayoutParams(backButtonLayoutParams);
	        relLayout.addView(backButton);
	        backButton.setOnClickListener(new View.OnClickListener() {
	            public final void onClick(final View v) {
	                webView.goBack();
	            }
	        });

	        forwardButton = new ArrowButton(context, false);
	        final RelativeLayout.LayoutParams forwardButtonLayoutParams = new RelativeLayout.LayoutParams(tbHeight, tbHeight);
	        forwardButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, BACK_BUTTON_ID);
	        forwardButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        forwardButtonLayoutParams.leftMargin = 20; 
	        forwardButtonLayoutParams.rightMargin = 20; 
	        forwardButton.setLayoutParams(forwardButtonLayoutParams);
	        relLayout.addView(forwardButton);
	        forwardButton.setOnClickListener(new View.OnClickListener() {
	            public final void onClick(final View v) {
	                webView.goForward();
	            }
	        });
	        
	        // Both buttons start disabled. updateNavButtons enables them from the WebView history
	        // after each page finishes.
	        backButton.setEnabled(false);
	        forwardButton.setEnabled(false);

	        final int CLOSE_BUTTON_ID = idPrefix+1;
	        final Button close = new Button(context);
	        close.setId(CLOSE_BUTTON_ID);
	        final RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, tbHeight - 10);
	        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        close.setLayoutParams(closeButtonLayoutParams);
	        close.setText("Close");
	        relLayout.addView(close);
	        close.setOnClickListener(new View.OnClickListener() {
	            public final void onClick(View v) {
	                close();
	            }
	        });

	        progressBar = new ProgressBar(context);
	        progressBar.setIndeterminate(true);
	        // The spinner side is two thirds of the toolbar height, truncated, so a 100 px toolbar
	        // gives (int) 66.67 = 66 px.
	        final RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams((int)(tbHeight / 1.5), (int)(tbHeight / 1.5));
	        progressBarLayoutParams.addRule(RelativeLayout.LEFT_OF, CLOSE_BUTTON_ID);
	        progressBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        progressBarLayoutParams.leftMargin = 20;
	        progressBarLayoutParams.rightMargin = 20;
	        progressBar.setLayoutParams(progressBarLayoutParams);
	        relLayout.addView(progressBar);
	        // INVISIBLE keeps the spinner's space in the layout. showProgress shows it and
	        // updateNavButtons hides it again.
	        progressBar.setVisibility(View.INVISIBLE);

	        addView(relLayout);
		}
	}
	
	/**
	 * This is called from the constructor before any subclass constructor body runs, so an
	 * override cannot rely on subclass fields set there. It should keep returning the same value,
	 * because the toolbar fields are only created when it was true at construction.
	 */
	protected abstract boolean hasToolbar();
	
	@Override
	public void onReady() {
	}
	
	public void close() {
        activity.finish();
    }
	
	/**
	 * Back moves through WebView history when it can and otherwise closes the activity. In both
	 * cases it returns true so the key is consumed; other keys go to the superclass.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView != null) {
                    if (webView.canGoBack())
                        webView.goBack();
                    else
                        close();
                } else {
                    close();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Returns a new WebView with JavaScript and zoom enabled and caching off. It is not stored in
	 * webView, so the caller must keep it.
	 */
	protected final WebView createWebView() {
		final WebView wv = new WebView(getContext());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		Util.registerCallback(wv, new Util.ProcessCallback() {
			public final void process(final String result) {
				// The result is posted to the view's handler so resolveAd runs on the UI thread.
				// View.getHandler is null while the view is not attached to a window.
				getHandler().post(new Runnable() {
					public final void run() {
						resolveAd(result);					
					}
				});
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			// Set after a first page has been swapped for about:blank, so the blank load neither
			// re-checks nor shows the spinner. It is cleared in onPageFinished.
			private boolean loading = false;
			public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				boolean override = false;
				// After the first load, every link goes through resolveAd. Any action other than
				// clickUrl returns true, so the WebView does not load that URL itself, while
				// clickUrl lets it load normally.
				if (!firstLoad) {
					final AdResult result = resolveAd(url);
					if (result.action != AdResolver.ClickAction.clickUrl)  {
						override = true;
	            	} else 
					override = false;
				} else
					override = false;
				return override;
			}
	
			public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
	            // The order of the checks means resolveAd only runs during the first load and
	            // outside the blanking state. A first URL that resolves to anything other than
	            // clickUrl is stopped and replaced with a blank page.
	            if (!loading && firstLoad && resolveAd(url).action != AdResolver.ClickAction.clickUrl) {
	                // clear the page and stop further requests
	                view.stopLoading();
	                view.loadUrl("about:blank");
	                loading = true;
	            }
	            if (!loading)
	            	showProgress();
			}
	
			public final void onPageFinished(final WebView view, final String url) {
				// Runs for every finished page, the blank page included, so firstLoad is cleared
				// there too.
				updateNavButtons(view);
	            firstLoad = false;
	            loading = false;
			}
		});
		wv.requestFocus();
		return wv;
    }

	public AdResult resolveAd(final String url) {
		// The third resolver argument is always null here. The keys passed are the ones given to
		// the constructor.
		return adParser.resolve(url, getContext(), null, appKey, placementId);
	}
	
	protected final void showProgress() {
		// The guard is needed because progressBar and the buttons are null when there is no
		// toolbar.
		if (this.hasToolbar())
			progressBar.setVisibility(View.VISIBLE);
	}
	
	protected final void updateNavButtons(final WebView v) {
		if (this.hasToolbar()) {
			backButton.setEnabled(v.canGoBack());
			forwardButton.setEnabled(v.canGoForward());
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A borderless button that draws only a triangular arrow, white when enabled and grey when
	 * disabled, over a transparent background.
	 */
	static final class ArrowButton extends Button {
		private final ShapeDrawable arrowDrawable;
		public ArrowButton(final Context context, final boolean left) {
			super(context);

	        final Path path = new Path();
	        // The triangle fits a 10x10 box and points right: (0,0), (10,5), (0,10).
	        path.moveTo(0, 0);
	        path.lineTo(10, 5);
	        path.lineTo(0, 10);
	        path.lineTo(0, 0);
	        if (left) {
	        	final Matrix m = new Matrix();
	        	// Scaling x by -1 maps it to [-10,0], and adding 10 brings it back to [0,10]. The
	        	// tip moves to (0,5), so the arrow points left.
	        	m.setScale(-1, 1);
	        	m.postTranslate(10, 0);
	        	path.transform(m);
	        }
	        
	        arrowDrawable = new ShapeDrawable(new PathShape(path, 10, 10));
	        arrowDrawable.getPaint().setColor(0xFFFFFFFF);
	        
	        this.setBackgroundColor(0);
		}
		
		@Override
		protected final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// The arrow takes the middle third of the button, so a 100x100 button gives bounds
			// 33,33 to 66,66.
			arrowDrawable.setBounds(
				getWidth() / 3, 
				getHeight() / 3, 
				getWidth() * 2 / 3, 
				getHeight() * 2 / 3);
		}
		
		@Override
		protected final void onDraw(final Canvas canvas) {
			if (isEnabled())
				arrowDrawable.getPaint().setColor(0xFFFFFFFF);
			else
				arrowDrawable.getPaint().setColor(0xFF888888);
			// super.onDraw is not called, so only the arrow is drawn and no button text.
			arrowDrawable.draw(canvas);
		}
	}
}
