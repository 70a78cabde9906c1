/*
 * Base for background jobs that report their outcome to an IRunnableListener. Here run does
 * nothing, and subclasses call onComplete with a success flag and one of the OFFLINE, PARAMS, JSON
 * or DB codes naming the stage that ended the job.
 */
package com.weldanor.potati.security.runnable;

import android.content.Context;

import com.weldanor.potati.security.listener.IRunnableListener;

public class AbstractRunnable implements Runnable {
	public static final int OFFLINE = 1;
	public static final int PARAMS = 2;
	public static final int JSON = 3;
	public static final int DB = 4;

	protected IRunnableListener listener;

	public AbstractRunnable(IRunnableListener listener){
		this.listener = listener;
	}

	@Override
	public void run() {

	}

	/**
	 * Reports code 0, which is none of the named codes.
	 */
	protected void onComplete(boolean result){
		if (listener != null){
			listener.onRunnableComplete(this, result, 0);
		}
	}

	protected void onComplete(boolean result, int code){
		if (listener != null){
			listener.onRunnableComplete(this, result, code);
		}
	}

	public Context getApplicationContext(){
		return listener != null ? listener.getApplicationContext() : null;
	}
}
