/*
 * Holds uploads in a foreground service driven through two static calls. startService sends the
 * notification and its id in the intent, using startForegroundService from API 26 on.
 * onStartCommand puts the service in the foreground and publishes itself in sInstance, which
 * stopService uses to stop it. sStopPending covers a stop that arrives before onStartCommand: the
 * service then enters the foreground and stops at once.
 */
package com.bravazo.picfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.picfolio.operations.Bravazo;

public class UploadForegroundService extends Service
{
	public static final String INTENT_NOTIFICATION_ID = "notification.id";
	public static final String INTENT_NOTIFICATION    = "notification";

	private static UploadForegroundService sInstance = null;
	/**
	 * Set by stopService when no instance is running yet, and cleared by each new start.
	 */
	private static boolean sStopPending = false;

	public static void startService(Context context, int id, Notification notification)
	{
		Intent intent = new Intent(context, UploadForegroundService.class);
		intent.putExtra(INTENT_NOTIFICATION_ID, id);
		intent.putExtra(INTENT_NOTIFICATION, notification);
		Bravazo.log("UploadForegroundService starting upload foreground service");
		sStopPending = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}

	public static void stopService()
	{
		Bravazo.log("UploadForegroundService stopping foreground: " + sInstance);
		// If the service has not gone to the foreground yet, the stop is deferred until onStartCommand runs.
		if (sInstance != null)
		{
			try
			{
				Bravazo.log("UploadForegroundService stopping foreground and service");
				// true also removes the foreground notification.
				sInstance.stopForeground(true);
				sInstance.stopSelf();
			}
			catch (Throwable t) { /* ignore */ }
			sInstance = null;
		}
		else
			sStopPending = true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		Bravazo.log("UploadForegroundService onDestroy");
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// The id defaults to 1 when the extra is missing.
			int id = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
			Notification notification = intent.getParcelableExtra(INTENT_NOTIFICATION);
			if (notification != null)
			{
				startForeground(id, notification);
				if (sStopPending)
				{
					sStopPending = false;
					stopForeground(true);
					stopSelf();
				}
				else
					sInstance = this;
			}
		}

		// Not recreated if the system kills the process.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
