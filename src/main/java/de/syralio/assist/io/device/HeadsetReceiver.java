/*
 * Watches wired headset plugging and Bluetooth ACL connects and disconnects, and forwards each
 * event to listener arrays whose single slot starts with a toast-showing default. register
 * subscribes this one receiver to three filters and, when asked, immediately dispatches the sticky
 * headset intent, so the current plug state is reported at once. The receiver unregisters itself
 * whenever any activity of the application is destroyed.
 */
package de.syralio.assist.io.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {
    private static final String TAG = HeadsetReceiver.class.getSimpleName();
    private static final IntentFilter HEADSET_FILTER = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private static final IntentFilter BT_CONNECTED_FILTER = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    private static final IntentFilter BT_DISCONNECTED_FILTER = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

    /**
     * Each array holds exactly one listener, created in initListeners; dispatch calls every
     * element.
     */
    private HeadsetListener[] headsetListeners;
    private BluetoothListener[] btListeners;
    private Context context;

    public HeadsetReceiver(Application application) {
        this.context = application.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            registerLifecycle(application);
        // Listeners must exist before register, because a replayed sticky intent is dispatched to
        // them immediately.
        initListeners();
    }

    public HeadsetReceiver setHeadsetListener(HeadsetListener headsetListener) {
        // Overwrites the default toast listener, so only the last listener set is called.
        headsetListeners[0] = headsetListener;
        return this;
    }

    public interface HeadsetListener {
        public void onPlugged();
        public void onUnplugged();
    }
    public interface BluetoothListener {
        public void onConnected();
        public void onDisconnected();
    }

    private void initListeners() {
        headsetListeners = new HeadsetListener[1];
        headsetListeners[0] = new HeadsetListener() {
            @Override
            public void onPlugged() { Toast.makeText(context, "HeadSet Plugged!", Toast.LENGTH_SHORT).show(); }
            @Override
            public void onUnplugged() { Toast.makeText(context, "HeadSet Unplugged!", Toast.LENGTH_SHORT).show(); }
        };

        // btListeners is filled only here, so Bluetooth events always end in these toasts.
        btListeners = new BluetoothListener[1];
        btListeners[0] = new BluetoothListener() {
            @Override
            public void onConnected() { Toast.makeText(context, "BT Connected!", Toast.LENGTH_SHORT).show(); }
            @Override
            public void onDisconnected() { Toast.makeText(context, "BT Disconnected", Toast.LENGTH_SHORT).show(); }
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatch(intent);
    }

    private void dispatch(Intent intent) {
        // Null arrives when no sticky headset broadcast has been sent yet.
        if (intent != null) {
            // The registered filters let only these three actions through, so the string switch
            // always has an action to match.
            switch (intent.getAction()) {
                case Intent.ACTION_HEADSET_PLUG:
                    int state = intent.getIntExtra("state", 3); // weird default value
                    // state 1 means plugged and 0 unplugged; a missing extra yields the default 3,
                    // which matches neither branch and is ignored.
                    if(state == 1) {
                        for (HeadsetListener headsetListener : headsetListeners)
                            headsetListener.onPlugged();
                    } else if (state == 0) {
                        for (HeadsetListener headsetListener : headsetListeners)
                            headsetListener.onUnplugged();
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    for (BluetoothListener bluetoothListener : btListeners)
                        bluetoothListener.onConnected();
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    for (BluetoothListener bluetoothListener : btListeners)
                        bluetoothListener.onDisconnected();
                    break;
            }
        }
    }

    public HeadsetReceiver register() {
        return registerAndDispatch(true);
    }

    public HeadsetReceiver registerAndDispatch(boolean dispatch) {
        // The sticky intent is the headset's; the Bluetooth filters have none to replay.
        Intent sticky = context.registerReceiver(this, HEADSET_FILTER);
        // The same receiver is registered under separate filters, so a single unregisterReceiver
        // call later removes all three registrations.
        context.registerReceiver(this, BT_CONNECTED_FILTER);
        context.registerReceiver(this, BT_DISCONNECTED_FILTER);
        // Replays the last headset broadcast to the listeners; register always passes true here.
        if(dispatch)
            dispatch(sticky);
        return this;
    }

    private void unregister() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example
            // when a second activity is destroyed; the exception is swallowed so repeated calls
            // have no effect.
            context.unregisterReceiver(this);
            Log.v(TAG, "Unregister self");
        } catch (IllegalArgumentException ex) {
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycle(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                @Override
                public void onActivityStarted(Activity activity) { }
                @Override
                public void onActivityResumed(Activity activity) { }
                @Override
                public void onActivityPaused(Activity activity) { }
                @Override
                public void onActivityStopped(Activity activity) { }
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override
                public void onActivityDestroyed(Activity activity) { unregister(); }
            });
        }
    }
}
