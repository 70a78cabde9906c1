package com.weldanor.potati.security.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.url.URLSecureUtil;

/**
 * JS code to be added to WebView client
 */
public class JSInterface {
    /** Original context to work against */
    private Context context;

    /** Web view whose page calls this bridge */
    private WebView webView;

    /**
     * Constructor
     *
     * @param context original context
     * @param webView web view the bridge is added to
     */
    public JSInterface(Context context, WebView webView) {
        // Kept for the lifetime of this bridge object and used only to show toasts.
        this.context = context;
        this.webView = webView;
    }

    /**
     * Method to show toast
     *
     * @param toast string message to be shown in the message
     */
    @JavascriptInterface
    public void showToast(final String toast) {
        // Page JavaScript can call this because of the annotation. The WebView runs it on its
        // bridge thread, so the page's url is read on the main thread: only a page of the app's
        // own server shows its toast.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (URLSecureUtil.getHost(webView.getUrl()).equals(URLSecureUtil.getHost(ProxyManager.getPortalDomain()))) {
                    ToastManager.makeText(context, toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
