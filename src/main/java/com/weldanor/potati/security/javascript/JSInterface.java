package com.weldanor.potati.security.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.weldanor.potati.security.manager.ToastManager;

/**
 * JS code to be added to WebView client
 */
public class JSInterface {
    /** Original context to work against */
    private Context context;

    /**
     * Constructor
     *
     * @param context original context
     */
    public JSInterface(Context context) {
        // Kept for the lifetime of this bridge object and used only to show toasts.
        this.context = context;
    }

    /**
     * Method to show toast
     *
     * @param toast string message to be shown in the message
     */
    @JavascriptInterface
    public void showToast(String toast) {
        // Page JavaScript can call this because of the annotation. The WebView runs it on its
        // bridge thread, not the main thread.
        ToastManager.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
}
