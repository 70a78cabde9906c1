/*
 * Base for screens built around one web view: onCreate binds the views from the layout the
 * subclass already set, configures the web view and routes its chrome events through
 * webChromeClient back to the listener methods here. onPostCreate then loads the url from the
 * intent, or the default one, so loading always waits until the subclass has finished its own
 * onCreate. Back navigation goes through getCurrentWebView, which a subclass may override to point
 * at another view.
 */
package com.weldanor.potati.security.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IWebChromeClientListener;

/**
 * <p>
 * An {@link Activity} built around a web view. Subclasses set their layout before calling onCreate, which binds the
 * web view (and the optional progress bar and title), and override the hooks below to choose what is loaded and how.
 * </p>
 * 
 */
@SuppressLint("Registered")
public abstract class WebActivity extends Activity implements IWebChromeClientListener {

    /**
     * The url to open, read once in onPostCreate. Without it the default url is loaded.
     */
    private static final String EXTRA_URL = "com.weldanor.potati.security.browser.extra.URL";

    protected WebView webView;

    /**
     * Optional views of the layout; null when the layout has none.
     */
    private ProgressBar progressView;

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout was set by the subclass before this call.
        webView = (WebView) findViewById(R.id.webView);
        progressView = (ProgressBar) findViewById(R.id.progressView);
        titleView = (TextView) findViewById(R.id.titleView);

        // setupWebView and the chrome client use webView at once, so the layout must contain
        // R.id.webView; the client is set after the settings, so it replaces any chrome client an
        // override of setupWebView puts on this view.
        setupWebView(webView);
        webView.setWebChromeClient(webChromeClient);

        setupActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // TextUtils.isEmpty covers both a missing extra, which is null, and an empty string.
        if (!TextUtils.isEmpty(url)) {
            computeUrlRequest(url);
        }
        else {
            loadDefaultUrl();
        }
    }

    /**
     * Back goes back in the history of the visible web view, and finishes the screen when there is none.
     */
    @Override
    public void onBackPressed() {
        // Uses getCurrentWebView rather than webView, so a subclass that shows other web views
        // goes back in the one on screen.
        if (getCurrentWebView() != null && getCurrentWebView().canGoBack()) {
            getCurrentWebView().goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Settings shared by every web view of the screen. The plain view client keeps links inside the view; subclasses
     * set their own after this call.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(WebView wv) {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.setWebViewClient(new WebViewClient());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setupActionBar() {
        // getActionBar exists only from Honeycomb, so the version is tested first; a theme without
        // an action bar gives null and is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The web view on screen; here the only one.
     */
    public WebView getCurrentWebView() {
        return webView;
    }

    /**
     * Loaded when no url comes with the intent. Nothing by default.
     */
    protected void loadDefaultUrl() {
    }

    /**
     * Loads the url as given in the web view.
     */
    protected void computeUrlRequest(String url) {
        webView.loadUrl(url);
        // Focus moves to the web view after each load so keys and the soft keyboard go to the
        // page.
        setWebViewFocus();
    }

    protected void setWebViewFocus() {
        // webView is null until onCreate has bound it.
        if (webView != null) {
            webView.requestFocus();
        }
    }

    /* WEB CHROME CLIENT LISTENER */

    /**
     * The progress bar shows while a page loads, and hides at 100.
     */
    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (progressView != null) {
            progressView.setProgress(progress);
            // For example, progress 45 keeps the bar visible and 100 hides it; the bar value is
            // set first either way.
            setViewVisiblity(progressView, progress < 100);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (titleView != null) {
            // A null title shows as empty text.
            titleView.setText(title);
        }
    }

    /**
     * Icons are ignored; subclasses may override.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
    }

    /**
     * Full-screen content is not shown, as with a plain WebChromeClient.
     */
    @Override
    public void onShowCustomView(View view) {
    }

    @Override
    public void onHideCustomView() {
    }

    /* LISTENERS */

    /**
     * Reports the web views' events to this screen. Subclasses may set it on their other web views too.
     */
    protected WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Each callback runs the base behaviour first and then forwards to the activity's
            // method of the same name, where subclasses override it.
            WebActivity.this.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            WebActivity.this.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            WebActivity.this.onReceivedIcon(view, icon);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // The activity hook receives only the view, without the callback.
            WebActivity.this.onShowCustomView(view);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            WebActivity.this.onHideCustomView();
        }
    };
}
