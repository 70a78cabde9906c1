package com.weldanor.potati.security.listener;

import android.content.Context;
import android.content.pm.PackageManager;

import com.weldanor.potati.security.runnable.AbstractRunnable;

/**
 * Listener for Runnable execution
 */
public interface IRunnableListener {
    Context getApplicationContext();

    PackageManager getPackageManager();

    /**
     * The finished runnable itself is passed back, so one listener can serve several runnables.
     * The code comes with a result flag.
     */
    void onRunnableComplete(AbstractRunnable runnable, boolean result, int code);
}
