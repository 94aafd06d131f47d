package com.bravazo.picfolio;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.bravazo.picfolio.adapters.GalleryPagerAdapter;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String STATE_RATINGFILTER = "state.ratingfilter";
    public static final String STATE_TAGFILTER = "state.tagfilter";
    public static final String STATE_SAVED_SLIDESHOW_POSITIONS = "state.saved.slideshow.positions";
    public static final String STATE_SLIDESHOW = "state.slideshow";
    public static final String INTENT_RECEIVER_PROGRESS_SLIDESHOW = "com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW";
    public static final String INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.picfolio.GalleryActivity.STOP_SLIDESHOW";
    public static final String INTENT_RECEIVER_MUSIC = "com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC";

    /**
     * Values of the "overlay" preference read by getOverlayPreference, which defaults to
     * AUTO_HIDE.
     */
    public static final int AUTO_HIDE = 0;
    public static final int TOGGLE = 1;
    public static final int ALWAYS_OFF = 2;

    private TextView m_header = null;
    private TextView m_count = null;
    private Bravazo m_bravazo = null;
    private int m_ratingFilter = 0;
    private boolean m_isHidden = true;
    private String m_tagFilter = "";
    private String mSearchFilter = "";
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
    private int m_lastSelected = -1;
    public boolean m_overlayDisplayed = false;
    private HideOverlayTimerTask m_timer = null;
    private ProgressSlideShow m_slideshow = null;
    private int m_zoomLevel = 0;
    private static int DELAY = 3750;
    private MediaScannerConnection m_scanner = null;
    private MaterialDialog m_progressDialog = null;
    private static List<SnapImage> SAVED_IMAGES = null;
    private HashMap<String, Integer> m_ratings = null;
    private List<MediaFile> mSlideshowMusic = new ArrayList<>();

    public static String sRestoreOnBack = null;
    String mPlayingMusic;
    MediaSource mExoMediaSource;
    ExoPlayer mExoPlayer;
    private BroadcastReceiver mMusicReceiver;
    public boolean mVideoCausedProgress = false;
    private boolean m_pausedSlideshow = false;

    public OverlayHelper mOverlayHelper = null;
    private BroadcastReceiver mStopSlideshowReceiver;
    private Handler mPreloadHandler = null;

    public boolean mEdgeToEdge = false;
    public boolean mLightsOn = false;
    public int mLastPrefetchStart = 0;
    long mPauseSlideshowTime = 0L;
    long mStartSlideshowTime = 0L;
    long lastdpad = 0L;
    private boolean m_progressVideoImmediately = false;
    float mOldBrightness = 1.0F;
    boolean mVlcReturned = false;
    private SnapAlbum[] m_slideshowAlbums = null;
    boolean mPauseMusic = true;

    private int getOverlayPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int overlay = prefs.getInt("overlay", AUTO_HIDE);
        return overlay;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // A paused slideshow is saved as running, so it resumes after the activity is recreated.
        if (isSlideshow() || m_pausedSlideshow)
            outState.putBoolean(STATE_SLIDESHOW, true);
        if (isMultiSlideshow()) {
            if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                // The shuffled order of a multi-album slideshow is stored outside the bundle. The
                // flag below tells restore to read it back, so the same order continues.
                GalleryActivity.storeSlideshowPositions(this, ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions);
                outState.putBoolean(STATE_SAVED_SLIDESHOW_POSITIONS, true);
            }
        }
        else {
            if (m_gallery != null && m_gallery.getAdapter() != null) {
                // The image list is kept in a static field rather than the bundle. Restore takes
                // it and clears it, so it is handed over only once.
                SAVED_IMAGES = ((GalleryPagerAdapter) m_gallery.getAdapter()).getListAdapter().getImages();
            }
        }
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
        // Cleared here because restore alone decides whether to resume the slideshow, using
        // STATE_SLIDESHOW.
        m_pausedSlideshow = false;
        Bravazo.log("Alex - on restore saved instance state");
        boolean startSlideshow = savedInstanceState.getBoolean(STATE_SLIDESHOW);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        List<SnapImage>savedImages = null;
        List<Integer>randomPositions = null;
        // Saved positions and saved images are exclusive: only one of the two is filled, the other
        // stays null.
        if (savedInstanceState.getBoolean(STATE_SAVED_SLIDESHOW_POSITIONS)) {
            randomPositions = readSlideshowPositions(this);
            Bravazo.log("Alex - restored last positions: " + randomPositions.size());
        }
        else {
            savedImages = SAVED_IMAGES;
            // Cleared after taking it, so a later restore never reuses a stale list and the static
            // no longer holds it.
            SAVED_IMAGES = null;
            Bravazo.log("Alex - restored saved images");
        }

        m_ratingFilter = savedInstanceState.getInt(STATE_RATINGFILTER, 0);
        m_tagFilter = savedInstanceState.getString(STATE_TAGFILTER, m_tagFilter);
        mSearchFilter = savedInstanceState.getString("searchFilter", mSearchFilter);
        if (isMultiSlideshow()) {
            m_slideshowAlbums = readSlideshowAlbums(this);
            if (m_slideshowAlbums != null) {
                m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, randomPositions));
                int selection = savedInstanceState.getInt("selection", 0);
                m_gallery.setCurrentItem(selection);
                // A multi-album slideshow spans several albums, so the current album comes from
                // the restored position.
                m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(selection);
                if (startSlideshow)
                    startSlideshow(true, randomPositions);
            }
            else {
                // Without stored albums the slideshow cannot be rebuilt, so the activity closes.
                finish();
            }
        }
        else {
            m_isHidden = prefs.getBoolean("honorHidden", true);

            int selection = savedInstanceState.getInt("selection", 0);
            new StartGalleryAsyncTask(this, selection, false, startSlideshow, false, savedImages).execute();
        }
    }

    // Returns true when a light theme is in effect
    public static boolean assignTheme(AppCompatActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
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
        mLightsOn = false;
        SDKHelper.lightsOut(this, v);
        // In edge-to-edge mode content is laid out under the system bars while they are hidden,
        // and inset again when they return.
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

    /**
     * Queues thumbnails from pos up to pos + prefetch_gallery_count - 1, clipped to the list. For
     * pos 10, a count of 5 and 12 images, only images 10 and 11 are queued.
     */
    public void prefetch(int pos) {
        // Callbacks can arrive after destruction; prefetching then is skipped.
        if (this.isDestroyed() == true)
            return;
        // Repeated calls for the same start position are ignored, so the same window is not queued
        // twice.
        if (pos != mLastPrefetchStart) {
            Bravazo.log("gallery prefetch: " + pos);
            mLastPrefetchStart = pos;
            // Prefetching needs the remote flag and an API level above 25.
            if (RemoteConfig.bool("prefetch_thumbnails") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (m_gallery != null) {
                    GalleryPagerAdapter pageAdapter = m_gallery.getGalleryPagerAdapter();
                    if (pageAdapter != null) {
                        List<SnapImage> images = pageAdapter.getListAdapter().getImages();
                        if (images != null && pos < images.size()) {
                            long to = RemoteConfig.number("prefetch_gallery_count");
                            List<SnapImage> size = new ArrayList<>();
                            // The counter is a long because the remote count is a long; the cast
                            // is in range since the counter stays below the list size.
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
     * Runs on a timer thread, so each tick is posted to the UI thread before the slideshow
     * advances.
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
}
