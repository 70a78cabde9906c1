/*
 * Keeps app lists in the default shared preferences and answers whether a component may be
 * launched. "apps_list" holds the main list, and "child_" plus the child id holds a per-child
 * list; both are sets of "package|class" strings. The check methods rebuild a list whose entries
 * lack the separator by matching them against the given packages' class names. They then write the
 * result back.
 */
package com.weldanor.potati.security.util.preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.util.pkg.ComponentUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrefPackageUtil {
    public static void checkPreferencesLists(Context context, List<PackageVO> packages) {
        // Get preference values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = prefs.getStringSet("apps_list", null);

        SharedPreferences.Editor editor = prefs.edit();
        // Clean up the preferences
        if (!ComponentUtil.isComponentNameList(set)) {
            editor.putStringSet("apps_list", computePreference(packages, set));
            editor.apply();
            editor.commit();
        }
    }

    public static void checkPreferencesLists(Context context, List<PackageVO> packages, int childId) {
        // The main list is migrated first, then the child's own list.
        checkPreferencesLists(context, packages);
        // Get preference values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = prefs.getStringSet("child_" + childId, null);

        SharedPreferences.Editor editor = prefs.edit();
        // Clean up the preferences
        if (!ComponentUtil.isComponentNameList(set)) {
            editor.putStringSet("child_" + childId, computePreference(packages, set));
            editor.apply();
            editor.commit();
        }
    }

    private static Set<String> computePreference(List<PackageVO> packages, Set<String> set) {
        Set<String> result = new HashSet<>();

        for(PackageVO p : packages) {
            // Stored entries are matched by class name, so an entry with no matching package is
            // dropped.
            if (set.contains(p.getClassName())) {
                result.add(ComponentUtil.componentNameToString(p));
            }
        }
        return result;
    }

    public static boolean getPackageAuthorization(Context context, ComponentName componentName, boolean strict, int childId) {
        // Get preference values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> setMain = prefs.getStringSet("apps_list", null);
        Set<String> setChild = prefs.getStringSet("child_" + childId, null);

        // A component is allowed when the main list registers it and the child list does not. With
        // no child list, only the main list decides. A missing or empty main list denies
        // everything.
        if (setMain != null && !setMain.isEmpty() && setChild != null) {
            return ComponentUtil.isComponentNameRegistered(setMain, componentName, strict) && !ComponentUtil.isComponentNameRegistered(setChild, componentName, strict);
        } else {
            return setMain != null && !setMain.isEmpty() && ComponentUtil.isComponentNameRegistered(setMain, componentName, strict);
        }
    }
}
