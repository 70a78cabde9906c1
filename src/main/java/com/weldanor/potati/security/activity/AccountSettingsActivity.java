/*
 * Base for the account settings screens: every create empties the shared static preference list,
 * start and stop are reported to analytics through EasyTracker, and the subclass hears shared
 * preference changes only between onResume and onPause. It also decides between the single and
 * multi-pane layout and which fragment classes the system may create, so subclasses only build
 * their content.
 */
package com.weldanor.potati.security.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.weldanor.potati.security.AccountAppsActivity;
import com.weldanor.potati.security.AccountTimeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A {@link PreferenceActivity} for the account settings screens. On phones the screen is one simple list built by the
 * subclass; on extra-large tablets it shows headers and the subclass's nested fragments. The subclass hears every
 * change of the shared preferences while it is resumed.
 * </p>
 * 
 */
@SuppressLint("Registered")
public abstract class AccountSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The preferences on screen, filled by the subclass or its fragments. Static so the nested fragments can reach
     * it; emptied when a settings screen is created.
     */
    protected static List<Preference> preferences = new ArrayList<Preference>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Emptied before super.onCreate, which may already create the fragments that fill it.
        preferences.clear();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the tracked session covers the time the screen is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and dropped on pause, so changes written while the screen is in the
        // background are not delivered to the subclass.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes only when the screen is xlarge and the platform is Honeycomb or later; for
        // example an xlarge screen on Gingerbread stays single-pane.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Only the nested fragments of the settings screens may be shown.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Compares full class names, so a null or unknown name returns false and the fragment is
        // refused.
        return AccountAppsActivity.GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || AccountAppsActivity.ApplicationsPreferenceFragment.class.getName().equals(fragmentName)
                || AccountTimeActivity.TimeControlPreferenceFragment.class.getName().equals(fragmentName)
                || AccountTimeActivity.TimePlanPreferenceFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits out of screenLayout and compares them with the xlarge size, so
        // small, normal and large screens all return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * True when the screen is one simple list: before Honeycomb, or on any device that is not an extra-large tablet.
     */
    protected static boolean isSimplePreferences(Context context) {
        // For example, a large phone on any version returns true through the second test alone.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
    }
}
