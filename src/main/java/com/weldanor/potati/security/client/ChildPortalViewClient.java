/*
 * Filters navigation in the child portal WebView by classifying each decoded URL with
 * ChildWebManager and reporting the result to an optional listener. Portal URLs load. A content
 * URL is resolved to a real address, which is reported as AUTHORIZED while the original load is
 * cancelled. Any other status cancels the load and reports that status. lastPreventedUrl is set on
 * every check, and onPageFinished uses it to stay silent about the page just blocked.
 */
package com.weldanor.potati.security.client;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.listener.IWebViewClientListener;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.url.URLSecureUtil;

/**
 * ViewClient for child portal window
 */
public class ChildPortalViewClient extends WebViewClient {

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
    public ChildPortalViewClient(IWebViewClientListener listener) {
        this.listener = listener;

        // Null means nothing has been blocked yet.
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
        // Runs the check again at page start, so a blocked URL is stopped even when it was not
        // routed through shouldOverrideUrlLoading; this repeats the listener callbacks for that
        // URL.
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

        // The decoded form is checked and stored, so onPageFinished decodes too before it
        // compares.
        int urlStatus = ChildWebManager.getInstance().checkUrl(url);

        switch (urlStatus) {
            case ChildWebManager.CONTENT:
                // From potati get real url
                lastPreventedUrl = url;
                // The original URL is recorded as prevented before it is resolved, so its
                // onPageFinished stays silent whatever the outcome.
                String u = URLSecureUtil.urlFromPotati(view.getContext(), url);

                if (u != null) {
                    if (listener != null) {
                        // This client never loads the resolved address itself; it hands it to the
                        // listener, marked AUTHORIZED.
                        listener.onPreventUrlLoading(u, ChildWebManager.AUTHORIZED);
                    }
                } else {
                    // When resolution fails, the user gets a long toast and the URL is logged, but
                    // the load is still cancelled below.
                    ToastManager.makeText(view.getContext(), R.string.toast_error_content_unavailable, Toast.LENGTH_LONG).show();
                    Log.e(getClass().getSimpleName(), "Bad potati url: " + url);
                }

                preventUrlLoading = true;

                break;
            case ChildWebManager.PORTAL:
                // Allowed url
                lastPreventedUrl = null;

                if (listener != null) {
                    // Clearing lastPreventedUrl above lets this page's onPageFinished reach the
                    // listener.
                    listener.onOverrideUrlLoading(url);
                }

                break;

            // Every other status, AUTHORIZED included, is blocked, and the raw status is passed on
            // unchanged.
            default:
                lastPreventedUrl = url;

                if (listener != null) {
                    listener.onPreventUrlLoading(url, urlStatus);
                }

                preventUrlLoading = true;
                break;
        }

        // True makes the WebView drop the navigation; onPageStarted also uses it to call
        // stopLoading.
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

        // Reports a finished page only if its raw URL starts with the portal domain and its
        // decoded form differs from the last blocked URL.
        if (listener != null && url.startsWith(ProxyManager.getPortalDomain()) && !URLSecureUtil.urlDecode(url).equals(lastPreventedUrl)) {
            listener.onPageFinished(url);
        }
    }
}
