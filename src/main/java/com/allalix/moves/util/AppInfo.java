/*
 * Reads this app's version code and name and the device maker and model, keeps them in static
 * fields, and hands them out through static getters. Each getter first calls the synchronized
 * loader, which fills all four fields at once while versionName is still null; later calls return
 * the stored values without asking the PackageManager again. The cache directory lookup is
 * separate: it logs and returns null instead of throwing.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.log.LogHelper;

import java.io.File;

public class AppInfo {

    private static final String logTag = LogHelper.tagFor(AppInfo.class);

    private static int versionCode;
    private static String versionName;
    private static String versionLabel;

    private static String deviceModel;

    // static helpers only, no instances

    private AppInfo() {
    }

    public static int getVersionCode(Context context) {
        loadPackageInfo(context);
        return versionCode;
    }

    public static String getVersionName(Context context) {
        loadPackageInfo(context);
        return versionName;
    }

    public static String getDeviceModel(Context context) {
        loadPackageInfo(context);
        return deviceModel;
    }

    public static String getVersionLabel(Context context) {
        loadPackageInfo(context);
        return versionLabel;
    }

    /**
     * Synchronized so that two first calls cannot both run the lookup. A failed lookup of the
     * app's own package becomes an unchecked IllegalStateException.
     */
    private static synchronized void loadPackageInfo(Context context) {
        // versionName acts as the loaded flag, so if the package reports a null versionName the
        // lookup repeats on every call.
        if (versionName == null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(AppEnvironment.INSTANCE.getPackageName(), 0);

                versionCode = pi.versionCode;
                versionName = pi.versionName;

                deviceModel = Build.MANUFACTURER + ", " + Build.MODEL;
                // Example: versionName 2.1 with versionCode 45 gives the label 2.1 (45).
                versionLabel = versionName + " (" + versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("could not lookup package info for *this* app");
            }
        }
    }

    /*
     * returns null if the cache dir cannot be looked up
     */
    public static File getCacheDirSafe(Context context) {
        File cacheDir;
        try {
            cacheDir = context.getCacheDir();
        } catch (Exception e) {
            LogHelper.logError(logTag, "exception getting cache dir, emulator?", e);
            cacheDir = null;
        }
        return cacheDir;
    }

}
