/*
 * Foreground service that keeps one ongoing notification for the current cast session. On creation
 * it registers a Listener with CastActivity. Each status update rebuilds the notification from the
 * remote media info while casting, using the app icon, a cached bitmap, or an image downloaded on
 * a background thread and then cached. The notification's buttons send ACTION_TOGGLE_PLAYBACK or
 * ACTION_STOP back to onStartCommand, which toggles playback or ends the cast and stops the
 * service. mCacheUrl and mCacheBitmap are shared between the main thread and the loader thread
 * under a lock on the service.
 */
package com.bravazo.picfolio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.InputStream;
import java.net.URL;

public class CastNotificationService extends Service {
	/**
	 * These action strings are put on the pending intents in addPendingIntents and matched again
	 * in onStartCommand.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.bravazo.photos2.action.toggleplayback";
	public static final String ACTION_STOP = "com.bravazo.photos2.action.stop";
	/**
	 * startForeground and cancel use the same id, so each rebuild replaces the single
	 * notification.
	 */
	private static int NOTIFICATION_ID = 21342;

	private Notification mNotification;
	private Listener mListener;
    /**
     * Below ICE_CREAM_SANDWICH the buttons are neither wired nor handled.
     */
    boolean mIsIcsOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    private Uri mCacheUrl = null;
    private Bitmap mCacheBitmap = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Bravazo.log("CastNotificationService - onCreate");
		mListener = new Listener();
		// Registering this listener is how status updates and disconnects reach the service;
		// onDestroy removes it.
		CastActivity.addCastListener(mListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bravazo.log("CastNotificationService - onStartCommand");
		if (intent != null) {
			String action = intent.getAction();
			Bravazo.log("CastNotificationService - onStartCommand: action: " + action);
			if (ACTION_TOGGLE_PLAYBACK.equals(action) && mIsIcsOrAbove) {
				togglePlayback();
			} else if (ACTION_STOP.equals(action) && mIsIcsOrAbove) {
				stopApplication();
			}
		}
		// Any action other than the two known ones, or a null intent, is ignored.
		return START_STICKY_COMPATIBILITY;
	}

	private void setupNotification(final GalleryActivity activity, final MediaInfo info) {
		Bravazo.log("CastNotificationService - setupNotification: " + info);
		// Without media info the existing notification is left unchanged.
		if (info == null) {
			return;
		}
		try {
			MediaMetadata metaData = info.getMetadata();
			Uri imgUrl = null;
			// Only the first image in the metadata is used.
			if (!metaData.getImages().isEmpty()) {
				imgUrl = metaData.getImages().get(0).getUrl();
			}
			Uri cacheUrl;
			Bitmap cacheBitmap;
			// Both fields are read under one lock, so the URL and bitmap are a pair written
			// together by the loader thread.
			synchronized (this) {
				cacheUrl = mCacheUrl;
				cacheBitmap = mCacheBitmap;
			}
			// No image gives the app icon, and a URL equal to the cached one reuses the cached
			// bitmap; both build at once. Example: a second update for the same photo needs no
			// network.
			if (imgUrl == null || imgUrl.equals(cacheUrl)) {
			    Bitmap bitmap = null;
			    if (imgUrl == null) {
			        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			    }
			    else {
			        bitmap = cacheBitmap;
			    }
				build(activity, info, bitmap);
				startForeground(NOTIFICATION_ID, mNotification);
			} else {
				// the image is not cached yet, so load it off the main thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						URL imgUrl = null;
						try {
	                        MediaMetadata metaData = info.getMetadata();
	                        Uri iUrl = metaData.getImages().get(0).getUrl();
							imgUrl = new URL(iUrl.toString());
							InputStream in = imgUrl.openStream();
							Bitmap bitmap;
							try {
								bitmap = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
							// The cache is written under the same lock as the read above. A null
							// bitmap from decodeStream is cached too, and build then leaves the
							// image view unset.
							synchronized (CastNotificationService.this) {
								mCacheUrl = iUrl;
								mCacheBitmap = bitmap;
							}
							build(activity, info, bitmap);
							startForeground(NOTIFICATION_ID, mNotification);
						} catch (Throwable e) {
							Bravazo.log(
									"CastNotificationService - setIcon(): Failed to load the image with url: "
											+ imgUrl
											+ " due to network issues, using the default one",
									e);
						}
					}
				}).start();
			}
		} catch (Throwable e) {
			Bravazo.log("CastNotificationService - setupNotification: failed to show the notification", e);
		}
	}

	private void removeNotification() {
		Bravazo.log("CastNotificationService - removeNotification");
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private void onRemoteMediaPlayerStatusUpdated(final GalleryActivity activity) {
		try {
			// When not casting, the update is ignored.
			if (CastActivity.isCasting()) {
				setupNotification(activity, CastActivity.getRemoteMediaInformation());
			}
		} catch (Throwable t) {
			Bravazo.log("CastNotificationService - Failed to update the playback status due to network issues", t);
		}
	}

	public class Listener {
        
        public Listener() {
            
        }

		public void onApplicationDisconnected(int errorCode) {
			Bravazo.log("CastNotificationService - onApplicationDisconnected");
			// Stopping the service leads to onDestroy, which cancels the notification and clears
			// the cache.
			CastNotificationService.this.stopSelf();
		}

		public void onRemoteMediaPlayerStatusUpdated(final GalleryActivity activity) {
			CastNotificationService.this.onRemoteMediaPlayerStatusUpdated(activity);
		}

	}

	@Override
	public void onDestroy() {
		Bravazo.log("CastNotificationService - onDestroy");
		removeNotification();
		if (mListener != null) {
			CastActivity.removeCastListener();
			mListener = null;
		}
		mCacheUrl = null;
		mCacheBitmap = null;
	}

	private RemoteViews build(final GalleryActivity activity, final MediaInfo info,
			final Bitmap bitmap) {
	    Bravazo.log("CastNotificationService - build: hasGallery: " + (activity == null ? false : true));

		Intent contentIntent = new Intent(this, GalleryActivity.class);
		contentIntent.setFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The extras let a tap reopen GalleryActivity in the same album, selection and filters.
		// With no activity the intent has no extras, and no content intent is attached below.
		if (activity != null) {
		contentIntent.putExtra("casting", true);
		contentIntent.putExtra("account", activity.getBravazo().getAccount());
		contentIntent.putExtra("album", activity.getAlbum());
		contentIntent.putExtra("selection", activity.getCastSelection());
		contentIntent.putExtra("filter", activity.getRatingFilter());
		contentIntent.putExtra("tagFilter", activity.getTagFilter());
		}
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		

		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.cast_notification);
		if (mIsIcsOrAbove) {
			addPendingIntents(rv);
		}
		if (bitmap != null) {
			rv.setImageViewBitmap(R.id.iconView, bitmap);
		}

		String title = info.getMetadata()
				.getString(MediaMetadata.KEY_TITLE);
		// A missing or blank title falls back to "pFolio".
		if (title == null || title.trim().equals("")) {
			title = "pFolio";
		}
		rv.setTextViewText(R.id.titleView, title);

		String castingTo = getResources().getString(
				R.string.casting_to_device, CastActivity.getDeviceName());
		rv.setTextViewText(R.id.subTitleView, castingTo);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon)
        .setContent(rv)
        .setAutoCancel(false)
        .setOngoing(true);

		if (activity != null) {
		    notificationBuilder = notificationBuilder.setContentIntent(resultPendingIntent);
		}
		mNotification = notificationBuilder.build();
		mNotification.contentView = rv;
		return rv;
	}

	private void addPendingIntents(RemoteViews rv) {
		// first, let's add the intents for playback button (start/pause)
		MediaInfo mediaInfo = CastActivity.getRemoteMediaInformation();
		if (mediaInfo != null) {
			// Play and pause are shown only for "video/mp4"; other types hide both. With no media
			// info their visibility is left as the layout sets it.
			if ("video/mp4".equals(mediaInfo.getContentType())) {
				Intent playbackIntent = new Intent(getApplicationContext(),	CastNotificationService.class);
				playbackIntent.setPackage(getPackageName());
				playbackIntent.setAction(ACTION_TOGGLE_PLAYBACK);
				PendingIntent playbackPendingIntent = PendingIntent
						.getService(getApplicationContext(), 0,
								playbackIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);

				rv.setOnClickPendingIntent(R.id.pauseView, playbackPendingIntent);
				rv.setOnClickPendingIntent(R.id.playView, playbackPendingIntent);

				// Both buttons send the same toggle action, and only the one matching the current
				// state is visible.
				if (CastActivity.isPlaying()) {
					rv.setViewVisibility(R.id.pauseView, View.VISIBLE);
					rv.setViewVisibility(R.id.playView, View.GONE);
				} else {
					rv.setViewVisibility(R.id.pauseView, View.GONE);
					rv.setViewVisibility(R.id.playView, View.VISIBLE);
				}
			} else {
				rv.setViewVisibility(R.id.pauseView, View.GONE);
				rv.setViewVisibility(R.id.playView, View.GONE);
			}
		}
		// next, the intent for stopping the app
		Intent stopIntent = new Intent(getApplicationContext(), CastNotificationService.class);
		stopIntent.setPackage(getPackageName());
		stopIntent.setAction(ACTION_STOP);
		PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setOnClickPendingIntent(R.id.removeView, stopPendingIntent);
	}

	private void togglePlayback() {
		try {
			Bravazo.log("CastNotificationService - togglePlayback");
			if (CastActivity.isPlaying()) {
				CastActivity.castPause();
			} else {
				CastActivity.castPlay();
			}
		} catch (Exception e) {
			Bravazo.log("Failed to toggle the playback", e);
		}
	}

	private void stopApplication() {
		try {
			Bravazo.log("CastNotificationService - Calling stopApplication");
			// stopSelf runs even if ending the cast throws.
			CastActivity.destroyCast(this);
		} catch (Exception e) {
			Bravazo.log("Failed to disconnect application", e);
		}
		stopSelf();
	}

}
