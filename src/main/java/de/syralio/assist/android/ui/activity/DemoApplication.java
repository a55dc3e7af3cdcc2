/*
 * Starts the SDK by passing the Application to SdkStarter.init when the app process is created,
 * before any activity starts.
 */
package de.syralio.assist.android.ui.activity;

import android.app.Application;

import com.sdk.core.SdkStarter;

public class DemoApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

       SdkStarter.init(this);
    }
}
