// Stand-in for the Play services availability check: this build has no Play services to check, so it reports "available".
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

/**
 * Availability check: a() gives the shared instance, a(Context) the status code (0 = available),
 * b(Context, int, String) a resolution intent for a status code, or null when there is nothing to
 * resolve.
 */
public class b {

    public static final int SUCCESS = 0;

    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return SUCCESS;
    }

    public Intent b(Context context, int errorCode, String trackingSource) {
        // Only a missing or outdated service can be resolved, and this build has none to install.
        return null;
    }
}
