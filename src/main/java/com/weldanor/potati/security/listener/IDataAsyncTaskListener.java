package com.weldanor.potati.security.listener;

import android.content.Context;
import android.util.SparseArray;

/**
 * Listener for Data retrieved from local DB using DataProviders
 */
public interface IDataAsyncTaskListener {
    /**
     * Results are keyed by int in a SparseArray, and a cancel is reported separately.
     */
    Context getApplicationContext();

    void onDataTaskComplete(SparseArray<Object> result);

    void onDataTaskCancel();
}
