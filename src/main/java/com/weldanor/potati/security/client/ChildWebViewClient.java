package com.weldanor.potati.security.client;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IWebViewClientListener;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.url.URLSecureUtil;

/**
 * ViewClient for Browser
 */
public class ChildWebViewClient extends WebViewClient {

    // PROPERTY ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Callback
     */
    private IWebViewClientListener listener;

    /**
     * Last url, block by the child.
     */
    private String                 lastPreventedUrl;

    // CONSTRUCT ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Construction
     *
     * @param listener Callback
     */
    public ChildWebViewClient(IWebViewClientListener listener) {
        this.listener = listener;

        this.lastPreventedUrl = null;
    }

    // FUNCTION ////////////////////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String,
     * android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The same check runs here as in shouldOverrideUrlLoading, so loads that do not pass
        // through it are stopped at start. about:blank is left alone.
        super.onPageStarted(view, url, favicon);

        // dismiss bad urls
        if (!url.equals("about:blank")) {
            // stop loading of prevented urls
            if (shouldOverrideUrlLoading(view, url)) {
                view.stopLoading();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
     * java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Return
        boolean preventUrlLoading = false;

        // Url decode
        url = URLSecureUtil.urlDecode(url);

        // In this client, -1 means blocked and only 1 means allowed. The mapping differs from
        // ChildPortalViewClient's.
        int urlStatus = ChildWebManager.getInstance().checkUrl(url);

        switch (urlStatus) {
            case ChildWebManager.CONTENT:
                // From potati get real url
                lastPreventedUrl = url;
                String u = URLSecureUtil.urlFromPotati(view.getContext(), url);

                if (u != null) {
                    // The resolved url is registered with ChildWebManager before loadUrl, because
                    // onPageStarted and onPageFinished check the new load again. Clearing
                    // lastPreventedUrl lets onPageFinished report it.
                    lastPreventedUrl = null;
                    ChildWebManager.getInstance().addSecuredUrl(u);
                    // Posted, so that the stopLoading which onPageStarted calls on the original
                    // url right after this check does not cancel it.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl(u);
                        }
                    });
                } else {
                    ToastManager.makeText(view.getContext(), R.string.toast_error_content_unavailable, Toast.LENGTH_LONG).show();
                    Log.e(getClass().getSimpleName(), "Bad potati url: " + url);
                }

                // True cancels the original url. The WebView goes on with the resolved url queued
                // just above.
                preventUrlLoading = true;

                break;
            case ChildWebManager.PORTAL:
                // The url is recorded so onPageFinished skips it instead of checking and reporting
                // it again.
                lastPreventedUrl = url;

                if (listener != null) {
                    listener.onPreventUrlLoading(url, urlStatus);
                }

                preventUrlLoading = true;
                break;
            case ChildWebManager.AUTHORIZED:
                // Allowed url
                lastPreventedUrl = null;

                if (listener != null) {
                    listener.onOverrideUrlLoading(url);
                }

                break;

            // Any status other than -2, -1 or 1 also blocks, and the status goes to the listener
            // as the reason.
            default:
                lastPreventedUrl = url;

                if (listener != null) {
                    listener.onPreventUrlLoading(url, urlStatus);
                }

                preventUrlLoading = true;
                break;
        }

        return preventUrlLoading;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (listener != null) {
            listener.onReceivedError(errorCode, description, failingUrl);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Reset the last user content once it is loaded
        if (url.equals(ChildWebManager.getInstance().getLastUserContentAdded())) {
            // The last added user content is cleared only once the page that finished has exactly
            // that url.
            ChildWebManager.getInstance().setLastUserContentAdded(null);
        }

        // Check lastest url for bad url
        if (url.equals("about:blank")) {
            // Remove the blank page from the history
            view.clearHistory();
        } else if (!URLSecureUtil.urlDecode(url).equals(lastPreventedUrl)) {
            // Each finished page is checked once more. A blocked page has already gone to the
            // listener as prevented, so it is not reported as finished.
            if (!shouldOverrideUrlLoading(view, url)) {
                // Close blank page
                int currIndex = view.copyBackForwardList().getItemAtIndex(0).getUrl().equals("about:blank") ? 0 : -1;

                // Blank page is first in history
                if (currIndex == 0) {
                    view.clearHistory();
                }

                if (listener != null) {
                    listener.onPageFinished(url);
                }
            }
        }

    }
}
