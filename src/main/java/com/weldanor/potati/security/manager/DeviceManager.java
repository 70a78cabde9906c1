/*
 * Reads device and network facts through Android system services and packs them for requests. The
 * two map builders return MapCollectionVO entries of key and value strings. One describes the
 * device itself, including a screen density label. The other gives the screen resolution and a
 * flash flag. Each method works only from the context it is given, with no shared state.
 */
package com.weldanor.potati.security.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.weldanor.potati.security.data.model.MapCollectionVO;
import com.weldanor.potati.security.data.model.MapItemVO;

import java.io.File;
import java.util.Locale;

/**
 * Controller to manage device/network-related services.
 */
public class DeviceManager {
    public static boolean isDebug(Context context) {
        // True when the app is built debuggable, read from its ApplicationInfo flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isOnline(Context context) {
        boolean isOnline = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active; a network that is still
        // connecting counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            isOnline = true;
        }
        return isOnline;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    public static String getLocalCache(Context context) {
        // Path of a "localCache" entry inside the app cache directory; only the path string is
        // built.
        return new StringBuilder(context.getCacheDir().getAbsolutePath()).append(File.separator).append("localCache").toString();
    }

    public static MapCollectionVO getDeviceMapCollection(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Fills dm with the default display's metrics; densityDpi decides the definition label
        // below.
        wm.getDefaultDisplay().getMetrics(dm);

        MapCollectionVO map = new MapCollectionVO();
        map.add(new MapItemVO("mac.address", DeviceManager.getMacAddress(context)));
        map.add(new MapItemVO("os.type", "and"));
        map.add(new MapItemVO("device.type", "mobile"));
        map.add(new MapItemVO("device.name", android.os.Build.MODEL));
        map.add(new MapItemVO("device.serial", android.os.Build.SERIAL));

        // Density buckets map to labels: low to sd, medium to md, high to hd and extra-high to
        // xhd, and the default branch gives xxhd and xxxhd.
        switch (dm.densityDpi) {
            case (DisplayMetrics.DENSITY_LOW):
                map.add(new MapItemVO("device.definition", "sd"));
                break;
            case (DisplayMetrics.DENSITY_MEDIUM):
                map.add(new MapItemVO("device.definition", "md"));
                break;
            case (DisplayMetrics.DENSITY_HIGH):
                map.add(new MapItemVO("device.definition", "hd"));
                break;
            case (DisplayMetrics.DENSITY_XHIGH):
                map.add(new MapItemVO("device.definition", "xhd"));
                break;
            default:
                if (dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                    map.add(new MapItemVO("device.definition", "xxhd"));
                } else if (dm.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                    map.add(new MapItemVO("device.definition", "xxxhd"));
                }
                // Other densities add no definition entry
                break;
        }

        return map;
    }

    public static MapCollectionVO getCompatibilityMapCollection(Context context) {
        String flash = "0";

        // Flash is reported as 1 only from API 8 up to, but not including, API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            flash = "1";
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // The shorter side becomes x and the longer becomes y, so rotation does not change them;
        // for example, 1920 wide by 1080 high gives x 1080 and y 1920.
        int resolutionX = Math.min(dm.heightPixels, dm.widthPixels);
        int resolutionY = Math.max(dm.heightPixels, dm.widthPixels);

        MapCollectionVO map = new MapCollectionVO();
        map.add(new MapItemVO("resolution.x", String.valueOf(resolutionX)));
        map.add(new MapItemVO("resolution.y", String.valueOf(resolutionY)));
        map.add(new MapItemVO("flash", flash));

        return map;
    }

    public static String getLocal() {
        // Language and country joined by an underscore, such as "fr_FR"; with no country set, the
        // result ends in "_".
        return new StringBuilder(Locale.getDefault().getLanguage()).append("_").append(Locale.getDefault().getCountry()).toString();
    }
}
