/*
 * Plays a single video full screen with a media3 ExoPlayer, either as a standalone viewer or as
 * one step of a gallery slideshow. The static startActivity passes the URL, slideshow flag, mute
 * flag and image through the intent. onCreate chooses a SurfaceView or TextureView layout and
 * builds the controls and a spinner, then calls postCreate, waiting for the surface when a
 * SurfaceView is used. postCreate calls initVideo, which gets a preloaded or newly built media
 * source, attaches the player listener, audio focus, resume prompt and slideshow watchdogs, and
 * prepares the player. Normal completion, errors and watchdog timeouts all lead to onVideoComplete
 * and then postComplete, which releases the player and finishes. Static fields share state with
 * the launching gallery activity and other tasks, and the lifecycle callbacks release and rebuild
 * the player at onStop/onStart from API N, or at onPause/onResume below it.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ErrorMessageProvider;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.RepeatModeUtil;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.preload.PreloadMediaSource;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.picfolio.adapters.GalleryListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.CommonGetImageAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.EmptyAudioFocusChangeListener;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SwipeDismissTouchListener;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.functions.Function0;

/**
 * Fields marked static are shared with GalleryActivity and PlayVideoTask, so they outlive any one
 * instance; instance fields hold the player, its view and the timers that must be stopped when the
 * activity ends.
 */
public class VideoActivity extends SnapCompatLockActivity {
	/**
	 * Bundle keys for the saved playback window and position; initVideo reads them back to seek
	 * after the player is rebuilt.
	 */
	private static final String PROPERTY_VIDEO_WINDOW = "window.index";
	private static final String PROPERTY_VIDEO_POSITION = "position";
	/**
	 * Used both as the intent extra for the video URL and as the saved-state key that
	 * resumeExoPlayer reads to rebuild the player.
	 */
	private static final String PROPERTY_URL = "url";
	/**
	 * Intent extra that switches on slideshow behaviour: no resume prompt, watchdog timers,
	 * overlay widgets and progressing the gallery when playback ends.
	 */
	private static final String PROPERTY_SLIDESHOW = "slideshow";

	/**
	 * Incremented on every onCreate in the process and never reset; reported to Crashlytics and
	 * included in the init log line.
	 */
	static public long mCount = 0;
	private String mUrl;
	private ExoPlayer mExoPlayer = null;
	private PlayerView mExoPlayerView;
	private ProgressBar mProgress;
	private boolean mPauseMusic = true;
	private MediaSource mExoMediaSource = null;

	/**
	 * Set by startActivity when the caller is a GalleryActivity and cleared by onBackPressed and
	 * postComplete; every use null-checks it because it can be cleared while callbacks are still
	 * pending.
	 */
	public static GalleryActivity sGalleryActivity = null;
	private FrameLayout mLayout;
	private ImageButton mMuteButton = null;
	/**
	 * True from startActivity until the video completes, errors or the user goes back.
	 */
	public static boolean mShowingVideo = false;
	public static boolean mBackPressed = false;
	/**
	 * Listener attached in initVideo; kept so releaseExoPlayer can remove it before the pooled
	 * player is released.
	 */
	private Player.Listener mListener = null;
	Handler mSlideshowHandler = null;
	Handler mPreloadHandler = null;
	/**
	 * Stays true until the listener sees the first rendered frame; the slideshow watchdog treats a
	 * still-true value at its first check as a failed start.
	 */
	public boolean mFirstRender = true;
	/**
	 * Holds either the bundle given to onCreate or the latest one filled in onSaveInstanceState;
	 * resumeExoPlayer rebuilds the player only when this is non-null, so a fresh launch relies on
	 * postCreate instead.
	 */
	private Bundle mSavedInstanceState = null;
	TimerTask mRepeatTimer = null;
	OverlayHelper mOverlayHelper = null;
	public long mOnCreateTime = 0;
	/**
	 * Typed as Object and checked with instanceof before the cast, so on API P and above it holds
	 * the AudioFocusRequest that releaseExoPlayer later abandons.
	 */
	public Object mAudioRequest = null;
	/**
	 * Set in initVideo to whether a preload for this image was still in progress when its
	 * preloaded source was taken; releaseExoPlayer and onBackPressed use it to restore the
	 * gallery's current-video button.
	 */
	public boolean mPreloadReady = false;
	public boolean mUsingSurfaceView = false;
	/**
	 * Last position sampled by the slideshow stall watchdog; reset to -1 whenever playback stops
	 * so a later sample is never compared against a stale value.
	 */
	public static long mLastCheckedPosition = -1;
	public EmptyAudioFocusChangeListener mAudioFocusListener = null;
	TimerTask mHideControlsTimer = null;
	/**
	 * Remember whether the previous handled key was a right or left seek, so a repeated press
	 * seeks again even while the controller is fully shown.
	 */
	public boolean mConsecutiveRight = false;
	public boolean mConsecutiveLeft = false;
	private String mId;
	private SnapImage mImage;
	/**
	 * Records the gallery, marks a video as showing and launches this activity without animation.
	 * image must be non-null because its id is read here; a null activity does nothing.
	 */
	public static void startActivity(Activity activity, String url, boolean slideshow, boolean mute, SnapImage image) {
		if (activity != null) {
			mBackPressed = false;
			mShowingVideo = true;
			if (activity instanceof GalleryActivity) {
				sGalleryActivity = (GalleryActivity) activity;
			}
			Intent intent = new Intent();
			intent.setClass(activity, VideoActivity.class);
			intent.putExtra(PROPERTY_URL, url);
			intent.putExtra(PROPERTY_SLIDESHOW, slideshow);
			intent.putExtra("mute", mute);
			intent.putExtra("id", (String)image.get("id"));
			intent.putExtra("image", image);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// no transition animation
			activity.overridePendingTransition(0, 0);
			activity.startActivity(intent);
		}
	}

	/**
	 * Below API N the player is released here because onStop does not release it on those
	 * versions. Background music is paused only while mPauseMusic is true; completion and back
	 * navigation clear it so leaving the video does not pause the gallery's music.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mExoPlayer != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			releaseExoPlayer();
		}

		if (mPauseMusic) {
			pauseBackgroundMusic();
		}
	}

	/**
	 * Rebuilds the player when it is missing, and always below API N because onPause released it;
	 * resumeExoPlayer only acts when a saved bundle exists.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mExoPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			resumeExoPlayer();
		}
		if (mPauseMusic) {
			playBackgroundMusic();
		}
	}

	/**
	 * Stores position and window so a rebuilt player can seek back, and keeps the same bundle in
	 * mSavedInstanceState so a following onStart or onResume can rebuild from it.
	 */
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mExoPlayer != null) {
			// The millisecond position is stored as an int, which truncates it to int range.
			outState.putInt(PROPERTY_VIDEO_POSITION, (int) mExoPlayer.getCurrentPosition());
			outState.putInt(PROPERTY_VIDEO_WINDOW, mExoPlayer.getCurrentWindowIndex());
		}
		outState.putString(PROPERTY_URL, mUrl);
		mSavedInstanceState = outState;
	}

	/**
	 * From API N the player lives between onStart and onStop; resumeExoPlayer is a no-op on first
	 * start because no bundle is saved yet.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			resumeExoPlayer();
		}
	}

	@Override
	protected void onStop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			releaseExoPlayer();
		}
		super.onStop();
	}

	/**
	 * Order matters: the listener is removed first so the player's own release triggers no
	 * callbacks here, then the view is detached and the fields nulled so later calls skip the
	 * player. Everything is wrapped so a failure during release is only logged.
	 */
	private void releaseExoPlayer() {
		try {
			// A preloaded non-slideshow video hid the gallery's current-video button in
			// postCreate, so it is shown again here.
			if (sGalleryActivity != null && mPreloadReady) {
				if (getIntent() != null && !getIntent().getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
					sGalleryActivity.showCurrentVideoButton(true);
				}
			}
			if (mExoPlayer != null) {
				mExoPlayer.removeListener(mListener);
				ExoUtils.releaseExoPlayer(this, mExoPlayer);
				try {
					mExoPlayerView.setPlayer(null);
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				mListener = null;
				mExoPlayer = null;

				// Focus is abandoned only when slideshow music is off; with music on, initVideo
				// never requested focus for slideshows, so there is nothing of this activity's to
				// abandon.
				if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("slideshowMusic", false)) {
					AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mAudioRequest instanceof AudioFocusRequest) {
						// Abandoning is posted 1200 ms later on the calling thread's looper, and
						// the AudioFocusRequest path is chosen on API P and above only when
						// initVideo stored one.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								audioManager.abandonAudioFocusRequest((AudioFocusRequest)mAudioRequest);
							}
						}, 1200);
					} else if (mAudioFocusListener != null) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								audioManager.abandonAudioFocus(mAudioFocusListener);
							}
						}, 1200);
					}
				}

			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	/**
	 * Uses the URL saved in the bundle, not the intent, and initVideo reuses any existing player
	 * and seeks to the saved position before preparing again.
	 */
	private void resumeExoPlayer() {
		if (mSavedInstanceState != null) {
			String url = mSavedInstanceState.getString(PROPERTY_URL);
			if (url != null) {
				initVideo(url);

				mExoPlayerView.onResume();
			}
		}
	}

	/**
	 * Stops a pending controller-hide task and clears it so a second call does nothing.
	 */
	public void cancelHide() {
		if (mHideControlsTimer != null) {
			mHideControlsTimer.cancel();
			mHideControlsTimer = null;
		}
	}
	/**
	 * Stops the timer that ends looping in repeat mode; called from onDestroy so it cannot touch a
	 * released player.
	 */
	public void cancelRepeat() {
		if (mRepeatTimer != null) {
			mRepeatTimer.cancel();
			mRepeatTimer = null;
		}
	}

	@OptIn(markerClass = UnstableApi.class) @Override
	public void onCreate(Bundle savedInstanceState) {
		// Start time for the time-to-first-frame value logged in onRenderedFirstFrame.
		mOnCreateTime = System.currentTimeMillis();
		mSavedInstanceState = savedInstanceState;

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
		// Must run before setContentView, which happens further down.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		mCount++;
		FirebaseCrashlytics.getInstance().setCustomKey("v_count", mCount);


		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Intent intent = getIntent();
			if (intent == null || !intent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
				getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			}
		}
		if (sGalleryActivity != null && sGalleryActivity.mEdgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mImage = (SnapImage)getIntent().getSerializableExtra("image");
		boolean surfaceView = true;
		// The SurfaceView is used on non-TV devices; on TVs only when the remote flag is on and
		// the API level is outside N through N_MR1. For example a TV on API 25 with the flag on
		// gets a TextureView. The two preferences then override this, and any rotation other than
		// "0" forces a TextureView because the view is rotated with setRotation below.
		surfaceView = !SDKHelper.isTV(this) || (RemoteConfig.bool("accelerate_tvs") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1));

		if (sharedPref.getBoolean("force_surfaceview", false)) {
			surfaceView = true;
		} else if (sharedPref.getBoolean("force_textureview", false)) {
			surfaceView = false;
		}
		if(!sharedPref.getString("rotatetv", "0").equals("0")) {
			Bravazo.log("Rotation, so changing to textureview");
			surfaceView = false;
		}

		Bravazo.log("Using surfaceview: " + surfaceView);

		if (surfaceView) {
			mUsingSurfaceView = true;
			// A transparent window format is set only for the SurfaceView layout.
			getWindow().setFormat(PixelFormat.TRANSPARENT);
			setContentView(R.layout.video);
		} else {
			setContentView(R.layout.video_textureview);
		}
		setTitle("");

		findViewById(R.id.actionbar).setBackground(new ColorDrawable(getResources().getColor(R.color.transparent_background)));
		SDKHelper.homeUp(this);

		if (SDKHelper.isTV(this)) {
			findViewById(R.id.actionbar).setVisibility(View.GONE);
			findViewById(R.id.actionbarLayout).setVisibility(View.GONE);
		}
		findViewById(R.id.content);
		int calibrate = sharedPref.getInt("calibrate", 0);
		// The calibrate preference is applied as equal padding on all four sides of the overlay
		// layout; 0 leaves it flush.
		findViewById(com.bravazo.photos2.R.id.overlayLayout).setPadding(calibrate, calibrate, calibrate, calibrate);

		mUrl = getIntent().getStringExtra(PROPERTY_URL);
		mId = getIntent().getStringExtra("id");

		mLayout = findViewById(R.id.content);

		mExoPlayerView = (PlayerView) findViewById(R.id.playerView);
		// The controller hides after 1500 ms without interaction.
		mExoPlayerView.setControllerShowTimeoutMs(1500);
		final Handler handler = new Handler();
		// Showing the controller hides the slideshow overlay and brings the system bars back;
		// hiding it restores the overlay and hides the bars. Any pending hide task is cancelled
		// first either way.
		mExoPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
			@Override
			public void onVisibilityChange(int visibility) {
				cancelHide();
				if (visibility == View.VISIBLE) {
					if (mOverlayHelper != null) {
						mOverlayHelper.hideOverlay();
					}
					if (!mExoPlayerView.isControllerFullyVisible()) {
						lightsOn();
					}
				} else {
					if (mOverlayHelper != null) {
						mOverlayHelper.showOverlay();
					}
					lightsOut();
				}
			}
		});
		mExoPlayerView.setErrorMessageProvider(new ExoErrorMessageProvider());
		mExoPlayerView.requestFocus();

		// The screen is kept on except in a slideshow whose slideshowScreenOn preference is off.
		if (getIntent() != null && getIntent().getBooleanExtra(PROPERTY_SLIDESHOW, false) && !sharedPref.getBoolean("slideshowScreenOn", true)) {
			mExoPlayerView.setKeepScreenOn(false);
		} else {
			mExoPlayerView.setKeepScreenOn(true);
		}
		mExoPlayerView.setShowNextButton(false);
		mExoPlayerView.setShowPreviousButton(false);
		mExoPlayerView.setShowSubtitleButton(true);
		mExoPlayerView.setControllerAutoShow(false);
		// The mute button is inserted at index 1 of the container that holds the controller's
		// overflow button, and its icon starts from the intent's mute flag.
		ViewGroup parent = (ViewGroup) mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_overflow_show).getParent();
		mMuteButton = new ImageButton(this);
		if (getIntent().getBooleanExtra("mute", false)) {
			mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_muted));
		} else {
			mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmuted));
		}
		mMuteButton.setBackground(getResources().getDrawable(com.bravazo.photos2.R.drawable.focused_gray));
		mMuteButton.setPadding(SDKHelper.scaleToDPI(this, 12), 0, SDKHelper.scaleToDPI(this, 12), 0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mMuteButton.setLayoutParams(params);
		mMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A volume below 0.1 counts as muted; a click toggles between volume 1 and 0 and
				// swaps the icon to match. Nothing happens without a player.
				if (mExoPlayer != null && mExoPlayer.getVolume() < .1) {
					if (mExoPlayer != null) {
						mExoPlayer.setVolume(1);
						mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmuted));
					}
				} else {
					if (mExoPlayer != null) {
						mExoPlayer.setVolume(0);
						mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_muted));
					}
				}
			}
		});
		parent.addView(mMuteButton, 1);

		mExoPlayerView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL);


		String rotate = sharedPref.getString("rotatetv", "0");
		// Rotation applies only to business, trial or limited-business users. Width and height are
		// swapped before rotating so the turned view fills the screen: on a 1920x1080 display the
		// view is laid out 1080 wide by 1920 tall, and after a 90 degree turn it covers 1920x1080.
		if (rotate.equals("90") && (IAP.isBusiness(this) || IAP.isTrial(this) || IAP.isLimitedBusiness(this))) {
			WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);

			DisplayMetrics dm = new DisplayMetrics();
			window.getDefaultDisplay().getMetrics(dm);
			mExoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(dm.heightPixels, dm.widthPixels, Gravity.CENTER));
			mExoPlayerView.setRotation(90);
		} else if (rotate.equals("270") && (IAP.isBusiness(this) || IAP.isTrial(this) || IAP.isLimitedBusiness(this))) {
			WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			window.getDefaultDisplay().getMetrics(dm);
			mExoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(dm.heightPixels, dm.widthPixels, Gravity.CENTER));
			mExoPlayerView.setRotation(270);
		}

		mProgress = new ProgressBar(this);
		// Circular spinner in the accent colour, 50 dp square and centred, brought in front of the
		// player so it shows during buffering.
		mProgress.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this)
				.color(getResources().getColor(R.color.accent))
				.sweepSpeed(1.0f)
				.strokeWidth(SDKHelper.scaleToDPI(this, 4))
				.style(CircularProgressDrawable.STYLE_ROUNDED)
				.build());

		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(this, 50), SDKHelper.scaleToDPI(this, 50));
		params1.gravity = Gravity.CENTER;
		mProgress.setLayoutParams(params1);
		mLayout.addView(mProgress);

		mProgress.bringToFront();

		this.lightsOut();
		// With a SurfaceView, postCreate waits for surfaceCreated and runs each time the surface
		// is created; the surface is kept off screen and not drawn until the listener moves it
		// back on the first frame. Otherwise postCreate runs immediately.
		if (mUsingSurfaceView) {
			View videoSurface = mExoPlayerView.getVideoSurfaceView();
			if (videoSurface instanceof SurfaceView) {
				SurfaceView surfaceView1 = (SurfaceView)videoSurface;
				// keep the surface off screen until the first frame is rendered
				videoSurface.setTranslationY(8000);
				videoSurface.setWillNotDraw(true);
				surfaceView1.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(@NonNull SurfaceHolder holder) {
						postCreate();
					}

					@Override
					public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
					}

					@Override
					public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
					}
				});
			} else {
				postCreate();
			}
		} else {
			postCreate();
		}
	}

	/**
	 * Calls initVideo first, then sets up the display mode. In a slideshow the layout is pushed
	 * off screen until the first frame arrives, and the overlay widgets are started when
	 * videoWidgets is on. A preloaded standalone video hides the gallery's button and pushes the
	 * layout off screen as well.
	 */
	@OptIn(markerClass = UnstableApi.class)
	public void postCreate() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		initVideo(mUrl);

		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
			mLayout.setTranslationY(8000);
			if (sharedPref.getBoolean("videoWidgets", true)) {
				mOverlayHelper = new OverlayHelper(this, new OverlayHelper.Callback() {
					@Override
					public boolean isSlideshow() {
						// The overlay is told it is always a running, unpaused slideshow while a
						// video plays.
						return true;
					}

					@Override
					public boolean isSlideshowPaused() {
						return false;
					}

					@Override
					public void loadSlideshowCaption(boolean init) {
						try {
							// Caption filling is delegated to the gallery; any failure there is
							// only logged so the overlay keeps running.
							GalleryActivity.fillSlideshowCaption(VideoActivity.this, sGalleryActivity, init);
						} catch (Throwable t) {
							Bravazo.log("", t);
						}
					}

					@Override
					public boolean reuseCurrent() {
						if (sGalleryActivity == null) {
							return false;
						}
						TextView curIcon = VideoActivity.this.findViewById(com.bravazo.photos2.R.id.currentIcon);
						TextView curTemp = VideoActivity.this.findViewById(com.bravazo.photos2.R.id.currentTemp);

						TextView curGalleryIcon = sGalleryActivity.findViewById(com.bravazo.photos2.R.id.currentIcon);
						TextView curGalleryTemp = sGalleryActivity.findViewById(com.bravazo.photos2.R.id.currentTemp);

						if (curGalleryIcon != null && curGalleryTemp != null) {
							if (!curGalleryIcon.getText().equals("")) {
								curIcon.setText(curGalleryIcon.getText());
								curTemp.setText(curGalleryTemp.getText());
								return true;
							}
						}
						return false;
					}

					@Override
					public boolean reuseForecast() {
						if (sGalleryActivity == null) {
							return false;
						}
						try {
							View day1View = VideoActivity.this.findViewById(com.bravazo.photos2.R.id.day1);
							View day2View = VideoActivity.this.findViewById(com.bravazo.photos2.R.id.day2);
							View day3View = VideoActivity.this.findViewById(com.bravazo.photos2.R.id.day3);
							View day4View = VideoActivity.this.findViewById(com.bravazo.photos2.R.id.day4);

							TextView day1daytxt = (TextView) day1View.findViewById(com.bravazo.photos2.R.id.day);
							TextView day2daytxt = (TextView) day2View.findViewById(com.bravazo.photos2.R.id.day);
							TextView day3daytxt = (TextView) day3View.findViewById(com.bravazo.photos2.R.id.day);
							TextView day4daytxt = (TextView) day4View.findViewById(com.bravazo.photos2.R.id.day);

							TextView day1weathertxt = (TextView) day1View.findViewById(com.bravazo.photos2.R.id.weather);
							TextView day2weathertxt = (TextView) day2View.findViewById(com.bravazo.photos2.R.id.weather);
							TextView day3weathertxt = (TextView) day3View.findViewById(com.bravazo.photos2.R.id.weather);
							TextView day4weathertxt = (TextView) day4View.findViewById(com.bravazo.photos2.R.id.weather);

							TextView day1temp = (TextView) day1View.findViewById(com.bravazo.photos2.R.id.temp);
							TextView day2temp = (TextView) day2View.findViewById(com.bravazo.photos2.R.id.temp);
							TextView day3temp = (TextView) day3View.findViewById(com.bravazo.photos2.R.id.temp);
							TextView day4temp = (TextView) day4View.findViewById(com.bravazo.photos2.R.id.temp);

							// The same variables are reused to hold the gallery's day views; the
							// local TextViews have already been looked up.
							day1View = sGalleryActivity.findViewById(com.bravazo.photos2.R.id.day1);
							day2View = sGalleryActivity.findViewById(com.bravazo.photos2.R.id.day2);
							day3View = sGalleryActivity.findViewById(com.bravazo.photos2.R.id.day3);
							day4View = sGalleryActivity.findViewById(com.bravazo.photos2.R.id.day4);

							TextView day1galweathertxt = null;
							TextView day2galweathertxt = null;
							TextView day3galweathertxt = null;
							TextView day4galweathertxt = null;

							TextView day1galdaytxt = null;
							TextView day2galdaytxt = null;
							TextView day3galdaytxt = null;
							TextView day4galdaytxt = null;

							TextView day1galtemp = null;
							TextView day2galtemp = null;
							TextView day3galtemp = null;
							TextView day4galtemp = null;

							if (day1View != null) {
								day1galdaytxt = (TextView) day1View.findViewById(com.bravazo.photos2.R.id.day);
								day2galdaytxt = (TextView) day2View.findViewById(com.bravazo.photos2.R.id.day);
								day3galdaytxt = (TextView) day3View.findViewById(com.bravazo.photos2.R.id.day);
								day4galdaytxt = (TextView) day4View.findViewById(com.bravazo.photos2.R.id.day);

								day1galweathertxt = (TextView) day1View.findViewById(com.bravazo.photos2.R.id.weather);
								day2galweathertxt = (TextView) day2View.findViewById(com.bravazo.photos2.R.id.weather);
								day3galweathertxt = (TextView) day3View.findViewById(com.bravazo.photos2.R.id.weather);
								day4galweathertxt = (TextView) day4View.findViewById(com.bravazo.photos2.R.id.weather);

								day1galtemp = (TextView) day1View.findViewById(com.bravazo.photos2.R.id.temp);
								day2galtemp = (TextView) day2View.findViewById(com.bravazo.photos2.R.id.temp);
								day3galtemp = (TextView) day3View.findViewById(com.bravazo.photos2.R.id.temp);
								day4galtemp = (TextView) day4View.findViewById(com.bravazo.photos2.R.id.temp);
							}
							if (day1galweathertxt != null && day2galweathertxt != null && day3galweathertxt != null && day4galweathertxt != null && !day1galweathertxt.getText().equals("")) {
								day1weathertxt.setText(day1galweathertxt.getText());
								day2weathertxt.setText(day2galweathertxt.getText());
								day3weathertxt.setText(day3galweathertxt.getText());
								day4weathertxt.setText(day4galweathertxt.getText());

								day1temp.setText(day1galtemp.getText());
								day2temp.setText(day2galtemp.getText());
								day3temp.setText(day3galtemp.getText());
								day4temp.setText(day4galtemp.getText());

								day1daytxt.setText(day1galdaytxt.getText());
								day2daytxt.setText(day2galdaytxt.getText());
								day3daytxt.setText(day3galdaytxt.getText());
								day4daytxt.setText(day4galdaytxt.getText());

								return true;
							}
						} catch (Throwable t) {
							Bravazo.log("", t);
						}
						return false;
					}
				});
				mOverlayHelper.startSlideshowOverlays(false);
				mOverlayHelper.showOverlay();
			}
		} else if (mPreloadReady) {
			if (sGalleryActivity != null) {
				sGalleryActivity.showCurrentVideoButton(false);
			}
			mLayout.setTranslationY(8000);
		}
	}

	@OptIn(markerClass = UnstableApi.class)
	private void initVideo(String url) {
		// Updating mUrl keeps the saved state, the cache key and the error provider in step with
		// the URL actually played.
		mUrl = url;
		Bravazo.log("init exo player " + mCount + ": " + url);
		ExoUtils.directInitPool(this);
		if (mExoPlayer == null) {
			String id = (String) mImage.get("id");
			boolean preloadPending = ExoUtils.isPreloadHappening(id);
			mExoMediaSource = ExoUtils.getPreload(id);

			if (mExoMediaSource == null) {
				Bravazo.log("Not using preload");
				if (url.equals("network")) {
					DataSource.Factory factory = LoadSMBPhotos.exoSourceFactory(getApplicationContext(), mImage.m_data);
					mExoMediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
				} else if (url.startsWith("content:") || url.startsWith("file:")) {
					mExoMediaSource = ExoUtils.localMediaSource(this, url);
				} else {
					DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this.getApplicationContext(), null, new OkHttpDataSource.Factory(HttpUtils.client));
					if (GalleryListAdapter.useVideoCache(sGalleryActivity, mImage)) {
						String key = mImage.getVideoCacheKey(mUrl);
						Bravazo.log("Cache Key: " + key);
						mExoMediaSource = ExoUtils.cachedMediaSource(this, factory, url, key);
					} else {
						mExoMediaSource = ExoUtils.mediaSource(this, factory, url);
					}
				}
			} else {
				Bravazo.log("Alex - using preload for " + url);
				// A preloaded source is reused as is; mPreloadReady records whether that preload
				// was still pending.
				mPreloadReady = preloadPending;
			}
			// The player comes from the pool in ExoUtils and is marked current there;
			// releaseExoPlayer hands it back through ExoUtils.
			mExoPlayer = ExoUtils.nextExoPlayer();
			ExoUtils.makeCurrentExoPlayer(mExoPlayer);

			// One-element arrays let the anonymous listener below update the loop flag and the
			// loop count.
			final boolean[] repeating = new boolean[1];
			final int[] repeatCount = new int[1];
			repeating[0] = false;
			repeatCount[0] = 0;
			final Handler handler = new Handler();
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// With slideshowRepeatVideos on, the video loops until a timer fires after
			// slideshowInterval seconds and turns looping off, so the loop in progress ends and
			// STATE_ENDED completes it. For example "3" schedules 3000 ms. The timer thread posts
			// back to the main-thread handler before touching the player, and the preference must
			// parse as an integer.
			if (sharedPref.getBoolean("slideshowRepeatVideos", false)) {
				if (mExoPlayer != null) {
					mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
				}
				mRepeatTimer = new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mExoPlayer != null) {
									mExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
								}
							}
						});
					}
				};
				String interval = sharedPref.getString("slideshowInterval", "3");
				new Timer().schedule(mRepeatTimer, Integer.valueOf(interval) * 1000);
			} else {
				Intent intent = getIntent();
				// In a slideshow where the next item is the same video, it loops instead, and each
				// automatic wrap is counted in onPositionDiscontinuity.
				if (intent.getBooleanExtra(PROPERTY_SLIDESHOW, false) && sGalleryActivity != null) {
					if (sGalleryActivity.isNextSameVideo()) {
						if (mExoPlayer != null) {
							mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
							repeating[0] = true;
						}
					}
				}
			}
			mListener = new Player.Listener() {
				boolean mFirstPlay = true;

				@Override
				public void onRenderedFirstFrame() {
					// Runs its body only for the first frame. It reveals the parked surface,
					// captures a thumbnail for network sources on API N and above, sets or hides
					// the photo background, returns the layout on screen and logs the time since
					// onCreate.
					if (VideoActivity.this.mFirstRender) {
						if (mUsingSurfaceView) {
							View vsv = mExoPlayerView.getVideoSurfaceView();
							if (vsv instanceof SurfaceView) {
								vsv.setTranslationY(0);
							}
						}
						if (PhotoUtils.isNetwork(mImage.m_data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							VideoActivity.this.captureNetworkThumbnail();
						}

						if (sharedPref.getBoolean("videoUsePhotoBackground", false)) {
							if (sGalleryActivity != null) {
								Drawable drawable = sGalleryActivity.clonePhotoBackground();
								if (drawable != null) {
									ImageView backImage = (ImageView) mLayout.findViewById(R.id.video_background);
									backImage.setImageDrawable(drawable);
								}
							}
						} else {
							ImageView backImage = (ImageView) mLayout.findViewById(R.id.video_background);
							backImage.setVisibility(View.GONE);
						}
						mLayout.setTranslationY(0);
						mLayout.setBackgroundResource(R.color.black);
						mFirstRender = false;

						Bravazo.log("ttv: " + (System.currentTimeMillis() - mOnCreateTime));
					}
				}

				@Override
				public void onPositionDiscontinuity(int reason) {
					// Each automatic wrap while looping increments the count, and the tenth wrap
					// and any after it complete the video. A seek shows the spinner until playback
					// resumes and onIsPlayingChanged hides it.
					if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
						if (repeating[0]) {
							repeatCount[0]++;
							if (repeatCount[0] >= 10) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onVideoComplete();
									}
								});
							}
						}
					} else if (reason == Player.DISCONTINUITY_REASON_SEEK) {
						mProgress.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onIsPlayingChanged(boolean isPlaying) {
					// Stopping resets the watchdog's sample so a pause is not mistaken for a stall
					// once playback restarts.
					if (!isPlaying) {
						mLastCheckedPosition = -1;
					} else {
						mProgress.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPlaybackStateChanged(int playbackState) {
					// READY hides the spinner each time; only the first READY makes the view
					// visible, focuses it and hides the controller. ENDED disables the controller
					// and finishes through onVideoComplete.
					if (playbackState == Player.STATE_READY) {
						mProgress.setVisibility(View.GONE);
						if (mFirstPlay) {
							// URLs ending in this suffix are counted in analytics the first time
							// they become ready.
							if (mUrl != null && mUrl.endsWith("m22")) {
								Analytics.logEvent("using_fallback_url");
							}
							mExoPlayerView.setVisibility(View.VISIBLE);
							mExoPlayerView.requestFocus();
							hideMediaController();
							mFirstPlay = false;
						}
					} else if (playbackState == Player.STATE_ENDED) {
						mProgress.setVisibility(View.GONE);
						mExoPlayerView.setUseController(false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onVideoComplete();
							}
						});
					}
				}

				@Override
				public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
					// Only play or pause requested by the user is mirrored to the gallery's
					// background music; changes from focus loss or the end of the media are
					// ignored.
					if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
						if (playWhenReady) {
							playBackgroundMusic();
						} else {
							pauseBackgroundMusic();
						}
					}
				}

				@Override
				public void onPlayerError(PlaybackException error) {
					Bravazo.log("onPlayerError: " + error.getLocalizedMessage(), error);

					mLayout.setTranslationY(0);
					mLayout.setBackgroundResource(R.color.black);

					if (mSlideshowHandler != null) {
						mSlideshowHandler.removeCallbacksAndMessages(null);
					}
					mProgress.setVisibility(View.GONE);

				}
			};
			mExoPlayer.addListener(mListener);
			mExoPlayer.setPlayWhenReady(true);
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(C.USAGE_MEDIA)
					.setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
					.build();
			// A muted start disables the player's own focus handling and sets volume 0, so no
			// audio focus is taken.
			if (getIntent().getBooleanExtra("mute", false)) {
				mExoPlayer.setAudioAttributes(attributes, false);
				mExoPlayer.setVolume(0);
			} else {
				// let the player handle audio focus unless it was granted here
				boolean grantFocus = true;
				// A manual transient focus request is made only below API S when the remote flag
				// is on, and is skipped for slideshows with slideshow music. The result is
				// inverted into grantFocus, which is passed as the player's handleAudioFocus flag:
				// a granted request gives false, and a refused or skipped request leaves the
				// player to manage focus itself.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && RemoteConfig.bool("handle_audio_focus")) {
					boolean doAudioFocusCheck = true;
					Intent intent = getIntent();
					if (intent.getBooleanExtra(PROPERTY_SLIDESHOW, false) && sharedPref.getBoolean("slideshowMusic", false)) {
						doAudioFocusCheck = false;
					}
					int requestType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
					if (doAudioFocusCheck) {
						AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							mAudioRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
									.setAudioAttributes(new android.media.AudioAttributes.Builder().setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build())
									.setAcceptsDelayedFocusGain(false)
									.build();
							int audioFocusResult = audioManager.requestAudioFocus((AudioFocusRequest) mAudioRequest);
							grantFocus = audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
						} else {
							mAudioFocusListener = new EmptyAudioFocusChangeListener();
							int audioFocusResult = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, requestType);
							grantFocus = audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
						}
					}
				}
				mExoPlayer.setAudioAttributes(attributes, grantFocus);
				// Restores full volume when the player's volume is below 0.1, since a muted run
				// leaves its volume at 0.
				if (mExoPlayer.getVolume() < .1) {
					mExoPlayer.setVolume(1);
				}
			}

			if (!SDKHelper.isTV(this)) {
				// Swipe-to-dismiss acts like Back on non-TV devices; the remote flag is read on
				// each swipe, so it can be switched without rebuilding the listener.
				mExoPlayerView.setOnTouchListener(new SwipeDismissTouchListener(this, mExoPlayerView, new Function0<Void>() {
					@Override
					public Void invoke() {
						onBackPressed();
						return null;
					}
				}, new Function0<Boolean>() {
					@Override
					public Boolean invoke() {
						return RemoteConfig.bool("swipe_dismiss");
					}
				}));
			}

			// The view gets a wrapper whose prepare also calls initVideo, so when the view
			// triggers prepare the existing player reapplies the saved seek and prepares its
			// source again.
			mExoPlayerView.setPlayer(new ForwardingPlayer(mExoPlayer) {
				@Override
				public void prepare() {
					super.prepare();
					initVideo(url);
				}
			});
		}

		// A saved bundle seeks to its window and position when the position is positive. Otherwise
		// a standalone video offers to resume from the position stored by onBackPressed; the key
		// is removed before the prompt, so each saved position is offered once.
		if (mSavedInstanceState != null) {
			int savedPosition = mSavedInstanceState.getInt(PROPERTY_VIDEO_POSITION, 0);
			if (savedPosition > 0) {
				int resumeWindow = mSavedInstanceState.getInt(PROPERTY_VIDEO_WINDOW, 0);
				Bravazo.log("Exoplayer save instance seek: " + savedPosition);
				mExoPlayer.seekTo(resumeWindow, savedPosition);
			}
		} else {
			Intent intent = getIntent();
			if (!intent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
				final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (RemoteConfig.bool("video_resume") && sharedPref.getBoolean("resume_video", true)) {
					long resume = sharedPref.getLong(mId + ".resume", 0);
					if (resume > 0) {
						final long position = resume;
						final SharedPreferences.Editor edit = sharedPref.edit();
						edit.remove(mId + ".resume");
						edit.apply();
						final MaterialDialog dialog = new MaterialDialog.Builder(this)
								.content(com.bravazo.photos2.R.string.resume_video)
								.positiveText(R.string.dialog_yes)
								.positiveFocus(true)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										if (mExoPlayer != null) {
											Bravazo.log("Exoplayer seek to: " + position);
											mExoPlayer.seekTo(0, position);
										}
									}
								})
								.negativeText(R.string.dialog_no)
								.autoDismiss(true)
								.build();
						// The prompt sits at the bottom end corner, offset by the doubled standard
						// padding, and dismisses itself after 10000 ms if still open.
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						Window window = dialog.getWindow();
						WindowManager.LayoutParams wlp = window.getAttributes();
						wlp.gravity = Gravity.BOTTOM | Gravity.END;
						wlp.x = wlp.y = getResources().getDimensionPixelSize(R.dimen.padding_standard_doubled);
						window.setAttributes(wlp);
						dialog.show();

						android.os.Handler handler = new android.os.Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								} catch (Throwable t) {
								}
							}
						}, 10000);
					}
				}
			}
		}

		Intent intent = getIntent();
		// The spinner is hidden for slideshows and shown for standalone videos until the player
		// reports READY or playing.
		if (intent != null && intent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
			mProgress.setVisibility(View.GONE);
		} else {
			mProgress.setVisibility(View.VISIBLE);
		}
		// Prepares without resetting position or state, so any seekTo issued just above is kept.
		mExoPlayer.prepare(mExoMediaSource, false, false);
		hideMediaController();
		try {
			Intent viewIntent = getIntent();
			if (viewIntent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
				// When the next slideshow item is a different video, a poll every 1000 ms asks the
				// gallery to preload it once the remaining time drops to the remote threshold. For
				// example, with a 60000 ms duration, position 52000 and a threshold of 10000, the
				// remaining 8000 triggers the preload and the polling stops.
				if (sGalleryActivity != null && sGalleryActivity.isNextVideo() && !sGalleryActivity.isNextSameVideo()) {
					mPreloadHandler = new Handler();
					mPreloadHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								ExoPlayer player = mExoPlayer;
								if (player != null) {
									long position = player.getDuration() - player.getCurrentPosition();
									long min = (long) RemoteConfig.number("video_preload_video_remaining");
									if (position <= min) {
										if (sGalleryActivity != null) {
											sGalleryActivity.preloadNextVideo(true);
										}
									} else if (mPreloadHandler != null) {
										mPreloadHandler.postDelayed(this, 1000);
									}
								}
							} catch (Throwable t) {
								Bravazo.log("", t);
							}
						}
					}, 1000);
				}
				mSlideshowHandler = new Handler();
				// Watchdog that runs every video_first_render_timeout ms. If no frame has rendered
				// at the first check, the video is force-completed. Afterwards, while playing, an
				// unchanged position since the last check counts as a stall and also
				// force-completes; for example, with a 5000 ms timeout, readings of 12000 and then
				// 12000 end the video. While paused it simply reschedules.
				mSlideshowHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (mFirstRender) {
								Bravazo.log("Alex - Exiting video due to first render timeout");
								onVideoComplete(true);
							} else {
								Handler handler = mSlideshowHandler;
								ExoPlayer player = mExoPlayer;
								if (player != null) {
									if (player.isPlaying()) {
										long position = mExoPlayer.getCurrentPosition();
										if (position != mLastCheckedPosition) {
											mLastCheckedPosition = position;
											if (handler != null) {
												handler.postDelayed(this, (long) RemoteConfig.number("video_first_render_timeout"));
											}
										} else {
											Bravazo.log("Alex - Exiting video due to position timeout");
											onVideoComplete(true);
										}
									} else {
										if (handler != null) {
											handler.postDelayed(this, (long) RemoteConfig.number("video_first_render_timeout"));
										}
									}
								}
							}
						} catch (Throwable t) {
							Bravazo.log("", t);
						}
					}
				}, (long)RemoteConfig.number("video_first_render_timeout"));
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	/**
	 * Normal completion, which may capture the last frame first.
	 */
	public void onVideoComplete() {
		onVideoComplete(false);
	}

	/**
	 * Marks the video as finished for the shared static state. A forced completion skips the
	 * last-frame capture. Without the SurfaceView setting, on API N and above, the frame is copied
	 * into the screen ImageView; if the view is nevertheless a SurfaceView, postComplete waits 100
	 * ms for the asynchronous copy.
	 */
	public void onVideoComplete(boolean force) {
		mShowingVideo = false;
		PlayVideoTask.mActiveTask = null;
		if (!mUsingSurfaceView && !force && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			View videoSurface = mExoPlayerView.getVideoSurfaceView();
			captureAndShowBitmap(videoSurface, (ImageView) findViewById(R.id.screen));
			if (videoSurface instanceof SurfaceView) {
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						postComplete();
					}
				}, 100);
				return;
			}
		}
		postComplete();
	}
	/**
	 * In a slideshow it releases early when another video follows, dims the gallery on non-TV
	 * devices, drops the gallery reference and broadcasts a progress request. The rest is posted
	 * so it runs after the current callback: it hides the layout, clears mPauseMusic so onPause
	 * leaves the music alone, releases the player, runs the review hook for standalone videos and
	 * finishes without animation.
	 */
	public void postComplete() {
		boolean slideshow = false;
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
			slideshow = true;
		}
		if (slideshow) {
			if (sGalleryActivity != null) {
				if (sGalleryActivity != null && sGalleryActivity.isNextVideo()) {
					Bravazo.log("Alex - next is video, so releasing early");
					releaseExoPlayer();
				}
			}
			if (!SDKHelper.isTV(this)) {
				if (sGalleryActivity != null) {
					View galleryLayout = sGalleryActivity.findViewById(R.id.gallerylayout);
					if (galleryLayout != null) {
						sGalleryActivity.lightsOut(galleryLayout);
					}
				}
			}
			sGalleryActivity = null;
			progressSlideshow();
		}
		final boolean isSlideshow = slideshow;
		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mLayout.setBackgroundResource(R.drawable.transparent_background);
				mLayout.setTranslationY(8000);
				mPauseMusic = false;
				cancelHide();
				releaseExoPlayer();
				if (!isSlideshow) {
					sGalleryActivity = null;
					ReviewUtils.afterVideo(VideoActivity.this, SDKHelper.isTV(VideoActivity.this));
				}
				// no transition animation
				overridePendingTransition(0, 0);
				finish();
			}
		}, 0);
	}

	@Override
	public void onBackPressed() {
		if (mExoPlayer != null) {
			Bravazo.log("Alex - on back pressed: playing: " + mExoPlayer.isPlaying() + " current state: " + mExoPlayer.getPlaybackState() + " position: " + mExoPlayer.getCurrentPosition());
		}
		Intent intent = getIntent();
		if (!intent.getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (RemoteConfig.bool("video_resume") && sharedPref.getBoolean("resume_video", true)) {
				if (mExoPlayer != null) {
					long position = mExoPlayer.getCurrentPosition();
					long duration = mExoPlayer.getDuration();
					if (position > 0 && duration > 0 && duration >= (long) RemoteConfig.number("video_resume_min_duration") && position >= (long) RemoteConfig.number("video_resume_min_duration") && position < duration && position < (duration * .94)) {
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putLong(mId + ".resume", position);
						edit.apply();
					}
				}
			}
		}
			if (!SDKHelper.isTV(this)) {
				if (sGalleryActivity != null && !sGalleryActivity.m_overlayDisplayed) {
					sGalleryActivity.onSingleTapUp();
				}
			}

		// Same restore of the gallery's current-video button as in releaseExoPlayer, because the
		// statics are cleared right after.
		if (sGalleryActivity != null && mPreloadReady) {
			if (getIntent() != null && !getIntent().getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
				sGalleryActivity.showCurrentVideoButton(true);
			}
		}
		mPauseMusic = false;
		mBackPressed = true;
		mShowingVideo = false;
		sGalleryActivity = null;
		PlayVideoTask.mActiveTask = null;
		super.onBackPressed();
	}

	/**
	 * Normally asks the gallery to play its music. When slideshowMusicPause is on and the video is
	 * not muted, it pauses the music instead.
	 */
	public void playBackgroundMusic() {
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("slideshowMusicPause", false) && !getIntent().getBooleanExtra("mute", false)) {
			pauseBackgroundMusic();
		} else {
			Intent i = new Intent();
			i.setAction("com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC");
			i.putExtra("play", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
	}

	/**
	 * Local broadcast to the gallery; the play extra false means pause.
	 */
	public void pauseBackgroundMusic() {
		Intent i = new Intent();
		i.setAction("com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC");
		i.putExtra("play", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Local broadcast that asks the gallery to move to its next slideshow item.
	 */
	public void progressSlideshow() {
		Intent i = new Intent();
		i.setAction("com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Cancels both timers and all handler callbacks before releasing the player, so no posted task
	 * reaches a released player. A preloaded source is released here as well, because
	 * releaseExoPlayer does not touch the source.
	 */
	@Override
	public void onDestroy() {
		try {
			cancelHide();
			cancelRepeat();
			if (mOverlayHelper != null && mOverlayHelper.mSlideshowHandler != null) {
				mOverlayHelper.mSlideshowHandler.removeCallbacksAndMessages(null);
				mOverlayHelper.mSlideshowHandler = null;
				mOverlayHelper = null;
			}
			if (mSlideshowHandler != null) {
				mSlideshowHandler.removeCallbacksAndMessages(null);
			}
			if (mPreloadHandler != null) {
				mPreloadHandler.removeCallbacksAndMessages(null);
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		if (mExoPlayer != null) {
			releaseExoPlayer();
		}

		if (mExoMediaSource instanceof PreloadMediaSource) {
			((PreloadMediaSource)mExoMediaSource).releasePreloadMediaSource();
			mExoMediaSource = null;
		}
		super.onDestroy();
	}

	/**
	 * Both controller helpers do nothing before the view exists.
	 */
	@OptIn(markerClass = UnstableApi.class)public void showMediaController() {
		if (mExoPlayerView != null) {
			mExoPlayerView.showController();
		}
	}

	@OptIn(markerClass = UnstableApi.class)
	private void hideMediaController() {
		if (mExoPlayerView != null) {
			mExoPlayerView.hideController();
		}
	}

	/**
	 * Hides the system bars. For edge-to-edge galleries it also lays the window out behind them,
	 * and lightsOn undoes this.
	 */
	private void lightsOut() {
		SDKHelper.lightsOut(this, mLayout);
		if (sGalleryActivity != null && sGalleryActivity.mEdgeToEdge) {
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
	}

	private void lightsOn() {
		SDKHelper.lightsOn(this, mLayout);
		if (sGalleryActivity != null && sGalleryActivity.mEdgeToEdge) {
			WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
		}
	}

	@OptIn(markerClass = UnstableApi.class) @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mExoPlayerView != null && mExoPlayer != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (!mExoPlayerView.isControllerFullyVisible() ||
								mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_controls_background).getVisibility() == View.GONE ||
								(mConsecutiveRight && mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_play_pause).hasFocus())
						) {
							Bravazo.log("Exoplayer seek forward");
							showMediaController();
							mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_play_pause).requestFocus();
							mExoPlayer.seekForward();
							mConsecutiveRight = true;
							mConsecutiveLeft = false;
							return true;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (!mExoPlayerView.isControllerFullyVisible() ||
								mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_controls_background).getVisibility() == View.GONE ||
								(mConsecutiveLeft && mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_play_pause).hasFocus())
						) {
							Bravazo.log("Exoplayer seek back");
							showMediaController();
							mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_play_pause).requestFocus();
							mExoPlayer.seekBack();
							mConsecutiveRight = false;
							mConsecutiveLeft = true;
							return true;
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						Bravazo.log("Exoplayer seek rw");
						break;
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						Bravazo.log("Exoplayer seek ff");
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
						if (!mExoPlayerView.isControllerFullyVisible()) {
							if (mExoPlayer.isPlaying()) {
								mExoPlayer.pause();
								mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_play_pause).requestFocus();
								return true;
							} else if (!mExoPlayer.isPlaying()) {
								mExoPlayer.play();
								mExoPlayerView.findViewById(com.bravazo.photos2.R.id.exo_play_pause).requestFocus();
								return true;
							}
						}
						break;
					default:
						break;
				}
				// Reached by every key down that was not consumed above, so any other key breaks a
				// run of repeated seeks.
				mConsecutiveRight = false;
				mConsecutiveLeft = false;
			}

			if (mExoPlayerView.dispatchKeyEvent(event)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@OptIn(markerClass = UnstableApi.class) @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mExoPlayer != null) {
			boolean muted = mExoPlayer.getVolume() < .1;
			if ((muted && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE))) {
				mExoPlayer.setVolume(1);
				mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmuted));
			} else if (!muted && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
				mExoPlayer.setVolume(0);
				mMuteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_muted));
			}
			mExoPlayerView.dispatchKeyEvent(event);
			showMediaController();
		}
		return super.onKeyDown(keyCode, event);
	}
	@RequiresApi(api = Build.VERSION_CODES.N)
	public void captureNetworkThumbnail() {
		try {
			if (PhotoUtils.conformFilename("", mImage.m_data, false).isEmpty()) {
				Bravazo.log("Unable to conform name");
				return;
			}
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoActivity.this);
			String downloadDir = SDKHelper.getDataDirectoryProperty(VideoActivity.this);
			// The storage check applies only when the default data directory is in use.
			if (downloadDir.equals(SDKHelper.getDefaultDataDirectory(VideoActivity.this))) {
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					return;
				}
			}
			final String apikey = "";
			if (sGalleryActivity == null || sGalleryActivity.getAlbum() == null) {
				return;
			}
			String albumid = (String)sGalleryActivity.getAlbum().get("id");
			String filename = PhotoUtils.conformFilename(apikey, mImage.m_data, false);
			final File curPath = new File(downloadDir + SDKHelper.getStorageLocation(VideoActivity.this, sGalleryActivity.getAlbum().isImported()) + "." + albumid + "/." + mImage.get("id") + "/");
			final File writeFile = new File(curPath, filename);
			filename = PhotoUtils.conformFilename(apikey, mImage.m_data, true);
			final File thumbFile = new File(curPath, filename);

			if (thumbFile.exists() && thumbFile.length() <= BitmapUtils.BLACK_FRAME_SIZE) {
				thumbFile.delete();
			}
			if (writeFile.exists() && writeFile.length() <= BitmapUtils.BLACK_FRAME_SIZE) {
				writeFile.delete();
			}
			if (thumbFile.exists() || writeFile.exists()) {
				Bravazo.log("Alex - video exists: " + thumbFile.length() + " " + writeFile.length());
				return;
			}
			curPath.mkdirs();

			// A rotated display skips the capture, though the folder has already been created.
			if (!"0".equals(sharedPref.getString("rotatetv", "0"))) return;
			try {
				Bravazo.log("Alex - video to capture frame for file " + thumbFile.getAbsolutePath());
				View videoSurface = mExoPlayerView.getVideoSurfaceView();
				if (videoSurface != null) {
					// An unmeasured view has no frame to copy yet.
					if (videoSurface.getMeasuredWidth() <= 0) {
						return;
					}
					if (videoSurface instanceof SurfaceView) {
						SurfaceView surfaceView = (SurfaceView)videoSurface;
						try {
							if (!surfaceView.getHolder().getSurface().isValid()) {
								Bravazo.log("Surface not valid");
								return;
							}
						} catch (Throwable t) {
						}
						Point point = ExoUtils.dimensions(mExoPlayer);
						// A zero dimension means the player reports no video size, so there is no
						// bitmap to allocate.
						if (point.x== 0 || point.y == 0) {
							return;
						}
						final Bitmap bitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
						HandlerThread thread = new HandlerThread("VideoFrameCapture");
						thread.start();
						final Handler handler = new Handler(thread.getLooper());
						try {
							// The callback runs on the capture thread; a failed copy frees the
							// bitmap, and the thread is stopped in every outcome. If the request
							// itself throws, the thread and the bitmap are released here.
							PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
								@Override
								public void onPixelCopyFinished(int copyResult) {
									if (copyResult == PixelCopy.SUCCESS) {
										final Bitmap resized = BitmapUtils.aspectResizeBitmap(bitmap, LoadSMBPhotos.PREVIEW_SIZE);
										BitmapUtils.writeBitmap(resized, thumbFile, false);
										setBitmapInGallery(resized);
									} else {
										Bravazo.log("Alex - unable to pixel copy!!");
										bitmap.recycle();
									}
									thread.quitSafely();
								}
							}, handler);
						} catch (Throwable t) {
							Bravazo.log("", t);
							thread.quit();
							bitmap.recycle();
						}
					} else if (videoSurface instanceof TextureView) {
						TextureView textureView = (TextureView)videoSurface;
						Bitmap bitmap = textureView.getBitmap();
						Bitmap resized = BitmapUtils.aspectResizeBitmap(bitmap, LoadSMBPhotos.PREVIEW_SIZE);
						BitmapUtils.writeBitmap(resized, thumbFile, false);
						setBitmapInGallery(resized);
					}
				}
			} catch (Throwable t) {
				Bravazo.log("", t);
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	public void setBitmapInGallery(Bitmap resized) {
		// Shows the captured frame in the gallery's selected ZoomImageView on the gallery's UI
		// thread. A view smaller than 100 px in either direction uses the display size instead, or
		// the gallery layout when it exceeds 200 px both ways. For example, a 0x0 view on a
		// 1920x1080 display with a 1920x1000 layout uses 1920x1000. Image caches are cleared
		// before the bitmap is processed and set.
		if (sGalleryActivity != null && sGalleryActivity.getGallery() != null) {
			GalleryActivity activity = sGalleryActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View view = activity.getGallery().getSelectedView();
					if (view == null) {
						return;
					}
					View tag = (View)view.getTag();
					if (!(tag instanceof ZoomImageView)) {
						Bravazo.log("Alex - video could not find zoomimageview");
						return;
					}
					int frameWidth = tag.getWidth();
					int frameHeight = tag.getHeight();
					if (frameWidth < 100 || frameHeight < 100) {
						WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics metrics = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(metrics);
						frameWidth = metrics.widthPixels;
						frameHeight = metrics.heightPixels;
						Rect rect = new Rect();
						activity.findViewById(R.id.gallerylayout).getDrawingRect(rect);
						if (rect.width() > 200 && rect.height() > 200) {
							frameWidth = rect.width();
							frameHeight = rect.height();
						}
					}
					Bravazo.INSTANCE.clearImageCaches();
					new CommonGetImageAsyncTask(null, activity, Bravazo.INSTANCE, (ZoomImageView)tag, new SnapAlbum(),  mImage, "image", -1).processBackground(resized);
					((ZoomImageView)tag).setVisibility(View.VISIBLE);
					((ZoomImageView)tag).resetMatrix();
					((ZoomImageView)tag).setImage(activity, resized, frameWidth, frameHeight, 0);
				}
			});
		}
	}

	/**
	 * Copies the current video frame into the screen ImageView so it stays visible while the
	 * activity closes. Only a display rotation of "0" is handled. A SurfaceView copy runs on its
	 * own thread and posts the result to the screen view's handler, while a TextureView frame is
	 * taken and shown directly.
	 */
	public static void captureAndShowBitmap(View videoSurface, ImageView screen) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(videoSurface.getContext());
		if (!"0".equals(sharedPref.getString("rotatetv", "0"))) return;
		if (videoSurface != null) {
			try {
				if (videoSurface.getMeasuredWidth() <= 0) {
					return;
				}
				if (videoSurface instanceof SurfaceView) {
					final SurfaceView surfaceView = (SurfaceView)videoSurface;
					try {
						if (!surfaceView.getHolder().getSurface().isValid()) {
							Bravazo.log("Surface not valid");
							return;
						}
					} catch (Throwable t) {
					}
					// Unlike the thumbnail capture, the copy uses the view's measured size rather
					// than the video's size.
					final Bitmap bitmap = Bitmap.createBitmap(videoSurface.getMeasuredWidth(), videoSurface.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
					HandlerThread thread = new HandlerThread("VideoComplete");
					thread.start();
					final Handler handler = new Handler(thread.getLooper());
					try {
						PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
							@Override
							public void onPixelCopyFinished(int copyResult) {
								if (copyResult == PixelCopy.SUCCESS) {
									screen.getHandler().post(new Runnable() {
										@Override
										public void run() {
											screen.setImageBitmap(bitmap);
											screen.setAlpha((float)1.0);
											screen.setVisibility(View.VISIBLE);
										}
									});
								} else {
									Bravazo.log("Alex - unable to pixel copy!!");
									bitmap.recycle();
								}
								thread.quitSafely();
							}
						}, handler);
					} catch (Throwable t) {
						Bravazo.log("", t);
						thread.quit();
						bitmap.recycle();
					}
				} else if (videoSurface instanceof TextureView) {
					TextureView textureView = (TextureView)videoSurface;
					Bitmap bitmap = textureView.getBitmap();
					screen.setImageBitmap(bitmap);
					screen.setAlpha((float)1.0);
					screen.setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
				Bravazo.log("", t);
			}
		}
	}

	/**
	 * PlayerView calls this to get error text, and here it also has side effects. It marks the
	 * video as no longer showing, force-completes slideshows, purges malformed cache entries and
	 * classifies the failure. It returns Pair.create(0, null) and shows the message in its own
	 * TextView, with the player view hidden.
	 */
	private class ExoErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

		@androidx.annotation.OptIn(markerClass = UnstableApi.class) @Override
		public Pair<Integer, String> getErrorMessage(PlaybackException e) {
			Bravazo.log("Error on exoplayer playback: " + e.getLocalizedMessage(), e);
			mShowingVideo = false;
			if (getIntent().getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bravazo.log("Alex - calling onVideoComplete");
						VideoActivity.this.onVideoComplete(true);
					}
				}, 0);
			}
			String message = null;
			message = e.getLocalizedMessage();
			// A generic source error is replaced by its cause's message, and an unexpected status
			// line is shortened to "Unexpected response".
			if (message.toLowerCase(Locale.ROOT).contains("source error")) {
				if (e.getCause() != null) {
					if (e.getCause().getMessage() != null) {
						message = e.getCause().getMessage();
						if (message != null && message.contains("Unexpected status line")) {
							message = "Unexpected response";
						}
					}
				}
			}

			String errorMessage = getString(R.string.video_playback_error) + "\n\n" + message;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// The lowercased stack trace is matched by substring to classify the failure,
			// including the names of nested causes.
			String stackTrace = sw.toString().toLowerCase(Locale.ROOT);

			// Malformed content removes this video's entry from the cache on a background thread
			// so the next attempt downloads it again.
			if (SystemUtils.exceptionContains(e, "contentismalformed=true")) {
				try {
					String cacheKey = mImage.getVideoCacheKey(mUrl);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ExoUtils.cache(VideoActivity.this).removeResource(cacheKey);
							} catch (Throwable t) {
								Bravazo.log("", t);
							}
						}
					}).start();
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			if (PhotoUtils.isLocal(mImage.m_data)) {
				String name = ((String)mImage.get("name")).toLowerCase();
				// Local files other than mp4 or mov that fail to parse get the unsupported-format
				// message naming their extension, unless a 404 or 410 appears. For example
				// "clip.mkv" produces "MKV". This branch returns early, so no later classification
				// or review hook runs.
				if ((stackTrace.contains("parserexception") || stackTrace.contains("unrecognizedinputformatexception") || stackTrace.contains("arrayindexoutofboundsexception")) && (!name.endsWith("mp4") && !name.endsWith("mov")) && !errorMessage.contains("404") && !errorMessage.contains("410")) {
					Bravazo.log("Showing VLC error instead of " + errorMessage);
					Analytics.logEvent("video_error_try_vlc");
					int pos = name.lastIndexOf('.');
					if (pos >= 0) {
						name = name.substring(pos + 1).toUpperCase();
					}
					errorMessage = getString(com.bravazo.photos2.R.string.error_format_not_supported);
					mLayout.setTranslationY(0);
					mLayout.setBackgroundResource(R.color.black);
					errorMessage += "\n\n" + getString(com.bravazo.photos2.R.string.should_vlc, name);
					TextView error = (TextView) findViewById(R.id.video_error);
					error.setText(errorMessage);
					error.setVisibility(View.VISIBLE);
					mExoPlayerView.setVisibility(View.GONE);
					lightsOn();
					return Pair.create(0, null);
				}
			}
			// The first matching case wins: EOF or empty size means still processing; capability
			// or codec failures give a diagnostic and set no_exceeds_capabilities; "not found"
			// gives the missing-item text; source errors map to timeout, no internet, or a generic
			// message with details. Anything else is only logged to analytics.
			if (stackTrace.toLowerCase(Locale.ROOT).contains("eofexception") || (stackTrace.contains("not found: size=0"))) {
				errorMessage = getString(R.string.still_processing);
				Analytics.logEvent("video_error_processing");
			} else if (stackTrace.toLowerCase(Locale.ROOT).contains("exceeds_") || stackTrace.toLowerCase(Locale.ROOT).contains("codecexception") || (errorMessage.contains("EXCEEDS_CAPABILITIES")) || (stackTrace.toLowerCase().contains("decoder failed"))) {
				if (e instanceof ExoPlaybackException) {
					ExoPlaybackException ee = (ExoPlaybackException) e;
					errorMessage = ExoUtils.diagnosticMessage(VideoActivity.this, ee);
				} else {
					errorMessage = getString(com.bravazo.photos2.R.string.video_playback_nocapabilities);
				}
				Analytics.logEvent("video_error_exceeds");
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				edit.putBoolean("no_exceeds_capabilities", true);
				edit.apply();
			} else if (stackTrace.toLowerCase(Locale.ROOT).contains("not found")) {
				errorMessage = getString(com.bravazo.photos2.R.string.item404);
			} else if (stackTrace.toLowerCase(Locale.ROOT).contains("source error") && stackTrace.toLowerCase(Locale.ROOT).contains("timeout")) {
				errorMessage = getString(com.bravazo.photos2.R.string.connection_timeout);
			} else if (stackTrace.toLowerCase(Locale.ROOT).contains("source error") && stackTrace.toLowerCase(Locale.ROOT).contains("unknownhost")) {
				errorMessage = getString(com.bravazo.photos2.R.string.error_no_internet_available);
			} else if (stackTrace.toLowerCase(Locale.ROOT).contains("source error") && !stackTrace.toLowerCase(Locale.ROOT).contains("invalidresponsecodeexception")) {
				errorMessage = getString(com.bravazo.photos2.R.string.error_source_error);
				String details = PhotoUtils.exceptionMessage(VideoActivity.this, e, null);
				if (details != null) {
					errorMessage += "\n\n" + getResources().getString(com.bravazo.photos2.R.string.error_details, (details));
				}
			} else {
				Analytics.logEvent("video_error");
			}
			// A 404 or 410 anywhere in the trace overrides the message chosen above. Otherwise a
			// decoder init failure is recorded in the decoder_failed preference.
			if (stackTrace.contains("404") || stackTrace.contains("410")) {
				errorMessage = getString(com.bravazo.photos2.R.string.video_404);
			} else {
				if (stackTrace.toLowerCase().contains("decoder init failed")) {
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					edit.putBoolean("decoder_failed", true);
					edit.apply();
				}
			}

			// Brings the layout back on black so the error is visible even when the first frame
			// never arrived, then runs the review error hook, shows the message and turns the
			// system bars back on.
			mLayout.setTranslationY(0);
			mLayout.setBackgroundResource(R.color.black);

			ReviewUtils.error(VideoActivity.this, SDKHelper.isTV(VideoActivity.this));
			TextView error = (TextView) findViewById(R.id.video_error);
			error.setText(errorMessage);
			error.setVisibility(View.VISIBLE);
			mExoPlayerView.setVisibility(View.GONE);
			lightsOn();
			return Pair.create(0, null);
		}
	}
}
