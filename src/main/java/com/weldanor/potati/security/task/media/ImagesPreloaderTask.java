/*
 * Opens an HTTP connection to one URL off the UI thread, closes the stream without reading it, and
 * reports whether that succeeded. doInBackground hands the first parameter to download_Image, and
 * onPostExecute or onCancelled then forwards the outcome to the optional listener.
 */
package com.weldanor.potati.security.task.media;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldanor.potati.security.listener.IPreloaderAsyncTaskListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Application images preloading
 * 
 */
public class ImagesPreloaderTask extends
		AsyncTask<String, Void, Boolean> {

	/** Reference for callback events during task process **/
	private IPreloaderAsyncTaskListener listener;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Reference for callback events during task process
	 */
	public ImagesPreloaderTask(IPreloaderAsyncTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// Callers must pass at least one URL, and only the first one is used.
		return this.download_Image(params[0]);
	}

	private boolean download_Image(String url) {

		boolean result = false;
		
		// A null or empty URL skips the network entirely, so the task reports false.
		if(!TextUtils.isEmpty(url)){
    		
			try {
				
				URL address = new URL(url);
				HttpURLConnection con = (HttpURLConnection) address.openConnection();
				// getInputStream sends the request. An HTTP error status or an unreachable host
				// throws, which lands in the catch block and leaves result false.
				InputStream is = con.getInputStream();
				is.close();
				
				result = true;
				
			} catch (Exception e) {

				Log.e(getClass().getSimpleName(), url);
				Log.e(getClass().getSimpleName(), e.getMessage());
				
			} 
    	}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		super.onPostExecute(result);
		
        // With a null listener the outcome is simply dropped.
        if (this.listener != null) {

        	this.listener.onPreloaderTaskComplete(result);
        }
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();

		if (this.listener != null) {

			this.listener.onPreloaderTaskCancel();
		}
	}
}
