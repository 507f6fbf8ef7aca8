/*
 * Shows a web portal in a WebView whose layout is inflated once per activity and then cached.
 * Setup enables JavaScript and form saving, shows load progress as a percentage, hides the loading
 * splash when a page finishes, and starts loading the portal. A load error clears the cache, so
 * the next createNewView inflates and loads again. Back handling follows the current URL, and
 * onBack steps back through the WebView history.
 */
package com.qualara.tvdotcom.ui;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.qualara.tvdotcom.R;

public class RelayViewController extends BaseViewController implements View.OnClickListener {

    static final String TAG = RelayViewController.class.getSimpleName();

    private View cachedView, splashView;
    private WebView webView;
    private TextView tvLoading;

    @Override
    protected void _performInit() {
    }

    @Override
    protected void _performRelease() {
    }

    @Override
    protected void createNewView(Configuration config) {
        Log.d(TAG, "createNewView, current view " + getView());
        FlurryAgent.onPageView();

        // A view is tied to the context it was inflated with, so a new activity, or an error that
        // cleared the cache, gets a fresh view and a fresh page load.
        if (cachedView == null || cachedView.getContext() != handler.getContext()) {
            // inflate once per activity and reuse the cached view afterwards
            cachedView = View.inflate(handler.getContext(), R.layout.relay, null);
            webView = (WebView) cachedView.findViewById(R.id.webview);
            splashView = cachedView.findViewById(R.id.loading);
            tvLoading = (TextView) cachedView.findViewById(R.id.tv_loading);
            setupWebView(webView);
        }
        setContentView(cachedView);
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    protected void refreshData() {
    }

    @Override
    public String getZone() {
        return null;
    }

    @Override
    public boolean isContentStatic() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    private void setupWebView(WebView webView) {
        Log.d(TAG, "setupWebView " + webView);

        WebViewClient client = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished, url = " + url);
                // Each time any page finishes, the splash and the loading text are hidden.
                splashView.setVisibility(View.GONE);
                tvLoading.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view,
                    int errorCode,
                    String description,
                    String failingUrl) {
                // Only the cache is cleared; the current view stays on screen until the next
                // createNewView.
                cachedView = null; // forces the view to be re-inflated next time
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        };
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.d("Relay", "progress " + progress + "...");
                // The progress value runs 0 to 100 and is shown as a percentage under a loading
                // line.
                tvLoading.setText("Loading\n" + progress + "%");
            }
        });
        webView.setWebViewClient(client);
        webView.loadUrl("http://portal.showsite.example/");
    }

    @Override
    public boolean supportsHeader() {
        return false;
    }

    @Override
    public boolean supportsAd() {
        return false;
    }

    @Override
    public boolean handleBack() {
        boolean result;
        Log.d(TAG, "handleBack, can back = " + webView.canGoBack());
        Log.d(TAG, "handleBack, current rul = " + webView.getUrl());

        // Starts true so that a null WebView or URL yields false. A URL ending in home, or the
        // start address, also yields false; any other page yields true.
        result = true;
        if (webView != null && webView.getUrl() != null) {
            String url = webView.getUrl();
            if (url.endsWith("home") || url.equals("http://portal.showsite.example/")) {
                result = true;
            } else {
                result = false;
            }
        }

        Log.d(TAG, "handleBack, result  = " + result);
        return !result;
    }

    @Override
    public void onBack() {

        // go back in the web view's history if possible
        Log.d(TAG, "obBack, web back = " + webView.canGoBack());
        // Does nothing when the history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }
}
