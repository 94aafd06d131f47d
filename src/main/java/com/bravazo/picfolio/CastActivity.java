/*
 * Lets any subclass activity send photos and videos to a Cast receiver, with all connection state
 * held in static fields shared by every subclass instance. When casting is supported, onCreate
 * builds one MediaRouter, selector and callback. onResume registers that callback for discovery on
 * Wi-Fi, and choosing a route saves its id before launchOnCastDevice connects a GoogleApiClient.
 * Once connected, the receiver app is launched, a RemoteMediaPlayer is created and a local web
 * server is started, so castImage and castVideo can hand the receiver URLs that point back at this
 * device. Saved preferences let restoreConnection reselect the last route, and destroyCast tears
 * everything down.
 */
package com.bravazo.picfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.webserver.SimpleWebServer;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CastActivity extends SnapCompatLockActivity {

	/**
	 * Photo or video last loaded on the receiver; cleared when playback finishes or in
	 * destroyCast.
	 */
	protected static SnapImage mActiveCastImage;

	private static GoogleApiClient mApiClient;
	/**
	 * Set when the connection is suspended. The next onConnected then rebuilds the session, and
	 * while it is set destroyCast keeps the saved route.
	 */
	private static boolean mWaitingForReconnect;
	/**
	 * Single listener slot; addCastListener replaces any earlier one.
	 */
	private static CastNotificationService.Listener mListener;
	private static MediaRouter mMediaRouter;
	private static MediaRouter.Callback mMediaRouterCallback;
	private static MediaRouteSelector mMediaRouteSelector;
	private static CastDevice mSelectedDevice;
	private static RemoteMediaPlayer mRemoteMediaPlayer;
	protected static MediaController mMediaController;
	/**
	 * Stream duration read on each status update, reset to 0 whenever a new video is cast.
	 */
	private static long mDuration = 0;

	/**
	 * Per-instance handler used to post the delayed castImageLoaded call.
	 */
	private Handler mHandler;

	private static final String CAST_APP_ID = Constants.AMAZON_STORE ? "F59F0995" : "72059914";

	/**
	 * Preference keys for the last selected route id and for whether to reconnect to it on the
	 * next start.
	 */
	private static final String PREF_ROUTE_ID = "SmugRouteId";
	private static final String PREF_SHOULD_RECONNECT = "SmugShouldReconnect";

	private static PlaybackState mPlayState = PlaybackState.IDLE;
	/**
	 * Most recently created or resumed subclass instance; Cast callbacks route their results to
	 * it.
	 */
	private static CastActivity mActiveActivity;

	/**
	 * Local HTTP server the receiver fetches media from; the URL builders return null while it is
	 * null.
	 */
	public static SimpleWebServer mSimpleWebServer;

	/**
	 * Handles the client connection: it launches the receiver app on the first connect, or
	 * rebuilds the session after a suspension.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

		@Override
		public void onConnected(Bundle connectionHint) {
			// A new connection starts idle and keeps the notification service running while it
			// lasts.
			mPlayState = PlaybackState.IDLE;
			startNotificationService(getBaseContext());
			// After a suspension, the old session is torn down while the flag still protects the
			// saved route. The flag is then cleared and that route reselected, which builds a
			// fresh client.
			if (mWaitingForReconnect) {
				Bravazo.log("CastActivity - mWaitingForReconnect was true");
				destroyCast(mActiveActivity);
				mActiveActivity.castVideoStopped();
				mWaitingForReconnect = false;
				restoreConnection();
			}
			else {
				try {
					Bravazo.log("CastActivity - onConnected, launching " + CAST_APP_ID);
					// The false argument joins the receiver app if it is already running instead
					// of relaunching it.
					Cast.CastApi.launchApplication(mApiClient, CAST_APP_ID, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
						@Override
						public void onResult(Cast.ApplicationConnectionResult result) {
							Status status = result.getStatus();
							Bravazo.log("CastActivity - ResultCallback.onResult: " + status);

							if (status.isSuccess()) {
								// A fresh player for each launch; its status listener drives
								// mPlayState, mDuration, the media controller and the listener.
								mRemoteMediaPlayer = new RemoteMediaPlayer();
								Bravazo.log("CastActivity - creating new remote media player: " + mRemoteMediaPlayer.hashCode());
								mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
									@Override
									public void onStatusUpdated() {
										// Status can arrive after destroyCast has cleared the
										// player.
										if (mRemoteMediaPlayer == null) {
											return;
										}
										MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
										if (mediaStatus != null) {
											int status = mediaStatus.getPlayerState();
											// Used only for the log line; an unlisted state leaves
											// it empty.
											String state = "";
											switch (status) {
												case MediaStatus.PLAYER_STATE_BUFFERING:
													state = "Buffering";
													break;
												case MediaStatus.PLAYER_STATE_IDLE:
													state = "Idle";
													break;
												case MediaStatus.PLAYER_STATE_PAUSED:
													state = "Paused";
													break;
												case MediaStatus.PLAYER_STATE_PLAYING:
													state = "Playing";
													break;
												case MediaStatus.PLAYER_STATE_UNKNOWN:
													state = "Unknown";
													break;
											}
											Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdated: " + state);
										}
										else
											Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdate has null status!");
										// BUFFERING counts as playing for isPlaying. IDLE ends
										// playback only when we were playing or paused and the
										// reason is FINISHED, e.g. a video that ran to its end;
										// idle for any other reason keeps the previous state.
										if (mediaStatus != null) {
											if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
												mPlayState = PlaybackState.PLAYING;
											}
											else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
												mPlayState = PlaybackState.PAUSED;
											}
											else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
												mPlayState = PlaybackState.BUFFERING;
											}
											else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && (isPlaying() || isPaused())) {
												if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
													mPlayState = PlaybackState.IDLE;
													mActiveCastImage = null;
													mActiveActivity.castVideoStopped();
												}
											}

										}
										// Duration follows whatever media is currently loaded,
										// each time the status changes.
										MediaInfo info = mRemoteMediaPlayer.getMediaInfo();
										if (info != null) {
											mDuration = info.getStreamDuration();
										}
										// Integer.MAX_VALUE as the timeout keeps the controller
										// showing while anything plays, pauses or buffers;
										// exceptions from show are ignored.
										if (mMediaController != null) {
											if (mPlayState != PlaybackState.IDLE) {
												try {
													mMediaController.show(Integer.MAX_VALUE);
												}
												catch (Throwable e) {}
											}
										}
										// The listener receives the active activity only when it
										// is a GalleryActivity, otherwise null.
										if (mListener != null) {
											if (mActiveActivity instanceof GalleryActivity)
												mListener.onRemoteMediaPlayerStatusUpdated((GalleryActivity) mActiveActivity);
											else
												mListener.onRemoteMediaPlayerStatusUpdated(null);
										}
									}
								});
								// The server must be running before castStarted, since subclasses
								// build media URLs from it. The player is registered for its
								// namespace so that replies from the receiver reach it. Any
								// failure here tears the whole cast down.
								try {
									CastActivity.startWebServer();
									Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
									mActiveActivity.castStarted();
								}
								catch (Throwable e) {
									Bravazo.log("CastActivity - media channel", e);
									destroyCast(getBaseContext());
								}
							}
							else {
								// The receiver app failed to launch or join, so the session is
								// dropped.
								destroyCast(getBaseContext());
							}
						}
					});
				}
				catch (Exception e) {
					Bravazo.log("CastActivity - Failed to launch application", e);
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Bravazo.log("CastActivity - onConnectionSuspended: " + cause);
			// Marks the session for rebuilding on the next onConnected and drops the controller,
			// which castVideo will replace.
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
			Bravazo.log("CastActivity - onConnectionFailed: " + result.getErrorCode());

			mActiveActivity.castVideoStopped();
			destroyCast(getBaseContext());
		}
	}

	ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
	ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

	Cast.Listener mCastClientListener = new Cast.Listener() {
		@Override
		public void onApplicationStatusChanged() {
			// Only logs; errors while reading the status are ignored.
			try {
				if (mApiClient != null) {
					Bravazo.log("CastActivity - onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
				}
			}
			catch (Throwable e) {}
		}

		@Override
		public void onVolumeChanged() {}

		@Override
		public void onApplicationDisconnected(int errorCode) {
			Bravazo.log("CastActivity - onApplicationDisconnected: " + errorCode);
			if (mListener != null)
				mListener.onApplicationDisconnected(errorCode);
			mActiveActivity.castVideoStopped();
			destroyCast(getBaseContext());
		}
	};

	/**
	 * Cast setup runs only on touchscreen, non-TV devices with Google Play services and without
	 * the device flag in Constants. Otherwise the router stays null and the cast menu item is
	 * hidden.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKHelper.setPrivateWindow(this);
		mHandler = new Handler();

		if (!Constants.AMAZON_DEVICE && !SDKHelper.isTV(this) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && SDKHelper.hasTouchScreen(this)) {
			mActiveActivity = this;

			// Router, selector and callback are static and built once; later activities reuse
			// them.
			if (mMediaRouter == null) {
				mMediaRouter = MediaRouter.getInstance(getApplicationContext());
				mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build();
				mMediaRouterCallback = new MediaRouter.Callback() {
					@Override
					public void onRouteSelected(MediaRouter router, RouteInfo route) {
						// Saves the route id so it can be reselected later, then connects through
						// the active activity.
						mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
						Analytics.logEvent("action_cast");
						Analytics.logTrialAction(CastActivity.this, "cast");
						String routeId = route.getId();

						Bravazo.log("CastActivity - onRouteSelected: " + routeId);
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor ed = sharedPref.edit();
						ed.putString(PREF_ROUTE_ID, routeId);
						ed.apply();

						mActiveActivity.launchOnCastDevice();
					}

					@Override
					public void onRouteUnselected(MediaRouter router, RouteInfo route) {
						Bravazo.log("CastActivity - onRouteUnselected: " + route.getId());
						// Tears down only when a session is live and this route carries our
						// receiver category.
						if (isCasting()) {
							if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
								mActiveActivity.castVideoStopped();
								destroyCast(getBaseContext());
							}
						}
					}

					@Override
					public void onRouteAdded(MediaRouter router, RouteInfo route) {
						// Matching routes that appear or change refresh the options menu, so
						// prepareCastButton can show the cast item.
						Bravazo.log("CastActivity - onRouteAdded: " + route.getId());
						if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							mActiveActivity.invalidateOptionsMenu();
						}
					}

					@Override
					public void onRouteChanged(MediaRouter router, RouteInfo route) {
						super.onRouteChanged(router, route);
						if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							mActiveActivity.invalidateOptionsMenu();
						}
					}

				};
			}
			restoreConnection();
		}
	}

	/**
	 * Reselects the last route only when both a saved id and the reconnect flag exist and nothing
	 * is casting; it expects onCreate to have built mMediaRouter. Routes match by id and receiver
	 * category, and selection reuses onRouteSelected, which saves the id again and launches the
	 * client.
	 */
	public void restoreConnection() {
		if (isCasting()) {
			return;
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String routeId = sharedPref.getString(PREF_ROUTE_ID, null);
		boolean shouldReconnect = sharedPref.getBoolean(PREF_SHOULD_RECONNECT, false);
		if (routeId != null && shouldReconnect) {
			Bravazo.log("CastActivity - try to reconnect route: " + routeId);
			List<RouteInfo> routes = mMediaRouter.getRoutes();
			if (routes != null) {
				for (RouteInfo route : routes) {
					if (routeId.equals(route.getId()) && route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
						mMediaRouterCallback.onRouteSelected(mMediaRouter, route);
						mWaitingForReconnect = false;
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// When the activity finishes, the controller is hidden and the listener is told no gallery
		// is active, but only if a controller was showing and a session is live. The router
		// callback is shared, so removing it stops discovery until the next onResume adds it back.
		if (isFinishing()) {
			if (mMediaController != null) {
				mMediaController.hide();
				mMediaController = null;
				if (isCasting()) {
					if (mListener != null)
						mListener.onRemoteMediaPlayerStatusUpdated(null);
				}
			}
			if (mMediaRouter != null)
				mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		super.onPause();

		// With the lock preference on, the window content is hidden while paused and shown again
		// in onResume.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			this.getWindow().getDecorView().setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resumed activity becomes the target of all cast callbacks.
		mActiveActivity = this;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			this.getWindow().getDecorView().setVisibility(View.VISIBLE);

		// Discovery is requested only on Wi-Fi, matching the Wi-Fi address that the media URLs
		// use.
		if (mMediaRouter != null && SDKHelper.isWIFI(this)) {
			Bravazo.log("resume " + this.getClass().getName());
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		}
	}

	public void launchOnCastDevice() {
		// Builds a new client for the selected device on each call, with results arriving in
		// ConnectionCallbacks or ConnectionFailedListener. onRouteSelected must already have set
		// mSelectedDevice.
		Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

		mApiClient = new GoogleApiClient.Builder(this).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mConnectionFailedListener).build();

		mApiClient.connect();

		// remember to reconnect on the next start
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putBoolean(PREF_SHOULD_RECONNECT, true);
		ed.apply();

		Analytics.logEvent("cast_connect");
	}

	/**
	 * Can be called repeatedly: every step checks for null or a connection first, and all static
	 * cast state ends up reset.
	 */
	public static void destroyCast(Context context) {
		Bravazo.log("CastActivity - destroyCast()");
		// During a suspension the saved route survives so that onConnected can reselect it.
		if (!mWaitingForReconnect) {
			// clear the route information
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putBoolean(PREF_SHOULD_RECONNECT, false);
			ed.putString(PREF_ROUTE_ID, null);
			ed.apply();
		}
		if (mApiClient != null) {

			if (mApiClient.isConnected()) {
				Cast.CastApi.stopApplication(mApiClient);
				mApiClient.disconnect();
				// Returning the router to its default route deselects the cast route.
				if (mMediaRouter != null)
					mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
			}
			mApiClient = null;
		}
		stopWebServer();

		mRemoteMediaPlayer = null;
		mSelectedDevice = null;
		mMediaController = null;
		mActiveCastImage = null;
		mPlayState = PlaybackState.IDLE;
		stopNotificationService(context);
	}

	public static void addCastListener(CastNotificationService.Listener listener) {
		mListener = listener;
	}

	public static void removeCastListener() {
		mListener = null;
	}

	/**
	 * Returns true only when startService found the service; exceptions are logged and give false.
	 */
	private static boolean startNotificationService(Context context) {
		Bravazo.log("CastActivity - start notification service");

		Intent intent = new Intent(context, CastNotificationService.class);
		intent.setPackage(context.getPackageName());
		try {
			ComponentName cn = context.startService(intent);
			if (cn != null)
				return true;
		}
		catch (Throwable t) {
			Bravazo.log("", t);
		}
		return false;
	}

	private static void stopNotificationService(Context context) {
		Bravazo.log("CastActivity - stop notification service");
		Intent intent = new Intent(context, CastNotificationService.class);
		context.stopService(intent);
	}

	public static MediaInfo getRemoteMediaInformation() {
		MediaInfo mediaInfo = null;
		// Null when no player exists.
		if (mRemoteMediaPlayer != null) {
			mediaInfo = mRemoteMediaPlayer.getMediaInfo();
		}
		return mediaInfo;
	}

	/**
	 * Called on the active activity once the receiver app runs and the web server is up; the empty
	 * hooks below are optional overrides.
	 */
	public abstract void castStarted();

	public void castImageLoaded() {}

	public void castVideoStopped() {}

	public void castLogo() {}

	/**
	 * Loads one photo on the receiver from the local web server. It does nothing unless the
	 * server, device and connected client all exist and album and photo are non-null, but any open
	 * video controller is dropped first in every case.
	 */
	public void castImage(SnapAlbum album, SnapImage photo) {
		if (mMediaController != null) {
			mMediaController.hide();
			mMediaController = null;
		}
		if (mSimpleWebServer != null && mSelectedDevice != null && mApiClient != null && mApiClient.isConnected() && album != null && photo != null) {
			MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
			String description = (String) photo.get("description");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// During a slideshow, depending on preferences, the album title or else the file name
			// replaces the description.
			if (this instanceof GalleryActivity && ((GalleryActivity) this).isSlideshow()) {
				if (prefs.getBoolean("slideshowAlbumTitle", false))
					description = (String) album.get("title");
				else if (prefs.getBoolean("slideshowFilename", false))
					description = (String) photo.get("name");
			}

			// Newlines become <br/> so that Html.fromHtml keeps the line breaks, and U+FFFC, which
			// fromHtml inserts for embedded objects, becomes a space. A blank description leaves
			// the title unset.
			if (description != null && !description.trim().equals("")) {
				description = description.replaceAll("\n", "<br/>");
				metaData.putString(MediaMetadata.KEY_TITLE, Html.fromHtml(description).toString().replace('\uFFFC', ' '));
			}

			String url = getURL(album, photo);
			String thumbUrl = getThumbUrl(album, photo);
			if (thumbUrl != null) {
				// The thumbnail URL gets cleanURL escaping, e.g. 'a,b' becomes 'a%2Cb', before it
				// is parsed as a Uri.
				metaData.addImage(new WebImage(Uri.parse(fixCastUrl(cleanURL(thumbUrl), false))));
			}
			String mimeType = "image/jpeg";
			String filename = (String) photo.get("filename");
			// GIF files are sent as image/gif, and for photos that were not imported the thumbnail
			// URL is loaded in place of the full image.
			if (filename != null && filename.toLowerCase().endsWith("gif")) {
				mimeType = "image/gif";
				if (!photo.isImported())
					url = thumbUrl;
			}
			MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType(mimeType).setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(metaData).build();

			try {
				Bravazo.log("CastActivity - casting photo: " + url);
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true);
				// castImageLoaded runs one second after the load call, on whichever activity is
				// active then, whether or not the load succeeded.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mActiveActivity.castImageLoaded();
					}
				}, 1000);
				mActiveCastImage = photo;
			}
			catch (Throwable t) {
				Bravazo.log("CastActivity - Problem casting image", t);
			}
		}
	}

	/**
	 * Takes over the given controller, then loads a preview image and the video starting at pos.
	 * Both album and photo are dereferenced, so callers pass non-null values.
	 */
	public void castVideo(final MediaController controller, String videoUrl, final SnapAlbum album, final SnapImage photo, long pos) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;

		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected()) {
			MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
			String description = (String) photo.get("description");

			// A single space becomes the title when the description is blank.
			if (description == null || description.trim().equals(""))
				metaData.putString(MediaMetadata.KEY_TITLE, " ");
			else {
				description = description.replaceAll("\n", "<br/>");
				metaData.putString(MediaMetadata.KEY_TITLE, Html.fromHtml(description).toString().replace('\uFFFC', ' '));
			}

			// The '=dv' to '=m22' substitution applies to the passed URL; getVideoURL replaces
			// that URL entirely for imported or local videos.
			videoUrl = videoUrl.replace("=dv", "=m22");
			videoUrl = getVideoURL(album, photo, videoUrl);
			// Duration stays unknown until the next status update reads it from the new MediaInfo.
			mDuration = 0;

			videoUrl = fixCastUrl(videoUrl, true);

			MediaInfo mediaInfo = new MediaInfo.Builder(videoUrl).setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metaData).build();

			try {
				String url = getURL(album, photo);
				// The still image is loaded first, then the video; only the video load has a
				// result callback, which logs failures.
				final MediaInfo previewInfo = new MediaInfo.Builder(url).setContentType("image/jpeg").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(metaData).build();
				mRemoteMediaPlayer.load(mApiClient, previewInfo, true);

				Bravazo.log("CastActivity - casting video: " + videoUrl);
				PendingResult<RemoteMediaPlayer.MediaChannelResult> result = mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, pos);
				result.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
					@Override
					public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
						if (!mediaChannelResult.getStatus().isSuccess()) {
							Bravazo.log("CastActivity - Unable to load video " + mediaChannelResult.getStatus().toString());
						}
					}
				});
				mActiveCastImage = photo;
			}
			catch (Throwable t) {
				Bravazo.log("CastActivity - Problem casting video", t);
			}
		}
	}

	public static String getDeviceName() {
		// Empty string when no device is selected.
		if (mSelectedDevice == null)
			return "";
		return mSelectedDevice.getFriendlyName();
	}

	public static boolean isPlaying() {
		// BUFFERING counts as playing.
		return mPlayState == PlaybackState.BUFFERING || mPlayState == PlaybackState.PLAYING;
	}

	public static boolean isPaused() {
		return mPlayState == PlaybackState.PAUSED;
	}

	/**
	 * Play, pause and seek do nothing without a player, and each one shows the controller again.
	 */
	public static void castPlay() {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.play(mApiClient);
		}
		catch (Throwable t) {
			Bravazo.log("CastActivity - Play error", t);
		}
		if (mMediaController != null)
			try {
				mMediaController.show(Integer.MAX_VALUE);
			}
			catch (Throwable t) {}
	}

	public static void castPause() {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.pause(mApiClient);
		}
		catch (Throwable t) {
			Bravazo.log("CastActivity - Pause error", t);
		}
		if (mMediaController != null)
			try {
				mMediaController.show(Integer.MAX_VALUE);
			}
			catch (Throwable t) {}
	}

	public static void seek(long pos) {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.seek(mApiClient, pos);
		}
		catch (Throwable t) {
			Bravazo.log("CastActivity - seek error", t);
		}
		if (mMediaController != null)
			try {
				mMediaController.show(Integer.MAX_VALUE);
			}
			catch (Throwable t) {}
	}

	public static long getDuration() {
		return mDuration;
	}

	/**
	 * Approximate position from the player, or 0 when there is no player or the call throws.
	 */
	public static long getStreamPosition() {
		try {
			if (mRemoteMediaPlayer != null)
				return mRemoteMediaPlayer.getApproximateStreamPosition();
		}
		catch (Throwable t) {
			Bravazo.log("CastActivity - getStreamPosition Error", t);
		}
		return 0;
	}

	/**
	 * Binds the selector to the menu's route button; the item is hidden if cast setup did not run
	 * or the item has no action view.
	 */
	public void createCastButton(Menu menu) {
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_chromecast);
		if (mediaRouteMenuItem != null) {
			if (mMediaRouteSelector != null) {
				MediaRouteButton mediaRouteButton = (MediaRouteButton) mediaRouteMenuItem.getActionView();
				if (mediaRouteButton != null) {
					mediaRouteButton.setRouteSelector(mMediaRouteSelector);
				}
				else {
					mediaRouteMenuItem.setVisible(false);
				}
			}
			else {
				mediaRouteMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Shows the cast item only when at least one known route supports the receiver category.
	 */
	void prepareCastButton(Menu menu) {
		boolean found = false;
		if (mMediaRouter != null) {
			List<RouteInfo> routes = mMediaRouter.getRoutes();
			if (routes != null) {
				for (RouteInfo route : routes) {
					if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
						found = true;
						break;
					}
				}
			}
		}
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_chromecast);
		if (mediaRouteMenuItem != null) {
			mediaRouteMenuItem.setVisible(found);
		}

	}

	/**
	 * True only with a selected device and a connected client; a client that is still connecting
	 * does not count.
	 */
	public static boolean isCasting() {
		return (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected());
	}

	/**
	 * Returns the URL unchanged; hls is not consulted.
	 */
	private static final String fixCastUrl(String url, boolean hls) {
		return url;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While casting, the volume keys adjust the receiver instead of the phone; other keys and
		// failures fall through to the default handling.
		if (isCasting()) {
			try {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// Steps of 0.05 are clamped to the 0 to 1 range, e.g. 0.98 + 0.05 = 1.03
					// becomes 1.0.
					double volume = Cast.CastApi.getVolume(mApiClient) + 0.05;
					if (volume > 1.0) {
						volume = 1.0;
					}
					Cast.CastApi.setVolume(mApiClient, volume);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					double volume = Cast.CastApi.getVolume(mApiClient) - 0.05;
					if (volume < 0) {
						volume = 0;
					}
					Cast.CastApi.setVolume(mApiClient, volume);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
					Cast.CastApi.setVolume(mApiClient, 0);
					return true;
				}
			}
			catch (Throwable t) {
				Bravazo.log("CastActivity - Problem setting volume", t);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Local view of the receiver's player state, updated from status callbacks.
	 */
	public static enum PlaybackState {
		PLAYING, PAUSED, BUFFERING, IDLE
	}

	/**
	 * Percent-encodes a fixed set of characters and returns null for null; '%' itself is left
	 * alone, so existing escapes survive.
	 */
	public static String cleanURL(String photo) {
		if (photo == null)
			return photo;
		photo = photo.replace("^", "%5E");
		photo = photo.replace("\\", "%5C");
		photo = photo.replace(",", "%2C");
		photo = photo.replace("|", "%7C");
		photo = photo.replace("`", "%60");
		photo = photo.replace("<", "%3C");
		photo = photo.replace(">", "%3E");
		return photo;
	}

	/**
	 * Serves files from the app's storage directory, with '/imported/' replaced by '/', bound to
	 * the Wi-Fi address on a fixed port. Any running server is stopped first, and start failures
	 * are only logged. mActiveActivity must be set.
	 */
	public static void startWebServer() {
		String ip = getIPAddress(mActiveActivity, true);
		int port = 25458;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActiveActivity);
		String base = SDKHelper.getDataDirectoryProperty(mActiveActivity);

		File file = new File(base + SDKHelper.getStorageLocation(mActiveActivity, true).replace("/imported/", "/"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("host", ip);
		params.put("port", String.valueOf(port));
		params.put("quiet", String.valueOf(true));
		params.put("home", file.getAbsolutePath());

		List<File> roots = new ArrayList<File>();
		roots.add(file);

		if (mSimpleWebServer != null)
			stopWebServer();

		mSimpleWebServer = new SimpleWebServer(ip, port, roots, true);
		try {
			mSimpleWebServer.start();
			Bravazo.log("CastActivity - server started on " + ip);
		}
		catch (Throwable t) {
			Bravazo.log("CastActivity - Couldn't start server", t);
		}
	}

	public static void stopWebServer() {
		if (mSimpleWebServer != null) {
			Bravazo.log("CastActivity - stopping server...");
			mSimpleWebServer.stop();
			mSimpleWebServer = null;
		}
	}

	public String getURL(SnapAlbum album, SnapImage photo) {
		if (mSimpleWebServer != null) {
			int port = mSimpleWebServer.getListeningPort();
			String ip = getIPAddress(this, true);
			String preference = photo.getFileName("image");
			String url = "http://" + ip + ":" + port + (photo.isImported() ? "/imported/." : "/files/.") + Uri.encode((String) album.get("id")) + "/." + Uri.encode((String) photo.get("id")) + "/" + Uri.encode(PhotoUtils.conformFilename(preference, photo.m_data, false));
			return url;
		}
		return null;
	}

	/**
	 * Same layout as getURL, using the stored thumbnail file name.
	 */
	public String getThumbUrl(SnapAlbum album, SnapImage photo) {
		if (mSimpleWebServer != null) {
			int port = mSimpleWebServer.getListeningPort();
			String ip = getIPAddress(this, true);
			String thumbFile = photo.getFileName("thumbnail");
			String thumb = "http://" + ip + ":" + port + (photo.isImported() ? "/imported/." : "/files/.") + Uri.encode((String) album.get("id")) + "/" + "." + Uri.encode((String) photo.get("id")) + "/" + Uri.encode(thumbFile);
			return thumb;
		}
		return null;
	}

	/**
	 * Applies only to items of type 'video' while the server runs. Imported videos map to their
	 * conformed name plus '.mp4' under /imported/, and local videos are shared with the server and
	 * addressed by their encoded uri at the root. Every other case returns videoURL unchanged.
	 */
	public String getVideoURL(SnapAlbum album, SnapImage photo, String videoURL) {
		Object type = photo.get("type");
		if ("video".equals(type) && mSimpleWebServer != null) {
			int port = mSimpleWebServer.getListeningPort();
			String ip = getIPAddress(this, true);
			String id = (String) photo.get("id");
			if (PhotoUtils.getType(photo.m_data) == PhotoUtils.TYPE_IMPORTED) {
				String albumID = "." + Uri.encode((String) album.get("id")) + "/";
				String preference = photo.getFileName("image");
				String filename = PhotoUtils.conformFilename(preference, photo.m_data, false);
				filename += ".mp4";
				String video = "http://" + ip + ":" + port + "/imported/" + albumID + "/." + Uri.encode((String) photo.get("id")) + "/" + filename;
				Bravazo.log("Dana - video url: " + video);
				return video;
			}
			else if (PhotoUtils.isLocal(photo.m_data)) {
				mSimpleWebServer.share(PhotoUtils.uri(photo.m_data));
				String videoFile = Uri.encode(PhotoUtils.uri(photo.m_data));
				String video = "http://" + ip + ":" + port + "/" + videoFile;
				return video;
			}
		}
		return videoURL;
	}

	/**
	 * Returns the Wi-Fi address as a dotted string, or null on any failure; useIPv4 is not
	 * consulted.
	 */
	public static String getIPAddress(Context context, boolean useIPv4) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// Convert little-endian to big-endian if needed
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				// The int holds the first octet in its lowest byte, so reversing the bytes puts it
				// first before toByteArray yields the address bytes.
				ipAddress = Integer.reverseBytes(ipAddress);
			}

			byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

			return InetAddress.getByAddress(ipByteArray).getHostAddress();
		}
		catch (Throwable t) {
			Bravazo.log("Unable to get host address", t);
		}
		return null;
	}

	public void updateScrollIndexLayout(String value) {
		// The current layout must contain a sort_title view; its text is set in bold.
		TextView titleView = (TextView) findViewById(R.id.sort_title);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setText(value);
	}

}
