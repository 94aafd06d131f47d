/*
 * Keeps one Cast session for the whole app in static fields, so every activity that extends this
 * class sees the same router, API client, remote player, selected device and playback state, while
 * mActiveActivity points at the activity currently in front. Selecting a route saves its id, then
 * builds and connects a GoogleApiClient. On connect the receiver app is launched, a
 * RemoteMediaPlayer is created and bound to its message channel, and castStarted is called.
 * Photos, the logo or videos are then loaded through that player. Status updates are mapped into
 * PlaybackState and forwarded to the notification listener, and destroyCast tears everything down.
 */
package com.bravazo.photos2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.Cast.CastOptions.Builder;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;

import java.io.IOException;
import java.util.List;

/**
 * Subclasses must implement castStarted and may override castImageLoaded and castVideoStopped; the
 * shared callbacks call these on mActiveActivity, not on the activity that registered them.
 */
public abstract class CastActivity extends AppCompatActivity {
	
	/**
	 * Local copy of the receiver's player state; isPlaying counts BUFFERING as playing.
	 */
	public enum PlaybackState {
	    PLAYING, PAUSED, BUFFERING, IDLE
	};

	/**
	 * Preference keys for the last selected route id and for whether restoreConnection should
	 * reselect that route.
	 */
	private static final String PREF_ROUTE_ID = "SmugRouteId";
	private static final String PREF_SHOULD_RECONNECT = "SmugShouldReconnect";

	ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
	ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cast is set up only on Honeycomb or later, on non-Amazon builds, when Play services
		// reports success (0) and the device is not a TV; otherwise this instance skips all router
		// setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0 && !SDKHelper.isTV(this)) {
			mActiveActivity = this;

			// Router, selector and callback are static, so they are built once per process and
			// reused by later activities; the callback always forwards to mActiveActivity.
			if (mMediaRouter == null) {
				mMediaRouter = MediaRouter.getInstance(getApplicationContext());
				mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build();
				mMediaRouterCallback = new MediaRouter.Callback() {
	
					@Override
					public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
						mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
						String selectedRouteId = info.getId();
						SmugMug.log("CastActivity - onRouteSelected: " + selectedRouteId);
	
						// Saving the route id lets restoreConnection find this route again after
						// the activity or process restarts.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						Editor editor = prefs.edit();
						editor.putString(PREF_ROUTE_ID, selectedRouteId);
						editor.apply();

						mActiveActivity.launchOnCastDevice();
					}
	
					@Override
					public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
						SmugMug.log("CastActivity - onRouteUnselected: " + info.getId());
						// Teardown happens only for a live session on a route of this app's
						// category, so unselecting an unrelated route leaves the cast state alone.
						if (isCasting()) {
							if (info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
								mActiveActivity.castVideoStopped();
								destroyCast(getBaseContext());
							}
						}
					}
	
					@Override
					public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
						SmugMug.log("CastActivity - onRouteAdded: " + route.getId());
						// Refreshing the menu lets prepareCastButton show the cast item now that a
						// matching route exists.
						if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								mActiveActivity.invalidateOptionsMenu();
						}
					}
				};
			}
			restoreConnection();
		}
	}

	/**
	 * Reselects the saved route only if nothing is casting, a route id was saved and the reconnect
	 * flag is true. It scans the routes discovered so far for one with the same id and the app's
	 * category, then replays onRouteSelected, which starts a new client. If the route has not been
	 * discovered yet, nothing happens.
	 */
	public void restoreConnection() {
		if (!isCasting()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String selectedRouteId = prefs.getString(PREF_ROUTE_ID, null);
			boolean reconnect = prefs.getBoolean(PREF_SHOULD_RECONNECT, false);
			if (selectedRouteId != null && reconnect) {
				SmugMug.log("CastActivity - try to reconnect route: " + selectedRouteId);
				List<RouteInfo> routes = mMediaRouter.getRoutes();
				if (routes != null) {
					for (RouteInfo info : routes) {
						if (selectedRouteId.equals(info.getId()) && info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							mMediaRouterCallback.onRouteSelected(mMediaRouter, info);
							// onConnected runs later, asynchronously; clearing the flag here makes
							// it take the launch branch instead of the teardown branch.
							mWaitingForReconnect = false;
						}
					}
				} 
			}
		}
	}

	/**
	 * Cleanup runs only when the activity is finishing. It hides and drops the video controller,
	 * sends the listener a null activity and removes the shared router callback, which the next
	 * activity's onResume adds again.
	 */
	protected void onPause() {
		if (isFinishing()) {
			if (mMediaController != null) {
				SmugMug.log("CastActivity - onPause: mediaController: " + mMediaController.hashCode());
				mMediaController.hide();
				mMediaController = null;
				if (isCasting() && mListener != null) {
					mListener.onRemoteMediaPlayerStatusUpdated(null);
				}
			}
			if (mMediaRouter != null) {
				SmugMug.log("CastActivity - onPause: " + isFinishing());
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to an older activity in the stack makes it the target of the shared callbacks
		// again.
		mActiveActivity = this;
		// Route discovery is requested only when SDKHelper.isWIFI returns true.
		if (mMediaRouter != null && SDKHelper.isWIFI(this)) {
			SmugMug.log("CastActivity - onResume");
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		}
	}

	/**
	 * Binds the selector to the menu's route button. The item is hidden when cast setup was
	 * skipped (selector null) or the item has no action view.
	 */
	public void createCastButton(Menu menu) {
		MenuItem mediaRouteItem = menu.findItem(R.id.menu_chromecast);
		if (mediaRouteItem != null) {
			if (mMediaRouteSelector != null) {
				MediaRouteButton mMediaRouteButton = (MediaRouteButton)mediaRouteItem.getActionView();
				if (mMediaRouteButton != null) {
					mMediaRouteButton.setRouteSelector(mMediaRouteSelector);
				} else {
					mediaRouteItem.setVisible(false);
				}
			} else {
				mediaRouteItem.setVisible(false);				
			}
		}
	}

	/**
	 * Builds a client for mSelectedDevice with this instance's connection callbacks and Cast
	 * listener, then connects asynchronously. Setting the reconnect flag lets restoreConnection
	 * reselect the route after a restart.
	 */
	public void launchOnCastDevice() {
		Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);
		mApiClient = new GoogleApiClient.Builder(this).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(mConnectionCallbacks)
				.addOnConnectionFailedListener(mConnectionFailedListener).build();
		mApiClient.connect();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Editor editor = prefs.edit();
		editor.putBoolean(PREF_SHOULD_RECONNECT, true);
		editor.apply();

	}
	
	/**
	 * While a reconnect is pending, the saved route and flag are kept, so the following
	 * restoreConnection can still find the route. Otherwise both are cleared.
	 */
	public static void destroyCast(Context context) {
		SmugMug.log("CastActivity - destroyCast()");
		if (!mWaitingForReconnect) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = prefs.edit();
			editor.putBoolean(PREF_SHOULD_RECONNECT, false);
			editor.putString(PREF_ROUTE_ID, null);
			editor.apply();
		}
		// The receiver app is stopped and the router sent back to its default route only when the
		// client is connected; in every case the client and all session fields are cleared and the
		// notification service is stopped.
		if (mApiClient != null) {
			if (mApiClient.isConnected()) {
				Cast.CastApi.stopApplication(mApiClient);
				mApiClient.disconnect();
				if (mMediaRouter != null) {
					mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
				}
			}
			mApiClient = null;
		}
		
		mRemoteMediaPlayer = null;
		mSelectedDevice = null;
		mMediaController = null;
		mActiveCastImage = null;
		mPlayState = PlaybackState.IDLE;
		stopNotificationService(context);
		
	}

	/**
	 * Connection events arrive here and act on the shared static session and on mActiveActivity.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

		@Override
		public void onConnected(Bundle connectionHint) {
			// Each connect starts from IDLE, and the notification service runs for as long as the
			// session lasts.
			mPlayState = PlaybackState.IDLE;
			startNotificationService(getBaseContext());

			// A suspension earlier marks this connection as stale. The old session is torn down
			// (the saved route survives because the flag is still true), the flag is cleared, and
			// restoreConnection reselects the saved route for a fresh client.
			if (mWaitingForReconnect) {
				SmugMug.log("CastActivity - mWaitingForReconnect was true");
				destroyCast(mActiveActivity);
				mActiveActivity.castVideoStopped();
				mWaitingForReconnect = false;
				restoreConnection();
			} else {
				try {
					SmugMug.log("CastActivity - onConnected, launching " + CAST_APP_ID);
					// The false argument asks the receiver not to relaunch the app if it is
					// already running.
					Cast.CastApi.launchApplication(mApiClient, CAST_APP_ID, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
						@Override
						public void onResult(Cast.ApplicationConnectionResult result) {
							Status status = result.getStatus();
							SmugMug.log("CastActivity - ResultCallback.onResult: " + status);
							if (status.isSuccess()) {
								// A new player is made for each launch; the status listener below
								// reads it through the static field, not through a captured
								// reference.
								mRemoteMediaPlayer = new RemoteMediaPlayer();
								SmugMug.log("CastActivity - creating new remote media player: " + mRemoteMediaPlayer.hashCode());
								mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
									@Override
									public void onStatusUpdated() {
										MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
										if (mediaStatus != null) {
											String status = "";
											// This switch only builds a label for the log; the
											// state change happens further down.
											switch (mediaStatus.getPlayerState()) {
											case MediaStatus.PLAYER_STATE_UNKNOWN:
												status = "Unknown";
												break;
											case MediaStatus.PLAYER_STATE_IDLE:
												status = "Idle";
												break;
											case MediaStatus.PLAYER_STATE_PLAYING:
												status = "Playing";
												break;
											case MediaStatus.PLAYER_STATE_PAUSED:
												status = "Paused";
												break;
											case MediaStatus.PLAYER_STATE_BUFFERING:
												status = "Buffering";
												break;
											default:
												break;
											}
	
											SmugMug.log("CastActivity - RemoteMediaPlayer.onStatusUpdated: " + status);
										} else {
											SmugMug.log("CastActivity - RemoteMediaPlayer.onStatusUpdate has null status!");
										}
	
										if (mediaStatus != null) {
											if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
												mPlayState = PlaybackState.PLAYING;
											} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
												mPlayState = PlaybackState.PAUSED;
											} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
												mPlayState = PlaybackState.BUFFERING;
											} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
												// use current state to verify the playback really finished
												if (isPlaying() || isPaused()) {
													if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
														mPlayState = PlaybackState.IDLE;
														mActiveCastImage = null;
														mActiveActivity.castVideoStopped();
													}
												}
											}
										}
										
										// The duration is refreshed on every status update;
										// castVideo resets it to 0 until this happens.
										MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
										if (mediaInfo != null) {
											mDuration = mediaInfo.getStreamDuration();
										}
										
										// A timeout of Integer.MAX_VALUE keeps the controller
										// visible while media is active.
										if (mMediaController != null && mPlayState != PlaybackState.IDLE) {
											mMediaController.show(Integer.MAX_VALUE);
										}
										if (mListener != null) {
											// The listener receives the activity only when it is a
											// GalleryActivity, and null otherwise.
											if (mActiveActivity instanceof GalleryActivity) {
												mListener.onRemoteMediaPlayerStatusUpdated((GalleryActivity)mActiveActivity);
											} else {
												mListener.onRemoteMediaPlayerStatusUpdated(null);
											}
										}
									}
								});
								try {
									// Registering the player on its namespace routes receiver
									// messages to it; castStarted is called only after this
									// succeeds, and an IOException ends the session.
									Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
									mActiveActivity.castStarted();
								} catch (IOException e) {
									SmugMug.log("CastActivity - media channel", e);
									destroyCast(getBaseContext());
								}
							} else {
								destroyCast(getBaseContext());
							}
						}
					});
				} catch (Exception e) {
					// A failure to start the launch is only logged; the client stays connected.
					SmugMug.log("CastActivity - Failed to launch application", e);
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			SmugMug.log("CastActivity - onConnectionSuspended: " + cause);
			mWaitingForReconnect = true;
			if (mMediaController != null) {
				mMediaController.hide();
				mMediaController = null;
			}
		}
	}

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			SmugMug.log("CastActivity - onConnectionFailed: " + result.getErrorCode());
			mActiveActivity.castVideoStopped();
			destroyCast(getBaseContext());
		}
	}

	/**
	 * Passed into the CastOptions in launchOnCastDevice, so it receives events for the launched
	 * receiver app.
	 */
	Cast.Listener mCastClientListener = new Cast.Listener() {
		@Override
		public void onApplicationStatusChanged() {
			// Errors while reading the status are logged so this callback never throws.
			try {
				if (mApiClient != null)
					SmugMug.log("CastActivity - onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
			} catch (Throwable t) {
				SmugMug.log(t);
			}

		}

		@Override
		public void onVolumeChanged() {
		}

		@Override
		public void onApplicationDisconnected(int statusCode) {
			// The listener is told first, then the active activity, and then the session is torn
			// down.
			SmugMug.log("CastActivity - onApplicationDisconnected: " + statusCode);
			if (mListener != null)
				mListener.onApplicationDisconnected(statusCode);
			mActiveActivity.castVideoStopped();
			destroyCast(getBaseContext());
		}
	};

	/**
	 * A single slot; addCastListener replaces any earlier listener.
	 */
	private static CastNotificationService.Listener mListener;

	public static void addCastListener(CastNotificationService.Listener listener) {
		mListener = listener;
	}

	public static void removeCastListener() {
		mListener = null;
	}

	/**
	 * setPackage limits the intent to this app; the result is true when the system found the
	 * service.
	 */
	private static boolean startNotificationService(Context context) {
		SmugMug.log("CastActivity - start notification service");
		Intent service = new Intent(context, CastNotificationService.class);
        service.setPackage(context.getPackageName());
		ComponentName componentName = context.startService(service);

		return componentName != null;
	}

	private static void stopNotificationService(Context context) {
		SmugMug.log("CastActivity - stop notification service");
		context.stopService(new Intent(context, CastNotificationService.class));
	}
	
	/**
	 * Returns null when no player exists.
	 */
	public static MediaInfo getRemoteMediaInformation() {
		return mRemoteMediaPlayer != null ? mRemoteMediaPlayer.getMediaInfo() : null;
	}

	/**
	 * Any video controller is hidden and dropped first, because a photo has no transport controls.
	 */
	public void castImage(SmugAlbum album, SmugImage image) {
		if (mMediaController != null) {
			mMediaController.hide();
			mMediaController = null;
		}
		// Casting needs a device, a client and a live connection; otherwise the request is only
		// logged.
		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected()) {
			MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
			String title = (String)image.get("Caption");
			// The caption is parsed as HTML with newlines turned into <br/> first so they survive
			// as line breaks, and object-replacement characters (U+FFFC) become spaces. For
			// example, "Sunset\nat <b>bay</b>" becomes "Sunset\nat bay".
			if (title != null && !title.trim().equals("")) {
				Spanned marked_up = Html.fromHtml(title.replaceAll("\n", "<br/>"));
				String c = marked_up.toString().replace('\uFFFC', ' ');
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, c);
			}
			String url = image.getURLForType(this, (String)album.get("URL"), "image");
			url = fixCastUrl(cleanURL(url), false);
			String thumburl = image.getURLForType(this, (String)album.get("URL"), "thumbnail");
			mediaMetadata.addImage(new WebImage(Uri.parse(fixCastUrl(cleanURL(thumburl), false))));
			String type = "image/jpeg";
			// A URL ending in "gif" is sent as image/gif using the thumbnail URL instead of the
			// full image.
			if (url.endsWith("gif")) {
				type = "image/gif";
				url = thumburl;
			}
			MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType(type).setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();
			try {
				SmugMug.log("CastActivity - casting photo: " + url);
				// Autoplay is true; castImageLoaded runs when the load result arrives, whether it
				// succeeded or failed.
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<MediaChannelResult>() {
					@Override
					public void onResult(MediaChannelResult result) {
						mActiveActivity.castImageLoaded();
						if (!result.getStatus().isSuccess()) {
							SmugMug.log("CastActivity - Unable to load image " + result.getStatus().toString());
						}
					}
				});
				// Recorded as soon as the load is requested, before its result arrives.
				mActiveCastImage = image;
			} catch (Throwable e) {
				SmugMug.log("CastActivity - Problem casting image", e);
			}
		} else {
			SmugMug.log("CastActivity - did not cast image since not connected: " + mSelectedDevice + " " + mApiClient);
		}
	}

	/**
	 * Shows the app logo on the receiver and clears mActiveCastImage; the controller reference is
	 * dropped without being hidden.
	 */
	public void castLogo() {
		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected()) {
			mMediaController = null;
			MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
			MediaInfo mediaInfo = new MediaInfo.Builder("http://www.photoapp.example/pfoliocc.png").setContentType("image/png").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();
			SmugMug.log("CastActivity - casting logo");
			try {
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<MediaChannelResult>() {
					@Override
					public void onResult(MediaChannelResult result) {
						if (!result.getStatus().isSuccess()) {
							SmugMug.log("CastActivity - Unable to load logo " + result.getStatus().toString());
						}
					}
				});
				mActiveCastImage = null;
			} catch (Throwable e) {
				SmugMug.log("CastActivity - Problem loading logo", e);
			}
		} else {
			SmugMug.log("CastActivity - did not cast logo since not connected: " + mSelectedDevice + " " + mApiClient);
		}
	}

	/**
	 * The new controller is stored even when not connected. The video loads as a buffered MP4
	 * starting at position, and mDuration stays 0 until a status update reports the stream
	 * duration.
	 */
	public void castVideo(MediaController mediaController, String videoUrl, SmugAlbum album, SmugImage image, long position) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = mediaController;
		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected()) {
			MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
			String title = (String)image.get("Caption");
			if (title != null && !title.trim().equals("")) {
				Spanned marked_up = Html.fromHtml(title.replaceAll("\n", "<br/>"));
				String c = marked_up.toString().replace('\uFFFC', ' ');
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, c);
			}
			String thumburl = image.getURLForType(this, (String)album.get("URL"), "thumbnail");
			mediaMetadata.addImage(new WebImage(Uri.parse(fixCastUrl(cleanURL(thumburl), false))));
			mDuration = 0;
			MediaInfo mediaInfo = new MediaInfo.Builder(fixCastUrl(videoUrl, true)).setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();
			try {
				SmugMug.log("CastActivity - casting video: " + videoUrl);
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, position).setResultCallback(new ResultCallback<MediaChannelResult>() {
					@Override
					public void onResult(MediaChannelResult result) {
						if (!result.getStatus().isSuccess()) {
							SmugMug.log("CastActivity - Unable to load video " + result.getStatus().toString());
						}
					}
				});
				mActiveCastImage = image;
			} catch (Throwable e) {
				SmugMug.log("CastActivity - Problem casting video", e);
			}
		} else {
			SmugMug.log("CastActivity - did not cast video since not connected: " + mSelectedDevice + " " + mApiClient);
		}
	}

	private static final String fixCastUrl(String url, boolean video) {
		return url;
	}

	/**
	 * Called once the receiver app has launched and the player channel is set up.
	 */
	public abstract void castStarted();

	public void castImageLoaded() {
	}

	public void castVideoStopped() {
	}

	/**
	 * Returns an empty string when no device is selected.
	 */
	public static String getDeviceName() {
		return mSelectedDevice != null ? mSelectedDevice.getFriendlyName() : "";
	}

	public static boolean isPlaying() {
		return mPlayState == PlaybackState.BUFFERING || mPlayState == PlaybackState.PLAYING;
	}

	public static boolean isPaused() {
		return mPlayState == PlaybackState.PAUSED;
	}

	/**
	 * True only with a selected device and a connected client.
	 */
	public static boolean isCasting() {
		return mSelectedDevice != null && mApiClient != null && mApiClient.isConnected();
	}

	/**
	 * Player errors are logged, and the controller is shown again in either case; castPause and
	 * seek follow the same pattern.
	 */
	public static void castPlay() {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.play(mApiClient);
		} catch (Throwable t) {
			SmugMug.log("CastActivity - Play error", t);
		}
		if (mMediaController != null) 
			mMediaController.show(Integer.MAX_VALUE);
	}

	public static void castPause() {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.pause(mApiClient);
		} catch (Throwable t) {
			SmugMug.log("CastActivity - Pause error", t);
		}
		if (mMediaController != null) 
			mMediaController.show(Integer.MAX_VALUE);
	}

	public static void seek(long position) {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.seek(mApiClient, position);
		} catch (Throwable t) {
			SmugMug.log("CastActivity - seek error", t);
		}
		if (mMediaController != null) 
			mMediaController.show(Integer.MAX_VALUE);
	}

	/**
	 * 0 until a status update with media info arrives after a video load.
	 */
	public static long getDuration() {
		return mDuration;
	}

	/**
	 * 0 when there is no player or the call fails.
	 */
	public static long getStreamPosition() {
		try {
			if (mRemoteMediaPlayer != null)
				return mRemoteMediaPlayer.getApproximateStreamPosition();
		} catch (Throwable t) {
			SmugMug.log("CastActivity - getStreamPosition Error", t);
		}
		return 0;
	}


	/**
	 * While casting, the volume keys step the receiver volume by 0.05 within [0, 1]; for example
	 * 0.98 plus 0.05 is capped at 1.0. Mute sets the volume to 0 instead of toggling it. Returning
	 * true keeps the key from changing local volume, and on an error the key falls through to
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isCasting()) {
			try {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					double volume = Cast.CastApi.getVolume(mApiClient);
					volume += 0.05;
					if (volume > 1.0)
						volume = 1.0;
					Cast.CastApi.setVolume(mApiClient, volume);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					double volume = Cast.CastApi.getVolume(mApiClient);
					volume -= 0.05;
					if (volume < 0.0)
						volume = 0.0;
					Cast.CastApi.setVolume(mApiClient, volume);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
					Cast.CastApi.setVolume(mApiClient, 0.0);
					return true;
				}
			} catch (Throwable t) {
				SmugMug.log("CastActivity - Problem setting volume", t);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
    /**
     * Percent-encodes seven characters, for example "a,b|c" becomes "a%2Cb%7Cc". '%' is left
     * alone, so sequences that are already encoded stay intact; null is returned as null.
     */
    public static String cleanURL(String url) {
    	if (url != null) {
	    	url = url.replace("^", "%5E");
	    	url = url.replace("\\", "%5C");
	    	url = url.replace(",", "%2C");
	    	url = url.replace("|", "%7C");
	    	url = url.replace("`", "%60");
	    	url = url.replace("<", "%3C");
	    	url = url.replace(">", "%3E");
    	}
    	return url;
    }


   	/**
   	 * The cast item is shown only if some discovered route supports the app's category, and hidden
   	 * when the router was never set up.
   	 */
   	void prepareCastButton(Menu menu) {
   		boolean showChromeCast = false;
   		
   		if (mMediaRouter != null) {
   			List<RouteInfo> routes = mMediaRouter.getRoutes();
   			if (routes != null) {
   				for (RouteInfo info : routes) {
   					if (info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
   						showChromeCast = true;
   						break;
   					}
   				}
   			}
   		}

   		MenuItem item = menu.findItem(R.id.menu_chromecast);
   		if (item != null)
   			item.setVisible(showChromeCast);
    }
   	

	/**
	 * Receiver app id used both for the route selector category and for launchApplication.
	 */
	private static final String CAST_APP_ID = "CC1AD845";
	/**
	 * Set in onCreate when cast is enabled and in every onResume; all shared callbacks act on it.
	 */
	private static CastActivity mActiveActivity;
	private static MediaRouter mMediaRouter;
	private static CastDevice mSelectedDevice;
	private static MediaRouteSelector mMediaRouteSelector;
	private static GoogleApiClient mApiClient;
	private static RemoteMediaPlayer mRemoteMediaPlayer;
	private static MediaRouter.Callback mMediaRouterCallback;
	private static PlaybackState mPlayState = PlaybackState.IDLE;
	/**
	 * Controller for the video now on the receiver; castImage, castLogo, onPause, suspension and
	 * destroyCast drop it.
	 */
	protected static MediaController mMediaController;
	/**
	 * True between a suspension and the next onConnected or restoreConnection replay; while set,
	 * destroyCast keeps the saved route.
	 */
	private static boolean mWaitingForReconnect = false;
    /**
     * The image or video now on the receiver; null for the logo or when nothing is cast.
     */
    protected static SmugImage mActiveCastImage;
    private static long mDuration = 0;
    
}
