/*
 * Callbacks for alias tasks: the listener supplies a context and package manager, then gets a
 * SparseArray result or a cancel.
 */
package com.weldanor.potati.security.listener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/**
 * Listener for alias async tasks
 */
public interface IAliasAsyncTaskListener {
    Context getApplicationContext();

    PackageManager getPackageManager();

    void onTaskComplete(SparseArray<Object> result);

    void onTaskCancel();
}
