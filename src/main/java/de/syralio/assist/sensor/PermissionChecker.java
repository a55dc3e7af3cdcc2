/*
 * Looks up permission grants kept in static fields. isGranted returns false until ready is set,
 * and also for any permission that has no entry in grants or is mapped to false.
 */
package de.syralio.assist.sensor;

import android.Manifest;

import java.util.HashMap;

public class PermissionChecker {
    private static String[] permissions = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
    };
    public static boolean ready = false;
    public static HashMap<String, Boolean> grants = new HashMap<String, Boolean>(3);

    public static boolean isGranted(String permission) {
        return ready && grants.containsKey(permission) && grants.get(permission);
    }
}
