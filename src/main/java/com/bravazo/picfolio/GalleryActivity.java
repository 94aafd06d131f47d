/*
 * Shows one album's images, or those of several stored albums, full screen in a swipeable
 * GalleryWidget, with a tap-toggled overlay of arrows, rating bar and caption, and runs timed
 * slideshows over them. onCreate reads album, filters and ratings from the intent, wires the
 * widget and two local broadcast receivers, then loads through StartGalleryAsyncTask,
 * BuildSlideshowAsyncTask or the stored album file. A running slideshow is a chain of one-shot
 * ProgressSlideShow tasks that call slideshowProgress; downloadForSlideShow, castImageLoaded,
 * resetSlideshowTimer and the video callbacks schedule each next link. Multi-album state survives
 * recreation in gzip-serialized files, the single-album image list in a static field.
 */
package com.bravazo.picfolio;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.viewpager.widget.ViewPager;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.GalleryPagerAdapter;
import com.bravazo.picfolio.adapters.RatingListAdapter;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.pool.GlideBitmapPool;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.RatingFile;
import com.bravazo.picfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.picfolio.tasks.DeleteAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.PreloadVideoTask;
import com.bravazo.picfolio.tasks.RemoveImportAsyncTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.picfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.picfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.picfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ICancelTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaiselrahman.filepicker.model.MediaFile;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Full-screen photo viewer for one album; menu and remote-key actions all go through
 * handleOptionSelected.
 *
 * Hosts the gallery and the slideshow; slideshow music is played through one ExoPlayer that is
 * rebuilt for every track.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState;
     * STATE_SAVED_SLIDESHOW_POSITIONS only flags that the positions were written to the
     * SlideshowPositions file, the list itself is not in the bundle.
     */
    public static final String STATE_RATINGFILTER = "state.ratingfilter";
    public static final String STATE_TAGFILTER = "state.tagfilter";
    public static final String STATE_SAVED_SLIDESHOW_POSITIONS = "state.saved.slideshow.positions";
    public static final String STATE_SLIDESHOW = "state.slideshow";
    /**
     * Local broadcast actions; the receivers registered in onCreate compare against the same
     * literal strings, and slideshowNext sends the progress action. The music action carries a
     * boolean "play" extra: true resumes the player, false or missing pauses it.
     */
    public static final String INTENT_RECEIVER_PROGRESS_SLIDESHOW = "com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW";
    public static final String INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.picfolio.GalleryActivity.STOP_SLIDESHOW";
    public static final String INTENT_RECEIVER_MUSIC = "com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC";

    /**
     * Values of the "overlay" preference. AUTO_HIDE (compared as 0) arms HideOverlayTimerTask
     * after each interaction, ALWAYS_OFF (compared as 2) makes onSingleTapUp refuse to show the
     * overlay, and TOGGLE leaves the overlay up until the next tap.
     */
    public static final int AUTO_HIDE = 0;
    public static final int TOGGLE = 1;
    public static final int ALWAYS_OFF = 2;

    private TextView m_header = null;
    private TextView m_count = null;
    private Bravazo m_bravazo = null;
    /**
     * Minimum star rating shown; 0 means no rating filter. Set from the "filter" extra, from the
     * saved state, or by filterRating from the rating dialog.
     */
    private int m_ratingFilter = 0;
    /**
     * Read from "honorHiddenPhotos" in onCreate, then overwritten from "honorHidden" just before a
     * single-album gallery load starts.
     */
    private boolean m_isHidden = true;
    /**
     * Never null: a missing intent extra is replaced by the empty string, so the getters below can
     * be compared without null checks.
     */
    private String m_tagFilter = "";
    private String mSearchFilter = "";
    /**
     * Album currently shown. In a multi-album slideshow it is reassigned on every page change to
     * the album that owns the selected position, so ratings, casting and refresh checks follow the
     * current image.
     */
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_commentButton = null;
    private View m_spacer = null;
    private ImageButton m_infoButton = null;
    private ImageButton m_mapButton = null;
    private ImageButton m_zoomButton = null;
    private ImageButton m_menuButton = null;
    private RatingBar m_ratingsBar = null;
    /**
     * Stays -1 until the first page is selected; onPageSelected uses it to tell a real swipe from
     * the initial selection.
     */
    private int m_lastSelected = -1;
    /**
     * True while the tap overlay is visible; flipped by onSingleTapUp and cleared by
     * HideOverlayTimerTask.
     */
    public boolean m_overlayDisplayed = false;
    /**
     * The pending auto-hide task, or null. Every interaction cancels and replaces it, because a
     * cancelled TimerTask cannot be scheduled again.
     */
    private HideOverlayTimerTask m_timer = null;
    private ProgressSlideShow m_slideshow = null;
    private int m_zoomLevel = 0;
    /**
	 * Milliseconds the overlay stays up after the last interaction before the hide task fires.
	 * The timeout in milliseconds passed to MediaController.show.
     */
    private static int DELAY = 3750;
    /**
     * At most one media scanner connection is open; scan disconnects the old one, and completion,
     * onPause and onDestroy disconnect and clear it.
     */
    private MediaScannerConnection m_scanner = null;
    /**
     * Last dialog returned by ImageContextMenu, WallpaperManager or the progress helpers;
     * stopProgress dismisses it and the zoom WebView reuses it to show load percentage.
     */
    private MaterialDialog m_progressDialog = null;
    /**
     * Image list of a single-album gallery kept across activity recreation without serializing it
     * into the bundle; onRestoreInstanceState takes it once and resets it to null.
     */
    private static List<SnapImage> SAVED_IMAGES = null;
    /**
     * Image id to star count (1 to 4). Null until the rating file is read or the first rating is
     * set; an id that is absent counts as 0.
     */
    private HashMap<String, Integer> m_ratings = null;
	/**
	 * Slideshow playlist; setSlideshowMusic replaces it and both setSlideshowMusic and
	 * nextSlideshowMusic may shuffle it in place when "musicRandom" is on.
	 */
	private List<MediaFile> mSlideshowMusic = new ArrayList<MediaFile>();

    /**
     * Id of the image on screen when back was pressed, written by onBackPressed.
     */
    public static String sRestoreOnBack = null;
    /**
     * URI string of the track the player was last given, or null when no track is active. Pause,
     * resume and advance paths check it before touching the player, and indexOfMusic looks it up
     * in the playlist.
     */
    String mPlayingMusic;
    MediaSource mExoMediaSource;
    ExoPlayer mExoPlayer;
    private BroadcastReceiver mMusicReceiver;
    /**
     * True only during the slideshowProgress call made by the PROGRESS broadcast; it turns off the
     * page animation and the wrap screenshot, and makes castImageLoaded and resetSlideshowTimer
     * skip rescheduling while that step runs.
     */
    public boolean mVideoCausedProgress = false;
    /**
     * Set when a running slideshow is paused (key press, onPause); resumeSlideshow and the key
     * handler use it to restart the slideshow from where it stopped.
     */
    private boolean m_pausedSlideshow = false;

    /**
     * Draws slideshow captions and overlays; built in onCreate with callbacks that read this
     * activity's slideshow state.
     */
    public OverlayHelper mOverlayHelper = null;
    private BroadcastReceiver mStopSlideshowReceiver;
	// Handler used to post the delayed preloading of the next video
    private Handler mPreloadHandler = null;

    /**
     * Set on API 28+ when not on TV; lightsOn and lightsOut then switch whether the decor fits the
     * system windows.
     */
    public boolean mEdgeToEdge = false;
    public boolean mLightsOn = false;
    /**
     * Start position of the last prefetch; a repeat call with the same start is ignored. Because
     * it starts at 0, a first prefetch from position 0 is skipped too.
     */
    public int mLastPrefetchStart = 0;
    /**
     * Wall-clock times in ms of the slideshow start and its last pause; their difference drives
     * the still-watching dialog. A pause while a video shows stores 0, which makes the difference
     * negative and so never triggers it.
     */
    long mPauseSlideshowTime = 0L;
    long mStartSlideshowTime = 0L;
    /**
     * Uptime in ms of the last lone DPAD_CENTER press; a second press within 1200 ms toggles zoom
     * and resets it to 0.
     */
    long lastdpad = 0L;
    /**
     * Set by the PROGRESS broadcast so the next slideshowProgress skips the image-loaded check and
     * the scroll animation. It is cleared only once that call gets past its early returns.
     */
    private boolean m_progressVideoImmediately = false;
    /**
     * Window brightness saved when sleep mode dims the screen to 0, restored by endSleep; 1.0
     * until then.
     */
    float mOldBrightness = 1.0F;
    /**
     * Set when request 88 returns; the next startSlideshow schedules its first step after 400 ms
     * instead of the full interval, then clears it.
     */
    boolean mVlcReturned = false;
    /**
     * Albums of a multi-album slideshow, read from the SlideshowAlbums file; the refresh thread
     * and the adapter rebuilds use this array.
     */
    private SnapAlbum[] m_slideshowAlbums = null;
    /**
     * Whether stopSlideshow(true) pauses the music. onResume sets it back to true; onVideoActivity
     * sets it false so music keeps playing while a video activity is in front.
     */
    boolean mPauseMusic = true;

    private int getOverlayPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Any value other than 0 or 2 behaves like TOGGLE in the callers, since they only test for
        // those two.
        int overlay = prefs.getInt("overlay", AUTO_HIDE);
        return overlay;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // A paused slideshow is saved as running, so a recreated activity restarts it instead of
        // leaving it paused.
        if (isSlideshow() || m_pausedSlideshow)
            outState.putBoolean(STATE_SLIDESHOW, true);
        // A multi-album slideshow keeps its random order in the SlideshowPositions file and its
        // albums in the SlideshowAlbums file; the cast assumes any other adapter is a
        // GalleryPagerAdapter.
        if (isMultiSlideshow()) {
            if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                GalleryActivity.storeSlideshowPositions(this, ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions);
                outState.putBoolean(STATE_SAVED_SLIDESHOW_POSITIONS, true);
            }
        }
        else {
            if (m_gallery != null && m_gallery.getAdapter() != null) {
                SAVED_IMAGES = ((GalleryPagerAdapter) m_gallery.getAdapter()).getListAdapter().getImages();
            }
        }
        // Only a real selection is saved; onRestoreInstanceState falls back to position 0 when the
        // key is missing.
        int selection = m_gallery.getSelectedItemPosition();
        if (selection >= 0)
            outState.putInt("selection", selection);
        outState.putInt(STATE_RATINGFILTER, m_ratingFilter);
        outState.putString(STATE_TAGFILTER, m_tagFilter);
        outState.putString("searchFilter", mSearchFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Cleared first so the restored slideshow is started fresh from the STATE_SLIDESHOW flag
        // rather than treated as a resume of a pause.
        m_pausedSlideshow = false;
        Bravazo.log("Alex - on restore saved instance state");
        boolean startSlideshow = savedInstanceState.getBoolean(STATE_SLIDESHOW);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        List<SnapImage>savedImages = null;
        List<Integer>randomPositions = null;
        // Exactly one of the two sources is used: the positions file for a multi-album slideshow,
        // otherwise the static image list, which is reset so a later restore cannot pick up stale
        // images.
        if (savedInstanceState.getBoolean(STATE_SAVED_SLIDESHOW_POSITIONS)) {
            randomPositions = readSlideshowPositions(this);
            Bravazo.log("Alex - restored last positions: " + (randomPositions != null ? randomPositions.size() : 0));
        }
        else {
            savedImages = SAVED_IMAGES;
            SAVED_IMAGES = null;
            Bravazo.log("Alex - restored saved images");
        }

        m_ratingFilter = savedInstanceState.getInt(STATE_RATINGFILTER, 0);
        m_tagFilter = savedInstanceState.getString(STATE_TAGFILTER, m_tagFilter);
        mSearchFilter = savedInstanceState.getString("searchFilter", mSearchFilter);
        // The multi-album adapter is rebuilt synchronously from the stored albums and the restored
        // random order; with no stored albums there is nothing to show, so the activity finishes.
        if (isMultiSlideshow()) {
            m_slideshowAlbums = readSlideshowAlbums(this);
            if (m_slideshowAlbums != null) {
                m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, randomPositions));
                int selection = savedInstanceState.getInt("selection", 0);
                m_gallery.setCurrentItem(selection);
                // The album must follow the restored page, because caption, cast and refresh code
                // read m_snapAlbum.
                m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(selection);
                if (startSlideshow)
                    startSlideshow(true, randomPositions);
            }
            else {
                finish();
            }
        }
        else {
            // A single album is reloaded asynchronously; the task receives the saved selection,
            // the slideshow flag and the saved images, which may be null.
            m_isHidden = prefs.getBoolean("honorHidden", true);

            int selection = savedInstanceState.getInt("selection", 0);
            new StartGalleryAsyncTask(this, selection, false, startSlideshow, false, savedImages).execute();
        }
    }

    // Returns true when a light theme is in effect
    public static boolean assignTheme(AppCompatActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // "20" (the default) forces the dark theme with night mode on and returns false. Any other
        // value uses the regular theme: "0" follows the system night mode and returns true only
        // when the system is in day mode, "10" forces day mode, and any other value leaves night
        // mode alone; both of those return true.
        String theme_photos = prefs.getString("theme_photos", "20");
        if (theme_photos.equals("20")) {
            activity.setTheme(R.style.Theme_DarkTheme);
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            return false;
        } else {
            activity.setTheme(R.style.Theme_MyTheme);
            if (theme_photos.equals("0")) {
                activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                int nightModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                return nightModeFlags == Configuration.UI_MODE_NIGHT_NO;
            } else if (theme_photos.equals("10")) {
                activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        return true;
    }

    public void lightsOut(View v) {
        // The flag lets slideshowProgress know whether it must hide the system bars again before
        // advancing.
        mLightsOn = false;
        SDKHelper.lightsOut(this, v);
        // In edge-to-edge mode content is drawn behind the system bars while they are hidden, and
        // lightsOn lays it out inside them again so the overlay controls are not covered.
        if (mEdgeToEdge) {
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        }
    }
    public void lightsOn(View v) {
        mLightsOn = true;
        SDKHelper.lightsOn(this, v);
        if (mEdgeToEdge) {
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), true);
        }
    }

    public void prefetch(int pos) {
        // Called from delayed callbacks, so it may run after the activity is gone.
        if (this.isDestroyed() == true)
            return;
        if (pos != mLastPrefetchStart) {
            Bravazo.log("gallery prefetch: " + pos);
            mLastPrefetchStart = pos;
            // Needs the remote flag and an API level above 25 (N_MR1).
            if (RemoteConfig.bool("prefetch_thumbnails") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (m_gallery != null) {
                    GalleryPagerAdapter pageAdapter = m_gallery.getGalleryPagerAdapter();
                    if (pageAdapter != null) {
                        List<SnapImage> images = pageAdapter.getListAdapter().getImages();
                        if (images != null && pos < images.size()) {
                            // The window covers at most "prefetch_gallery_count" images from pos,
                            // cut at the list end: pos 10 with a count of 5 in a 12-image list
                            // queues images 10 and 11.
                            long to = RemoteConfig.number("prefetch_gallery_count");
                            List<SnapImage> size = new ArrayList<>();
                            for (long count = pos; count < (pos + to) && count < images.size(); ++count) {
                                size.add(images.get((int)count));
                            }
                            Prefetcher.enqueueGallery(this, m_bravazo, m_snapAlbum, size);
                        }
                    }
                }
            }
        }
    }

    /**
	 * Each tick advances the slideshow on the UI thread. A cancelled TimerTask cannot be scheduled
	 * again, so every reschedule below creates a new instance. A non-null m_slideshow marks the
	 * slideshow as running.
	 * Timer tasks run on the Timer's own thread, so the step is posted back to the UI thread
	 * before it touches any views.
     */
    public class ProgressSlideShow extends TimerTask {
        @Override
        public void run() {
            GalleryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GalleryActivity.this.slideshowProgress();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Clears static video state that a previous gallery instance may have left, so slideshow
        // steps are not blocked by a stale active task or a video flagged as showing.
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        m_pausedSlideshow = false;

        // Window flags and requestWindowFeature come before super.onCreate and setContentView,
        // since window features cannot be requested once content is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Edge-to-edge layout into the short-edge display cutout on API 28+ phones and tablets;
        // TVs keep the default insets.
        if (Build.VERSION.SDK_INT >= 28 && !SDKHelper.isTV(this)) {
            mEdgeToEdge = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        try {
            // Each task class is asked for its thread limit before any task runs; the results are
            // discarded and any failure is swallowed.
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetAlbumImagesAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
        }
        catch (Throwable ignore) {}
        // Remote values are in minutes and are turned into ms: 30 becomes 1,800,000.
        Constants.URL_EXPIRE_LIMIT = RemoteConfig.number("photo_url_expire") * 60000L;
        Constants.VIDEO_EXPIRE_LIMIT = RemoteConfig.number("video_url_expire") * 60000L;

        super.onCreate(savedInstanceState);

        SDKHelper.setPrivateWindow(this);

        setContentView(R.layout.gallery);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        // Records when this gallery was opened in the default preferences.
        editor.putLong("GalleryStartTime", System.currentTimeMillis());
        editor.apply();

        SDKHelper.homeUp(this);
        SDKHelper.enableOverflowMenu(this);
        lightsOut(findViewById(R.id.gallerylayout));

        // Created on the UI thread, so preload runnables posted here run on the main looper.
        mPreloadHandler = new android.os.Handler();

        // The helper asks this activity whether a slideshow runs (m_slideshow non-null) or is
        // paused, never reuses the forecast or current overlay, and fills captions through the
        // static fillSlideshowCaption.
        mOverlayHelper = new OverlayHelper(this, new OverlayHelper.Callback() {
            @Override
            public boolean isSlideshow() {
                return m_slideshow != null;
            }

            @Override
            public boolean isSlideshowPaused() {
                return m_pausedSlideshow;
            }

            @Override
            public boolean reuseForecast() {
                return false;
            }

            @Override
            public boolean reuseCurrent() {
                return false;
            }

            @Override
            public void loadSlideshowCaption(boolean bViewPager) {
                GalleryActivity.fillSlideshowCaption(GalleryActivity.this, GalleryActivity.this, bViewPager);
            }
        });
        mOverlayHelper.showOverlay();

        Intent intent = getIntent();

        // An existing Bravazo singleton is reused. A new one is built from the "account" extra
        // only when none exists.
        m_bravazo = Bravazo.INSTANCE;
        if (m_bravazo == null) {
            m_bravazo = Bravazo.getInstance(this, (Account) intent.getSerializableExtra("account"));
        }
        // The album extra is used without a null check by the rating file code just below.
        m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");

        // Filters come from the intent; missing string extras become empty strings so getTagFilter
        // and getSearchFilter never return null.
        m_ratingFilter = intent.getIntExtra("filter", 0);
        m_tagFilter = intent.getStringExtra("tagFilter");
        if (m_tagFilter == null)
            m_tagFilter = "";

        mSearchFilter = intent.getStringExtra("search");
        if (mSearchFilter == null)
            mSearchFilter = "";

        // Ratings live in a private file named ALBUM_R_ plus the album id; service albums open it
        // through SDKHelper. A missing file is normal and leaves m_ratings null, so every rating
        // reads as 0.
        try {
            FileInputStream in;
            if (PhotoUtils.isService(m_snapAlbum.m_data))
                in = SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id"));
            else
                in = openFileInput("ALBUM_R_" + m_snapAlbum.get("id"));
            m_ratings = RatingFile.read(in);
        }
        catch (FileNotFoundException ignored) {
            // no ratings saved yet for this album
        }
        catch (Throwable t)
        {
            Bravazo.log("Error opening rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
        }

        // Called again from onConfigurationChanged because the margins depend on orientation.
        checkAmazonMargins();
        ActionBar abar = getSupportActionBar();
        abar.setTitle("");

        LinearLayout view = (LinearLayout) findViewById(R.id.gallerylayout);

        m_gallery = new GalleryWidget(this);
        m_gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        boolean slideshow = intent.getBooleanExtra("slideshow", false);
        // A wider offscreen page limit of 2 is used only for a plain gallery on API 26+ when
        // SDKHelper.getMaxMemory reports at least 256; slideshows keep the default limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !slideshow && !isMultiSlideshow() && SDKHelper.getMaxMemory(this) >= 256)
            m_gallery.setOffscreenPageLimit(2);
        // The swipe transition is used while browsing; startSlideshow switches to the slideshow
        // transition and stopSlideshow switches back.
        m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this)));
        m_gallery.setHorizontalFadingEdgeEnabled(false);
        m_gallery.setVerticalFadingEdgeEnabled(false);
        m_gallery.setFadingEdgeLength(0);
        m_gallery.setOnPageChangeListener
        (
            new ViewPager.SimpleOnPageChangeListener()
            {

                @Override
                public void onPageSelected(final int selected)
                {
                    // False on the first selection (m_lastSelected still -1) and on reselecting
                    // the same page, so preloading below only follows real page changes.
                    boolean swiped = (selected != m_lastSelected && m_lastSelected != -1);
                    // Any video on the page being left is paused before the new page takes over.
                    stopCurrentVideo();
                    m_lastSelected = selected;
                    TextView trialLabel = (TextView) findViewById(com.bravazo.photos2.R.id.trialLabel);
                    // Trial watermark: a trial with the remote "watermark" flag shows intrial, a
                    // user not entitled shows extrial, otherwise the label is hidden. The same
                    // test runs in onCreate for the first page.
                    if (RemoteConfig.bool("watermark") && IAP.isTrial(GalleryActivity.this))
                    {
                        trialLabel.setText(R.string.intrial);
                        trialLabel.setVisibility(View.VISIBLE);
                    }
                    else if (!IAP.isEntitled(GalleryActivity.this))
                    {
                        trialLabel.setText(R.string.extrial);
                        trialLabel.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        trialLabel.setVisibility(View.GONE);
                    }

                    if (CastActivity.isCasting())
                    {
                        castVideoStopped();
                    }
                    if (isSlideshow())
                    {
                        // Each page change restarts the slideshow interval, so a page reached by a
                        // manual swipe also gets a full interval.
                        resetSlideshowTimer();
                        View view = m_gallery.getSelectedView();
                        if (view != null)
                        {
                            view = view.findViewById(R.id.button);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                    else if (swiped && RemoteConfig.bool("video_preload_on_swipe"))
                    {
                        // Outside a slideshow the preload starts at once (isInitial true) after
                        // the last preload is saved.
                        ExoUtils.saveLastPreload();
                        preloadNextVideo(true);
                    }

                    // In a multi-album slideshow the current album follows the selected page.
                    if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
                        m_snapAlbum = ((SlideshowGalleryPagerAdapter) (m_gallery.getAdapter())).getAlbumForPosition(m_gallery.getSelectedItemPosition());

                    // The rating bar is only refreshed while the overlay shows it.
                    if (m_overlayDisplayed)
                    {
                        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                        String id = (String) image.get("id");
                        m_ratingsBar.setRating(getRating(id));
                    }
                    showPhotoInformation();
                    if (isSlideshow()) {
                        // During a slideshow the prefetch is delayed 2000 ms, so it does not
                        // compete with the page transition; selected is captured as final for the
                        // delayed runnable.
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        prefetch(selected + 1 + m_gallery.getOffscreenPageLimit());
                                    }
                                },
                                2000);
                    }
                    else {
                        // Prefetch starts just past the pages the pager already keeps: selecting
                        // page 4 with an offscreen limit of 2 prefetches from 7.
                        prefetch(selected + 1 + m_gallery.getOffscreenPageLimit());
                    }
                }
            }
        );
        view.addView(m_gallery);

        registerForContextMenu(m_gallery);
        TextView trialLabel = (TextView) findViewById(com.bravazo.photos2.R.id.trialLabel);
        if (RemoteConfig.bool("watermark") && IAP.isTrial(this))
        {
            trialLabel.setText(R.string.intrial);
            trialLabel.setVisibility(View.VISIBLE);
        }
        else if (!IAP.isEntitled(GalleryActivity.this))
        {
            trialLabel.setText(R.string.extrial);
            trialLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            trialLabel.setVisibility(View.GONE);
        }

        // Remote control of slideshow music from other components: "play" true resumes the player
        // if idle, otherwise a playing player is paused. Without a player the broadcast is
        // ignored.
        mMusicReceiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getAction().equals("com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC"))
                    {
                        if (mExoPlayer != null)
                        {
                            if (intent.getBooleanExtra("play", false))
                            {
                                if (!mExoPlayer.isPlaying()) {
                                    mExoPlayer.play();
                                }
                            }
                            else if (mExoPlayer.isPlaying()) {
                                mExoPlayer.pause();
                            }
                        }
                    }
                }
            };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach it; onDestroy unregisters it.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC");
        manager.registerReceiver(mMusicReceiver, filter);


        // Replaced from "honorHidden" before the single-album load below.
        m_isHidden = settings.getBoolean("honorHiddenPhotos", true);

        m_header = (TextView) findViewById(R.id.header);
        m_header.setVisibility(View.GONE);

        m_count = (TextView) findViewById(R.id.count);
        // setTextSize(float) is in scaled pixels, so the count is 13 sp.
        m_count.setTextSize(13.0f);
        m_count.setVisibility(View.GONE);

        m_leftButton = (ImageButton) findViewById(R.id.left);
        m_leftButton.setImageResource(R.drawable.left);
        // Previous image with wrap-around: at position 0 of 5 items it jumps to position 4. The
        // auto-hide timer is cancelled, rating and buttons are updated for the new image, and a
        // new timer is armed only in auto-hide mode and not on TV.
        m_leftButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    stopCurrentVideo();
                    int pos = m_gallery.getSelectedItemPosition() - 1;
                    if (pos < 0) {
                        pos = m_gallery.getCount() - 1;
                    }

                    if (m_timer != null) {
                        m_timer.cancel();
                        m_timer = null;
                    }

                    m_gallery.setSelection(pos);
                    SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    String id = (String) image.get("id");
                    m_ratingsBar.setRating(getRating(id));
                    showPhotoInformation();

                    String type = (String) image.get("type");
                    // Photos on touch devices get the spacer, the comment button (unless
                    // SDKHelper.isPicasaDead) and the map button when the image has GPS; videos
                    // and TVs get none of the extra buttons.
                    if (!"video".equals(type) && !SDKHelper.isTV(GalleryActivity.this))
                    {
                        m_menuButton.setVisibility(View.GONE);
                        if (!SDKHelper.isPicasaDead())
                            m_commentButton.setVisibility(View.VISIBLE);
                        m_spacer.setVisibility(View.VISIBLE);
                        enableMapButton(image);
                    }
                    else
                    {
                        m_zoomButton.setVisibility(View.GONE);
                        m_menuButton.setVisibility(View.GONE);
                        m_commentButton.setVisibility(View.GONE);
                        m_infoButton.setVisibility(View.GONE);
                        m_spacer.setVisibility(View.GONE);
                        m_mapButton.setVisibility(View.GONE);
                    }

                    if (getOverlayPreference() == 0 && !SDKHelper.isTV(GalleryActivity.this)) {
                        m_timer = new HideOverlayTimerTask();
                        Timer timer = new Timer();
                        timer.schedule(m_timer, DELAY);
                    }
                }
            }
        );

        m_rightButton = (ImageButton) findViewById(R.id.right);
        m_rightButton.setImageResource(R.drawable.right);
        // Next image with wrap-around: on the last position of 5 it jumps to 0; otherwise the same
        // steps as the left button.
        m_rightButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    stopCurrentVideo();
                    int pos = m_gallery.getSelectedItemPosition() + 1;
                    if (pos == m_gallery.getCount()) {
                        pos = 0;
                    }

                    if (m_timer != null) {
                        m_timer.cancel();
                        m_timer = null;
                    }

                    m_gallery.setSelection(pos);
                    SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    String id = (String) image.get("id");
                    m_ratingsBar.setRating(getRating(id));
                    showPhotoInformation();

                    String type = (String) image.get("type");

                    if (!"video".equals(type) && !SDKHelper.isTV(GalleryActivity.this))
                    {
                        m_menuButton.setVisibility(View.GONE);
                        if (!SDKHelper.isPicasaDead())
                            m_commentButton.setVisibility(View.VISIBLE);
                        m_spacer.setVisibility(View.VISIBLE);
                        enableMapButton(image);
                    }
                    else
                    {
                        m_zoomButton.setVisibility(View.GONE);
                        m_menuButton.setVisibility(View.GONE);
                        m_commentButton.setVisibility(View.GONE);
                        m_infoButton.setVisibility(View.GONE);
                        m_spacer.setVisibility(View.GONE);
                        m_mapButton.setVisibility(View.GONE);
                    }

                    if (getOverlayPreference() == 0 && !SDKHelper.isTV(GalleryActivity.this)) {
                        m_timer = new HideOverlayTimerTask();
                        Timer timer = new Timer();
                        timer.schedule(m_timer, DELAY);
                    }
                }
            }
        );

        m_zoomButton = (ImageButton) findViewById(R.id.zoombutton);
        m_zoomButton.setImageResource(R.drawable.ic_menu_zoom);
        m_zoomButton.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                onZoom();
                            }
                        }
                );

		m_menuButton = (ImageButton) findViewById(R.id.menubutton);
        m_menuButton.setVisibility(View.GONE);
		m_menuButton.setImageResource(R.drawable.ic_menu_actions);
		// Shows the image context menu as a popup anchored to the button; items are routed through
		// onContextItemSelected, and prepareContextMenu hides unavailable items before showing.
		m_menuButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
                    PopupMenu menu = new PopupMenu(getSupportActionBar().getThemedContext(), m_menuButton);
                    menu.inflate(R.menu.imagecontextmenu);
                    menu.setOnMenuItemClickListener
                            (
                                    new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item)
                                        {
                                            return onContextItemSelected(item);
                                        }
                                    }
                            );
                    prepareContextMenu(menu.getMenu());
                    menu.show();

                }
			}
		);

        m_spacer = (View) findViewById(R.id.spacer);

        m_infoButton = (ImageButton) findViewById(R.id.infobutton);
		m_infoButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    // The dialog is kept so stopProgress can dismiss it when the activity pauses.
                    m_progressDialog = ImageContextMenu.showImageInfo(GalleryActivity.this, m_bravazo, m_snapAlbum, image);
				}
			}
		);


		m_commentButton = (ImageButton) findViewById(R.id.commentsbutton);
		m_commentButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    m_progressDialog = ImageContextMenu.showImageComments(GalleryActivity.this, m_bravazo, m_snapAlbum, image);
				}
			}
		);

        m_mapButton = (ImageButton) findViewById(R.id.mapbutton);
		m_mapButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// GoogleMapActivity receives the current image as a one-element array together
					// with the album and account.
					SnapImage[] image = new SnapImage[1];
					image[0] = (SnapImage) m_gallery.getSelectedItem();
					Intent intent = new Intent(GalleryActivity.this, GoogleMapActivity.class);
					intent.putExtra("image", image);
					intent.putExtra("album", m_snapAlbum);
					intent.putExtra("account", m_bravazo.getAccount());
					startActivity(intent);
				}
			}
		);

		m_ratingsBar = (RatingBar) findViewById(R.id.ratingbar);
		// Four whole stars, matching the 1 to 4 ratings in m_ratings and the rating filter.
		m_ratingsBar.setNumStars(4);
		m_ratingsBar.setStepSize(1.0f);
		m_ratingsBar.setOnRatingBarChangeListener
		(
			new RatingBar.OnRatingBarChangeListener()
			{
				// Only user changes are stored; a programmatic setRating from page changes just
				// updates the look. The float becomes an int star count, 0 removes the entry, and
				// the whole map is rewritten each time.
				public void onRatingChanged(RatingBar rb, float v, boolean fromUser)
				{
					if (fromUser)
					{
						if (m_timer != null) {
							m_timer.cancel();
							m_timer = null;
						}

                        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                        String id = (String) image.get("id");
                        setRating(id, (int) v);
						saveRatings();
						if (getOverlayPreference() == 0) {
							m_timer = new HideOverlayTimerTask();
							Timer timer = new Timer();
							timer.schedule(m_timer, DELAY);
						}
					}
					// Both user and programmatic changes fade an unrated bar to 25% opacity and
					// show a rated one fully.
					if (v > 0.0f)
						rb.setAlpha(1.0f);
					else
						rb.setAlpha(0.25f);
				}
			}
		);
		m_ratingsBar.setOnTouchListener
		(
			new View.OnTouchListener()
			{
				// Any touch on the bar restarts the auto-hide countdown so the overlay does not
				// vanish mid-rating; returning false lets the bar still handle the touch itself.
				public boolean onTouch(View v, MotionEvent e)
				{
					if (getOverlayPreference() == 0)
					{
						if (m_timer != null) {
							m_timer.cancel();
							m_timer = null;
						}
						m_timer = new HideOverlayTimerTask();
						Timer timer = new Timer();
						timer.schedule(m_timer, DELAY);
					}
					return false;
				}
			}
		);

        // ImageView.setAlpha(int) takes 0 to 255, so 66 is about 26% opacity.
        m_leftButton.setAlpha(66);
        m_rightButton.setAlpha(66);
        m_ratingsBar.setAlpha(0.25f);

		// Every overlay control starts hidden; onSingleTapUp shows them.
		m_leftButton.setVisibility(View.GONE);
        m_rightButton.setVisibility(View.GONE);
        m_zoomButton.setVisibility(View.GONE);
        m_ratingsBar.setVisibility(View.GONE);
        m_menuButton.setVisibility(View.GONE);
		m_commentButton.setVisibility(View.GONE);
		m_infoButton.setVisibility(View.GONE);
		m_spacer.setVisibility(View.GONE);
		m_mapButton.setVisibility(View.GONE);

		// On TV the screen is kept on for the whole gallery, not just during slideshows.
		if (SDKHelper.isTV(this))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(true);
		}

        // STOP ends the slideshow with a toast and music stop. PROGRESS replaces the slideshow
        // task (which also marks the slideshow running), then advances once immediately without
        // animation; mVideoCausedProgress is raised only for the duration of that call.
        mStopSlideshowReceiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getAction().equals("com.bravazo.picfolio.GalleryActivity.STOP_SLIDESHOW"))
                        stopSlideshow(false);
                    else if (intent.getAction().equals("com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW"))
                    {
                        if (m_slideshow != null)
                            m_slideshow.cancel();
                        m_slideshow = new ProgressSlideShow();
                        m_progressVideoImmediately = true;
                        mVideoCausedProgress = true;
                        slideshowProgress();
                        mVideoCausedProgress = false;
                    }
                }
            };

        LocalBroadcastManager sbroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.bravazo.picfolio.GalleryActivity.STOP_SLIDESHOW");
        filter2.addAction("com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW");
        sbroadcastManager.registerReceiver(mStopSlideshowReceiver, filter2);

		// The extra is read only once; after recreation the STATE_SLIDESHOW flag in the saved
		// state decides whether a slideshow restarts.
		intent.removeExtra("slideshow");

        if (Constants.WINDOWS)
        {
            Toast.makeText(GalleryActivity.this, com.bravazo.photos2.R.string.windows_full_screen, Toast.LENGTH_SHORT).show();
        }
		// Before a slideshow the image caches are cleared and a GC is requested, freeing memory
		// taken by the browsing that came before; the start time feeds the still-watching check.
		if (isMultiSlideshow() || slideshow)
		{
			mStartSlideshowTime = System.currentTimeMillis();
            try
            {
                m_bravazo.clearImageCaches();
                m_bravazo.getImageCache().zero();
                Runtime.getRuntime().gc();
            }
            catch (Throwable t) {
                Bravazo.log("", t);
            }
			Analytics.logTrialAction(this, "slideshow");
		}
		else
		{
            Analytics.logTrialAction(this, "gallery");
		}

		// Initial loading only happens on a fresh start; after recreation onRestoreInstanceState
		// does it.
		if (savedInstanceState == null)
        {
			// Stored albums start a slideshow immediately; a missing or empty album file leaves
			// nothing to show, so the activity finishes.
			if (intent.getBooleanExtra("multislidshow_storedalbums", false))
			{
				// Saved albums: read them and start the slideshow, or finish if there are none
				m_slideshowAlbums = readSlideshowAlbums(this);
				if (m_slideshowAlbums != null && m_slideshowAlbums.length > 0)
				{
					startSlideshow(savedInstanceState != null, null);
				}
				else
				{
					finish();
				}
			}
			else if (isMultiSlideshow())
			{
				// A multi-album slideshow without stored albums builds them in the background
				// behind a progress dialog.
				setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.photos2.R.string.loading_photo_data), true, false));
				BuildSlideshowAsyncTask task = new BuildSlideshowAsyncTask(this);
				task.execute();
			}
			else
			{
				m_isHidden = settings.getBoolean("honorHidden", true);
				int pos = intent.getIntExtra("selection", 0);
                // A single album is loaded from the requested selection, starting a slideshow when
                // the extra asked for one.
                StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, pos, false, slideshow, false, null);
                task.execute();
			}
		}
	}

	/**
	 * Fills the information panel of activity from content's selected image. With info true the
	 * caption, file name and date are forced on and the clock is hidden; otherwise each field
	 * follows its slideshow preference. Nothing changes when the gallery is empty, and the whole
	 * panel is hidden when all five fields end up hidden.
	 */
	public static void fillSlideshowCaption(Activity activity, GalleryActivity content, boolean info) {
		View informationLayout = activity.findViewById(com.bravazo.photos2.R.id.informationLayout);
		if (informationLayout != null && content != null) {
			informationLayout.setVisibility(View.VISIBLE);
			
			TextView clock = (TextView)activity.findViewById(com.bravazo.photos2.R.id.infoClock);
			TextView caption = (TextView)activity.findViewById(com.bravazo.photos2.R.id.slideshowCaption);
			TextView date = (TextView)activity.findViewById(com.bravazo.photos2.R.id.slideshowDateTaken);
			TextView album = (TextView)activity.findViewById(com.bravazo.photos2.R.id.slideshowAlbumTitle);
			TextView filename = (TextView)activity.findViewById(com.bravazo.photos2.R.id.slideshowFilename);
			if (caption != null) {
				if (content.m_gallery.getCount() != 0) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
					if (!info && prefs.getBoolean("slideshowInfoClock", false)) {
						clock.setVisibility(View.VISIBLE);					
					} else {
						clock.setVisibility(View.GONE);
					}
					SnapImage image = (SnapImage)content.m_gallery.getSelectedItem();
					if (image != null) {
						String title = (String)image.get("description");
						// The extension is stripped from the caption only for local images, but
						// from the file name for any image.
						if (PhotoUtils.isLocal(image.m_data) && prefs.getBoolean("slideshowHideExtension", false)) {
							title = StringUtils.removeFileExtension(title);
						}
						if ((info || prefs.getBoolean("slideshowCaptions", false)) && title != null && !title.trim().equals("")) {
							caption.setText(title);
							caption.setVisibility(View.VISIBLE);
						} else {
							caption.setText("");
							caption.setVisibility(View.GONE);					
						}
						String _filename = (String)image.get("filename");
						if (prefs.getBoolean("slideshowHideExtension", false)) {
							_filename = StringUtils.removeFileExtension(_filename);
						}
						// The file name is skipped when it would repeat a visible caption, for
						// example a local image whose description equals its file name.
						if ((info || prefs.getBoolean("slideshowFilename", false)) && _filename != null && !_filename.trim().equals("") && (caption.getVisibility() == View.GONE || !_filename.equals(title))) {
							filename.setText(_filename);
							filename.setVisibility(View.VISIBLE);
						} else {
							filename.setText("");
							filename.setVisibility(View.GONE);					
						}
						// Year albums show the photos_from_year string instead of their own title.
						title = (String)content.m_snapAlbum.get("title");
						if (prefs.getBoolean("slideshowAlbumTitle", false) && title != null && !title.trim().equals("") && !content.m_snapAlbum.isYear()) {
							album.setText(title);
							album.setVisibility(View.VISIBLE);
						} else if (prefs.getBoolean("slideshowAlbumTitle", false) && content.m_snapAlbum.isYear()) {
							album.setText(content.getResources().getString(com.bravazo.photos2.R.string.photos_from_year, content.m_snapAlbum.getYear()));
							album.setVisibility(View.VISIBLE);
						} else {
							album.setText("");
							album.setVisibility(View.GONE);
						}
						date.setText("");
						date.setVisibility(View.GONE);
						if (info || prefs.getBoolean("slideshowDateTaken", false)) {
							title = (String)image.get("date_taken");
							try {
								// Dates with fractional seconds use the millisecond pattern,
								// others the plain one, both parsed as UTC: "2019-06-01T10:00:00Z"
								// shows as that date in the device's medium format. A parse error
								// leaves the date hidden.
								if (title != null && title.contains(".")) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
									Date parsed = sdf.parse(title);

									date.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed));
									date.setVisibility(View.VISIBLE);
								} else if (title != null) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
									sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
									Date parsed = sdf.parse(title);
									date.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed));
									date.setVisibility(View.VISIBLE);

								}
								// Without a date string the numeric "date_taken_long" in epoch ms
								// is used.
								if (title == null) {
									Long date_taken_long = (Long)image.get("date_taken_long");
									if (date_taken_long != null) {
										date.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(date_taken_long)));
										date.setVisibility(View.VISIBLE);

									}
								}
							} catch (Throwable e) {
								Bravazo.log("", e);
							}
						}
					} else {
						caption.setVisibility(View.GONE);
						date.setVisibility(View.GONE);
						album.setVisibility(View.GONE);
						filename.setVisibility(View.GONE);
					}

					if (clock.getVisibility() == View.GONE && caption.getVisibility() == View.GONE && date.getVisibility() == View.GONE && album.getVisibility() == View.GONE && filename.getVisibility() == View.GONE) {
						informationLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	public void showPhotoInformation() {
		try {
			// A running or paused slideshow delegates captions to the overlay helper.
			if (m_slideshow != null || m_pausedSlideshow) {
				mOverlayHelper.loadSlideshowCaption();
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	
				View view = findViewById(com.bravazo.photos2.R.id.informationLayout);
				// Outside a slideshow the panel shows only while the overlay is up or
				// "alwaysShowCaptions" is on.
				if (!prefs.getBoolean("alwaysShowCaptions", false) && !m_overlayDisplayed) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					// The panel is inflated on first use and placed by the overlay helper at the
					// "slideshowInformationLocation" corner, default bottom-left.
					if (view == null) {
						String elem = prefs.getString("slideshowInformationLocation", "bottom-left");
						view = View.inflate(this, com.bravazo.photos2.R.layout.information, null);
						mOverlayHelper.addToLayout(view, elem);
					}
	
					mOverlayHelper.startInformation(true);
				}
			}
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
	}

	public void doLastConfig() {
		showPhotoInformation();
	}

	public void onLoadSlideshowAlbums() {
		// Re-reads the stored albums; a missing file leaves nothing to show, so the activity
		// finishes.
		m_slideshowAlbums = readSlideshowAlbums(this);
		if (m_slideshowAlbums != null) {
			startSlideshow(false, null);
		} else {
			finish();
		}
	}

	public void enableMapButton(SnapImage image) {
		// Map button needs maps support, a "gps" value on the image and a display at least 800 px
		// wide: a 720 px portrait screen hides it.
		if (SDKHelper.isMapsAvailable()) {
			if (image.get("gps") != null) {
				
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				if (metrics.widthPixels >= 800) {
					m_mapButton.setVisibility(View.VISIBLE);
				} else {
					m_mapButton.setVisibility(View.GONE);
				}
			} else {
				m_mapButton.setVisibility(View.GONE);				
			}
		} else {
			m_mapButton.setVisibility(View.GONE);
		}
	}

    public void onZoom() {
    	// Hides the overlay first by toggling it through onSingleTapUp.
    	if (m_overlayDisplayed) 
    		onSingleTapUp();
		SnapImage image = (SnapImage)m_gallery.getSelectedItem();
    	FrameLayout layout = (FrameLayout)m_gallery.getSelectedView();
    	if (image != null && layout != null) {
	    	// The zoom view is a WebView with id 999990 laid over the selected page; onDestroy
	    	// looks for that id to destroy it.
	    	final WebView gallery = new WebView(getApplicationContext());
	    	gallery.setId(999990);
	    	gallery.setBackgroundColor(Color.BLACK);
	    	WebChromeClient chrome = new WebChromeClient() {
	    		// A progress dialog is opened on the first report under 80%, updated with each
	    		// percentage and dismissed at 100.
	    		public synchronized void onProgressChanged(WebView view, int newProgress) {
	    			if (m_progressDialog != null) {
	    				m_progressDialog.setContent("Loading " + newProgress + "%");
	    				if (newProgress == 100) {
	    					m_progressDialog.dismiss();
	    					m_progressDialog = null;
	    				}
	    			} else if (newProgress < 80) {
	    				m_progressDialog = MyProgressDialog.show(GalleryActivity.this, "", "Loading " + newProgress + "%", true, false);
	    			}
	    		}
	    	};
	    	
	    	WebViewClient client = new WebViewClient() {
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			return false;
	    		}
	    	};
	    	gallery.setWebChromeClient(chrome);
	    	gallery.setWebViewClient(client);
			SDKHelper.setScrollbarFadingEnabled(gallery, true);        
	    	gallery.getSettings().setSupportZoom (true);
	    	gallery.getSettings().setBuiltInZoomControls(true);        
	    	// setInitialScale takes a percentage, so the page opens at 160%.
	    	gallery.setInitialScale(160);
	    	
	    	String rawHTML = 
	    			"<html>" +
	    			"<body bgcolor=\"#000000\">" +
	    			"<img border=\"0\" src=\"" + m_bravazo.getImageFileURL(this, (String)m_snapAlbum.get("id"), image, "image") + "\"/>" +
	    			"</body>" +
	    			"</html>";
	    	gallery.loadDataWithBaseURL("file://", rawHTML, "text/html", "utf-8", null);
	    	layout.addView(gallery);
	    	m_zoomLevel = 1;
	    	
	    	// A bottom-left bar with id 999991 holds the exit button; exiting removes both views
	    	// and destroys the WebView, and finishes the activity when the WebView has no parent.
	    	LinearLayout bbar = new LinearLayout(this);
	    	bbar.setOrientation(LinearLayout.VERTICAL);
	    	bbar.setId(999991);
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
	    	bbar.setLayoutParams(params);
	    	layout.addView(bbar);
	    	
			Button btn = new Button(this);
			btn.setText(R.string.menu_exitzoom);			
			bbar.addView(btn);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btn.setLayoutParams(params2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			    	ViewGroup layout = (ViewGroup)gallery.getParent();
			    	if (layout != null && m_gallery != null) {
			    		View viewToShow = layout.findViewById(m_gallery.getSelectedItemPosition());
			    		viewToShow.setVisibility(View.VISIBLE);
			    		layout.removeView(gallery);
			    		gallery.destroy();
			    		layout.removeView(layout.findViewById(999991));
			    	} else {
			    		finish();
			    	}
				}
			});
    	}
    }

    public Bravazo getBravazo() {
    	return m_bravazo;
    }

    public SnapAlbum getAlbum() {
    	return m_snapAlbum;
    }

    public GalleryWidget getGallery() {
    	return m_gallery;
    }

	public void stopProgress() {
		// The dialog field is cleared even when dismiss throws, so a dead dialog is not dismissed
		// again.
		findViewById(R.id.progresslayout).setVisibility(View.GONE);
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
				m_progressDialog = null;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	public void setProgress(MaterialDialog dlg) {
		m_progressDialog = dlg;
	}

	private void checkAmazonMargins() {
		// Runs only when Constants.AMAZON_DEVICE is set and the three other device flags are not;
		// other devices keep the layout margins.
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) {
			FrameLayout galleryLayout = (FrameLayout)findViewById(R.id.framelayout);
			android.widget.FrameLayout.LayoutParams fparams = (android.widget.FrameLayout.LayoutParams)galleryLayout.getLayoutParams();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Landscape gets a right margin of 0, 38 or 48 px for widths up to 1024, up to 1280,
			// or wider; portrait gets a bottom margin of 29, 38 or 48 px by the same widths. A
			// 1280x800 landscape screen gets right 38, bottom 0.
			if (metrics.widthPixels > metrics.heightPixels) {
				if (metrics.widthPixels <= 1024)
					fparams.rightMargin = 0;
				else if (metrics.widthPixels <= 1280)
					fparams.rightMargin = 38;
				else
					fparams.rightMargin = 48;
				fparams.bottomMargin = 0;
			} else {
				if (metrics.widthPixels <= 1024)
					fparams.bottomMargin = 29;
				else if (metrics.widthPixels <= 1280)
					fparams.bottomMargin = 38;
				else
					fparams.bottomMargin = 48;
				fparams.rightMargin = 0;
			}
			galleryLayout.setLayoutParams(fparams);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Bravazo.log("Gallery onConfigurationChanged");
		super.onConfigurationChanged( newConfig );
		checkAmazonMargins();
		// If the current page's VideoView (id 844) is playing, the pages are not rebuilt, so
		// playback continues.
		View v = m_gallery.getSelectedView();
		if (v != null) {
			v = v.findViewById(844);
			if (v != null && v instanceof VideoView) {
				VideoView vv = (VideoView)v;
				if (vv.isPlaying()) {
					return;
				}
			}
		}
		// Re-setting the same adapter rebuilds the pages for the new size; the selection is
		// restored afterwards.
		int selection = m_gallery.getSelectedItemPosition();
		m_gallery.setAdapter(m_gallery.getAdapter());
		m_gallery.setSelection(selection);
	}

	@Override
	protected void onPause() {
		Bravazo.log("Gallery onPause");
		// Progress dialogs and sleep mode are ended before leaving.
		stopProgress();
		endSleep();

		// A running slideshow is marked paused so onResume resumes it. Its pause time is 0 when a
		// video is on screen, which keeps the still-watching check from firing on return.
		if (isSlideshow()) {
			m_pausedSlideshow = true;
			if (VideoActivity.mShowingVideo || isCurrentVideo()) {
				mPauseSlideshowTime = 0;
			} else {
				mPauseSlideshowTime = System.currentTimeMillis();
				Bravazo.log("Alex - pausing slideshow, time since start: " + (mPauseSlideshowTime - mStartSlideshowTime));
			}
		}
		// Paused rather than stopped: the overlays stay and music stops only if mPauseMusic is
		// set.
		stopSlideshow(true);
		
		int loc = m_gallery.getSelectedItemPosition();
		// The selection goes into the intent so a later load from the same intent returns to it.
		if (loc >= 0)
			getIntent().putExtra("selection", loc);
		Prefetcher.restartGallery(this);
		
		if (m_gallery.getAdapter() != null) {
			// Pending loads of the list adapter are cancelled.
			m_gallery.getGalleryPagerAdapter().getListAdapter().cancel();
		}
		View v = m_gallery.getSelectedView();
		if (v != null) {
			v = v.findViewById(844);
			if (v != null && v instanceof VideoView) {
				VideoView vv = (VideoView)v;
				if (vv.isPlaying()) {
					vv.pause();
				}
			}
		}
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		unregisterForContextMenu(m_gallery);
		super.onPause();
	}

	public void checkAmazonFireTVPause() {
		if (Constants.AMAZON_TV && RemoteConfig.bool("still_watching_check")) {
			System.currentTimeMillis();
			// The dialog appears only when the slideshow ran between 4 hours (14,400,000 ms) and 4
			// hours 90 seconds (14,490,000 ms) before the pause, on devices with
			// Constants.AMAZON_TV and the remote "still_watching_check" flag.
			long timeSincePause = mPauseSlideshowTime - mStartSlideshowTime;
			if (timeSincePause >= 4 * 60 * 60 * 1000 && timeSincePause <= (4 * 60 * 60 * 1000) + (1000 * 90)) {
				SharedConstants.okDialog(this, getResources().getString(R.string.settings_slideshow), getResources().getString(com.bravazo.photos2.R.string.still_watching_error));
			}
		}
	}

	protected void onRestart() {
		super.onRestart();
	}

	public void resumeSlideshow() {
		resumeSlideshow(false);
	}

	/**
	 * Only resumes a paused slideshow. fieldTest true (the play key) skips the still-watching
	 * check. Multi-album slideshows re-read their albums and keep the current random order; single
	 * albums pass an empty list. The paused flag clears only after the restart.
	 */
	public void resumeSlideshow(boolean fieldTest) {
		if (m_pausedSlideshow && m_gallery != null) {
			if (!fieldTest)
				checkAmazonFireTVPause();
			if (isMultiSlideshow()) {
				List<Integer> positions = null;

				if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
					positions = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions;
				}
				m_slideshowAlbums = readSlideshowAlbums(this);
				startSlideshow(true, positions, fieldTest);
			} else {
				m_gallery.getSelectedItemPosition();
				List<Integer> positions = new ArrayList<Integer>();
				startSlideshow(true, positions, fieldTest);
			}
			m_pausedSlideshow = false;
		}
	}

	@Override
	protected void onResume() {
		Bravazo.log("Gallery onResume");
		super.onResume();
		// Music pausing goes back to the default each time the gallery returns.
		mPauseMusic = true;

		if (m_gallery != null) {
			registerForContextMenu(m_gallery);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A slideshow paused by onPause restarts here.
		resumeSlideshow();
	
		if (prefs.getBoolean("maxBrightness", false)) {
			SDKHelper.maxBrightness(this);
		}

		View layout = findViewById(R.id.framelayout);
		if (layout != null) {
			// The "calibrate" preference insets the frame equally on all four sides.
			int calibratePadding = prefs.getInt("calibrate", 0);
			layout.setPadding(calibratePadding, calibratePadding, calibratePadding, calibratePadding);
		}
	}

    @Override
    protected void onDestroy() {
		Bravazo.log("Gallery onDestroy");
    	// The zoom WebView, if any, is removed and destroyed explicitly.
    	FrameLayout layout = (FrameLayout)m_gallery.getSelectedView();
    	if (layout != null) {
        	WebView gallery = (WebView)layout.findViewById(999990);
        	if (gallery != null) {
        		layout.removeAllViews();
        		gallery.destroy();
        	}
    	}
    	
		// The slideshow task, delayed handler callbacks, the scanner, both receivers and the music
		// player are released so nothing fires into a destroyed activity.
		if (m_slideshow != null) {
			m_slideshow.cancel();
			m_slideshow = null;
		}

		if (mOverlayHelper.mSlideshowHandler != null) {
			mOverlayHelper.mSlideshowHandler.removeCallbacksAndMessages(null);
		}
		if (mPreloadHandler != null) {
			mPreloadHandler.removeCallbacksAndMessages(null);
		}
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		
		if (mMusicReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceiver);
		if (mStopSlideshowReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopSlideshowReceiver);
		if (mExoPlayer != null) {
			mExoPlayer.stop();
			mExoPlayer.release();
			mExoPlayer = null;
		}

		unregisterForContextMenu(m_gallery);
		if (m_bravazo != null) {
			m_bravazo.clearImageUrlCache();
		}
		// The bitmap pool is shut down only when Constants.POOL_BITMAPS is set.
		if (Constants.POOL_BITMAPS) {
			Bravazo.log("Alex - destroying bitmap pool");
			GlideBitmapPool.shutDown();
		}
        super.onDestroy();
    }

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		boolean down = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			down = true;
		}
		// The menu key goes straight to onKeyDown or onKeyUp.
		if (keycode == KeyEvent.KEYCODE_MENU) {
			if (down) {
				return onKeyDown(keycode, event);
			} else {
				return onKeyUp(keycode, event);
				
			}
		} else if (keycode == KeyEvent.KEYCODE_PAGE_UP || keycode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT));
		} else if (keycode == KeyEvent.KEYCODE_PAGE_DOWN || keycode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT));
		} else if ((keycode == KeyEvent.KEYCODE_SPACE || keycode == KeyEvent.KEYCODE_NUMPAD_ENTER || keycode == KeyEvent.KEYCODE_ENTER) && down) {
			// Enter and space toggle play/pause
			return onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		} else {
			return super.dispatchKeyEvent(event);
		}	
	}

    ///////////////////////////////////////////////
    // Key handling
    ///////////////////////////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are tried in this order: end sleep or escape, video play button, slideshow
        // play/pause, TV zoom and pan, menu, media keys to the VideoView, center or A to pause or
        // start, and B to close. Any key while asleep wakes and closes the gallery.
        if (isSleeping() || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            endSleep();
            finish();
            return true;
        }
        // Without an adapter nothing is loaded yet, so only default handling applies.
        if (m_gallery.getAdapter() == null) {
            return super.onKeyDown(keyCode, event);
        }
        // Outside a slideshow, center on a video page presses its visible play button.
        if (isSlideshow() == false && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // handle video control
            SnapImage image = (SnapImage) m_gallery.getSelectedItem();
            if (image != null && "video".equals(image.get("type"))) {
                View view = m_gallery.getSelectedView();
                if (view != null) {
                    View video = view.findViewById(R.id.button);
                    if (video != null && video.getVisibility() == View.VISIBLE) {
                        video.callOnClick();
                        return true;
                    }
                }
            }
        }
        // Play, play/pause, the letter B, and center during a running or paused slideshow toggle
        // it: running pauses with a toast, paused resumes, otherwise a slideshow starts. A
        // ZoomImageView stops or restarts its animation to match.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_B || ((isSlideshow() || m_pausedSlideshow) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            try {
                FrameLayout fl = (FrameLayout) m_gallery.getSelectedView();
                if (fl != null) {
                    View currentView = (View) fl.getTag();
                    if (currentView instanceof ZoomImageView) {
                        if (isSlideshow()) {
                            ((ZoomImageView) currentView).stopAnimating();
                        } else if (m_pausedSlideshow) {
                            ((ZoomImageView) currentView).startAnimation();
                        }
                    }
                }
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
            if (isSlideshow()) {
                Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
                m_pausedSlideshow = true;
                stopSlideshow(true);
            } else if (m_pausedSlideshow) {
                Toast.makeText(this, R.string.slideshow_play, Toast.LENGTH_SHORT).show();
                resumeSlideshow(true);
                m_pausedSlideshow = false;
            } else {
                handleOptionSelected(R.id.slideshow);
            }
            return true;
        }
        // try and control zooming on the selected image
        View view = m_gallery.getSelectedView();
        if (view != null) {
            View currentView = (View) view.getTag();
            // Zoom and pan keys apply only to a ZoomImageView outside a slideshow.
            if (isSlideshow() == false && currentView instanceof ZoomImageView) {
                // a double press of the center button toggles the zoom
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    long dtime = SystemClock.uptimeMillis();
                    // Two center presses within 1200 ms become volume down (reset) or volume up
                    // (zoom in). Requiring lastdpad to be earlier than this event's down time
                    // keeps repeats of one held press from counting: presses going down at 10,000
                    // ms and 10,600 ms toggle the zoom.
                    if (dtime - lastdpad < 1200 && lastdpad < event.getDownTime()) {
                        if (((ZoomImageView) currentView).isZooming())
                            keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                        else
                            keyCode = KeyEvent.KEYCODE_VOLUME_UP;
                        lastdpad = 0;
                    } else {
                        lastdpad = SystemClock.uptimeMillis();
                    }
                }
                // On TV, volume up zooms 2.4x around the center, volume down resets, and arrows
                // pan a zoomed image.
                if (SDKHelper.isTV(this)) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        Toast.makeText(this, R.string.zoom_start, Toast.LENGTH_SHORT).show();
                        ((ZoomImageView) currentView).zoom(2.4f, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        ((ZoomImageView) currentView).resetZoom();
                        return true;
                    } else {
                        ZoomImageView zv = (ZoomImageView) currentView;
                        // Panning sends the image a fake drag starting at the center and moving a
                        // fifth of the gallery size; on a 1080 px high gallery, DPAD_DOWN drags
                        // 216 px upward.
                        if (zv.isZooming() && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                            // pan the zoomed image by simulating a drag from the center
                            float x = m_gallery.getWidth() / 2;
                            float y = m_gallery.getHeight() / 2;
                            MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
                            zv.onTouchEvent(touch);
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    y -= m_gallery.getHeight() / 5;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    y += m_gallery.getHeight() / 5;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    x += m_gallery.getWidth() / 5;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    x -= m_gallery.getWidth() / 5;
                                    break;
                            }
                            touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                            zv.onTouchEvent(touch);
                            // The drag ends with ACTION_UP at the center.
                            touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2, 0);
                            zv.onTouchEvent(touch);
                            return true;
                        }
                    }
                }
            }
        }
        // Menu and DPAD_UP open the overflow bottom sheet.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleOptionSelected(R.id.overflow);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handleOptionSelected(R.id.overflow);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // handle video control
            View view1 = m_gallery.getSelectedView();
            // Media keys go to the current page's VideoView when it has one.
            if (view1 != null) {
                View video = view1.findViewById(844);
                if (video != null && video instanceof VideoView) {
                    video.onKeyDown(keyCode, event);
                    return true;
                }
            }
            // Without a video the media keys are still consumed; BUTTON_A falls through to the
            // checks below.
            if (keyCode != KeyEvent.KEYCODE_BUTTON_A)
                return true;
        }
        // Center or A pauses a running slideshow; otherwise they start a slideshow from the
        // current image.
        if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
            // pause the running slideshow
            Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
            m_pausedSlideshow = true;
            stopSlideshow(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // start slideshow of this item
            handleOptionSelected(R.id.slideshow);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    ///////////////////////////////////////////////
    // Context menu 
    ///////////////////////////////////////////////
    
    public void prepareContextMenu(Menu contextMenu) {
        // Fits the image context menu to the current state. Only the wallpaper and map items are
        // ever set visible; every other step only hides, so the checks add up and a later rule
        // cannot reshow an item.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        MenuItem setWallpaper = contextMenu.findItem(R.id.wallpaper);
        MenuItem delete = contextMenu.findItem(R.id.delete);
        MenuItem move = contextMenu.findItem(R.id.move);
        MenuItem caption = contextMenu.findItem(R.id.editcaption);
        // Read-only mode hides every item that changes the image or the device.
        if (pref.getBoolean("readonly", false)) {
            setWallpaper.setVisible(false);
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
        } else {
            setWallpaper.setVisible(SDKHelper.supportsWallpaper());
        }
        // TVs lose saving, sending and wallpaper.
        if (Constants.AMAZON_TV || SDKHelper.isTV(this)) {
            MenuItem save = contextMenu.findItem(R.id.save);
            MenuItem send = contextMenu.findItem(R.id.send);
            MenuItem sendurl = contextMenu.findItem(R.id.sendurl);
            save.setVisible(false);
            send.setVisible(false);
            sendurl.setVisible(false);
            setWallpaper.setVisible(false);
        }
        MenuItem stream = contextMenu.findItem(R.id.viewstream);
        MenuItem showmap = contextMenu.findItem(R.id.showmap);
        // Other albums lose editing; ordinary albums lose the stream entry; contact and search
        // albums lose both.
        if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum)) {
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
        } else if (m_snapAlbum.isContact() == false && m_snapAlbum.isSearch() == false) {
            stream.setVisible(false);
        } else {
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
            stream.setVisible(false);
        }
        if (SDKHelper.isPicasaDead()) {
            MenuItem comments = contextMenu.findItem(R.id.comments);
            comments.setVisible(false);
            stream.setVisible(false);
            MenuItem url = contextMenu.findItem(R.id.sendurl);
            url.setVisible(false);
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
        }
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        // The map entry needs maps support and a "gps" value on the image.
        if (SDKHelper.isMapsAvailable()) {
            if (image.get("gps") != null) {
                showmap.setVisible(true);
            } else {
                showmap.setVisible(false);
            }
        } else {
            showmap.setVisible(false);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleContextSelection(item.getItemId());
    }

    /**
     * Runs one image action on the current selection and returns false for unknown ids. Delete and
     * move set RESULT_REFRESH so the caller reloads; edit caption opens EditActivity with request
     * 204, which onActivityResult answers with a refresh.
     */
    public boolean handleContextSelection(int itemId) {
        switch (itemId) {
            case R.id.comments: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.delete: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                ImageContextMenu.delete(this, m_bravazo, m_snapAlbum, (String) image.get("id"), image);
                setResult(Constants.RESULT_REFRESH);
                return true;
            }
            case R.id.details: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.editcaption: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                Intent intent = new Intent();
                intent.setClass(this, EditActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                intent.putExtra("album", m_snapAlbum);
                intent.putExtra("image", image);
                startActivityForResult(intent, 204);
                return true;
            }
            case R.id.move: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                List<SnapImage> array = new ArrayList<SnapImage>(1);
                array.add(image);
                ImageContextMenu.move(this, m_bravazo, m_snapAlbum, array);
                setResult(Constants.RESULT_REFRESH);
                return true;
            }
            case R.id.save:
                onSave();
                return true;
            case R.id.send: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.sendurl: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.showmap: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                SnapImage[] images = new SnapImage[]{image};
                Intent intent = new Intent(this, GoogleMapActivity.class);
                intent.putExtra("image", images);
                intent.putExtra("album", m_snapAlbum);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivity(intent);
                return true;
            }
            case R.id.viewstream: {
                Intent intent = new Intent();
                intent.setClass(this, SelectAlbumActivity.class);
                SnapAlbum album = new SnapAlbum();
                album.put("contact", true);
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                album.put("name", image.get("username"));
                String u = (String) image.get("User");
                // The user id is cut from the "User" URL between "/user/" and "/albumid/":
                // ".../user/12345/albumid/9" gives "12345", since indx1 + 6 skips the six
                // characters of "/user/". Without both markers nothing starts.
                int indx1 = u.indexOf("/user/");
                int indx2 = u.indexOf("/albumid/", indx1);
                if (indx1 != -1 && indx2 != -1) {
                    album.put("id", u.substring(indx1 + 6, indx2));
                    intent.putExtra("contactAlbum", album);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.wallpaper: {
                onSetWallpaper();
                return true;
            }
        }
        return false;
    }

    ///////////////////////////////////////////////
    // Permissions
    ///////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 1 continues a save and request 2 a wallpaper change; a denial or empty result
        // does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSavePermission();
        }
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        }
    }

    public void onSetWallpaper() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
        }
    }

    public void onSetWallpaperPermission() {
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
    }

    public void onSave() {
        // Saving needs WRITE_EXTERNAL_STORAGE only below Android 10 (Q); on newer versions it goes
        // ahead without a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            onSavePermission();
        }
    }

    public void onSavePermission() {
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
    }

    ///////////////////////////////////////////////
    // Option menu 
    ///////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        try {
            // The menu without a cast button is used when the Constants.AMAZON_DEVICE flag is set,
            // Google Play services are missing or the device is a TV; an error while adding the
            // cast button falls back to it too.
            if (Constants.AMAZON_DEVICE || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS || SDKHelper.isTV(this)) {
                inflater.inflate(R.menu.gallerymenu_noncast, menu);
            } else {
                inflater.inflate(R.menu.gallerymenu, menu);
                createCastButton(menu);
            }
        } catch (Throwable t) {
            Bravazo.log("error creating cast containing menu", t);
            inflater.inflate(R.menu.gallerymenu_noncast, menu);
        }
        // On TV every item goes into the overflow.
        if (Constants.AMAZON_TV || SDKHelper.isTV(this)) {
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareCastButton(menu);
        // The tag filter, rating filter and settings items never show in this action bar.
        MenuItem tagFilter = menu.findItem(R.id.tagfilter);
        tagFilter.setVisible(false);
        boolean isSlideshow = false;
        if (getGallery() != null)
            isSlideshow = getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter;
        MenuItem refresh = menu.findItem(R.id.refresh);
        refresh.setVisible(!isSlideshow);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Without "tapToStop", a running slideshow hides overflow, refresh and slideshow, so the
        // bar cannot interrupt it.
        if (pref.getBoolean("tapToStop", false) == false && isSlideshow()) {
            menu.findItem(R.id.overflow).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);
            menu.findItem(R.id.slideshow).setVisible(false);
        }
        MenuItem filterItem = menu.findItem(R.id.filter);
        filterItem.setVisible(false);
        MenuItem settingsItem = menu.findItem(R.id.settings);
        settingsItem.setVisible(false);
        if (Constants.isPicker() || getAlbum().isImported()) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleOptionSelected(item.getItemId());
    }

	/**
	 * Runs menu and key actions by id and returns true when the id is handled. Overflow builds a
	 * bottom sheet, settings opens with request 202, refresh deletes cached files of the current
	 * image before reloading, filter shows the rating dialog, and slideshow starts a new
	 * slideshow.
	 */
	public boolean handleOptionSelected(int itemId) {
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.overflow: {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				View bottomSheet = getLayoutInflater().inflate(R.layout.gallery_bottomsheet, null);
				if (SDKHelper.isTV(this)) {
					// On TV the sheet is inset by the "calibrate" padding plus 2.
					int padding = prefs.getInt("calibrate", 0) + 2;
					bottomSheet.setPadding(padding, padding, padding, padding);
					View nestedLayout = bottomSheet.findViewById(R.id.nested_layout);
					if (nestedLayout != null) {
						nestedLayout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
					}

				}
                final SnapImage image = (SnapImage)m_gallery.getSelectedItem();
				// Without a selection the prepared sheet is dropped and nothing is shown.
				if (image == null) {
					return true;
				}
                // The header shows the image name with a 120 px thumbnail, loaded through the
                // network task for network images and the ordinary one otherwise.
                String text = (String)image.get("name");
                if (text != null) {
                    bottomSheet.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) bottomSheet.findViewById(R.id.bottom_sheet_header_title);
                    textView.setText(text);
                    ImageView imageView = (ImageView)bottomSheet.findViewById(R.id.bottom_sheet_header_icon);
                    imageView.setImageBitmap(null);
                    try {
                        ICancelTask task = null;
                        if (PhotoUtils.isNetwork(image.m_data)) {
                            task = new SMBThumbGetImageAsyncTask(this, m_bravazo, imageView, m_snapAlbum, image, "thumbnail", 120, true);
                        }
                        else {
                            task = new ThumbGetImageAsyncTask(this, m_bravazo, imageView, m_snapAlbum, image, "thumbnail", 120, true);
                        }
                        task.execute();
                    }
                    catch (Throwable ex) {
                        Bravazo.log("", ex);
                    }
                }
                else {
                    bottomSheet.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                }
                bottomSheet.findViewById(R.id.action_zoom).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        View view = m_gallery.getSelectedView();
                        if (view != null) {
                            ZoomImageView imageView = (ZoomImageView) view.getTag();
                            if (imageView.isZooming()) {
                                imageView.resetZoom();
                            }
                            else {
                                int x = m_gallery.getWidth() / 2;
                                int y = m_gallery.getHeight() / 2;

                                // point x,y in the center of selected image
                                imageView.zoom(2.2F, x, y);
                            }
                        }
						dialog.dismiss();
					}
                });
                // Zoom in the sheet exists only on TV, where there is no pinch.
                if (!SDKHelper.isTV(this))
                    bottomSheet.findViewById(R.id.action_zoom).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.send);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					bottomSheet.findViewById(R.id.action_share).setVisibility(View.GONE);

				bottomSheet.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.sendurl);
						dialog.dismiss();
					}
				});

                // The share-link, move and folder-thumbnail rows are wired but always hidden.
                bottomSheet.findViewById(R.id.action_share_link).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.save);
						dialog.dismiss();
					}
				});
                // Export is hidden for local images, on TV unless local photos are enabled, and in
                // picker mode or imported albums.
                if (PhotoUtils.isLocal(image.m_data) || (!prefs.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this))) {
                    bottomSheet.findViewById(R.id.action_export).setVisibility(View.GONE);
                }
                if (Constants.isPicker() || getAlbum().isImported()) {
                    bottomSheet.findViewById(R.id.action_export).setVisibility(View.GONE);
                }
				bottomSheet.findViewById(R.id.action_move).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.move);
						dialog.dismiss();
					}
				});
                bottomSheet.findViewById(R.id.action_move).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.details);
						dialog.dismiss();
					}
				});
                // Imported images turn the delete row into remove import, confirmed in a dialog
                // before RemoveImportAsyncTask runs on the current album.
                if (image.isImported()) {
                    // change the text on the remove button to say remove import
                    BottomSheetItem v = (BottomSheetItem) bottomSheet.findViewById(R.id.action_delete);
                    v.setText(getResources().getString(com.bravazo.photos2.R.string.remove_import));
                    bottomSheet.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            MaterialDialog dialog = new MaterialDialog.Builder(GalleryActivity.this)
                                    .title(R.string.areyousure)
                                    .content(getResources().getString(com.bravazo.photos2.R.string.remove_are_you_sure))
                                    .positiveText(R.string.dialog_yes).positiveFocus(true)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            List<SnapImage> images = new ArrayList<SnapImage>();
                                            images.add(image);
                                            RemoveImportAsyncTask deleteAsyncTask = new RemoveImportAsyncTask(GalleryActivity.this, m_bravazo, (String) getAlbum().get("id"), images);
                                            deleteAsyncTask.execute();
                                        }
                                    })
                                    .negativeText(R.string.dialog_no)
                                    .build();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                            dialog.show();
                        }
                    });
                }
                else {
                    bottomSheet.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.delete);
                            dialog.dismiss();
                        }
                    });
                    // Otherwise delete is offered only for local images, and not in read-only
                    // mode, on TV or in other albums.
                    if (PhotoUtils.isLocal(image.m_data)) {
                        BottomSheetItem v = (BottomSheetItem) bottomSheet.findViewById(R.id.action_delete);
                        v.setText(getResources().getString(com.bravazo.photos2.R.string.action_delete));
                        if (prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
                            bottomSheet.findViewById(R.id.action_delete).setVisibility(View.GONE);
                    }
                    else
                        bottomSheet.findViewById(R.id.action_delete).setVisibility(View.GONE);
                }
				bottomSheet.findViewById(R.id.acion_folder_thumbnail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        m_bravazo.setAsFolderThumbnail(GalleryActivity.this, m_snapAlbum, image);
						setResult(Constants.RESULT_CASCADING_REFRESH);
                        dialog.dismiss();
					}
				});

                bottomSheet.findViewById(R.id.acion_folder_thumbnail).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_wallpaper).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.wallpaper);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					bottomSheet.findViewById(R.id.action_wallpaper).setVisibility(View.GONE);

				// The cache paths come from getURLForType for both "image" and "thumbnail", so the
				// files deleted are the ones actually stored for this album URL; the in-memory
				// bitmaps are dropped as well before the reload.
				bottomSheet.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
                            SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                            String type = image.getURLForType(GalleryActivity.this, (String) m_snapAlbum.get("URL"), "image");
							String path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, type)).getPath();
							if (path != null)
								new File(path).delete();
							Bravazo.m_bitmaps.remove(path);
                            type = image.getURLForType(GalleryActivity.this, (String) m_snapAlbum.get("URL"), "thumbnail");
                            path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, type)).getPath();
							if (path != null)
								new File(path).delete();
							Bravazo.m_bitmaps.remove(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
						refresh();
						dialog.dismiss();
					}
				});
				// Refresh in the sheet exists only on TV, and not in picker mode or imported
				// albums.
				if (!SDKHelper.isTV(this))
					bottomSheet.findViewById(R.id.action_refresh).setVisibility(View.GONE);
				else if (Constants.isPicker() || getAlbum().isImported())
					bottomSheet.findViewById(R.id.action_refresh).setVisibility(View.GONE);

				// The value is captured when the sheet is built, so the row toggles
				// "alwaysShowCaptions" from that value; the switch routes through the row's click
				// to share one path.
				final boolean showTitle = prefs.getBoolean("alwaysShowCaptions", false);
				bottomSheet.findViewById(R.id.action_showtitle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showtitle");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("alwaysShowCaptions", !showTitle);
						editor.apply();
						showPhotoInformation();
						dialog.dismiss();
					}
				});
				BottomSheetItem v = (BottomSheetItem) bottomSheet.findViewById(R.id.action_showtitle);
				v.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						bottomSheet.findViewById(R.id.action_showtitle).callOnClick();
					}
				}, showTitle);
				// Show title exists only on TV outside a running or paused slideshow.
				if (!SDKHelper.isTV(this) || isSlideshow() || m_pausedSlideshow)
					bottomSheet.findViewById(R.id.action_showtitle).setVisibility(View.GONE);

				bottomSheet.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this)) {
					// On TV focus starts on settings, and DPAD_DOWN from there closes the sheet.
					bottomSheet.findViewById(R.id.action_settings).requestFocus();
					bottomSheet.findViewById(R.id.action_settings).setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
								dialog.dismiss();
								return true;
							}
							return false;
						}
					});
				}
				// close the bottom sheet when the menu key is pressed
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                    @Override
                    public boolean onKey(DialogInterface i, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                            dialog.dismiss();
							return true;
                        }
						return false;
					}
                });


				dialog.setContentView(bottomSheet);

				// The sheet opens fully expanded.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.show();

			}
			return true;
		case R.id.settings: {
				Intent intent = new Intent(GalleryActivity.this, SettingsActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("gallery", true);
				// Request 202 is answered in onActivityResult, which reapplies the transition and
				// rebuilds the pages.
				startActivityForResult(intent, 202);
			}
			return true;
		case R.id.refresh: {
				try {
                    SnapImage image = (SnapImage)m_gallery.getSelectedItem();
					// Deletes the cached full image and thumbnail of the current image, then
					// reloads; failures are printed and the reload still runs.
					String path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, "image")).getPath();
					if (path != null)
						new File(path).delete();
					Bravazo.m_bitmaps.remove(path);
					path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, "thumbnail")).getPath();
					if (path != null)
						new File(path).delete();
					Bravazo.m_bitmaps.remove(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				refresh();
            }
			return true;
		case R.id.filter: {
				showRatingFilter();
				return true;
			}
		case R.id.slideshow:
			{
				// Counts the slideshow start with IAP.incrementSlideshow.
				IAP.incrementSlideshow(GalleryActivity.this);
                Toast.makeText(this, R.string.startingslideshow, Constants.DURATION_ERROR).show();
                List<Integer> randomPositions = null;
                if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                    randomPositions = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions;
                }
                // A multi-album slideshow keeps its random order. repeat true makes startSlideshow
                // treat this as a new start rather than a resume.
                startSlideshow(false, randomPositions, true);
                if (m_gallery != null && m_gallery.getSelectedView() != null) {
                    if (m_gallery.getSelectedView().getTag() != null) {
                        // The tag holds the page's ZoomImageView, which starts its animation for
                        // the slideshow.
                        ZoomImageView imageView = (ZoomImageView) m_gallery.getSelectedView().getTag();
                        imageView.startAnimation();
                    }
                }
            }
			return true;
		default:
			break;
		}
		return false;
	}

    public void onSingleTapUp() {
        // An intent with "finish" closes the gallery on any tap.
        if (getIntent().getBooleanExtra("finish", false)){
            finish();
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean tapToStop = sp.getBoolean("tapToStop", false);
        // With "tapToStop" a tap ends the slideshow first, so the checks below see it as stopped.
        if (tapToStop)
            stopSlideshow(false);
        if (isSlideshow() && VideoActivity.mShowingVideo){
            return;
        }
        // Overlay is toggled; ALWAYS_OFF forces it back off, and "pauseVideos" (default on) pauses
        // the current video on every tap.
        m_overlayDisplayed = !m_overlayDisplayed;
        boolean bPauseVideos = sp.getBoolean("pauseVideos", true);
        if (bPauseVideos){
            stopCurrentVideo();
        }
        if (getOverlayPreference() == 2){
            m_overlayDisplayed = false;
        }
        if (m_overlayDisplayed){
            if (m_timer != null){
                m_timer.cancel();
                m_timer = null;
            }
            lightsOn(findViewById(R.id.gallerylayout));
            SnapImage data = (SnapImage)m_gallery.getSelectedItem();
            // With no selected image the overlay cannot be filled, so the flag reverts.
            if (data == null){
                m_overlayDisplayed = false;
                return;
            }
            // Browsing shows the full overlay; a slideshow without tapToStop only gets its
            // caption.
            if (tapToStop || !isSlideshow()) {
                String type = (String) data.get("type");
                if (!"video".equals(type)) {
                    m_menuButton.setVisibility(View.GONE);
                    if (!SDKHelper.isPicasaDead()){
                        m_commentButton.setVisibility(View.VISIBLE);
                    }
                    m_spacer.setVisibility(View.VISIBLE);
                    enableMapButton(data);
                }
                m_leftButton.setVisibility(View.VISIBLE);
                m_rightButton.setVisibility(View.VISIBLE);
                String imageID = (String) data.get("id");
                m_ratingsBar.setRating(getRating(imageID));
                m_ratingsBar.setVisibility(View.VISIBLE);

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                try {
                    Field densityDpiField = metrics.getClass().getField("densityDpi");
                    int density = densityDpiField.getInt(metrics);
                    int actionbarheight = SDKHelper.getActionBarHeight(this);
                    // Layout scales from dp with density / 160: at 480 dpi with a 168 px action
                    // bar, the count and rating bar sit 12 * 3 + 168 = 204 px down and the header
                    // is 168 px high. Without an action bar height the values are 66 dp (198 px)
                    // and 58 dp (174 px).
                    float factor = density / 160.f;
                    int desired = (int) (12.f * factor) + actionbarheight;
                    int desiredHeight = actionbarheight;
                    if (actionbarheight <= 0) {
                        desired = (int) (66.f * factor);
                        desiredHeight = (int) (factor * 58.f);
                    }

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)m_count.getLayoutParams();
                    mlp.topMargin = desired;
                    mlp = (ViewGroup.MarginLayoutParams)m_ratingsBar.getLayoutParams();
                    mlp.topMargin = desired;
                    m_header.setVisibility(View.VISIBLE);
                    m_header.setText(" ");
                    m_header.setMinHeight(desiredHeight);
                    m_header.setMaxHeight(desiredHeight);
                } catch (Throwable t){
                    Bravazo.log("", t);
                }

                showPhotoInformation();

                showVideoController();

                if (getOverlayPreference() == 0) {
                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }

                return;
            }
            else {
                showPhotoInformation();

                if (getOverlayPreference() == 0) {
                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }

                // Menu is rebuilt so onPrepareOptionsMenu can hide the slideshow items.
                invalidateOptionsMenu();
                return;
            }
        }
        else{
            // Hiding cancels the timer only in auto-hide mode.
            if (getOverlayPreference() == 0){
                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }
            }
            lightsOut(findViewById(R.id.gallerylayout));

            m_leftButton.setVisibility(View.GONE);
            m_rightButton.setVisibility(View.GONE);
            m_zoomButton.setVisibility(View.GONE);
            m_menuButton.setVisibility(View.GONE);
            m_commentButton.setVisibility(View.GONE);
            m_infoButton.setVisibility(View.GONE);
            m_spacer.setVisibility(View.GONE);
            m_mapButton.setVisibility(View.GONE);
            m_ratingsBar.setVisibility(View.GONE);

            m_count.setVisibility(View.GONE);
            m_header.setVisibility(View.GONE);

            showPhotoInformation();
        }
    }

    public SnapAlbum[] FilterForSlideshow(SnapAlbum[] salbums, String saType){
        // With no common album type, every album that SnapAlbumOperations.isOtherAlbum rejects is
        // kept. "InstantUploadAuto" and "buzz" return the "internalAlbums" of the album with id
        // INSTANTUPLOADS or POSTS; any other type, or no such album, gives an empty array.
        if (saType == null) {
            List<SnapAlbum> facebooks = new ArrayList<SnapAlbum>();
            for (SnapAlbum material : salbums) {
                boolean otherAlbum = SnapAlbumOperations.isOtherAlbum(material);
                if (!otherAlbum) {
                    facebooks.add(material);
                }
            }
            SnapAlbum[] newAlbums = new SnapAlbum[facebooks.size()];
            facebooks.toArray(newAlbums);
            return newAlbums;
        }
        List<SnapAlbum> specials = new ArrayList<SnapAlbum>();
        for (SnapAlbum salbum : salbums) {
            if (saType.equals("InstantUploadAuto") && "INSTANTUPLOADS".equals(salbum.get("id"))) {
                specials = (List<SnapAlbum>) salbum.get("internalAlbums");
            }
            else if (saType.equals("buzz") && "POSTS".equals(salbum.get("id"))){
                specials = (List<SnapAlbum>) salbum.get("internalAlbums");
            }
        }
        SnapAlbum[] newAlbums = new SnapAlbum[specials.size()];
        specials.toArray(newAlbums);
        return newAlbums;
    }

    public boolean CompareSlideshowAlbums(SnapAlbum[] oldAlbums, SnapAlbum[] newAlbums){
        // Returns true, and stores newAlbums as the slideshow albums, when the lengths differ or
        // any index holds a different id: [A, B] against [A, C] stores and returns true. Identical
        // ids in the same order return false, and so does any exception.
        try {
            if (oldAlbums.length == newAlbums.length) {
                for (int i = 0; i < oldAlbums.length; i++) {
                    SnapAlbum oldSAlbum = oldAlbums[i];
                    SnapAlbum newSAlbum = newAlbums[i];

                    if (!oldSAlbum.get("id").equals(newSAlbum.get("id"))){
                        storeSlideshowAlbums(this, newAlbums);
                        return true;
                    }
                }
                return false;
            }
            storeSlideshowAlbums(this, newAlbums);
            return true;
        } catch (Throwable t){
            Bravazo.log("", t);
        }
        return false;
    }

    /**
     * One slideshow step. It bails out while a video plays or loads, while sleeping or before the
     * current image is ready; otherwise it moves to the next position, wrapping to 0, starts
     * playback or waits for the image, and may trigger an album refresh. Most exits schedule
     * nothing themselves; the next step comes from downloadForSlideShow, castImageLoaded, the
     * video callbacks or checkSleep.
     */
    public void slideshowProgress(){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        try {
            // A fresh task replaces the one that just ran, because a cancelled or finished
            // TimerTask cannot be scheduled again.
            if (m_slideshow != null) {
                m_slideshow.cancel();
                m_slideshow = new ProgressSlideShow();
            }
            m_bravazo.getImageCache().zero();
            Runtime.getRuntime().gc();
        }
        catch (Throwable t){
            Bravazo.log("", t);
        }

        if (m_gallery == null){
            return;
        }

        // An active video task or video activity owns the timing; their callbacks continue the
        // slideshow.
        PlayVideoTask activeTask = PlayVideoTask.mActiveTask;
        if (activeTask != null && !activeTask.isCancelled()){
            return;
        }

        if (VideoActivity.mShowingVideo){
            return;
        }
        FrameLayout fview = (FrameLayout)m_gallery.getSelectedView();
        if (fview == null){
            return;
        }
        View view = (View) fview.getTag();
        if (view == null){
            return;
        }

        // checkSleep has already scheduled the wake-up step.
        if (checkSleep()){
            Bravazo.log("didn't progress slideshow because it is sleeping");
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // Unless the step was forced or the page is a WebView, an image without visible text must
        // be visible and have a drawable; an unloaded image is not skipped.
        if (m_progressVideoImmediately || holder.m_webView != null) {
        } else {
            ZoomImageView image = (ZoomImageView) m_gallery.getSelectedView().getTag();
            TextView tv = ((ViewHolder)image.getTag()).m_textView;
            if (tv.getVisibility() == View.GONE){
                if (view == null || view.getVisibility() != View.VISIBLE || ((ImageView) view).getDrawable() == null) {
                    return;
                }
            }
        }

        // Forced and video-caused steps jump without the scroll animation.
        boolean animate = (!m_progressVideoImmediately && !mVideoCausedProgress);
        m_progressVideoImmediately = false;

        // don't advance while the current video is still playing or loading
        View videoView = fview.findViewById(844);
        if (videoView != null && videoView instanceof VideoView){
            if (((VideoView)videoView).isPlaying()){
                return;
            }
            else if (holder.mProgress != null && holder.mProgress.getVisibility() == View.VISIBLE){
                return;
            }
        }

        // Next position wraps: at position 9 of 10 it becomes 0.
        int position = m_gallery.getSelectedItemPosition();
        if (position < m_gallery.getCount() - 1) {
            position++;
        }
        else {
            position = 0;
        }

        if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter){
            m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(position);
        }

        // Stops the Ken Burns style animation of the page being left.
        if (view instanceof ZoomImageView) {
            ((ZoomImageView) view).stopAnimating();
        }
        // Wrapping ends the show when "slideshowRepeat" is off; otherwise the widget gets
        // mSlideshowOverride for the jump back.
        if (position == 0 && m_gallery.getCurrentItem() > 0) {
            if (!sp.getBoolean("slideshowRepeat", true)){
                Bravazo.log("Stopping slideshow because repeat is disabled");
                finish();
                return;
            }
            m_gallery.mSlideshowOverride = true;
        }
        // The jump to 0 is covered by a screenshot that fades out.
        if (isSlideshow() && position == 0 && mVideoCausedProgress == false) {
            captureAndShowBitmap();
        }
        if (mLightsOn) {
            lightsOut(findViewById(R.id.gallerylayout));
        }

        m_gallery.randomizeTransition();
        // The jump to position 0 is never animated.
        m_gallery.setSelection(position, (animate && position != 0));

        if (!(m_gallery.getSelectedItem() instanceof SnapImage)){
            return;
        }

        View tView = m_gallery.getSelectedView();
        if (tView != null) {
            View playButton = tView.findViewById(R.id.button);
            if (playButton != null) {
                // Play buttons are made INVISIBLE rather than GONE, so the view can still be found
                // and clicked.
                playButton.setVisibility(View.INVISIBLE);
            }
        }

        SnapImage data = (SnapImage)m_gallery.getSelectedItem();
        String type = (String)data.get("type");
        boolean slideshowVideos = sp.getBoolean("slideshowVideos", false);
        // With "slideshowVideos" and outside a test slideshow, a video page starts playing through
        // the list adapter's click handler; the video's completion continues the show.
        if ("video".equals(type) && slideshowVideos && !isTestSlideshow()){
            m_gallery.getGalleryPagerAdapter().getListAdapter().onClick(null);
        }
        else{
            // A photo page preloads the next video, then counts as ready when it has a drawable, a
            // WebView, or a visible caption longer than 5 characters; only then does
            // downloadForSlideShow schedule the next step.
            boolean commentFound = false;
            preloadNextVideo(false);
            View nextView = m_gallery.getSelectedView();
            if (nextView != null && nextView.getTag() != null){
                ViewHolder holder2 = (ViewHolder) ((View) nextView.getTag()).getTag();
                if (holder2 != null) {
                    TextView textview = holder2.m_textView;
                    CharSequence cs = textview.getText();
                    if (textview.getVisibility() == View.VISIBLE && (cs != null && cs.length() > 5)) {
                        commentFound = true;
                    }
                }
            }

            if (nextView != null && nextView.getTag() != null){
                ViewHolder holder2 = (ViewHolder) ((View) nextView.getTag()).getTag();
                ZoomImageView imageView = ((ZoomImageView) m_gallery.getSelectedView().getTag());
                if (imageView.getDrawable() != null || holder2.m_webView != null || commentFound){
                    downloadForSlideShow(data);
                }
            }
        }

        mOverlayHelper.loadSlideshowCaption(false);

        // Auto-refresh runs only when online, for albums that are not imported, and with
        // "slideshowAutoRefresh" on.
        if (SDKHelper.isConnected(this)) {
            if (!m_snapAlbum.isImported()) {
                boolean isBusiness = IAP.isBusiness(this);
                long slowest = (long) RemoteConfig.number("refresh_standard_slowest");
                if (isBusiness) {
                    slowest = (long) RemoteConfig.number("refresh_business_slowest");
                }
                if (sp.getBoolean("slideshowAutoRefresh", false)) {
                    long refresh_rate = 0;
                    // Base refresh interval by album size: under 32, 100, 200 and 400 items use
                    // the fastest to slower remote values, larger albums the slowest, each with
                    // separate business keys.
                    if (m_gallery.getCount() < 32) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_fastest");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_fastest");
                        }
                    } else if (m_gallery.getCount() < 100) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_faster");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_faster");
                        }
                    } else if (m_gallery.getCount() < 200) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_middle");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_middle");
                        }
                    } else if (m_gallery.getCount() < 400) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_slower");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_slower");
                        }
                    } else {
                        refresh_rate = slowest;
                    }

                    // Very large albums multiply it: 2000+ items by 2, 3000+ by 3, up to 89000+ by
                    // 144. 3500 items on a standard plan give slowest × 3; 1000 to 1999 items keep
                    // the base value.
                    if (m_gallery.getCount() >= 89000){
                        refresh_rate = refresh_rate * 144;
                    }
                    else if (m_gallery.getCount() >= 69000){
                        refresh_rate = refresh_rate * 120;
                    }
                    else if (m_gallery.getCount() >= 59000){
                        refresh_rate = refresh_rate * 108;
                    }
                    else if (m_gallery.getCount() >= 49000){
                        refresh_rate = refresh_rate * 84;
                    }
                    else if (m_gallery.getCount() >= 39000){
                        refresh_rate = refresh_rate * 60;
                    }
                    else if (m_gallery.getCount() >= 29000){
                        refresh_rate = refresh_rate * 36;
                    }
                    else if (m_gallery.getCount() >= 19000){
                        refresh_rate = refresh_rate * 24;
                    }
                    else if (m_gallery.getCount() >= 9000){
                        refresh_rate = refresh_rate * 8;
                    }
                    else if (m_gallery.getCount() >= 5000){
                        refresh_rate = refresh_rate * 6;
                    }
                    else if (m_gallery.getCount() >= 4000){
                        refresh_rate = refresh_rate * 4;
                    }
                    else if (m_gallery.getCount() >= 3000){
                        refresh_rate = refresh_rate * 3;
                    }
                    else if (m_gallery.getCount() >= 2000){
                        refresh_rate = refresh_rate * 2;
                    }
                    else if (m_gallery.getCount() >= 1000){
                    }

                    try {
                        if (m_snapAlbum.isYear()){
                            int year = m_snapAlbum.getYear();
                            int currentYear = Calendar.getInstance(Locale.US).get(Calendar.YEAR);

                            // Year albums more than two years old wait "limit_refresh_time" hours,
                            // halved for business: 6 hours is 21,600,000 ms, 10,800,000 for
                            // business. Other albums at or past "limit_refresh_index" get the full
                            // limit unless business.
                            if (year < currentYear - 2){
                                refresh_rate = 60 * 60 * 1000 * (long) RemoteConfig.number("limit_refresh_time");
                                if (isBusiness){
                                    refresh_rate = refresh_rate / 2;
                                }
                            }
                        }
                        else {
                            Integer index = (Integer) m_snapAlbum.get("index");
                            if (index != null && index >= RemoteConfig.number("limit_refresh_index")) {
                                if (isBusiness == false) {
                                    refresh_rate = 60 * 60 * 1000 * (long) RemoteConfig.number("limit_refresh_time");
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                    // Time of the album's last refresh comes from "lastRefreshed" plus the album
                    // id; slideshowNext resets it to 0 to force one.
                    long last = sp.getLong("lastRefreshed" + m_snapAlbum.get("id"), 0);
                    final long current = System.currentTimeMillis();
                    if (current - last > refresh_rate){
                        // Only one refresh starts while Bravazo.sAlbumRefreshing is false, checked
                        // under Bravazo.sAlbumLock.
                        synchronized (Bravazo.sAlbumLock) {
                        if (Bravazo.sAlbumRefreshing == false) {
                            try {
                                // Multi-album refreshes run on a plain thread because they fetch
                                // album and image lists over the network.
                                if (isMultiSlideshow()) {
                                    final SnapAlbum salbum = m_snapAlbum;
                                    final Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bravazo.log("Slideshow running multi album refresh");
                                                // A common album type is found only when every album
                                                // has the same "albumType"; any mismatch gives null,
                                                // which FilterForSlideshow treats as all ordinary
                                                // albums.
                                                String saType = null;
                                                for (SnapAlbum a : m_slideshowAlbums) {
                                                    if (saType == null) {
                                                        saType = (String) a.get("albumType");
                                                    } else {
                                                        String saType2 = (String)a.get("albumType");
                                                        if (!saType.equals(saType2)){
                                                            saType = null;
                                                            break;
                                                        }
                                                    }
                                                }
                                                boolean albumChange = false;
                                                boolean change = false;
                                                long last = sp.getLong("allAlbumRefresh", 0);
                                                SnapAlbum[] newAlbums;
                                                // Root album lists are compared only when
                                                // "allAlbumRefresh" is over 28 minutes (1,680,000
                                                // ms) old; a difference stores the new list.
                                                if (current - last > 1000 * 60 * 28) {
                                                    SnapAlbum[] albums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, false, PhotoUtils.getType(salbum.m_data));
                                                    albums = FilterForSlideshow(albums, saType);
                                                    SnapAlbum[] newAlbums2 = m_bravazo.getRootAlbums(GalleryActivity.this, 0, true, PhotoUtils.getType(salbum.m_data));
                                                    newAlbums = FilterForSlideshow(newAlbums2, saType);
                                                    if (CompareSlideshowAlbums(albums, newAlbums)) {
                                                        albumChange = true;
                                                    }
                                                }else{
                                                    SnapAlbum[] albums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, false, PhotoUtils.getType(salbum.m_data));
                                                    albums = FilterForSlideshow(albums, saType);
                                                }
                                                List<SnapImage> facebooks2;
                                                // The current album's image list fetched with the
                                                // flag false is compared with the one fetched with
                                                // true; a different size or any unequal image at the
                                                // same index counts as a change.
                                                facebooks2 = m_bravazo.getImages(GalleryActivity.this, salbum, 0, false, (String)salbum.get("URL"));
                                                List<SnapImage> newImages = m_bravazo.getImages(GalleryActivity.this, salbum, 0, true, (String)salbum.get("URL"));
                                                if (facebooks2.size() == newImages.size()){
                                                    int offset2 = 0;
                                                    for (SnapImage i : facebooks2){
                                                        SnapImage j = newImages.get(offset2);
                                                        if (i.equals(j) == false){
                                                            String id1 = (String) i.get("id");
                                                            String id2 = (String) j.get("id");
                                                            Bravazo.log("Slideshow refresh because images don't match " + id1 + " != " + id2);
                                                            change = true;
                                                            break;
                                                        }
                                                        offset2++;
                                                    }
                                                }else{
                                                    Bravazo.log("Slideshow refresh because sizes don't match " + facebooks2.size() + " != " + newImages.size());
                                                    change = true;
                                                }
                                                // On change the album's counts are updated, and the
                                                // UI thread covers the switch with a screenshot
                                                // (unless a video shows), rebuilds the adapter with
                                                // the same random positions and restores the
                                                // selection if it still exists.
                                                if (albumChange || change) {
                                                    salbum.put("sphotos", newImages.size());
                                                    salbum.put("mediaItemsCount", newImages.size());

                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                if (m_gallery != null) {
                                                                    Bravazo.log("Slideshow refreshing adapter");

                                                                    if (VideoActivity.mShowingVideo == false) {
                                                                        captureAndShowBitmap();
                                                                    }

                                                                    List<Integer> positions = null;
                                                                    if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter){
                                                                        positions = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions;
                                                                    }
                                                                    int selected = m_gallery.getSelectedItemPosition();
                                                                    m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums, positions));
                                                                    m_gallery.getAdapter().notifyDataSetChanged();
                                                                    if (selected < m_gallery.getAdapter().getCount()) {
                                                                        m_gallery.setSelection(selected);
                                                                    }
                                                                    Bravazo.log("Slideshow refreshed adapter with new album");
                                                                }
                                                            } catch (Throwable t) {
                                                                Bravazo.log("", t);
                                                            }
                                                        }
                                                    });
                                                }
                                            }catch (Throwable t){
                                                Bravazo.log("", t);
                                            }
                                        }
                                    });
                                    t.start();
                                }
                                else {
                                    // A single album reloads through StartGalleryAsyncTask at the
                                    // current position.
                                    Bravazo.log("Slideshow refresh single album");
                                    int selected = m_gallery.getSelectedItemPosition();
                                    new StartGalleryAsyncTask(this, selected, true, true, true, null).execute();
                                }
                            } catch (Throwable t) {
                                Bravazo.log("", t);
                            }
                        }
                        }
                    }
                }
            }
        }
    }

	public void preloadNextVideo(boolean isInitial) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Preloading needs a connection: Wi-Fi, or any connection when "video_preload_cellular"
		// allows it. The remote switch and "slideshowVideos" must be on, and test slideshows never
		// preload.
		boolean canPreload = (RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this);

		if (!RemoteConfig.bool("video_preload") || !canPreload || !prefs.getBoolean("slideshowVideos", false) || isTestSlideshow())
			return;

		// Delay before preloading is the interval minus "video_preload_photo_remaining", at least
		// 2000 ms: a 10 s interval with 4000 remaining waits 6000 ms, a 3 s interval waits 2000.
		// An initial preload does not wait.
		int interval = Integer.valueOf(prefs.getString ("slideshowInterval", "3")) * 1000;
		long delay = Math.max(interval - RemoteConfig.number("video_preload_photo_remaining"), 2000L);
		if (isInitial) {
			delay = 0;
		}

		ExoUtils.loadCapabilities();

		if (isCasting())
			return;

		// Any pending preload is canceled before the new one is posted to the main thread
        mPreloadHandler.removeCallbacksAndMessages(null);
        mPreloadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Re-check if next item is still a video, as it may have changed during the delay
					if (isNextVideo() && !isNextSameVideo()) {
						if (SystemUtils.isSystemLowMemory(GalleryActivity.this)) {
							Bravazo.log("Not preloading due to low memory");
							return;
						}
						// Next position wraps to 0 past the end; placeholder items with id "0" are
						// not preloaded.
						int nextPos = m_gallery.getSelectedItemPosition() + 1;
						if (nextPos >= m_gallery.getCount()) {
							nextPos = 0;
						}
						GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
						if (adapter != null && adapter.getListAdapter() != null) {
							SnapImage nextImage = (SnapImage) adapter.getListAdapter().getItem(nextPos);
							if (nextImage != null && !"0".equals(nextImage.get("id"))) {
								Bravazo.log("Gallery running PreloadVideoTask");
								new PreloadVideoTask(GalleryActivity.this, nextImage).execute();
							} else {
								Bravazo.log("Not preloading, since placeholder");
							}
						}
					}
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
		}, delay);
    }

    public void startSlideshow (boolean pausedSlideshow, List<Integer> slideshowPositions) {
		startSlideshow(pausedSlideshow, slideshowPositions, false);
	}

    // if pausedSlideshow is set, that means we are resuming a paused slideshow
	public void startSlideshow (boolean pausedSlideshow, List<Integer> slideshowPositions, boolean repeat) {
		// Running the hide task directly posts the overlay hide to the UI thread at once, not
		// after DELAY.
		if (m_overlayDisplayed)
			new HideOverlayTimerTask().run();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Screen stays on per "slideshowScreenOn"; stopSlideshow clears it off TV.
		boolean bDisplayShow = prefs.getBoolean ("slideshowScreenOn", true);
		if (bDisplayShow) {
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(true);
		}
		else
		{
			getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(false);
		}

		// Without a page animation (not kenburns, zoomin or zoomout) the screenshot covers the
		// first switch.
		if (m_gallery.getAdapter() != null && !VideoActivity.mShowingVideo) {
			String slideshowAnimation = prefs.getString ("slideshowAnimation", "0");
			if (!slideshowAnimation.equals ("kenburns") && !slideshowAnimation.equals ("zoomin") && !slideshowAnimation.equals ("zoomout"))
				captureAndShowBitmap ();
		}

		if (isMultiSlideshow ())
		{
			// The multi-album adapter is built on a fresh start or when missing; given positions
			// keep the current page, otherwise it starts at 0.
			if (m_gallery.getAdapter() == null || !pausedSlideshow) {
				int pos = 0;
				if (slideshowPositions != null)
					pos = m_gallery.getSelectedItemPosition();
				m_gallery.setAdapter (new SlideshowGalleryPagerAdapter (GalleryActivity.this, m_slideshowAlbums, slideshowPositions));
				if (m_gallery.getAdapter().getCount() > 0) {
					m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(0);
					if (slideshowPositions != null)
						m_gallery.setCurrentItem(pos);
				}
			}
		}
		else
		{
			// Random order shuffles a copy of the image list on a fresh start only, so a resume
			// keeps the order.
			if (prefs.getBoolean ("slideshowRandom", false) && m_gallery.getAdapter() != null && !pausedSlideshow) {
				List<SnapImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
				List<SnapImage> newList = new ArrayList<> (images.size());
				newList.addAll (images);
				Collections.shuffle (newList);
				m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(newList);
			}

			// With "slideshowVideos" off, videos are filtered out of the single-album list.
			if (!prefs.getBoolean ("slideshowVideos", false))
				m_gallery.getGalleryPagerAdapter().getListAdapter().filterVideos();
		}

		// The new task marks the slideshow as running before it is scheduled.
		if (m_slideshow != null)
			m_slideshow.cancel ();
		m_slideshow = new ProgressSlideShow ();

		// A fresh start re-sets the adapter to rebuild the pages and stays at the current item.
		if (!pausedSlideshow) {
			int pos = m_gallery.getSelectedItemPosition ();
			m_gallery.setAdapter (m_gallery.getAdapter ());
			m_gallery.setCurrentItem (pos);
		}

		if (m_gallery != null && m_gallery.getAdapter() != null)
			FirebaseCrashlytics.getInstance ().setCustomKey ("s_items", m_gallery.getCount ());

		// Slideshow transition and scroll speed replace the swipe ones until stopSlideshow
		// restores them.
		AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSlideshowTransition(this, SDKHelper.isTV(this));
		m_gallery.setTransitionEffect (effect);
		m_gallery.setScrollDurationFactor (this, AnimatedViewPager.getDuration (effect));

		mOverlayHelper.startSlideshowOverlays(pausedSlideshow && !repeat);

		// While a video activity is in front only a fresh start returns here; its callbacks
		// continue the slideshow.
		if (VideoActivity.mShowingVideo && !pausedSlideshow)
		{
			Bravazo.log("Returning from startslideshow because currently showing video");
			return;
		}

		if (prefs.getBoolean ("slideshowMusic", false)) {

			// A resume continues the current track; otherwise the saved music list is loaded and
			// starts. With music off the list is emptied.
			if (pausedSlideshow && mExoPlayer != null && mPlayingMusic != null) {
				mExoPlayer.play ();
			}
			else {
				Analytics.logEvent ("slideshow_music");
				setSlideshowMusic (SettingsMusicActivity.loadMusicFiles (this));
			}
		}
		else
			mSlideshowMusic.clear ();

		// With sleep enabled and the window active, checkSleep has already scheduled the wake-up
		// step.
		if (prefs.getBoolean ("sleep", false) && checkSleep ()) {
			Bravazo.log ("not starting slideshow because it is sleeping");
			return;
		}

		if (isTestSlideshow() && !pausedSlideshow) {
			Toast.makeText (this,  R.string.test_slideshow_toast, Toast.LENGTH_LONG).show ();
		}
		else if (!pausedSlideshow) {
			SDKHelper.isConnected(this);
		}

		new Handler ().postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				try
				{
					mOverlayHelper.loadSlideshowCaption (false);
				}
				catch (Throwable t)
				{

				}
			}
		}, 10);

		// Without videos, on a resume, or in a test slideshow the first step comes after the
		// interval, or after 400 ms on return from request 88.
		if (!prefs.getBoolean ("slideshowVideos", false) || (pausedSlideshow && !repeat) || isTestSlideshow())
		{
			if (m_slideshow != null)
				m_slideshow.cancel ();
			m_slideshow = new ProgressSlideShow ();
			int interval = mVlcReturned ? 400 : Integer.valueOf (prefs.getString ("slideshowInterval", "3")) * 1000;
			new Timer ().schedule (m_slideshow, interval);
		}
		else
		{
			// With videos, a video page is handled after 10 ms: a resume steps on immediately,
			// otherwise its play button is pressed; other pages get the normal interval. Nothing
			// happens if the slideshow stopped or a video took over meanwhile.
			new Handler ().postDelayed (new Runnable ()
			{
				@Override
				public void run ()
				{
					try
					{
						if (m_slideshow == null)
							return;
						if (PlayVideoTask.mActiveTask != null && !PlayVideoTask.mActiveTask.isCancelled())
							return;
						if (VideoActivity.mShowingVideo)
							return;

						View view = m_gallery.getSelectedView ();
						final View button = view != null ? view.findViewById (R.id.button) : null;

						if (button != null && prefs.getBoolean ("slideshowVideos", false) && !isTestSlideshow ()) {
							if (pausedSlideshow && !repeat)
							{
								if (m_slideshow != null)
									m_slideshow.cancel ();
								m_slideshow = new ProgressSlideShow ();
								new Timer ().schedule (m_slideshow, 0);
							}
							else
								button.callOnClick();
						} else {
							if (m_slideshow != null)
								m_slideshow.cancel();
							m_slideshow = new ProgressSlideShow();
							int interval = Integer.valueOf(prefs.getString("slideshowInterval", "3")) * 1000;
							new Timer().schedule(m_slideshow, interval);
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
				}
			}, 10);
		}
		// Reached only when no early return happened above.
		mVlcReturned = false;
	}

	public boolean isBetweenTimes(int startSleepHour, int startSleepMinute, int endSleepHour, int endSleepMinute) {
		Date date = new Date ();

		// Compares seconds since midnight in local time, start inclusive and end exclusive: 22:30
		// is 81,000 s.
		long start = ((startSleepHour * 60) + startSleepMinute) * 60;
		long end = ((endSleepHour * 60) + endSleepMinute) * 60;
		long now = ((date.getHours () * 60) + date.getMinutes ()) * 60 + date.getSeconds ();

		return (now >= start && now < end);
	}

	public long timeUntilWakeup(int hour, int minute, boolean tomorrow) {
		long diff = 0;
		// Ms until hour:minute today, or with tomorrow true until that time tomorrow; otherwise 0.
		// At 23:10:20 waking at 7:00 tomorrow: (50 + 420) minutes × 60000 − 20,000 = 28,180,000
		// ms, which is 7 h 49 min 40 s.
		long fut = (hour * 60) + minute;
		Date date = new Date ();
		long now = (date.getHours () * 60) + date.getMinutes ();
		if (now < fut)
			diff = ((fut - now) * 60000) - (date.getSeconds () * 1000L);
		else
			if (tomorrow)
				diff = ((((23 - date.getHours ()) * 60L) + (60 - date.getMinutes ())) + fut) * 60000 - (date.getSeconds () * 1000L);

		return diff;
	}

	public boolean checkSleep () {
		// Test slideshows never sleep, and sleep only applies while a slideshow runs with "sleep"
		// on.
		if (isTestSlideshow())
			return false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if (prefs.getBoolean ("sleep", false) && m_slideshow != null) {
			boolean isSleep = false;
			boolean wakeTomorrow = false;
			int startSleepHour = prefs.getInt ("sleepStartHour", 0);
			int startSleepMinute = prefs.getInt ("sleepStartMinute", 0);
			int endSleepHour = prefs.getInt ("sleepEndHour", 7);
			int endSleepMinute = prefs.getInt ("sleepEndMinute", 0);

			// When the end is later on the same day the window is [start, end). Otherwise it
			// crosses midnight: asleep means outside [end, start), waking tomorrow. With 22:00 to
			// 7:00, 23:00 is asleep. Equal start and end times count as always asleep.
			if (endSleepHour > startSleepHour) {
				isSleep = isBetweenTimes (startSleepHour, startSleepMinute, endSleepHour, endSleepMinute);
			}
			else if (endSleepHour == startSleepHour) {
				if (endSleepMinute > startSleepMinute) {
					isSleep = isBetweenTimes (startSleepHour, startSleepMinute, endSleepHour, endSleepMinute);
				}
				else {
					isSleep = !isBetweenTimes (endSleepHour, endSleepMinute, startSleepHour, startSleepMinute);
					wakeTomorrow = true;
				}
			}
			else {
				isSleep = !isBetweenTimes (endSleepHour, endSleepMinute, startSleepHour, startSleepMinute);
				wakeTomorrow = true;
			}

			if (isSleep) {
				// A single step is scheduled for the wake time; it calls checkSleep again when it
				// runs.
				long sleepTime = timeUntilWakeup (endSleepHour, endSleepMinute, wakeTomorrow);
				if (m_slideshow != null)
					m_slideshow.cancel ();
				m_slideshow = new ProgressSlideShow ();
				new Timer ().schedule (m_slideshow, sleepTime);
				Bravazo.log ("Sleeping slideshow for " + sleepTime);
				final View view = findViewById (R.id.sleep);
				// Only the first check of a sleep shows the sleep view, a toast with the wake
				// time, and pauses the music; after 4000 ms, if still asleep, the brightness drops
				// to 0.
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility (View.VISIBLE);

					SimpleDateFormat dt = new SimpleDateFormat ("hh:mm a");
					if (android.text.format.DateFormat.is24HourFormat (GalleryActivity.this))
						dt = new SimpleDateFormat ("HH:mm");

					Date dayEnd = new Date ();
					dayEnd.setHours (endSleepHour);
					dayEnd.setMinutes (endSleepMinute);

					Analytics.logEvent ("slideshow_sleep");
					Toast.makeText (this, getResources ().getString (R.string.slideshow_sleeping_until) + " " + dt.format (dayEnd), Toast.LENGTH_LONG).show ();
					if (mExoPlayer != null && mPlayingMusic != null) {
						mExoPlayer.pause ();
					}
					new Handler ().postDelayed (new Runnable () {
						@Override
						public void run () {
							if (view.getVisibility() == View.VISIBLE) {
								try {
									WindowManager.LayoutParams params = getWindow ().getAttributes ();
									mOldBrightness = params.screenBrightness;
									params.screenBrightness = 0;
									getWindow ().setAttributes (params);
								}
								catch (Throwable t) {
									Bravazo.log("", t);
								}
							}
						}
					}, 4000);
				}
				return true;
			}
		}
		endSleep ();
		return false;
	}

	public void endSleep () {
		// Only acts while the sleep view is visible: resumes music, restores the saved brightness
		// and hides the view.
		try {
			View sleep = findViewById(R.id.sleep);
			if (sleep.getVisibility() == View.VISIBLE) {
				Bravazo.log("Ending sleep");
				Toast.makeText(this, R.string.slideshow_end_sleep, Toast.LENGTH_LONG).show();
				if (mExoPlayer != null && mPlayingMusic != null) {
					mExoPlayer.play();
				}

				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = mOldBrightness;
				getWindow().setAttributes(params);
				sleep.setVisibility(View.GONE);
			}
		}
		catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

	public boolean isSleeping() {
		return findViewById(R.id.sleep).getVisibility() == View.VISIBLE;
	}

	public void downloadForSlideShow (final SnapImage currentImage) {
		// Late callbacks are ignored when a video owns the timing or the image is no longer
		// selected.
		if (PlayVideoTask.mActiveTask != null && !PlayVideoTask.mActiveTask.isCancelled())
			return;
		if (VideoActivity.mShowingVideo)
			return;
		if (m_gallery == null || currentImage != m_gallery.getSelectedItem())
			return;

		View loading = findViewById (R.id.loading);
		if (loading != null)
			loading.setVisibility (View.GONE);

		// The image is sent to the cast device and its caption shown.
		castImage (m_snapAlbum, currentImage);
		mOverlayHelper.loadSlideshowCaption();
		// While casting, castImageLoaded schedules the next step instead.
		if (m_slideshow != null && !isCasting()) {
			m_slideshow.cancel ();
			View view = m_gallery.getSelectedView ();
			if (view != null) {
				// The page animation starts now that the image is ready.
				if (view.getTag() != null)
					((ZoomImageView)view.getTag()).startAnimation();

				View button = view.findViewById (R.id.button);
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences (getBaseContext ());
				// A video page with "slideshowVideos" starts playing instead of scheduling; its
				// completion calls videoCompleted.
				if (button != null && prefs.getBoolean ("slideshowVideos", false) && !isTestSlideshow ()) {
					button.callOnClick ();
					return;
				}
			}
			m_slideshow = new ProgressSlideShow ();
			int interval = Integer.valueOf (PreferenceManager
					.getDefaultSharedPreferences (getBaseContext ())
					.getString ("slideshowInterval", "3")) * 1000;
			new Timer ().schedule (m_slideshow, interval);
		}
	}

	public void skipInSlideShow () {
		// Advances after 10 ms unless a video is playing; the cancelled task stays in m_slideshow,
		// so the slideshow still counts as running.
		if (m_slideshow != null && !isCasting()) {
			m_slideshow.cancel ();

			View view = m_gallery.getSelectedView ();
			if (view != null) {
				// 844 is the id of the video view inside a gallery page
				View vidView = view.findViewById (844);
				if (vidView instanceof VideoView && ((VideoView) vidView).isPlaying ())
					return;
			}

			m_slideshow = new ProgressSlideShow ();
			new Timer ().schedule (m_slideshow, 10);
		}
	}

	@SuppressWarnings("NewApi")
    @Override
	public void onBackPressed() {
		// Wakes from sleep and remembers the current image id before leaving.
		endSleep();

		if (m_gallery != null) {
			SnapImage image = (SnapImage) m_gallery.getSelectedItem();
			if (image != null) {
				sRestoreOnBack = (String) image.get("id");
			}
		}

		// If we're zoomed in, zooming out instead of going up a level
		if (!isSlideshow() && m_gallery != null) {
			View view = m_gallery.getSelectedView ();
			if (view != null) {
				View tag = (View) view.getTag();
				if (tag instanceof ZoomImageView) {
					ZoomImageView zoomView = (ZoomImageView) tag;
					if (zoomView.isZooming ()) {
						zoomView.resetZoom ();
						return;
					}
				}
			}
		}

		// Pending gallery tasks are restarted, a review prompt may follow a slideshow, and video
		// preloads are cleared.
		GalleryBaseAsyncTask.restart ();
		if (isSlideshow())
			ReviewUtils.afterSlideshow(this, SDKHelper.isTV(this));
		ExoUtils.clearPreloads();

		super.onBackPressed ();
	}

    public void videoCompleted() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Also runs for a paused slideshow with "slideshowVideos"; the new task marks it running
        // again. run() posts the step to the UI thread at once.
        if ((m_slideshow != null || m_pausedSlideshow) && prefs.getBoolean("slideshowVideos", false)) {
            if (m_slideshow != null)
                m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            m_slideshow.run();
        }
    }

	public void videoSlideShow() {
		// Schedules a step 5000 ms out, only while a slideshow runs.
		if (m_slideshow != null) {
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			new Timer().schedule(m_slideshow, 5000);
		}
	}

    public void stopSlideshow(boolean pause) {
        // Does nothing when no slideshow runs. pause true keeps quiet and may keep music; false
        // shows a toast, stops the music, clears the current track and restores the swipe
        // transition.
        if (m_slideshow != null) {
            if (!pause) {
                Constants.showError(this, R.string.stoppingslideshow,
                        Constants.DURATION_ERROR);
            }
            m_slideshow.cancel();
            m_slideshow = null;

            // When pausing after the caller has set m_pausedSlideshow, the slideshow overlays
            // stay.
            if (!pause || !m_pausedSlideshow)
                mOverlayHelper.stopSlideshowOverlays();

            if (mExoPlayer != null) {
                if (pause) {
                    if (mPauseMusic)
                        mExoPlayer.pause();
                } else {
                    mExoPlayer.stop();
                    mPlayingMusic = null;
                }
            }
            if (!SDKHelper.isTV(this)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                m_gallery.setKeepScreenOn(false);
            }

            if (!pause) {
                AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this));
                m_gallery.setTransitionEffect(effect);
                m_gallery.setScrollDurationFactor(this, 1.0);
                m_gallery.invalidate();
            }
        }
    }

	public void stopCurrentVideo()
	{
		// While casting the remote playback pauses; otherwise the page's VideoView pauses and its
		// MediaController, kept in the view's tag, hides.
		if (isCasting())
		{
			castPause();
			if (mMediaController != null)
				mMediaController.hide();
		}
		else
		{
			View selected = m_gallery.getSelectedView();
			if (selected != null)
			{
				View video = selected.findViewById(844);
				if (video != null && video instanceof VideoView)
				{
					((VideoView)video).pause();
					((MediaController)video.getTag()).hide();
				}
			}
		}
	}

	public void showVideoController()
	{
		if (isCasting())
		{
			// Cast controls stay until hidden; a local controller hides after DELAY.
			if (mMediaController != null)
				mMediaController.show(Integer.MAX_VALUE);
		}
		else
		{
			View selected = m_gallery.getSelectedView();
			if (selected != null)
			{
				View video = selected.findViewById(844);
				if (video != null && video instanceof VideoView)
				{
					((MediaController)video.getTag()).show(DELAY);
				}
			}
		}
	}

	public int getRating(String filename)
	{
		if (m_ratings != null)
		{
			Integer r = m_ratings.get(filename);
			if (r != null)
				return r.intValue();
		}
		return 0;
	}

	public void setRating(String filename, int rating)
	{
		if (m_ratings == null)
			m_ratings = new HashMap<String, Integer>();

		// A rating of 0 or less removes the entry, so absent and unrated mean the same.
		if (rating <= 0)
			m_ratings.remove(filename);
		else
			m_ratings.put(filename, rating);
	}

	public void saveRatings()
	{
		// The map is written to the same ALBUM_R_ file onCreate reads; mode 0 is private and
		// replaces the whole file. Errors are logged and the ratings stay in memory.
		FileOutputStream os;
		try
        {
			if (PhotoUtils.isService(m_snapAlbum.m_data))
				os = SDKHelper.openFileOutput(this, "ALBUM_R_"+m_snapAlbum.get("id"), 0);
			else
				os = openFileOutput("ALBUM_R_"+m_snapAlbum.get("id"), 0);
			RatingFile.write(os, m_ratings);
        }
        catch (FileNotFoundException e)
        {
            // do nothing
        }
        catch (Throwable e)
        {
            Bravazo.log("Error writing rating file 'ALBUM_R_"+m_snapAlbum.get("id")+"'", e);
        }
	}

	public void showRatingFilter()
    {
		// showDialog keeps the dialog per id, so onCreateDialog runs once for the filter.
		showDialog(R.id.filter);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
	    if (id == R.id.filter) {
		    MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.menu_filter).customView(R.layout.ratingfilter, false).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
			((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new ListView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
				    // Row 0 clears the filter; other rows map to 5 − position, so row 1 is 4 stars
				    // and row 4 is 1 star.
				    if (position == 0)
				    	filterRating(0);
				    else
				    	filterRating(5-position);

				    dialog.dismiss();
				}});
	        return dialog;
	    }
	    return null;
	}

    @Override
	public void setTagFilter(String tagFilter)
	{
		// Changing a filter reloads the gallery at the current position.
		m_tagFilter = tagFilter;
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask sgat = new StartGalleryAsyncTask(this, position, false, false);
        sgat.execute();
	}

	@Override
	public String getTagFilter()
	{
		return m_tagFilter;
	}

	public String getSearchFilter()
	{
		return mSearchFilter;
	}

    public void filterRating(int rating)
	{
		m_ratingFilter = rating;
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask sgat = new StartGalleryAsyncTask(this, position, false, false);
        sgat.execute();
	}

	public int getRatingFilter()
	{
		return m_ratingFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 88 only flags the return and skips the superclass handler.
		if (requestCode == 88)
		{
			mVlcReturned = true;
			return;
		}
		else if (requestCode == 202)
		{
			SelectAlbumActivity.checkLogging(this);
			if (m_gallery != null && m_gallery.getAdapter() != null)
			{
				m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this)));
				final int pos = m_gallery.getSelectedItemPosition();
				m_gallery.setAdapter(m_gallery.getAdapter());
				m_gallery.setSelection(pos);
		        new Handler().post (new Runnable() { public void run() { 
		        	if (isSlideshow() || m_pausedSlideshow)
		        	{
		        		mOverlayHelper.startSlideshowOverlays(false);
		        	}
		        }});
			}
			
			if (resultCode == Constants.RESULT_NEWACCOUNT)
			{
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
		}
		else if (requestCode == 204)
		{
		    // Edit caption (204) reloads on success.
		    if (resultCode == RESULT_OK)
		    {
		        refresh();
		        return;
		    }
		}
		else if (requestCode == 781)
			if (resultCode == RESULT_OK)
			{
				DeleteAsyncTask.deletePendingImage(this, m_bravazo);
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void refresh()
	{
		// A full reload with a progress dialog; true is passed where the filter reloads pass
		// false.
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask sgat = new StartGalleryAsyncTask(this, position, true, false);
        sgat.execute();
	}

	@Override
	public void scan(final String filename)
	{
		// Any earlier scan connection is dropped. The file is scanned as image/jpeg once the
		// service connects, and the connection closes itself when the scan completes.
		if (m_scanner != null)
			m_scanner.disconnect();
		m_scanner = new MediaScannerConnection(GalleryActivity.this, new MediaScannerConnection.MediaScannerConnectionClient()
		{
			@Override
			public void onScanCompleted(String path, Uri uri) 
			{
				if (m_scanner != null)
				{
					m_scanner.disconnect();
					m_scanner = null;
				}
			}

			@Override
			public void onMediaScannerConnected()
			{
				if (m_scanner != null)
					m_scanner.scanFile(filename, "image/jpeg");
			}
		});
		m_scanner.connect();
	}

	public boolean isMultiSlideshow()
	{
		// Both modes come from intent extras and default to false.
		Intent intent = getIntent();
		if (intent != null)
			return intent.getBooleanExtra("multiSlideshow", false);
		return false;
	}

	public boolean isTestSlideshow()
	{
		Intent intent = getIntent();
		if (intent != null)
			return intent.getBooleanExtra("testSlideshow", false);
		return false;
	}

	public static void storeSlideshowAlbums(Context context, SnapAlbum[] albums)
	{
		// The array is Java-serialized through gzip into the private SlideshowAlbums file; null is
		// ignored and errors are only logged.
		if (albums == null)
			return;
	    try
	    {
	    	FileOutputStream fos = SDKHelper.openFileOutput(context, "SlideshowAlbums", 0);
	    	ObjectOutputStream output = new ObjectOutputStream(new GZIPOutputStream(fos));
	    	output.writeObject(albums);
	    	output.flush();
	    	output.close();
	    	Bravazo.log("Stored "+albums.length+" albums");
	    }
	    catch(Throwable t)
	    {
	    	Bravazo.log("Exception saving albums", t);
	    }
	}

	public static SnapAlbum[] readSlideshowAlbums(Context context)
	{
		// A missing file, a failed read or a wrong type all return null; closing the buffered
		// stream also closes the file stream under it.
		FileInputStream fis = null;
		BufferedInputStream buffer = null;
		try
		{
			// open a stream from which to read
			fis = SDKHelper.openFileInput(context, "SlideshowAlbums");
			buffer = new BufferedInputStream(new GZIPInputStream(fis), 8*1024);
			ObjectInputStream input = new ObjectInputStream(buffer);

			// read the object
			Object[] albums = (Object[])input.readObject();

			input.close();
			buffer.close();
			fis.close();
			
			if (albums != null)
		    	Bravazo.log("Read "+albums.length+" albums");
			else
		    	Bravazo.log("Read albums deserialize is null");
			
			SnapAlbum[] array = new SnapAlbum[albums.length];
			for (int i = 0; i < albums.length; ++i)
				array[i] = (SnapAlbum)albums[i];
			
			return array;
		}
		catch(FileNotFoundException fnfe)
		{
			//eat it, this is valid
		}
		catch(Throwable t)
		{
	    	Bravazo.log("Exception reading albums", t);
		}
		finally
		{
			try
			{
				if (buffer != null)
					buffer.close();
				else if (fis != null)
					fis.close();
			}
			catch (Throwable ignored)
			{
			}
		}
		return null;
	}

	public boolean isSlideshow()
	{
		return m_slideshow != null;
	}

	public void showCurrentVideoButton(boolean show)
	{
		View selected = m_gallery.getSelectedView();
		if (selected != null)
		{
			ImageButton video = (ImageButton)selected.findViewById(R.id.button);
			if (video != null)
			{
				if (show)
					video.setVisibility(View.VISIBLE);
				else
					video.setVisibility(View.GONE);
			}
		}
	}

	public boolean isCurrentVideo()
	{
		try
		{
			int index = m_gallery.getSelectedItemPosition();
			GalleryPagerAdapter refView = m_gallery.getGalleryPagerAdapter();
			if (refView != null && refView.getListAdapter() != null)
			{
				if (index < refView.getCount())
				{
					SnapImage currentImage = (SnapImage)refView.getListAdapter().getItem(index);
	                if ("0".equals(currentImage.get("id")))
	                {
	                	Bravazo.log("Image is dummy image, so can't check if video...");
	                	return true;
	                }
	                return "video".equals(currentImage.get("type"));
				}
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		Bravazo.log("Can't calc video so returning true");
		return true;
	}

	public boolean isNextVideo()
	{
		return isNextVideo(true);
	}

	public boolean isNextVideo(boolean defaultValue)
	{
		try
		{
			int index = m_gallery.getSelectedItemPosition() + 1;
			if (index >= m_gallery.getCount())
				index = 0;
			GalleryPagerAdapter refView = m_gallery.getGalleryPagerAdapter();
			if (refView != null && refView.getListAdapter() != null)
			{
				if (index < refView.getCount())
				{
					SnapImage currentImage = (SnapImage)refView.getListAdapter().getItem(index);
	                if ("0".equals(currentImage.get("id")))
	                {
	                	Bravazo.log("Next image is dummy image, so can't check if video...");
	                	return defaultValue;
	                }
	                return "video".equals(currentImage.get("type"));
				}
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		Bravazo.log("Can't calc next video so returning true");
		return defaultValue;
	}

	public boolean isNextSameVideo()
	{
		return m_gallery.getCount() == 1;
	}

	public Drawable clonePhotoBackground()
	{
	    try
	    {
	    	View current = m_gallery.getSelectedView();
	    	if (current != null)
	    	{
		    	View ivf = (View)current.getTag();
		    	if (ivf != null)
		    	{
		    		ViewHolder holder = (ViewHolder)ivf.getTag();
		    		if (holder != null)
		    		{
		    			if (holder.mImageBackground != null)
		    			{
		    				Drawable drawable = holder.mImageBackground.getDrawable();
		    				if (drawable != null)
		           				return drawable.getConstantState().newDrawable().mutate();
		    			}
		    		}
		    	}
	    	}
	    }
	    catch (Throwable t)
	    {
	    	Bravazo.log("", t);
	    }
	    return null;
	}

	public boolean isPausedSlideshow()
	{
		return m_pausedSlideshow;
	}

	public static void storeSlideshowPositions(Context context, List<Integer> list)
	{
	    try
	    {
	    	FileOutputStream fos = SDKHelper.openFileOutput(context, "SlideshowPositions", 0);
	    	ObjectOutputStream output = new ObjectOutputStream(new GZIPOutputStream(fos));
	    	Integer[] array = new Integer[list.size()];
	    	list.toArray(array);
	    	output.writeObject(array);
	    	output.flush();
	    	output.close();
	    	Bravazo.log("Stored "+array.length+" positions");
	    }
	    catch(Throwable t)
	    {
	    	Bravazo.log("Exception saving positions", t);
	    }
	}

	public static List<Integer> readSlideshowPositions(Context context)
	{
		// Mirrors readSlideshowAlbums: any failure returns null, which callers pass on as no saved
		// order.
		FileInputStream fis = null;
		BufferedInputStream buffer = null;
		try
		{
			// open a stream from which to read
			fis = SDKHelper.openFileInput(context, "SlideshowPositions");
			buffer = new BufferedInputStream(new GZIPInputStream(fis), 8*1024);
			ObjectInputStream input = new ObjectInputStream(buffer);

			// read the object
			Object[] array = (Object[])input.readObject();

			input.close();
			buffer.close();
			fis.close();
			
			if (array != null)
		    	Bravazo.log("Read "+array.length+" positions");
			else
		    	Bravazo.log("Read positions deserialize is null");
			
			List<Integer> list = new ArrayList<Integer>(array.length);
			for (int i = 0; i < array.length; ++i)
				list.add((Integer)array[i]);
			
			return list;
		}
		catch(FileNotFoundException fnfe)
		{
			//eat it, this is valid
		}
		catch(Throwable t)
		{
	    	Bravazo.log("Exception reading albums", t);
		}
		finally
		{
			try
			{
				if (buffer != null)
					buffer.close();
				else if (fis != null)
					fis.close();
			}
			catch (Throwable ignored)
			{
			}
		}
		return null;
	}

	// Specific to Chromecast

	@Override
    public void castStarted()
    {
    	// Nothing is recast when the cast device already shows this image. A video page casts its
    	// video through PlayVideoTask when the play button has a tag, and sends nothing otherwise;
    	// other pages cast the image.
    	SnapImage image = (SnapImage)m_gallery.getSelectedItem();
    	if (mActiveCastImage == null || (mActiveCastImage != null && !mActiveCastImage.equals(image)))
    	{
	    	View selected = m_gallery.getSelectedView();
	    	if (selected != null)
	    	{
		    	View video = selected.findViewById(844);
				if (video != null && video instanceof VideoView)
				{
			    	View button = selected.findViewById(R.id.button);
			        if (button != null && button.getTag() != null)
			        	new PlayVideoTask(GalleryActivity.this, m_gallery.getGalleryPagerAdapter().getListAdapter(), button, image).execute();
			        return;
				}
	    	}
	    	castImage(m_snapAlbum, image);
    	}
    }

    @Override
    public void castVideoStopped()
    {
    	// Restores the page after cast video playback: hides banner and progress, removes a
    	// visible controller view (id 27837) and hides its MediaController, and shows the play
    	// button, image frame and any WebView again.
    	if (getGallery() != null)
    	{
	    	FrameLayout selected = (FrameLayout)getGallery().getSelectedView();
	    	if (selected != null && selected.getTag() instanceof View)
	    	{
	    		TextView banner = null;

	    		if (selected.getTag() instanceof View)
	    		{
	    			banner = ((ViewHolder)((View)selected.getTag()).getTag()).m_textView;
	    			if (banner != null)
	    				banner.setVisibility(View.GONE);
	    		}
	    		
	    		View progress = null;
	    		if (selected.getTag() instanceof View)
	    		{
	    			progress = ((ViewHolder)((View)selected.getTag()).getTag()).mProgress;
	    			if (progress != null)
	    				progress.setVisibility(View.GONE);
	    		}

		    	boolean removed = false;

		    	View mcv = selected.findViewById(27837);
	    		if (mcv != null && mcv.getVisibility() == View.VISIBLE)
		    	{
	    			mcv.setVisibility(View.GONE);
	                selected.removeView(mcv);
	                
		    		if (mcv.getTag() instanceof MediaController)
		    		{
		    			((MediaController)mcv.getTag()).hide();
		    		}
	                
	    			removed = true;
		    	}

	    		View button = selected.findViewById(R.id.button);
	            if (button != null)
		    		button.setVisibility(View.VISIBLE);
	            
	            View imageFrame = (View)selected.getTag();
	            imageFrame.setVisibility(View.VISIBLE);
	            
	    		ViewHolder lv = (ViewHolder)imageFrame.getTag();
    			if (lv.m_webView != null)
    				lv.m_webView.setVisibility(View.VISIBLE);

	            // The image is recast outside a slideshow, or when a controller was removed; a
	            // cast selection other than -1 is recast only when the ImageView found by that id
	            // is visible and holds a bitmap.
	            if (!isSlideshow() || removed)
	            {
		            if (getCastSelection() != -1)
		            {
		            	ImageView image = (ImageView)getGallery().findViewById(getCastSelection());
		            	if (image != null && (image.getVisibility() == View.VISIBLE) && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)image.getDrawable()).getBitmap() != null)
		            	{
				    		SnapImage currentImage = (SnapImage)m_gallery.getSelectedItem();
				    		if (currentImage != null)
					    		castImage(m_snapAlbum, currentImage);
		            	}
		            }
		            else
		            {
		    			SnapImage currentImage = (SnapImage)m_gallery.getSelectedItem();
		    			if (currentImage != null)
			    			castImage(m_snapAlbum, currentImage);
		            }
	            }
	    	}
    	}
    }

    @Override
    public void castImageLoaded()
    {
        // While casting, the next step is timed from when the cast device reports the image
        // loaded; a page with a play button steps on at once.
        if (m_slideshow != null && !VideoActivity.mShowingVideo && !mVideoCausedProgress)
        {
            m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int delay = Integer.valueOf(sp.getString("slideshowInterval", "3")).intValue();
            delay *= 1000;
            int wait = delay;
        	View video = m_gallery.getSelectedView().findViewById(R.id.button);
        	if (video != null)
        		wait = 0;
            new Timer().schedule(m_slideshow, wait);
        }
    }

    //Restart the slideshow timer
    public void resetSlideshowTimer()
    {
        // Skipped during the PROGRESS-broadcast step so it does not add a second timer.
        if (m_slideshow != null && !mVideoCausedProgress)
        {
            m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int delay = Integer.valueOf(sp.getString("slideshowInterval", "3")).intValue();
            delay *= 1000;
            new Timer().schedule(m_slideshow, delay);
        }
    }

    int getCastSelection()
    {
        return getGallery().getSelectedItemPosition();
    }

    public void slideshowNext()
	{
	    //clear last refresh time so the album gets refreshed
        if (m_slideshow != null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sp.edit();
    		editor.putLong("lastRefreshed"+m_snapAlbum.get("id").toString(), 0L);
			editor.apply();
			Intent intent = new Intent();
            intent.setAction("com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
	}

	public void initExoPlayer()
	{
		// Player is built once with media usage and music content, and true lets it handle audio
		// focus. Tracks start as soon as they are prepared, and both the end of a track and a
		// playback error move to the next one.
		if (mExoPlayer == null)
		{
			mExoPlayer = new ExoPlayer.Builder(getApplicationContext()).build();
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(C.USAGE_MEDIA)
					.setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
					.build();
			mExoPlayer.setAudioAttributes(audioAttributes, true);
			mExoPlayer.setPlayWhenReady(true);
			mExoPlayer.addListener(new Player.Listener()
			{
				@Override
				public void onPlaybackStateChanged(int playbackState)
				{
					if (playbackState == Player.STATE_ENDED)
					{
						nextSlideshowMusic();
					}
				}
				@Override
				public void onPlayerError(PlaybackException error)
				{
					nextSlideshowMusic();
				}
			});
		}
	}

	public int indexOfMusic(String id)
	{
		try
		{
			int i = 0;
			for (MediaFile file : mSlideshowMusic)
			{
				if (id.equals(file.getUri().toString()))
				{
					return i;
				}
				++i;
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		return -1;
	}

	/**
	 * Hides the overlay on the UI thread. m_timer is cleared only if it still points to this task,
	 * so a newer timer is not lost.
	 */
	public class HideOverlayTimerTask extends TimerTask {
        @Override
        public void run() {
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
    				if (m_timer == HideOverlayTimerTask.this)
    					m_timer = null;
    				m_overlayDisplayed = false;
    				final View v = findViewById(R.id.gallerylayout);
    				lightsOut(v);
    				
    	    		m_leftButton.setVisibility(View.GONE);
    	    		m_rightButton.setVisibility(View.GONE);
    	    		m_zoomButton.setVisibility(View.GONE);
    	    		m_menuButton.setVisibility(View.GONE);
    	    		m_commentButton.setVisibility(View.GONE);
    	    		m_infoButton.setVisibility(View.GONE);
    	    			m_spacer.setVisibility(View.GONE);
    	    		m_mapButton.setVisibility(View.GONE);
    	    		m_ratingsBar.setVisibility(View.GONE);
    	    		m_count.setVisibility(View.GONE);
    	    		
   					m_header.setVisibility(View.GONE);
    	    		
    	    		showPhotoInformation();
        		}
        		});
        }
    }

	public synchronized void nextSlideshowMusic() {
		// Only while a slideshow runs with a current track. Index -1 (track no longer in the list)
		// gives 0; past the end the list is reshuffled when "musicRandom" is on, then starts at 0.
		if (mExoPlayer != null && mPlayingMusic != null && isSlideshow()) {
			int ix = indexOfMusic(mPlayingMusic);
			ix++;
			if (ix < mSlideshowMusic.size()) {
				MediaFile f = mSlideshowMusic.get(ix);
				playMusic(f.getUri());
			}
			else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (prefs.getBoolean("musicRandom", true))
					Collections.shuffle(mSlideshowMusic);
				MediaFile f = mSlideshowMusic.get(0);
				playMusic(f.getUri());
			}
		}
	}

	public synchronized void setSlideshowMusic(List<MediaFile> music) {
		// The given list itself becomes the playlist and may be shuffled in place. Playback starts
		// with its first item only when no track is active and the list is not empty.
		mSlideshowMusic = music;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("musicRandom", true))
			Collections.shuffle(mSlideshowMusic);
		initExoPlayer();
		if (mExoPlayer != null && mPlayingMusic == null && music.size() > 0) {
			MediaFile f = mSlideshowMusic.get(0);
			playMusic(f.getUri());
		}
	}

	public synchronized void playMusic(Uri uri) {
		// Only while a slideshow runs. The track URI is stored before preparing, so the player
		// listener can find the next track; prepare resets the position but keeps the state.
		if (mExoPlayer != null && isSlideshow()) {
			Bravazo.log("Sam - playMusic: " + uri.toString());
			mExoPlayer.stop();
			mExoPlayer.release();
			mExoPlayer = null;

			initExoPlayer();
			mPlayingMusic = uri.toString();
			DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "com.bravazo.photos2");
			ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
			mExoMediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));

			mExoPlayer.prepare(mExoMediaSource, true, false);
		}
	}

	public boolean isPlayingMusic() {
		// Reflects only the "slideshowMusic" preference, not whether audio is actually playing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("slideshowMusic", false))
			return true;
		else
			return false;
	}

	public void onVideoActivity() {
		// Keeps music going when a slideshow pauses for the video activity; onResume restores the
		// default.
		mPauseMusic = false;
	}

	public void captureAndShowBitmap() {
		// Shows a screenshot of the frame over the pager, then fades it out: visible at full
		// opacity, after 1000 ms it fades over 333 ms and is then hidden and released.
		Bitmap bitmap = null;
		boolean set = false;

		// free the background bitmaps of the neighbouring items
		try {
			// With more than two items the backgrounds of the two neighbours are cleared to free
			// memory before the screenshot.
			if (m_gallery.getCount() > 2) {
				int position = m_gallery.getSelectedItemPosition();
				if (position > 0) {
					FrameLayout l = (FrameLayout)m_gallery.findViewFromPosition(position-1);
					if (l != null) {
						View layout = (View)l.getTag();
						if (layout != null) {
							ViewHolder holder = (ViewHolder) layout.getTag();
							if (holder != null && holder.mImageBackground != null) {
								holder.mImageBackground.setImageBitmap(null);
							}
						}
					}
				}

				if (position < m_gallery.getCount()-1) {
					FrameLayout l = (FrameLayout)m_gallery.findViewFromPosition(position+1);
					if (l != null) {
						View layout = (View)l.getTag();
						if (layout != null) {
							ViewHolder holder = (ViewHolder) layout.getTag();
							if (holder != null && holder.mImageBackground != null) {
								holder.mImageBackground.setImageBitmap(null);
							}
						}
					}
				}
			}

			System.gc();
		} catch (final Throwable e) {
			Bravazo.log("",e);
		}
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			final View v = findViewById(R.id.framelayout);
			// An unmeasured frame has nothing to capture, so no bitmap is made.
			if (v.getMeasuredWidth() <= 0) {
				return;
			}

			// The bitmap takes 4 bytes per pixel: a 1920x1080 frame needs 8,294,400 bytes.
			bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			boolean useCanvas = true;
			final Bitmap bitmapref = bitmap;
			final ImageView imageView = findViewById(R.id.screen);
			// copy the pixels from the window where enabled, otherwise draw the view into the bitmap
			if (Build.VERSION.SDK_INT >= 31 && RemoteConfig.bool("new_blur")) {
				int[] location = new int[2];
				v.getLocationInWindow(location);
				try {
					PixelCopy.request(getWindow(), new Rect(location[0], location[1], location[0] + bitmap.getWidth(), location[1] + bitmap.getHeight()), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
						@Override
						public void onPixelCopyFinished(int i) {
							if (i == PixelCopy.SUCCESS) {
								try {
									imageView.setImageBitmap(bitmapref);
									imageView.setAlpha(1.0f);
									imageView.setVisibility(View.VISIBLE);
								} catch (Throwable t) {
									Bravazo.log("", t);
								}
							}
							else {
								bitmapref.recycle();
							}
						}
					}, new Handler(Looper.getMainLooper()));
					useCanvas = false;
					set = true;
				} catch (IllegalArgumentException e) {
					Bravazo.log("" + e.getMessage());
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			// Otherwise the frame is drawn into the bitmap with a canvas.
			if (useCanvas) {
				Canvas canvas = null;
				try {
					canvas = new Canvas(bitmap);
					v.draw(canvas);

					imageView.setImageBitmap(bitmap);
					set = true;
					imageView.setAlpha(1.0f);
					imageView.setVisibility(View.VISIBLE);
					canvas.setBitmap(null);
				} 
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					imageView.animate().alpha(0.0f).setDuration(333).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {

						}

						@Override
						public void onAnimationEnd(Animator animator) {
							imageView.setVisibility(View.GONE);
							imageView.setImageBitmap(null);
						}

						@Override
						public void onAnimationCancel(Animator animator) {
							imageView.setVisibility(View.GONE);
							imageView.setImageBitmap(null);
						}

						@Override
						public void onAnimationRepeat(Animator animator) {

						}
					});
				}
			}, 1000);
		}
		catch (final Throwable e) {
			Bravazo.log("",e);
		}
		// A bitmap that was never handed to the image view is recycled.
		if (!set) {
			try {
				Bravazo.log("Bitmap not set, recycling it");
				bitmap.recycle();
			}
			catch (Throwable t) {
				Bravazo.log("", t);
			}
		}
	}
}
