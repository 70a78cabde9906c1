/*
 * Reacts to boot, unlock, screen-off and three app-defined actions by starting, updating or
 * stopping SecurityService. The child, parent and software selection lives in static fields shared
 * by every receiver instance. Each setter also writes an id or string to the default shared
 * preferences, and a boolean under the start action key records whether monitoring was switched
 * on. Only the start action sets that flag and only the stop action clears it; unlock, boot and
 * update forward the current static selection to the service only while the flag is set.
 */
package com.weldanor.potati.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.service.SecurityService;

public class EventReceiver extends BroadcastReceiver {
	/**
	 * The position of each action is its case number in onReceive's switch, so inserting or
	 * reordering entries changes which branch runs; for example ACTION_SERVICE_UPDATE at index 5
	 * reaches case 5.
	 */
	private static final String[] LISTENERS = {
			Intent.ACTION_BOOT_COMPLETED,
			Intent.ACTION_USER_PRESENT,
			Intent.ACTION_SCREEN_OFF,

			EventReceiver.ACTION_SERVICE_START,
			EventReceiver.ACTION_SERVICE_STOP,
			EventReceiver.ACTION_SERVICE_UPDATE
	};

	public static final String ACTION_SERVICE_START = "com.weldanor.potati.security.event.action.START";
	public static final String EXTRA_PARENT = "com.weldanor.potati.security.event.extra.PARENT";
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.event.extra.CHILD";
	public static final String EXTRA_SOFTWARE = "com.weldanor.potati.security.event.extra.SOFTWARE";
	public static final String EXTRA_CHILD_RESET = "com.weldanor.potati.security.event.extra.CHILD_RESET";
	public static final String EXTRA_SOFTWARE_RESET = "com.weldanor.potati.security.event.extra.SOFTWARE_RESET";
	public static final String ACTION_SERVICE_STOP = "com.weldanor.potati.security.event.action.STOP";
	public static final String ACTION_SERVICE_UPDATE = "com.weldanor.potati.security.event.action.UPDATE";

	private static ParentUserVO parent;
	private static ChildUserVO child;
	private static String software;
	/**
	 * Refreshed on every onReceive; until the first broadcast arrives it is null, so setters only
	 * update memory and getStarted reports false.
	 */
	private static SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		for (int i = 0; i < LISTENERS.length; i++){
			if (intent.getAction().equals(LISTENERS[i])) {
				Intent serviceintent = new Intent(context, SecurityService.class);
				switch (i){
					// No break here: after boot the selection is cleared and control falls into
					// case 1, so a service that was started before the reboot is restarted with
					// null child, parent and software.
					case 0: {
						setChild(null);
						setParent(null);
						setSoftware(null);
					}
					case 1: {
						if (getStarted()){
							Log.i(getClass().getSimpleName(), "start / restart");

							serviceintent.putExtra(SecurityService.EXTRA_CHILD, getChild());
							serviceintent.putExtra(SecurityService.EXTRA_PARENT, getParent());
							serviceintent.putExtra(SecurityService.EXTRA_SOFTWARE, getSoftware());
							context.startService(serviceintent);
						}
						break;
					} case 2: {
						context.stopService(serviceintent);
						break;
					} case 3: {
						// A child extra replaces the stored child; without one, only a true reset
						// flag clears it, otherwise the previous child stays.
						if (intent.hasExtra(EXTRA_CHILD) && intent.getParcelableExtra(EXTRA_CHILD) instanceof ChildUserVO) {
							EventReceiver.setChild((ChildUserVO) intent.getParcelableExtra(EXTRA_CHILD));
						} else if (intent.hasExtra(EXTRA_CHILD_RESET) && intent.getBooleanExtra(EXTRA_CHILD_RESET, false)) {
							EventReceiver.setChild(null);
						}

						// Unlike the child, the parent is always overwritten, becoming null when
						// the extra is missing or of another type.
						if (intent.hasExtra(EXTRA_PARENT) && intent.getParcelableExtra(EXTRA_PARENT) instanceof ParentUserVO){
							EventReceiver.setParent((ParentUserVO) intent.getParcelableExtra(EXTRA_PARENT));
						} else {
							EventReceiver.setParent(null);
						}

						// Software is kept only for a child with a positive id and a non-empty
						// extra. Because && binds tighter than || in the else branch, a true reset
						// flag or a missing child clears it, and anything else leaves the previous
						// value.
						if (EventReceiver.getChild() != null && EventReceiver.getChild().id > 0 && intent.hasExtra(EXTRA_SOFTWARE) && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_SOFTWARE))) {
							EventReceiver.setSoftware(intent.getStringExtra(EXTRA_SOFTWARE));
						} else if (intent.hasExtra(EXTRA_SOFTWARE_RESET) && intent.getBooleanExtra(EXTRA_SOFTWARE_RESET, false) || EventReceiver.getChild() == null) {
							EventReceiver.setSoftware(null);
						}

						serviceintent.putExtra(SecurityService.EXTRA_CHILD, getChild());
						serviceintent.putExtra(SecurityService.EXTRA_PARENT, getParent());
						serviceintent.putExtra(SecurityService.EXTRA_SOFTWARE, getSoftware());
						serviceintent.putExtra(SecurityService.EXTRA_UPDATE, false);
						context.startService(serviceintent);
						// Setting the flag after startService lets later unlock and update
						// broadcasts forward this selection.
						setStarted(true);

						break;
					} case 4: {
						setChild(null);
						setParent(null);
						setSoftware(null);
						// Clearing the flag stops later boot and unlock broadcasts from restarting
						// the service.
						setStarted(false);

						context.stopService(serviceintent);
						break;
					} case 5: {
						if (getStarted()){
							serviceintent.putExtra(SecurityService.EXTRA_CHILD, getChild());
							serviceintent.putExtra(SecurityService.EXTRA_PARENT, getParent());
							serviceintent.putExtra(SecurityService.EXTRA_SOFTWARE, getSoftware());
							serviceintent.putExtra(SecurityService.EXTRA_UPDATE, true);
							context.startService(serviceintent);
						} else {
							Log.e(getClass().getSimpleName(), "force update but service not started!?");
						}
						break;
					}
				}
				break;
			}
		}
	}

	public static ParentUserVO getParent() {
		return parent;
	}

	public static void setParent(ParentUserVO parent) {
		EventReceiver.parent = parent;
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			// Only the id is persisted, with 0 standing for no parent; getParent reads the static
			// field and never this preference.
			editor.putInt(EXTRA_PARENT, parent != null ? parent.id : 0);
			editor.apply();
		}
	}

	public static ChildUserVO getChild() {
		return child;
	}

	public static void setChild(ChildUserVO child) {
		EventReceiver.child = child;
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(EXTRA_CHILD, child != null ? child.id : 0);
			editor.apply();
		}
	}

	public static String getSoftware() {
		return software;
	}

	public static void setSoftware(String software) {
		EventReceiver.software = software;
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(EXTRA_SOFTWARE, software);
			editor.apply();
		}
	}

	public static boolean getStarted(){
		return preferences != null ? preferences.getBoolean(EventReceiver.ACTION_SERVICE_START, false) : false;
	}

	public static void setStarted(boolean started){
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(EventReceiver.ACTION_SERVICE_START, started);
			editor.apply();
		}
	}
}
