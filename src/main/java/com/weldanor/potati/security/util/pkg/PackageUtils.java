/*
 * Small package-manager lookups: whether a package is installed, and which activity answers the
 * home intent; both give null rather than throwing when nothing is found.
 */
package com.weldanor.potati.security.util.pkg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class PackageUtils {

    /**
     * Gives null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 asks for the basic package fields only, without activities or permissions.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The activity that answers the HOME intent by default. With several launchers and no default
     * chosen, this is the system's chooser. Gives null when nothing answers HOME.
     */
    public static ActivityInfo getLauncherActivityInfo(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // MATCH_DEFAULT_ONLY keeps to activities declaring CATEGORY_DEFAULT, the ones an implicit
        // start could pick.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null ? info.activityInfo : null;
    }

}
