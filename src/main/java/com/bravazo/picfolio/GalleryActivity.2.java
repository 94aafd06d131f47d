package com.bravazo.picfolio;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.viewpager.widget.ViewPager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.RatingFile;
import com.bravazo.picfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.picfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Milliseconds the overlay stays up after the last interaction before the hide task fires.
	 */
	private static int DELAY = 3750;

	private GalleryWidget  m_gallery 		= null;
	private ImageButton   m_leftButton 		= null;
	private ImageButton   m_rightButton 	= null;
	private ImageButton		m_commentButton	= null;
	private View		m_spacer			= null;
	private ImageButton m_infoButton		= null;
	private RatingBar		m_ratingsBar	= null;


	private ImageButton		m_menuButton 	= null;
    private ImageButton     m_mapButton      = null;
    ExoPlayer mExoPlayer;
    private ImageButton     m_zoomButton = null;
    private MaterialDialog m_progressDialog = null;

    private Handler         mPreloadHandler = null;
	/**
	 * -1 means no page has been selected yet.
	 */
	private int m_lastSelected = -1;
	public boolean mVideoCausedProgress = false;
	private boolean m_pausedSlideshow = false;

    private BroadcastReceiver mMusicReceiver;
    private BroadcastReceiver mStopSlideshowReceiver;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    public boolean m_overlayDisplayed = false;
    private HideOverlayTimerTask m_timer = null;
    private ProgressSlideShow m_slideshow = null;
    private HashMap<String, Integer> m_ratings = null;
    private TextView m_header = null;
    private TextView m_count = null;
    private int m_ratingFilter = 0;
    private String m_tagFilter = "";
    private String mSearchFilter = "";
    private boolean m_isHidden = true;
    public OverlayHelper mOverlayHelper = null;
    public boolean mEdgeToEdge = false;
    long mStartSlideshowTime = 0L;
    private boolean m_progressVideoImmediately = false;
    private SnapAlbum[] m_slideshowAlbums = null;


	/**
	 * TimerTask runs on the Timer's own thread. The step is posted to the UI thread because
	 * slideshowProgress works on views.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		public void run()
		{
			GalleryActivity.this.runOnUiThread(new Runnable() {
				public void run()
				{
					slideshowProgress();
				}
			});
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Static state can be left over from an earlier gallery or video screen. It is cleared
        // before anything else runs, so this instance starts with no active video task or gallery
        // reference.
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        m_pausedSlideshow = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Edge-to-edge with the short-edges cutout mode is used only on API 28 and above, where
        // cutout mode exists, and never on TV.
        if (Build.VERSION.SDK_INT >= 28 && !SDKHelper.isTV(this)) {
            mEdgeToEdge = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The return values are discarded. Any Throwable is swallowed so that a failure here never
        // stops the activity from starting.
        try {
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetAlbumImagesAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
        }
        catch (Throwable ignore) {}
        // The remote value is multiplied by 60000. For example, 30 becomes 1,800,000 ms.
        Constants.URL_EXPIRE_LIMIT = RemoteConfig.number("photo_url_expire") * 60000L;
        Constants.VIDEO_EXPIRE_LIMIT = RemoteConfig.number("video_url_expire") * 60000L;

        super.onCreate(savedInstanceState);

        SDKHelper.setPrivateWindow(this);

        setContentView(R.layout.gallery);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        // Records when the gallery opened. apply() writes in the background, so onCreate is not
        // held up.
        editor.putLong("GalleryStartTime", System.currentTimeMillis());
        editor.apply();

        SDKHelper.homeUp(this);
        SDKHelper.enableOverflowMenu(this);
        lightsOut(findViewById(R.id.gallerylayout));

        mPreloadHandler = new android.os.Handler();

        mOverlayHelper = new OverlayHelper(this, new OverlayHelper.Callback() {
            @Override
            public boolean isSlideshow() {
                // A slideshow counts as active whenever m_slideshow is non-null, paused or not.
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
        m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");

        // Missing string extras become "" so the filters never hold null.
        m_ratingFilter = intent.getIntExtra("filter", 0);
        m_tagFilter = intent.getStringExtra("tagFilter");
        if (m_tagFilter == null)
            m_tagFilter = "";

        mSearchFilter = intent.getStringExtra("search");
        if (mSearchFilter == null)
            mSearchFilter = "";

        try {
            InputStream in;
            // Service albums and local albums read their ratings from different stores, under the
            // same ALBUM_R_<id> name. If the file does not exist yet, m_ratings stays null.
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

        checkAmazonMargins();
        ActionBar abar = getSupportActionBar();
        abar.setTitle("");

        LinearLayout view = (LinearLayout) findViewById(R.id.gallerylayout);

        m_gallery = new GalleryWidget(this);
        m_gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        boolean slideshow = intent.getBooleanExtra("slideshow", false);
        // A larger offscreen limit keeps two pages on each side in memory. It is used only outside
        // slideshows, on API 26 and above, when getMaxMemory reports at least 256.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !slideshow && !isMultiSlideshow() && SDKHelper.getMaxMemory(this) >= 256)
            m_gallery.setOffscreenPageLimit(2);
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
                    // A swipe counts only when the page really changes after an earlier selection.
                    // The first selection after start, while m_lastSelected is still -1, never
                    // counts.
                    boolean swiped = (selected != m_lastSelected && m_lastSelected != -1);
                    // The current video is stopped before m_lastSelected moves to the new page.
                    stopCurrentVideo();
                    m_lastSelected = selected;
                    TextView trialLabel = (TextView) findViewById(com.bravazo.photos2.R.id.trialLabel);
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
                        // The slideshow timer restarts so the new page gets a full interval. The
                        // play button on the selected view is hidden during a slideshow.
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
                        ExoUtils.saveLastPreload();
                        preloadNextVideo(true);
                    }

                    // In a multi-album slideshow each page can come from a different album.
                    // m_snapAlbum follows the current photo so that info, comments and map open
                    // against the right album.
                    if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
                        m_snapAlbum = ((SlideshowGalleryPagerAdapter) (m_gallery.getAdapter())).getAlbumForPosition(m_gallery.getSelectedItemPosition());

                    // The rating bar is refreshed only while the overlay is shown.
                    if (m_overlayDisplayed)
                    {
                        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                        String id = (String) image.get("id");
                        m_ratingsBar.setRating(getRating(id));
                    }
                    showPhotoInformation();
                    // Prefetch targets the first page past the offscreen window. For example,
                    // selected 5 with limit 2 prefetches 8. In a slideshow this waits 2000 ms and
                    // still uses the captured selected value, even if the pager has moved on
                    // since.
                    if (isSlideshow()) {
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        prefetch(selected + 1 + m_gallery.getOffscreenPageLimit());
                                    }
                                },
                                2000);
                    }
                    else {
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

        mMusicReceiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // A "play" extra of true resumes the player only if it is not already playing.
                    // Absent or false pauses it only if it is playing. With no player, nothing
                    // happens.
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

        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravazo.picfolio.GalleryActivity.PAUSE_MUSIC");
        manager.registerReceiver(mMusicReceiver, filter);


        m_isHidden = settings.getBoolean("honorHiddenPhotos", true);

        m_header = (TextView) findViewById(R.id.header);
        m_header.setVisibility(View.GONE);

        m_count = (TextView) findViewById(R.id.count);
        m_count.setTextSize(13.0f);
        m_count.setVisibility(View.GONE);

        m_leftButton = (ImageButton) findViewById(R.id.left);
        m_leftButton.setImageResource(R.drawable.left);
        m_leftButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    stopCurrentVideo();
                    // Stepping back from the first photo wraps to the last one.
                    int pos = m_gallery.getSelectedItemPosition() - 1;
                    if (pos < 0) {
                        pos = m_gallery.getCount() - 1;
                    }

                    // The pending hide-overlay task is cancelled here. With overlay preference 0
                    // on a non-TV device, a new one is scheduled DELAY ms after this click.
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
                    // Photos on non-TV devices get the comment, spacer and map controls. Videos,
                    // and every item on TV, have all secondary buttons hidden.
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
        m_rightButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    stopCurrentVideo();
                    // Stepping forward from the last photo wraps to the first one.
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
		// Four whole-star steps, so (int) v is always in the range 0 to 4.
		m_ratingsBar.setNumStars(4);
		m_ratingsBar.setStepSize(1.0f);
		m_ratingsBar.setOnRatingBarChangeListener
		(
			new RatingBar.OnRatingBarChangeListener()
			{
				public void onRatingChanged(RatingBar rb, float v, boolean fromUser)
				{
					// Only user changes are saved. The programmatic setRating calls made on page
					// change and on the arrow buttons also reach this listener, and this guard
					// keeps them from rewriting the rating file.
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
					// The dimming runs for programmatic changes too, so an unrated photo always
					// shows the bar at 0.25 alpha.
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
				public boolean onTouch(View v, MotionEvent e)
				{
					// Touching the bar restarts the hide countdown. Returning false leaves the
					// touch for the RatingBar to handle as usual.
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

        // ImageButton takes an alpha from 0 to 255, so 66 is about 26% opaque, close to the 0.25
        // set on the rating bar.
        m_leftButton.setAlpha(66);
        m_rightButton.setAlpha(66);
        m_ratingsBar.setAlpha(0.25f);

		// Every overlay control starts hidden.
		m_leftButton.setVisibility(View.GONE);
        m_rightButton.setVisibility(View.GONE);
        m_zoomButton.setVisibility(View.GONE);
        m_ratingsBar.setVisibility(View.GONE);
        m_menuButton.setVisibility(View.GONE);
		m_commentButton.setVisibility(View.GONE);
		m_infoButton.setVisibility(View.GONE);
		m_spacer.setVisibility(View.GONE);
		m_mapButton.setVisibility(View.GONE);

		if (SDKHelper.isTV(this))
		{
			// On TV the screen is kept on for unattended viewing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(true);
		}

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
                        // A cancelled TimerTask cannot be scheduled again, so a fresh
                        // ProgressSlideShow replaces the old one. mVideoCausedProgress is true
                        // only for the length of this synchronous slideshowProgress call, and
                        // m_progressVideoImmediately stays set after it returns.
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

		// The local slideshow flag already holds this value. Removing the extra means that, if the
		// activity is recreated with the same intent, it will not be read as a slideshow request
		// again.
		intent.removeExtra("slideshow");

        if (Constants.WINDOWS)
        {
            Toast.makeText(GalleryActivity.this, com.bravazo.photos2.R.string.windows_full_screen, Toast.LENGTH_SHORT).show();
        }
		// Before a slideshow the image caches are emptied and a collection is requested. A failure
		// here is only logged, and the slideshow still starts.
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

		// Loading starts only on a fresh create. A restored instance starts no load task here.
		if (savedInstanceState == null)
        {
			// The extra key is read exactly as spelled. With no stored albums the activity
			// finishes instead of showing an empty slideshow.
			if (intent.getBooleanExtra("multislidshow_storedalbums", false))
			{
				// Saved albums: read them and start the slideshow, or finish if there are none
				m_slideshowAlbums = readSlideshowAlbums(this);
				if (m_slideshowAlbums != null && m_slideshowAlbums.length > 0)
				{
					// The first argument is always false in this branch.
					startSlideshow(savedInstanceState != null, null);
				}
				else
				{
					finish();
				}
			}
			else if (isMultiSlideshow())
			{
				setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.photos2.R.string.loading_photo_data), true, false));
				BuildSlideshowAsyncTask task = new BuildSlideshowAsyncTask(this);
				task.execute();
			}
			else
			{
				// The plain gallery replaces the earlier "honorHiddenPhotos" value with the
				// "honorHidden" preference.
				m_isHidden = settings.getBoolean("honorHidden", true);
				// With no "selection" extra the gallery opens at the first photo.
				int pos = intent.getIntExtra("selection", 0);
                StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, pos, false, slideshow, false, null);
                task.execute();
			}
		}
	}
}
