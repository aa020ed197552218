/*
 * Gives one shared instance holding the application context and the screen width in pixels read
 * when it is built; version code and name are looked up from the package manager on each call.
 */
package com.norrerel.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the device and this app's package.
 */
public class QLSystemParams {
    private static QLSystemParams instance;
    private final Context context;
    public int deviceScreenWidth;

    private QLSystemParams(Context context) {
        this.context = context.getApplicationContext();
        deviceScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The first caller's context builds the instance and later contexts are ignored, so the width
     * is never re-read, for example after a rotation.
     */
    public static QLSystemParams getInstance(Context context) {
        if (instance == null) {
            instance = new QLSystemParams(context);
        }
        return instance;
    }

    public int getAppVersionCode() {
        return packageInfo().versionCode;
    }

    public String getAppVersion() {
        return packageInfo().versionName;
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchecked, so callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }
}
