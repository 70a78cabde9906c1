/*
 * Callbacks for a web view client: URLs that load, URLs blocked with a reason code, finished
 * pages, and load errors with an id and message.
 */
package com.weldanor.potati.security.listener;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Listener for PotatiWebViewClient
 */
public interface IWebViewClientListener {
    Context getApplicationContext();

    PackageManager getPackageManager();

    void onOverrideUrlLoading(String url);

    void onPreventUrlLoading(String url, int reason);

    void onPageFinished(String url);

    void onReceivedError(int id, String message, String url);
}
