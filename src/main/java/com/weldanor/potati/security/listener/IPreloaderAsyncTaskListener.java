/*
 * Preloader task callbacks: completion with a boolean result, or cancellation.
 */
package com.weldanor.potati.security.listener;

/**
 * Listener for PreloaderAsyncTask
 */
public interface IPreloaderAsyncTaskListener {
    void onPreloaderTaskComplete(boolean result);
    void onPreloaderTaskCancel();
}
