package com.weldanor.potati.security.runnable.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.weldanor.potati.security.manager.ApplicationManager;

/**
 * - Class: WindowDecorViewRunnable
 * - Description: Custom Runnable which handles system ui visibility based upon user session.
 */

public class WindowDecorViewRunnable implements Runnable {

	private Activity        activity;                                       // Activity
	private static boolean	IMMERSIVE_ENABLED = false;                      // Immersive mode state
    public static final int DELAY_CHECK_MILLIS = 200;                       // The delay between checks
	
	/**
	 * Constructor.
	 * 
	 * @param 	activity	The Activity
	 */
	public WindowDecorViewRunnable(Activity activity) {
		this.activity = activity;
	}

    // region Class Methods

	/**
	 * Overridden to apply the system ui visibility for the current session.
	 */
	@Override
	public void run() {
		// A parent with no child selected (child id 0 or less) gets the fully visible system UI.
		// Every other case dims or hides it.
		if (ApplicationManager.getChildId() <= 0 && ApplicationManager.getParent() != null)
			resetSystemUiVisibility();
		else {
			// Immersive mode needs both API 19 or higher and the static flag. Otherwise the bars
			// are only dimmed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && IMMERSIVE_ENABLED)
				setSystemUiImmersive();
			else
				setSystemUiVisibility();
		}
	}

    // endregion

    // region Class Routines

	/**
	 * Sets the sticky immersive mode with hidden navigation when supported.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setSystemUiImmersive() {
		// @TargetApi only silences the lint warning, so the runtime version check is still needed
		// before using the KitKat flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		else
			setSystemUiVisibility();
	}
	
	/**
	 * Sets the low profile system ui.
	 */
	private void setSystemUiVisibility() {
		// Low profile dims the system bars but keeps them on screen.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);                    
	}

	/**
	 * Resets the system ui to fully visible.
	 */
	private void resetSystemUiVisibility() {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	// endregion
}
