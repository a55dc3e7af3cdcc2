/*
 * Posts and maintains the app's ongoing status notification. The constructor derives a
 * notification id and, when asked to show it, builds it through a NotificationCompat builder, adds
 * LED settings and posts it. updateIcon and cycleIcons later swap the small icon by posting again
 * under the same id, so the shown notification is replaced instead of duplicated. Tapping it
 * brings activityClass to the front, and dismissing it sends an action_close_app broadcast. The
 * notification is cancelled whenever any activity of the application is destroyed.
 */
package de.syralio.assist.io.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import de.syralio.assist.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ForegroundNotifier {

    private static final int NOTIFICATION_ICON = R.drawable.notification_icon;

    private NotificationManager notificationManager;
    /**
     * The constructor always replaces this starting value with the hash-derived id.
     */
    private int notificationId = 2703;
    private Notification notification;
    private Context context;
    private Class activityClass;
    private NotificationCompat.Builder builder = null;

    public ForegroundNotifier(Class activityClass, Application application, boolean showNotification, int icon) {
        this.context = application.getApplicationContext();
        this.activityClass = activityClass;

        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        VersionInfo infos =  new VersionInfo(context);
        // The int resource id is appended as its decimal digits, so the seed stays the same for
        // one installed build and changes when the version or build string changes; the id follows
        // it.
        String hashSeedString = infos.getVersion() + infos.getBuild() + R.string.app_name;
        this.notificationId = hashSeedString.hashCode(); // notification id derived from version info and app name resource id

        // Without showNotification, builder and notification stay null, so later show and
        // updateIcon calls do nothing.
        if(showNotification) {
            // The icon field is set only here, before build, because buildBuilder checks it to
            // pick the small icon.
            this.icon =  icon;
            build();
            configureLed();
            show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            registerLifecycle(application);
    }

    private int icon;

    public void cycleIcons(ScheduledThreadPoolExecutor executorService, final int icon1, final int icon2, final int icon3) {
        executorService.scheduleAtFixedRate(new Runnable() {
            int index = 0;
            @Override
            public void run() {
                // index runs 0, 1, 2 and wraps through 3 % 3 = 0, so the fourth run shows icon1
                // again.
                int icon = index == 0 ? icon1 : index == 1 ? icon2 : icon3;
                index++;
                index = index % 3;
                // Runs on the executor's thread every 1000 ms with no initial delay. The returned
                // future is discarded, so only shutting the executor down stops it.
                updateIcon(icon);
            }
        },0, 1000, TimeUnit.MILLISECONDS);
    }

    private void show() {
        if (notification != null)
            notificationManager.notify(notificationId, notification);
    }

    private void configureLed() {
        if (notification != null) {
            notification.ledARGB = Color.argb(255, 23, 189,  230);
            // Plain assignment replaces any flags the builder set with FLAG_SHOW_LIGHTS alone.
            notification.flags = Notification.FLAG_SHOW_LIGHTS;
            notification.ledOnMS = 2000; // Set led blink duration
            // With 2000 ms on and 100 ms off, the LED stays lit almost continuously and goes dark
            // briefly every 2.1 s.
            notification.ledOffMS = 100;
        }
    }

    private void buildBuilder() {
        Intent dismissBroadcastIntent = new Intent("action_close_app");
        // FLAG_CANCEL_CURRENT drops an earlier broadcast PendingIntent with request code 0, so
        // each rebuild gets a fresh one.
        PendingIntent onDismiss =  PendingIntent.getBroadcast(context, 0, dismissBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent openActivityIntent = new Intent(context, activityClass);
        openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Together with SINGLE_TOP, an existing instance of activityClass is reused and the
        // activities above it are finished, rather than stacking a new copy.
        openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent onTap = PendingIntent.getActivity(context, 0, openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = NOTIFICATION_ICON;
        // Falls back to the bundled notification icon when the configured one can't be loaded.
        if (isValidIcon(this.icon))
            icon = this.icon;

        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle("ASSIST locating service running")
                .setContentText("Tap opens app \nSwipe closes app")
                .setContentIntent(onTap)
                .setDeleteIntent(onDismiss);
    }

    private void build() {
        buildBuilder();
        notification = builder.build();
    }


    private boolean isValidIcon(int icon) {
        boolean valid = false;
        try {
            // Both loads must pass. getDrawable throws NotFoundException for an unknown id such as
            // 0, and decodeResource returns null for resources that aren't bitmaps, such as XML
            // drawables.
            context.getResources().getDrawable(icon);
            if (BitmapFactory.decodeResource(this.context.getResources(), icon) != null)
                valid = true;
        } catch (Resources.NotFoundException notFoundException) {
            // ignore
        } catch (Exception ex) {
            // general android exception -> ignore, too
        }
        return valid;
    }

    /**
     * From M on, the notification is rebuilt and posted again under the same id, which replaces
     * the one on screen. LED settings are reapplied because the new Notification object lacks
     * them. Below M the built notification gets the icon and is posted again. When nothing was
     * ever built, the call does nothing.
     */
    public void updateIcon(int icon) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (notification != null)
                notification.icon = icon;
            show();
        } else {
            if(builder != null) {
                // Rebuilding resets the small icon to the configured one, which the next line then
                // overrides.
                buildBuilder();
                builder.setSmallIcon(icon);
                notification = builder.build();
                configureLed();
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    private void cancel() {
        // Uses the same id as show, so it removes exactly this notification.
        notificationManager.cancel(notificationId);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycle(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
                @Override
                public void onActivityStarted(Activity activity) {
                }
                @Override
                public void onActivityResumed(Activity activity) {
                }
                @Override
                public void onActivityPaused(Activity activity) {
                }
                @Override
                public void onActivityStopped(Activity activity) {
                }
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Runs for every activity of the application, not only activityClass, so
                    // destroying any of them clears the notification.
                    cancel();
                }
            });
        }
    }
}
