// Stand-in for the Play services status texts: plain messages for a status code of the availability check.
package com.google.android.gms.common.internal;

import android.content.Context;

/**
 * c(Context, int) is the message shown for a status code, e(Context, int) the text of the button
 * that resolves it.
 */
public final class m {

    public static String c(Context context, int errorCode) {
        switch (errorCode) {
            case 0:
                return "The map services are available.";
            case 1:
                return "The map services are missing on this device.";
            case 2:
                return "The map services need an update.";
            case 3:
                return "The map services are disabled.";
            default:
                return "The map services are not available (status " + errorCode + ").";
        }
    }

    public static String e(Context context, int errorCode) {
        switch (errorCode) {
            case 1:
                return "Install";
            case 2:
                return "Update";
            case 3:
                return "Enable";
            default:
                return "OK";
        }
    }
}
