/*
 * Runs a started service that shows the caller's notification, keeping the app in the foreground.
 * startService and stopService are static entry points, and mInstanceLock guards sInstance and
 * sStopPending. A stop that arrives before onStartCommand has run is remembered, then carried out
 * right after startForeground is called. onDestroy clears sInstance under the same lock.
 */
package com.bravazo.picfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.picfolio.operations.Bravazo;

public class ForegroundService extends Service {
    public static final String INTENT_NOTIFICATION_ID = "notification.id";
    public static final String INTENT_NOTIFICATION = "notification";
    public static ForegroundService sInstance = null;
    public static Object mInstanceLock = new Object();
    /**
     * Set by stopService when no instance is running yet, cleared by each startService, and
     * consumed by onStartCommand.
     */
    private static boolean sStopPending = false;

    public static void startService(Context context, int notificationId, Notification notification) {
        Intent intent = new Intent(context, ForegroundService.class);
        intent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
        intent.putExtra(INTENT_NOTIFICATION, notification);
        Bravazo.log("ForegroundService starting foreground service");
        synchronized (mInstanceLock) {
            // A new start cancels any stop still pending from before.
            sStopPending = false;
            // From API 26 on, startForegroundService is used, and the service must then call
            // startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }
    }

    public static void stopService() {
        synchronized (mInstanceLock) {
            Bravazo.log("ForegroundService stopping foreground: " + sInstance);
            // If onStartCommand has not run yet, sInstance is null and the stop is deferred until it runs.
            if (sInstance != null) {
                try {
                    Bravazo.log("ForegroundService stopping foreground and service");
                    sInstance.stopForeground(true);
                    sInstance.stopSelf();
                } catch (Throwable e) {
                    Bravazo.log("", e);
                    //Ignore
                }
                // Cleared so a second stopService call does not stop the same instance again.
                sInstance = null;
            } else {
                sStopPending = true;
            }
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate       ();
    }

    @Override
    public void onDestroy() {
        synchronized (mInstanceLock) {
            Bravazo.log("ForegroundService onDestroy");
            sInstance = null;
            super.onDestroy();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The id defaults to 1. A null intent or a missing notification leaves the service
            // started without foreground state and without setting sInstance.
            int notificationId = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
            Notification notification = intent.getParcelableExtra(INTENT_NOTIFICATION);
            if (notification != null) {
                synchronized (mInstanceLock) {
                    Bravazo.log("ForegroundService starting service: " + notificationId);
                    // startForeground is called even when a stop is pending, because a service
                    // started with startForegroundService must call it before stopping.
                    startForeground(notificationId, notification);
                    if (sStopPending) {
                        sStopPending = false;
                        stopForeground(true);
                        stopSelf();
                    } else {
                        sInstance = this;
                    }
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
