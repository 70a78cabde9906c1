/*
 * JSON task callbacks carry the function name, so one listener can tell calls apart.
 */
package com.weldanor.potati.security.listener;

import android.content.Context;

/**
 * Listener for JsonAsyncTask
 */
public interface IJsonAsyncTaskListener {
    Context getApplicationContext();

    void onJsonTaskComplete(String functionName, Object result);

    void onJsonTaskCancel(String functionName);
}
