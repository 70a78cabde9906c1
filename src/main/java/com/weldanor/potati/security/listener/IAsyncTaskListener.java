package com.weldanor.potati.security.listener;

import android.content.Context;

/**
 * General listener to receive response from AsyncTasks
 */
public interface IAsyncTaskListener {
    /**
     * Results come back as a plain Object that the receiver must cast.
     */
    Context getApplicationContext();

    void onTaskComplete(Object result);

    void onTaskCancel();
}
