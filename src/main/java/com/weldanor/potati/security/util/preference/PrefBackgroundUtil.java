/*
 * Stores a per-child background color in the default shared preferences under "backgroundColor"
 * followed by the child id, so id 7 uses the key "backgroundColor7".
 */
package com.weldanor.potati.security.util.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldanor.potati.security.data.model.ChildUserVO;

public class PrefBackgroundUtil {
    private static final String BACKGROUND_COLOR = "backgroundColor";

    public static int getBackgroundColor(Context context, ChildUserVO child, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(BACKGROUND_COLOR + child.id, defaultValue);
    }

    /**
     * Reads the same key as the ChildUserVO overload, for callers that hold only the id.
     */
    public static int getBackgroundColor(Context context, int childId, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(BACKGROUND_COLOR + childId, defaultValue);
    }

    public static boolean setBackgroundColor(Context context, ChildUserVO child, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BACKGROUND_COLOR + child.id, value);
        editor.apply();
        // Returns commit()'s result, which is true when the write reached storage.
        return editor.commit();
    }
}
