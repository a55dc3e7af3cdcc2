package de.syralio.assist.android.ui.activity.overlay;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import de.syralio.assist.sensor.PermissionChecker;

import java.util.HashMap;

/**
 * Checks the listed permissions on construction. If any is missing, it requests all of them in one
 * dialog.
 */
public class PermissionRequester {

    /**
     * Permissions needed for the app.
     **/
    private static String[] permissions = new String[]{Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static, so it is shared by all instances and each construction overwrites the entries. It
     * stores the check result, not the user's answer. Capacity 3 is only an initial size; the map
     * still grows to four entries.
     */
    private static HashMap<String, Boolean> permissionResults = PermissionChecker.grants;
    private static boolean initialized = false;

    /**
     * Constructor of the requester which will check and request the currently missing permissions, listed in permissions.
     *
     * @param activity Currently active activity, to check and request the permissions.
     */
    public PermissionRequester(Activity activity) {
        requestPermissions(activity);
        initialized = PermissionChecker.ready = true;
    }

    /**
     * Automatically request all missing permissions from the user of the app.
     */
    private void requestPermissions(Activity activity) {

        int result;
        boolean allGranted = true;
        for (String permission : permissions) {
            result = ActivityCompat.checkSelfPermission(activity, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            permissionResults.put(permission, result == PackageManager.PERMISSION_GRANTED);
        }

        // if at least one of the needed permissions is not granted, ask for all at one time.
        if (allGranted == false) {
            // 145 is the request code handed back to the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, permissions, 145);
        }
    }
}
