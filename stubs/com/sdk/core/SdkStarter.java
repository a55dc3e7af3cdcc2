// Stand-in for the SDK's start hook: the application calls it once in onCreate; here it only logs.
package com.sdk.core;

import android.app.Application;
import android.util.Log;

public final class SdkStarter {

    public static void init(Application application) {
        Log.i("SdkStarter", "init for " + application.getPackageName());
    }
}
