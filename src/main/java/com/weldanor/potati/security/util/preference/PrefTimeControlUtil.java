/*
 * Reads time-control settings from the default shared preferences. The session limit is stored in
 * minutes as a string under "time_control_duration" and is parsed on each call. A missing value
 * means 0, which means no limit.
 */
package com.weldanor.potati.security.util.preference;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefTimeControlUtil {
    public static boolean isTimePlanEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("time_plan_enabled", false);
    }

    public static boolean isChildTimeControl(Context context) {
        // Get preference value
        int sessionLimit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("time_control_duration", "0"));
        return sessionLimit > 0;
    }

    public static int getChildSessionTimeInMin(Context context) {
        // Get preference value
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("time_control_duration", "0"));
    }

    public static int getChildSessionTimeInSec(Context context) {
        // Get preference value
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("time_control_duration", "0")) * 60;
    }

    public static int  getRemainingChildSessionTime(Context context, int childSessionSeconds) {
        // Get preference value
        int sessionLimit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("time_control_duration", "0")) * 60;
        if (sessionLimit > 0) {
            int diff = sessionLimit - childSessionSeconds;
            return diff > 0 ? diff : 0;
        } else {
            return -1;
        }
    }
}
