/*
 * Reads the app's versionName and versionCode once, in the constructor, from the package manager.
 * It formats them for display together with a fixed library version string.
 */
package de.syralio.assist.io.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Version of the app, read from its package info, and of the locating library it is built with.
 */
public class VersionInfo {

    /** Version of the de.syralio.assist locating library. */
    private static final String LIBRARY_VERSION = "1.0";

    private String version = "";
    private int build = 0;

    public VersionInfo(Context context) {
        // If the package lookup fails, the error is logged and the field defaults stay in place:
        // an empty version and build 0.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName != null ? info.versionName : "";
            // versionCode is the int field that newer API levels deprecate in favour of a long
            // version code.
            build = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "No package info for " + context.getPackageName(), e);
        }
    }

    /** versionName of the app. */
    public String getVersion() {
        return version;
    }

    /** versionCode of the app. */
    public int getBuild() {
        return build;
    }

    /** For example "1.2 (12)". */
    public String getAppVersion() {
        return version + " (" + build + ")";
    }

    public String getLibraryVersion() {
        return LIBRARY_VERSION;
    }
}
