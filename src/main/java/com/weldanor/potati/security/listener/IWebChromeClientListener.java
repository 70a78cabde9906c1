/*
 * Callbacks a web chrome client reports to: loading progress, the page title and icon, and the
 * showing or hiding of a custom view, with the listener supplying context and package manager.
 */
package com.weldanor.potati.security.listener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

/**
 * Listener for PotatiWebChromeClient
 */
public interface IWebChromeClientListener {
    Context getApplicationContext();

    PackageManager getPackageManager();

    void onProgressChanged(WebView view, int progress);

    void onReceivedTitle(WebView view, String title);

    void onReceivedIcon(WebView view, Bitmap icon);

    void onShowCustomView(View view);

    void onHideCustomView();
}
