/*
 * Shows a web page in an embedded WebView with JavaScript enabled, taking the URL and header-bar
 * flag from its attributes in _performInit. createNewView inflates the layout, turns on the
 * loading indicator, wires the clients and starts the load. While isLoading is set, the clients
 * drive the handler's loading indicator and progress. Back steps through the page history.
 */
package com.qualara.tvdotcom.ui;

import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComConstants;

public class WebViewController extends BaseViewController {
	
	private String url;
	private WebView webView;
	/**
	 * Gates progress updates and the hiding of the loader; it is set when the view is created and
	 * cleared by stopLoading.
	 */
	private boolean isLoading = false;
	private boolean supportsHeaderBar;

	@Override
	protected void _performInit() {
		 url = attributes.getString("WEBVIEWURL");
		 // Defaults to true when the key is absent, matching the one-argument builder in
		 // UiUtilities.
		 supportsHeaderBar = attributes.getBoolean( "SHOWHEADERBAR", true );
	}



	@Override
	protected void _performRelease() {

	}



	@Override
	public void configurationChanged(final Configuration c) {
	}
	
	@Override
	public void hide() {
		super.hide();
	}
	
	private void setupWebView( final WebView inWebview ) {
		WebViewClient webClient = new WebViewClient() {
			
			private int webViewPreviousState;
            private final int PAGE_STARTED    = 0x1;
            private final int PAGE_REDIRECTED = 0x2;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView. The REDIRECTED mark lets
				// onPageFinished skip the finish of the page being left.
				webViewPreviousState = PAGE_REDIRECTED;
				view.loadUrl( url );
				return true;
		   }

		   @Override
		   public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
		       super.onPageStarted(view, url, favicon);
		       webViewPreviousState = PAGE_STARTED;
		       handler.showLoading( true );
		   }

		   @Override
		   public void onPageFinished(WebView view, String url) {
		       // Hides the loader only when the latest event was a page start, so a finish that
		       // follows a redirect keeps the loader up until the new page ends.
		       if ( (webViewPreviousState == PAGE_STARTED) && isLoading ) {
		    	   handler.hideLoading();
		       }
		   }
		};
		WebChromeClient webChromeClient = new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if ( isLoading ) {
					handler.setLoadingProgress( newProgress );
				}
		    };
		};
		inWebview.setWebChromeClient( webChromeClient );
		inWebview.setWebViewClient( webClient );
		WebSettings webSettings = inWebview.getSettings();
		webSettings.setJavaScriptEnabled( true );
		inWebview.requestFocus( View.FOCUS_DOWN );
		
	}



	@Override
	protected void createNewView(Configuration c) {
		final LayoutInflater inflater = LayoutInflater.from( handler.getContext() );
		View webContent = inflater.inflate(R.layout.webview, null);
		setContentView( webContent );
		
		handler.showLoading(true);
		// Set so that the clients forward progress and the final hide for this first load.
		isLoading = true;
		webView = (WebView)webContent.findViewById( R.id.webview );
		
		setupWebView( webView );

		webView.loadUrl(url);
		
		FlurryAgent.onPageView();
	}

	

	@Override
	protected void refreshData() {
		
	}
	
	public void stopLoading() {
		isLoading = false;
	}



	@Override
	public boolean isContentStatic() {
		return false;
	}



	@Override
	public String getZone() {
		return TVDotComConstants.ZONE_WEBVIEW;
	}



	@Override
	public boolean supportsHeader() {
	    return supportsHeaderBar;
	}

	@Override
	public boolean supportsAd() {
		return false;
	}
	
	/**
	 * Handle the back key.
	 */
	public void onBack() {
		Log.d(TAG,"obBack, web back = "+webView.canGoBack());
		// When there is no history left, back does nothing here.
		if(webView.canGoBack()){
			webView.goBack();
		}
	}

}
