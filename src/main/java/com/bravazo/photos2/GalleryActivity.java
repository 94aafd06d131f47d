/*
 * Shows one album's images, or a multi-album slideshow, in a full-screen pager, with an overlay of
 * buttons, rating bar and caption that single taps toggle and a timer hides. onCreate reads the
 * account, album, filters and selection from the intent, loads the album's rating file and wires
 * every listener. It then either starts a multi-album slideshow from the stored album array or
 * runs StartGalleryAsyncTask to fill the pager. The slideshow advances through ProgressSlideShow
 * timer ticks, and overlay auto-hiding through HideOverlayTimerTask; both post their work to the
 * UI thread and share m_slideshow, m_timer and m_overlayDisplayed with the click handlers.
 * LastConfiguration carries slideshow and filter state across pause/resume and configuration
 * changes, and ratings are rewritten to the "ALBUM_R_" + album id file after every user change.
 */
package com.bravazo.photos2;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravazo.photos2.adapters.RatingListAdapter;
import com.bravazo.photos2.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.RatingFile;
import com.bravazo.photos2.tasks.PlayVideoTask;
import com.bravazo.photos2.tasks.StartGalleryAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner
{
	/**
	 * A local broadcast with this action stops the running slideshow, but the receiver exists only
	 * when the activity was started with the "slideshow" extra.
	 */
	public static final String INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.photos2.GalleryActivity.STOP_SLIDESHOW";
	/**
	 * Stays null unless a slideshow launch registered it, which is why onDestroy unregisters only
	 * when it is non-null.
	 */
	private BroadcastReceiver mStopSlideshowReceiver;

	/**
	 * State handed from one instance to the next through onRetainCustomNonConfigurationInstance,
	 * and also rebuilt in onPause so onResume knows to restart a slideshow.
	 */
	public class LastConfiguration
	{
		/**
		 * Filter defaults match the "no filter" values: rating 0 and an empty tag string.
		 */
		public boolean m_slideshow = false;
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
	}//end of GalleryActivity::LastConfiguration class

	private SmugMug m_smugMug = null;
	/**
	 * A multi-album slideshow replaces this at each tick with the album that owns the newly
	 * selected position, so menu actions and ratings follow the image shown.
	 */
	private SmugAlbum m_smugAlbum = null;

	private GalleryWidget m_gallery = null;

	private ImageButton m_leftButton = null;
	private ImageButton m_rightButton = null;
	private ImageButton m_commentButton = null;
	private ImageButton m_infoButton = null;
	private View m_spacer = null;
	private ImageButton m_mapButton = null;
	private ImageButton m_zoomButton = null;
	private ImageButton m_menuButton = null;
	private RatingBar m_ratingsBar = null;
	/**
	 * Flipped by onSingleTapUp and cleared by HideOverlayTimerTask; onPageSelected only refreshes
	 * overlay contents while it is true.
	 */
	private boolean m_overlayDisplayed = false;
	/**
	 * The pending auto-hide task. Each place that schedules a new one cancels the previous one
	 * first, so only the latest task can hide the overlay.
	 */
	private HideOverlayTimerTask m_timer = null;
	/**
	 * Non-null exactly while a slideshow runs; each tick replaces it with a fresh
	 * ProgressSlideShow because a TimerTask can be scheduled only once.
	 */
	private ProgressSlideShow m_slideshow = null;
	private int m_zoomLevel = 0;
	/**
	 * Shared by zoom, info, comments, save, send and refresh; whichever operation set it last is
	 * the one stopProgress dismisses.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * Image id to star count (1 to 4). It stays null until the rating file is read or the first
	 * rating is set, and a missing id means 0.
	 */
	private HashMap<String, Integer> m_ratings = null;
	private TextView m_header = null;
	private TextView m_caption = null;
	private TextView m_count = null;
	/**
	 * 0 means no rating filter; filterRating changes it and reloads the gallery, and
	 * getRatingFilter exposes it.
	 */
	private int m_ratingFilter = 0;
	private String m_tagFilter = "";
	private LastConfiguration m_lastConfig = null;

	/**
	 * Snapshot of the "honorHiddenPhotos" preference taken at creation; onResume reloads the
	 * gallery when the current value differs.
	 */
	private boolean m_isHidden = true;
	/**
	 * Snapshot of the "autoRotate" preference, compared in onResume the same way as m_isHidden.
	 */
	private boolean m_isRotate = true;
	private int m_lastSelected = 0;
	/**
	 * Live scanner connection; scan replaces it, and onPause/onDestroy disconnect it.
	 */
	private MediaScannerConnection m_scanner = null;

	// Slideshow settings
	private SmugAlbum[] m_slideshowAlbums = null;

	/**
	 * Milliseconds before the overlay auto-hides, also used as the display time when the video
	 * controller is shown.
	 */
	private static int DELAY = 3750;

	/**
	 * Values of the integer "overlay" preference: AUTO_HIDE arms the hide timer, TOGGLE leaves the
	 * overlay until the next tap, and ALWAYS_OFF keeps taps from ever showing it.
	 */
	public static final int AUTO_HIDE = 0;
	public static final int TOGGLE = 1;
	public static final int ALWAYS_OFF = 2;

	/**
	 * Read on every use rather than cached, so a change made in settings applies without
	 * recreating the activity.
	 */
	private int getOverlayPreference()
	{
		return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("overlay", AUTO_HIDE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window flags and features are set before super.onCreate and setContentView, because
		// requestWindowFeature has to run before content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (!SDKHelper.isTablet())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		SDKHelper.homeUp(this);
		SDKHelper.enableOverflowMenu(this);

		// Gives the toolbar a translucent black background; any Throwable is swallowed, so a
		// missing toolbar or an unsupported call just leaves the default look.
		try
		{
			Toolbar bar = (Toolbar)findViewById(R.id.actionbar);
			bar.setBackground(new ColorDrawable(0xaa000000));
		}
		catch (Throwable t)
		{
		}

		// Go full screen
		View v = (View)findViewById(R.id.gallerylayout);
		SDKHelper.lightsOut(this, v);

		// Get extras from intent
		Intent i = getIntent();
		// Album and account arrive serialized in the intent; the SmugMug instance is obtained for
		// that account.
		Account account = (Account)i.getSerializableExtra("account");
		m_smugAlbum = (SmugAlbum)i.getSerializableExtra("album");
		m_smugMug = SmugMug.getInstance(this, account);
		m_ratingFilter = i.getIntExtra("filter", 0);
		// A missing tag filter becomes "" so later comparisons never see null.
		m_tagFilter = i.getStringExtra("tagFilter");
		if (m_tagFilter == null)
			m_tagFilter = "";
		// A missing rating file only means nothing is rated yet and leaves m_ratings null; other
		// read errors are logged and likewise leave it null.
		try
		{
			FileInputStream fis = SDKHelper.openFileInput(this, "ALBUM_R_" + m_smugAlbum.get("id"));
			m_ratings = RatingFile.read(fis);
		}
		catch (FileNotFoundException e)
		{
			// swallow this
		}
		catch (Throwable t)
		{
			SmugMug.log("Error opening rating file 'ALBUM_R_" + m_smugAlbum.get("id") + "'", t);
		}

		checkAmazonMargins();

		if (m_smugAlbum.get("Title") != null)
			getSupportActionBar().setTitle(String.valueOf(m_smugAlbum.get("Title")));

		// create gallery
		LinearLayout l = (LinearLayout)findViewById(R.id.gallerylayout);
		m_gallery = new GalleryWidget(this);
		m_gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// The larger off-screen page limit keeps two pages on each side of the current one. It is
		// used only outside slideshows and only when SDKHelper.getMaxMemory reports at least 128.
		boolean slideshow = i.getBooleanExtra("slideshow", false);
		// increase offscreen limit if we have enough memory
		if (!slideshow && SDKHelper.getMaxMemory(this) >= 128)
			m_gallery.setOffscreenPageLimit(2);

		m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this));

		m_gallery.setHorizontalFadingEdgeEnabled(false);
		m_gallery.setVerticalFadingEdgeEnabled(false);
		m_gallery.setFadingEdgeLength(0);
		m_gallery.setBackgroundColor(getResources().getColor(android.R.color.black));
		// On every page change the current video is stopped, more images may be prefetched, the
		// cast is reset, and the overlay or caption is brought up to date for the new image.
		m_gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int selected)
			{
				stopCurrentVideo();

				m_lastSelected = selected;
				// Prefetching starts once the selection passes Prefetcher.INDEX + 10. For example,
				// with INDEX at 20, selecting page 31 enqueues images starting at 31. Multi-album
				// slideshows skip this because their pages span several albums.
				if (selected > Prefetcher.INDEX + 12 - 2 && !isMultiSlideshow())
				{
					SmugMug.log("prefetching more images from " + selected);
					List<SmugImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
					Prefetcher.enqueue(GalleryActivity.this, m_smugMug, m_smugAlbum, images, "image", selected);
				}

				if (isCasting())
					castVideoStopped();

				// With the overlay visible, the rating bar, caption and map button are refreshed
				// for the new image; these programmatic rating changes do not save because the
				// rating listener checks fromUser.
				if (m_overlayDisplayed)
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
					m_ratingsBar.setRating(getRating((String)image.get("id")));
					loadCaption(image);
					enableMapButton(image);
				}

				else if (m_caption != null && m_slideshow == null)
				{
					if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("alwaysShowCaptions", false))
					{
						SmugImage image = (SmugImage)m_gallery.getSelectedItem();
						m_caption.setVisibility(View.VISIBLE);
						loadCaption(image);
						// loadCaption leaves the text empty for a blank caption, so an empty view
						// is hidden rather than shown as a blank strip.
						if (m_caption.getText().toString().trim().equals(""))
							m_caption.setVisibility(View.GONE);
					}
					else
						m_caption.setVisibility(View.GONE);

				}
			}
		});
		l.addView(m_gallery);
		// The gallery's context menu registration is dropped in onPause and restored in onResume.
		registerForContextMenu(m_gallery);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		m_isHidden = prefs.getBoolean("honorHiddenPhotos", true);
		m_isRotate = prefs.getBoolean("autoRotate", true);

		// create overlay items
		m_header = (TextView)findViewById(R.id.header);
		m_header.setVisibility(View.GONE);
		m_caption = (TextView)findViewById(R.id.caption);
		m_caption.setVisibility(View.GONE);
		m_count = (TextView)findViewById(R.id.count);
		m_count.setTextSize(13);
		m_count.setVisibility(View.GONE);
		m_leftButton = (ImageButton)findViewById(R.id.left);
		m_leftButton.setImageResource(R.drawable.left);
		// The previous button wraps around: from position 0 it goes to getCount() - 1.
		m_leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopCurrentVideo();
				int position = m_gallery.getSelectedItemPosition() - 1;
				if (position < 0)
					position = m_gallery.getCount() - 1;

				// The pending hide is cancelled so the overlay stays up for a full DELAY after
				// this click.
				if (m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				m_gallery.setSelection(position);
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_ratingsBar.setRating(getRating((String)image.get("id")));
				loadCaption(image);
				// update menu button to reflect the current state of the gallery image
				String format = (String)image.get("Format");
				// MP4 items and TV devices get no zoom, menu, comment, info, spacer or map
				// controls; the branch below hides them so controls from a previous photo do not
				// linger.
				if (!"MP4".equals(format) && !SDKHelper.isTV(GalleryActivity.this))
				{
					m_zoomButton.setVisibility(View.VISIBLE);
					m_menuButton.setVisibility(View.VISIBLE);
					if (!SDKHelper.isPicasaDead())
						m_commentButton.setVisibility(View.VISIBLE);
					m_infoButton.setVisibility(View.VISIBLE);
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

				// The timer is re-armed only in AUTO_HIDE mode and never on TV, where the overlay
				// stays until toggled.
				if (getOverlayPreference() == AUTO_HIDE && !SDKHelper.isTV(GalleryActivity.this))
				{
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}

			}
		});
		m_rightButton = (ImageButton)findViewById(R.id.right);
		m_rightButton.setImageResource(R.drawable.right);
		// The next button wraps around: from the last position, where position + 1 equals
		// getCount(), it returns to 0.
		m_rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopCurrentVideo();
				int position = m_gallery.getSelectedItemPosition() + 1;
				if (position == m_gallery.getCount())
					position = 0;

				if (m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				m_gallery.setSelection(position);
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_ratingsBar.setRating(getRating((String)image.get("id")));
				loadCaption(image);
				// update menu button to reflect the current state of the gallery image
				String format = (String)image.get("Format");
				if (!"MP4".equals(format) && !SDKHelper.isTV(GalleryActivity.this))
				{
					m_zoomButton.setVisibility(View.VISIBLE);
					m_menuButton.setVisibility(View.VISIBLE);
					if (!SDKHelper.isPicasaDead())
						m_commentButton.setVisibility(View.VISIBLE);
					m_infoButton.setVisibility(View.VISIBLE);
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

				if (getOverlayPreference() == AUTO_HIDE && !SDKHelper.isTV(GalleryActivity.this))
				{
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		});
		m_zoomButton = (ImageButton)findViewById(R.id.zoombutton);
		m_zoomButton.setImageResource(R.drawable.ic_menu_zoom);
		m_zoomButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onZoom();
			}
		});
		m_menuButton = (ImageButton)findViewById(R.id.menubutton);
		m_menuButton.setImageResource(R.drawable.ic_menu_actions);
		// Below API 14 the image menu is shown as a context menu registered on the button just
		// long enough to open it; newer platforms use a PopupMenu built from the same menu
		// resource and routed through the same item handler.
		m_menuButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (android.os.Build.VERSION.SDK_INT < 14)
				{
					// onSingleTapUp toggles the overlay first, so opening the context menu also
					// dismisses the overlay.
					onSingleTapUp();
					registerForContextMenu(view);
					openContextMenu(view);
					unregisterForContextMenu(view);
				}
				else
				{
					PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), m_menuButton);
					popup.inflate(R.menu.imagecontextmenu);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							return onContextItemSelected(item);
						}
					});

					// Applying prepareContextMenu makes the popup hide exactly the items the
					// context menu would hide.
					prepareContextMenu(popup.getMenu());

					popup.show();
				}
			}
		});
		m_spacer = (View)findViewById(R.id.spacer);
		m_infoButton = (ImageButton)findViewById(R.id.infobutton);
		m_infoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				// The returned dialog is kept so stopProgress can dismiss it.
				m_progressDialog = ImageContextMenu.showImageInfo(GalleryActivity.this, m_smugMug, m_smugAlbum, image);
			}
		});
		m_commentButton = (ImageButton)findViewById(R.id.commentsbutton);
		m_commentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = ImageContextMenu.showImageComments(GalleryActivity.this, m_smugMug, m_smugAlbum, image);
			}
		});
		m_mapButton = (ImageButton)findViewById(R.id.mapbutton);
		m_mapButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				// GoogleMapActivity takes an array of images, so the single selected image is
				// wrapped in a one-element array.
				SmugImage[] ia = { image };
				Intent intent = new Intent(GalleryActivity.this, GoogleMapActivity.class);
				intent.putExtra("image", ia);
				intent.putExtra("album", m_smugAlbum);
				intent.putExtra("account", m_smugMug.getAccount());
				startActivity(intent);
			}
		});
		m_ratingsBar = (RatingBar)findViewById(R.id.ratingbar);
		// Ratings run 0 to 4 in whole steps, matching the values stored in m_ratings.
		m_ratingsBar.setNumStars(4);
		m_ratingsBar.setStepSize(1);
		m_ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// Programmatic setRating calls from page changes also reach this listener; the
				// fromUser check keeps them from re-saving the file, while the alpha update below
				// runs in both cases.
				if (fromUser)
				{
					if (m_timer != null)
					{
						m_timer.cancel();
						m_timer = null;
					}
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
					// The float rating is truncated to an int; 0 removes the image's entry in
					// setRating.
					setRating((String)image.get("id"), (int)rating);
					// The whole map is rewritten after each change, so ratings survive the
					// activity being killed.
					saveRatings();

					if (getOverlayPreference() == AUTO_HIDE)
					{
						m_timer = new HideOverlayTimerTask();
						new Timer().schedule(m_timer, DELAY);
					}
				}

				if (android.os.Build.VERSION.SDK_INT >= 11)
				{
					// An unrated image shows a dimmed bar (alpha 0.4), and any rating above 0
					// makes it fully opaque.
					if (rating > 0)
						ratingBar.setAlpha(1.0f);
					else
						ratingBar.setAlpha(0.4f);
				}
			}
		});
		// Any touch on the bar restarts the hide countdown in AUTO_HIDE mode. Returning false lets
		// the RatingBar still handle the touch.
		m_ratingsBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (getOverlayPreference() == AUTO_HIDE)
				{
					if (m_timer != null)
					{
						m_timer.cancel();
						m_timer = null;
					}
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
				return false;
			}
		});
		// ImageView's integer alpha runs from 0 to 255, so 120 draws the arrows at roughly 47%
		// opacity.
		m_leftButton.setAlpha(120);
		m_rightButton.setAlpha(120);
		if (android.os.Build.VERSION.SDK_INT >= 11)
			m_ratingsBar.setAlpha(0.4f);
		m_leftButton.setVisibility(View.GONE);
		m_rightButton.setVisibility(View.GONE);
		m_zoomButton.setVisibility(View.GONE);
		m_ratingsBar.setVisibility(View.GONE);
		m_menuButton.setVisibility(View.GONE);
		m_commentButton.setVisibility(View.GONE);
		m_infoButton.setVisibility(View.GONE);
		m_spacer.setVisibility(View.GONE);
		m_mapButton.setVisibility(View.GONE);

		// A previous instance's retained state overrides the filter values from the intent, so
		// filters survive rotation.
		m_lastConfig = (LastConfiguration)getLastCustomNonConfigurationInstance();
		if (m_lastConfig != null)
		{
			m_ratingFilter = m_lastConfig.m_ratingFilter;
			m_tagFilter = m_lastConfig.m_tagFilter;
		}

		if (slideshow)
		{
			// register a local broadcast receiver so the slideshow can be stopped
			mStopSlideshowReceiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent.getAction().equals(INTENT_RECEIVER_STOP_SLIDESHOW))
					{
						stopSlideshow(false);
					}
				}
			};

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(INTENT_RECEIVER_STOP_SLIDESHOW);
			lbm.registerReceiver(mStopSlideshowReceiver, iFilter);

			// remove the slideshow indicator and remember the slideshow in the last configuration
			i.removeExtra("slideshow");
			// The slideshow extra is removed from the intent and the request moves into
			// m_lastConfig.m_slideshow; doLastConfig consumes it, and onPause recreates it while a
			// slideshow runs.
			if (m_lastConfig == null)
				m_lastConfig = new LastConfiguration();
			m_lastConfig.m_slideshow = true;
		}

		// The tip toast shows at most once, because the flag is cleared right after it is shown.
		if (prefs.getBoolean("showImageHint", false) && !SDKHelper.isTV(this))
		{
			Toast.makeText(this, R.string.tip_overlay, Constants.DURATION_ERROR).show();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("showImageHint", false);
			SDKHelper.commit(editor);
		}
		// multi-album slideshows start directly from the stored albums
		if (isMultiSlideshow())
		{
			// A multi-album slideshow skips the normal album load and builds its pages straight
			// from the stored album array.
			m_slideshowAlbums = readSlideshowAlbums(this);
			startSlideshow(false);
		}
		else
		{
			// "selection" is the position to open at; onPause writes the current position back
			// into this extra.
			int selection = i.getIntExtra("selection", 0);
			StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, selection, false, false);
			task.execute();
		}
	}

	/**
	 * The map button appears only when maps are available, the image has a "gps" value and the
	 * screen is at least 800 pixels wide. For example, a 720-pixel-wide display never shows it,
	 * though the context menu's map item is still offered.
	 */
	public void enableMapButton(SmugImage image)
	{
		if (SDKHelper.isMapsAvailable())
		{
			if (image.get("gps") != null)
			{
				WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
				DisplayMetrics dis = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(dis);
				if (dis.widthPixels >= 800)
					m_mapButton.setVisibility(View.VISIBLE);
				else
					m_mapButton.setVisibility(View.GONE);
			}
			else
				m_mapButton.setVisibility(View.GONE);
		}
		else
			m_mapButton.setVisibility(View.GONE);
	}

	/**
	 * One-shot: the stored configuration is cleared after use, so later calls do nothing. A
	 * remembered slideshow restarts with resume true, which skips the "starting" message.
	 */
	public void doLastConfig()
	{
		if (m_lastConfig != null)
		{
			if (m_lastConfig.m_slideshow)
				startSlideshow(true);
			m_lastConfig = null;
		}
	}

	/**
	 * Zooming puts a WebView with built-in zoom controls over the selected page, loading the image
	 * through a tiny HTML page, and adds an exit button at the bottom left. The overlay is hidden
	 * first so it does not cover the zoomed view.
	 */
	public void onZoom()
	{
		if (m_overlayDisplayed)
			onSingleTapUp();

		SmugImage image = (SmugImage)m_gallery.getSelectedItem();
		FrameLayout f = (FrameLayout)m_gallery.getSelectedView();
		if (image != null && f != null)
		{
			final WebView w = new WebView(getApplicationContext());
			w.setId(999990);
			w.setBackgroundColor(Color.BLACK);
			// The progress dialog is created on the first callback below 80%, updated with each
			// percentage, and dismissed at 100; loads that jump straight past 80% never show a
			// dialog.
			w.setWebChromeClient(new WebChromeClient()
			{
				public synchronized void onProgressChanged(WebView view, int progress)
				{
					if (m_progressDialog != null)
					{
						m_progressDialog.setMessage("Loading " + progress + "%");
						if (progress == 100)
						{
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}
					}
					else if (progress < 80)
						m_progressDialog = MyProgressDialog.show(GalleryActivity.this, "", "Loading " + progress + "%", true, false);
				}
			});
			// Returning false keeps any navigation inside the WebView instead of handing it to
			// another app.
			w.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					return false;
				}
			});

			SDKHelper.setScrollbarFadingEnabled(w, true);
			w.getSettings().setSupportZoom(true);
			w.getSettings().setBuiltInZoomControls(true);
			// The initial scale of 160 opens the image at 160 percent.
			w.setInitialScale(160);

			String s = m_smugMug.getImageFileURL(this, (String)m_smugAlbum.get("id"), image, "image");
			w.loadDataWithBaseURL("file://", "<html><body bgcolor=\"#000000\"><img border=\"0\" src=\"" + s + "\"/></body></html>", "text/html", "utf-8", null);
			f.addView(w);
			m_zoomLevel = 1;

			LinearLayout buttonLayout = new LinearLayout(this);
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			buttonLayout.setId(999991);
			buttonLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
			f.addView(buttonLayout);
			Button back = new Button(this);
			back.setText(R.string.menu_exitzoom);
			buttonLayout.addView(back);
			back.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Exiting zoom makes visible the child whose id equals the selected position, removes
			// and destroys the WebView, and removes the button layout (id 999991). If the WebView
			// is already detached or the gallery is gone, the activity finishes instead.
			back.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ViewGroup parent = (ViewGroup)w.getParent();
					if (parent != null && m_gallery != null)
					{
						parent.findViewById(m_gallery.getSelectedItemPosition()).setVisibility(View.VISIBLE);
						parent.removeView(w);
						w.destroy();
						View zoom = parent.findViewById(999991);
						parent.removeView(zoom);
					}
					else
						finish();
				}
			});
		}
	}

	public SmugMug getSmugMug()
	{
		return m_smugMug;
	}

	public SmugAlbum getSmugAlbum()
	{
		return m_smugAlbum;
	}

	public GalleryWidget getGallery()
	{
		return m_gallery;
	}

	/**
	 * A failed dismiss, for example when the dialog's window is already gone, is printed and
	 * ignored, and the field is cleared in every case so a later call does nothing.
	 */
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	/**
	 * Lets tasks hand over the dialog they opened, so stopProgress can close it later.
	 */
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	/**
	 * An existing configuration is returned with the current filters copied in. Without one, state
	 * is retained only when the rating filter is non-zero, and the tag filter is carried along in
	 * that object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (m_lastConfig != null)
		{
			m_lastConfig.m_ratingFilter = m_ratingFilter;
			m_lastConfig.m_tagFilter = m_tagFilter;
			return m_lastConfig;
		}
		else
		{
			if (m_ratingFilter != 0)
			{
				m_lastConfig = new LastConfiguration();
				m_lastConfig.m_ratingFilter = m_ratingFilter;
				m_lastConfig.m_tagFilter = m_tagFilter;
				return m_lastConfig;
			}
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies only when Constants.AMAZON_DEVICE is set and Constants.AMAZON_TV is not. It paints
	 * the window black and reserves a pixel margin on the right in landscape or at the bottom in
	 * portrait, chosen by display width.
	 */
	private void checkAmazonMargins()
	{
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV)
		{
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
			FrameLayout f = (FrameLayout)findViewById(R.id.framelayout);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)f.getLayoutParams();

			WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dis);
			// landscape
			if (dis.widthPixels > dis.heightPixels)
			{
				// For example, a 1280x800 landscape display gets rightMargin 38 and bottomMargin
				// 0, while a 1920-wide one gets 48.
				if (dis.widthPixels <= 1024)
				{
					params.rightMargin = 0;
				}
				else if (dis.widthPixels <= 1280)
				{
					params.rightMargin = 38;
				}
				else
				{
					params.rightMargin = 48;
				}
				params.bottomMargin = 0;
			}
			else
			// portrait
			{
				// Portrait uses the same width bands for the bottom margin: up to 1024 gives 29,
				// up to 1280 gives 38, and anything wider gives 48.
				if (dis.widthPixels <= 1024)
				{
					params.bottomMargin = 29;
				}
				else if (dis.widthPixels <= 1280)
				{
					params.bottomMargin = 38;
				}
				else
				{
					params.bottomMargin = 48;
				}
				params.rightMargin = 0;
			}
			f.setLayoutParams(params);
		}
	}

	/**
	 * The margins are recomputed for the new orientation, and the pages are rebuilt at the new
	 * size by resetting the same adapter and reselecting the position.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		checkAmazonMargins();

		boolean video = false;
		View f = m_gallery.getSelectedView();
		if (f != null)
		{
			View v = f.findViewById(844);
			if (v != null && v instanceof VideoView)
			{
				if (((VideoView)v).isPlaying())
					video = true;
			}
		}

		// A playing video (the VideoView with id 844 on the selected page) is left alone, because
		// rebuilding the pages would interrupt playback.
		if (!video)
		{
			// rebuild the pages unless a video is playing
			int selection = m_gallery.getSelectedItemPosition();
			m_gallery.setAdapter(m_gallery.getAdapter());
			m_gallery.setSelection(selection);
		}
	}

	/**
	 * Pausing records whether a slideshow was running so onResume can restart it, stops the
	 * slideshow quietly, and saves the position into the intent. It also restarts prefetching,
	 * cancels the list adapter's work, pauses a playing video and releases the scanner.
	 */
	@Override
	protected void onPause()
	{
		if (m_slideshow != null)
		{
			m_lastConfig = new LastConfiguration();
			m_lastConfig.m_slideshow = true;
		}
		else
			m_lastConfig = null;

		// pausing=true skips the "stopping" message and keeps the "multiSlideshow" extra, so a
		// multi-album slideshow can resume as one.
		stopSlideshow(true);
		int position = m_gallery.getSelectedItemPosition();
		if (position >= 0)
			getIntent().putExtra("selection", position);
		Prefetcher.restart(this, "image");

		if (m_gallery.getAdapter() != null)
			m_gallery.getGalleryPagerAdapter().getListAdapter().cancel();

		View f = m_gallery.getSelectedView();
		if (f != null)
		{
			View v = f.findViewById(844);
			if (v != null && v instanceof VideoView)
			{
				if (((VideoView)v).isPlaying())
					((VideoView)v).pause();
			}
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}

		unregisterForContextMenu(m_gallery);

		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * The context menu is re-registered first, because onPause removed it.
	 */
	@Override
	protected void onResume()
	{

		if (m_gallery != null)
			registerForContextMenu(m_gallery);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean hidden = prefs.getBoolean("honorHiddenPhotos", true);
		boolean rotate = prefs.getBoolean("autoRotate", true);

		// resume a slideshow that was running before the pause
		if (m_gallery != null && m_lastConfig != null && m_lastConfig.m_slideshow)
		{
			// A multi-album slideshow rereads its albums and restarts directly. A single album is
			// reloaded through StartGalleryAsyncTask instead, and m_lastConfig stays set so
			// doLastConfig can restart the slideshow.
			if (isMultiSlideshow())
			{
				m_slideshowAlbums = readSlideshowAlbums(this);
				startSlideshow(true);
			}
			else
			{
				int selection = m_gallery.getSelectedItemPosition();
				StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, selection, false, false);
				task.execute();
			}
		}
		else
		if (!isMultiSlideshow() && m_gallery != null && getIntent().getBooleanExtra("onPause", false) && (m_isHidden != hidden || m_isRotate != rotate || (m_lastConfig != null && m_lastConfig.m_slideshow)))
		{
			// A reload happens only when the "onPause" extra is true and the hidden-photo or
			// auto-rotate preference changed since the last snapshot; the snapshot is updated so
			// the same change does not reload twice.
			m_isHidden = hidden;
			m_isRotate = rotate;
			int selection = m_gallery.getSelectedItemPosition();
			StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, selection, false, false);
			task.execute();
		}

		super.onResume();

		// Maximum brightness is applied after super.onResume, on each resume while the preference
		// is set.
		if (prefs.getBoolean("maxBrightness", false))
			SDKHelper.maxBrightness(this);
	}

	@Override
	protected void onDestroy()
	{
		// A zoom WebView (id 999990) left on the selected page is detached and destroyed along
		// with the page's other children.
		FrameLayout f = (FrameLayout)m_gallery.getSelectedView();
		if (f != null)
		{
			WebView w = (WebView)f.findViewById(999990);
			if (w != null)
			{
				f.removeAllViews();
				w.destroy();
			}
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}

		// The receiver exists only for slideshow launches, so only then is it unregistered.
		if (mStopSlideshowReceiver != null)
		{
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.unregisterReceiver(mStopSlideshowReceiver);
		}
		unregisterForContextMenu(m_gallery);

		super.onDestroy();
	}

	// Handle remote control keys
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// this is handling the capture of center button for when the media
		// control has been hidden but we are on a video selected
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
		{
			// Centre or play keys on a page whose play button is visible press that button, so a
			// remote can start a video while the controller is hidden.
			View button = m_gallery.getSelectedView() != null ? m_gallery.getSelectedView().findViewById(R.id.button) : null;
			if (button != null && button.getVisibility() == View.VISIBLE)
			{
				button.performClick();
				return true;
			}
		}
		// Media keys go to the page's VideoView when one exists. Without one, every key in this
		// group except BUTTON_A is still consumed so it does nothing, and BUTTON_A falls through
		// to the slideshow check below.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_A)
		{
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				if (v != null && v instanceof VideoView)
				{
					v.onKeyDown(keyCode, event);
					return true;
				}
			}
			//additional safety net for non-video controller tv playback
			if (keyCode != KeyEvent.KEYCODE_BUTTON_A)
				return true;
		}
		// During a slideshow, centre or BUTTON_A stops it; BUTTON_B closes the activity; all other
		// keys go to the default handling.
		if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A))
			stopSlideshow(false);
		else
		if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
			finish();
		else
		return super.onKeyDown(keyCode, event);

		return true;
	}

	/**
	 * The long-press context menu and the popup from the menu button share one menu resource and
	 * the same prepareContextMenu visibility rules.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.imagecontextmenu, menu);
		prepareContextMenu(menu);
	}

	/**
	 * Visibility is applied in layers, and later rules can only hide more. Read-only mode hides
	 * wallpaper, delete, move and caption editing; TV hides save and both send items; album type
	 * decides editing and the stream item; SDKHelper.isPicasaDead() hides comments, stream and URL
	 * sharing.
	 */
	public void prepareContextMenu(Menu menu)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		MenuItem wallpaper = menu.findItem(R.id.wallpaper);
		MenuItem delete = menu.findItem(R.id.delete);
		MenuItem move = menu.findItem(R.id.move);
		MenuItem edit = menu.findItem(R.id.editcaption);

		if (prefs.getBoolean("readonly", false))
		{
			// The wallpaper item is only switched on here, and only when
			// SDKHelper.supportsWallpaper() is true and the device is not Android TV.
			wallpaper.setVisible(false);
			delete.setVisible(false);
			move.setVisible(false);
			edit.setVisible(false);
		}
		else
		{
			// don't offer wallpaper if we don't support it
			wallpaper.setVisible(SDKHelper.supportsWallpaper() && !SDKHelper.isAndroidTV(this));
		}

		// remove things we don't support for TV - like save and send
		if (SDKHelper.isTV(this))
		{
			MenuItem save = menu.findItem(R.id.save);
			MenuItem send = menu.findItem(R.id.send);
			MenuItem shareUrl = menu.findItem(R.id.sendurl);
			save.setVisible(false);
			send.setVisible(false);
			shareUrl.setVisible(false);
		}

		MenuItem viewstream = menu.findItem(R.id.viewstream);
		MenuItem showMap = menu.findItem(R.id.showmap);

		// Only albums where isOtherAlbum is true keep "view stream": contact and search albums
		// hide it along with editing, and every other album hides it too.
		if (SmugAlbumOperations.isOtherAlbum(m_smugAlbum))
		{
			delete.setVisible(false);
			move.setVisible(false);
			edit.setVisible(false);

		}
		else if (m_smugAlbum.isContact() || m_smugAlbum.isSearch())
		{
			delete.setVisible(false);
			move.setVisible(false);
			edit.setVisible(false);
			viewstream.setVisible(false);
		}
		else
		{
			viewstream.setVisible(false);
		}

		// hide picasa-only items when picasa is unavailable
		if (SDKHelper.isPicasaDead())
		{
			menu.findItem(R.id.comments).setVisible(false);
			viewstream.setVisible(false);
			menu.findItem(R.id.sendurl).setVisible(false);
		}

		SmugImage image = (SmugImage)m_gallery.getSelectedItem();
		// setup map enabling in the context menu
		if (SDKHelper.isMapsAvailable())
		{
			// The map item follows the same rule as the map button, minus the screen-width check.
			if (image.get("gps") != null)
				showMap.setVisible(true);
			else
				showMap.setVisible(false);
		}
		else
			showMap.setVisible(false);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.delete:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				ImageContextMenu.delete(this, m_smugMug, m_smugAlbum, (String)image.get("id"));
				// Delete and move set RESULT_REFRESH so the calling screen knows the album
				// changed.
				setResult(Constants.RESULT_REFRESH);
			}
				return true;

			case R.id.viewstream:
			{
				// Bring the user into the posted photo stream of the image's owner
				Intent intent = new Intent();
				intent.setClass(this, SelectAlbumActivity.class);
				SmugAlbum album = new SmugAlbum();
				album.put("contact", true);
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				album.put("name", image.get("username"));
				String url = (String)image.get("User");
				// The owner id is the text between "/user/" and "/albumid/"; index1 + 6 skips the
				// six characters of "/user/". For example ".../user/abc/albumid/9" gives "abc". If
				// either marker is missing, nothing is started.
				int index1 = url.indexOf("/user/");
				int index2 = url.indexOf("/albumid/", index1);
				if (index1 != -1 && index2 != -1)
				{
					album.put("id", url.substring(index1 + 6, index2));
					intent.putExtra("contactAlbum", album);
					startActivity(intent);
				}
			}
				return true;
			case R.id.save:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = ImageContextMenu.saveImage(this, m_smugMug, m_smugAlbum, image);
			}
				return true;
			case R.id.move:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				List<SmugImage> images = new ArrayList<SmugImage>(1);
				images.add(image);

				ImageContextMenu.move(this, m_smugMug, m_smugAlbum, images);
				setResult(Constants.RESULT_REFRESH);
			}
				return true;
			case R.id.details:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = ImageContextMenu.showImageInfo(this, m_smugMug, m_smugAlbum, image);
			}
				return true;
			case R.id.editcaption:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				Intent intent = new Intent();
				intent.setClass(this, EditActivity.class);
				intent.putExtra("account", m_smugMug.getAccount());
				intent.putExtra("album", m_smugAlbum);
				intent.putExtra("image", image);
				// Request code 204 comes back to onActivityResult, which refreshes the gallery
				// when the edit returns RESULT_OK.
				startActivityForResult(intent, 204);
			}
				return true;
			case R.id.comments:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = ImageContextMenu.showImageComments(this, m_smugMug, m_smugAlbum, image);
			}
				return true;
			case R.id.showmap:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				SmugImage[] ia = { image };
				Intent intent = new Intent(this, GoogleMapActivity.class);
				intent.putExtra("image", ia);
				intent.putExtra("album", m_smugAlbum);
				intent.putExtra("account", m_smugMug.getAccount());
				startActivity(intent);
			}
				return true;
			case R.id.send:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = ImageContextMenu.sendImage(this, m_smugMug, m_smugAlbum, image);
			}
				return true;
			case R.id.sendurl:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = ImageContextMenu.sendImageURL(this, m_smugMug, m_smugAlbum, image);
			}
				return true;
			case R.id.wallpaper:
			{
				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_progressDialog = WallpaperManager.setWallpaper(this, m_smugMug, m_smugAlbum, image);
			}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The cast-capable menu is used only on API 11 and up, when Constants.AMAZON_DEVICE is not
	 * set, Google Play services report SUCCESS and the device is not a TV. Any Throwable along the
	 * way falls back to the non-cast menu.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		try
		{
			// only offer the cast button on non-Amazon, non-TV devices with Google Play services
			if (android.os.Build.VERSION.SDK_INT >= 11 && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !SDKHelper.isTV(this))
			{
				inflater.inflate(R.menu.gallerymenu, menu);
				createCastButton(menu);
			}
			else
				inflater.inflate(R.menu.gallerymenu_noncast, menu);
		}
		catch (Throwable t)
		{
			SmugMug.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.gallerymenu_noncast, menu);
		}

		// On TV every item is forced into the overflow menu so none sits in the action bar.
		if (SDKHelper.isTV(this))
		{
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		// hide the rating filter on TV
		if (SDKHelper.isTV(this))
			menu.findItem(R.id.filter).setVisible(false);
		// The tag filter item is always hidden here, whatever the device.
		MenuItem tf = menu.findItem(R.id.tagfilter);
		tf.setVisible(false);

		prepareCastButton(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
			case R.id.settings:
			{
				Intent i = new Intent(this, SettingsActivity.class);
				i.putExtra("account", m_smugMug.getAccount());
				// Request code 202 lets onActivityResult re-read the logging and transition
				// settings and react to an account change.
				startActivityForResult(i, 202);
			}
				return true;
			case R.id.filter:
			{
				showRatingFilter();
			}
				return true;
			case R.id.refresh:
			{
				try
				{
					// Refreshing first deletes the current image's cached file and drops the
					// m_smugMug.m_bitmaps entry keyed by the same path, so the reload fetches it
					// anew. Errors are printed and the refresh goes ahead anyway.
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
					String url = image.getURLForType(this, (String)m_smugAlbum.get("URL"), "image");
					String fileName = Uri.parse(m_smugMug.getImageFileURL(this, (String)m_smugAlbum.get("id"), image, "image")).getPath();
					if (fileName != null)
						new File(fileName).delete();
					m_smugMug.m_bitmaps.remove(fileName);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				refresh();
			}
				return true;
			case R.id.slideshow:
				startSlideshow(false);
				return true;
			case R.id.tagfilter:
			{
				ThumbnailActivity.showTagFilter(this, m_gallery.getGalleryPagerAdapter().getListAdapter());
			}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A tap always stops a running slideshow and then flips the overlay. The video is paused when
	 * "pauseVideos" is set, which is the default. In ALWAYS_OFF mode the flag is forced back to
	 * false, so a tap can only hide.
	 */
	public void onSingleTapUp()
	{
		stopSlideshow(false);
		m_overlayDisplayed = !m_overlayDisplayed;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("pauseVideos", true))
			stopCurrentVideo();

		if (getOverlayPreference() == ALWAYS_OFF)
			m_overlayDisplayed = false;

		if (m_overlayDisplayed)
		{
			// The old hide timer is cancelled before showing, so a stale timer cannot hide the new
			// overlay early.
			if (m_timer != null)
			{
				m_timer.cancel();
				m_timer = null;
			}

			if (prefs.getBoolean("showOverlayHint", false))
			{
				Toast.makeText(this, R.string.tip_photomenu, Constants.DURATION_ERROR).show();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("showOverlayHint", false);
				SDKHelper.commit(editor);
			}

			View v = findViewById(R.id.gallerylayout);
			SDKHelper.lightsOn(this, v);

			SmugImage image = (SmugImage)m_gallery.getSelectedItem();
			// With no selected image nothing can be filled in, so the overlay is treated as
			// hidden.
			if (image == null)
				m_overlayDisplayed = false;
			else
			{
				String format = (String)image.get("Format");
				if (!"MP4".equals(format))
				{
					// Image-only controls are turned on only for non-MP4 items; for MP4 they keep
					// whatever state they had, and navigation, rating and caption are shown either
					// way.
					m_zoomButton.setVisibility(View.VISIBLE);
					m_menuButton.setVisibility(View.VISIBLE);
					if (!SDKHelper.isPicasaDead())
						m_commentButton.setVisibility(View.VISIBLE);
					m_infoButton.setVisibility(View.VISIBLE);
					m_spacer.setVisibility(View.VISIBLE);

					enableMapButton(image);
				}
				m_leftButton.setVisibility(View.VISIBLE);
				m_rightButton.setVisibility(View.VISIBLE);
				m_ratingsBar.setRating(getRating((String)image.get("id")));
				m_ratingsBar.setVisibility(View.VISIBLE);
				m_caption.setVisibility(View.VISIBLE);
				m_count.setVisibility(View.VISIBLE);
				if (SDKHelper.isTablet())
				{
					WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
					DisplayMetrics dis = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(dis);
					try
					{
						// densityDpi is read through reflection, and any failure skips the tablet
						// header setup.
						Field f = dis.getClass().getField("densityDpi");
						int dpi = f.getInt(dis);
						int height = SDKHelper.getActionBarHeight(this);
						// The margin is the action bar height plus 12dp. For example, at 240 dpi
						// with an 84-pixel bar: 84 + 12 * 1.5 = 102. If the reported height is 0
						// or less, fixed sizes of 66dp margin and 58dp header are used, giving 99
						// and 87 at 240 dpi.
						int margin = height + (int)(12 * (dpi / 160f));
						if (height <= 0)
						{
							margin = (int)(66 * (dpi / 160f));
							height = (int)(58 * (dpi / 160f));
						}
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_count.getLayoutParams();
						params.topMargin = margin;
						params = (ViewGroup.MarginLayoutParams)m_ratingsBar.getLayoutParams();
						params.topMargin = margin;
						m_header.setVisibility(View.VISIBLE);
						m_header.setText(" ");
						m_header.setMinHeight(height);
						m_header.setMaxHeight(height);
						m_header.setBackgroundResource(R.drawable.header);
					}
					catch (Throwable t)
					{
					}
				}

				loadCaption(image);

				// The video controller is shown with the overlay, on the cast session while
				// casting.
				showVideoController();

				if (getOverlayPreference() == AUTO_HIDE)
				{
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		}
		else
		{
			if (getOverlayPreference() == AUTO_HIDE && m_timer != null)
			{
				m_timer.cancel();
				m_timer = null;
			}

			View v = findViewById(R.id.gallerylayout);
			SDKHelper.lightsOut(this, v);
			m_leftButton.setVisibility(View.GONE);
			m_rightButton.setVisibility(View.GONE);
			m_zoomButton.setVisibility(View.GONE);

			m_menuButton.setVisibility(View.GONE);
			m_commentButton.setVisibility(View.GONE);
			m_infoButton.setVisibility(View.GONE);
			m_spacer.setVisibility(View.GONE);
			m_mapButton.setVisibility(View.GONE);
			m_ratingsBar.setVisibility(View.GONE);
			m_caption.setVisibility(View.GONE);
			m_count.setVisibility(View.GONE);
			m_header.setVisibility(View.GONE);

		}
	}

	public TextView getCaptionView()
	{
		return m_caption;
	}

	/**
	 * Starting a slideshow hides the overlay, keeps the screen on, switches to the slideshow
	 * transition and schedules the first tick; resume=true only suppresses the "starting" message.
	 */
	public void startSlideshow(boolean resume)
	{
		if (!resume)
			Constants.showError(this, R.string.startingslideshow, Constants.DURATION_ERROR);
		// we always want to HideOverlayTimerTask when slideshow starts (it will
		// go away almost immediately)
		new HideOverlayTimerTask().run();
		// The hide task's run is called directly on the calling thread; it still hides through
		// runOnUiThread, and since it is not m_timer it leaves any pending timer alone.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_gallery.setKeepScreenOn(true);

		// A multi-album slideshow swaps in an adapter built from m_slideshowAlbums, so it must be
		// read before this call.
		if (isMultiSlideshow())
		{
			m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums));
		}
		else
		// randomize the images if requested
		{
			// Random order shuffles a copy of the image list and resets the adapter so the pages
			// follow the new order.
			boolean random = prefs.getBoolean("slideshowRandom", false);
			if (random && m_gallery.getAdapter() != null)
			{
				List<SmugImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
				List<SmugImage> newimages = new ArrayList<SmugImage>(images.size());
				newimages.addAll(images);
				Collections.shuffle(newimages);
				m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(newimages);
				m_gallery.setAdapter(m_gallery.getAdapter());
			}
		}

		AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSlideshowTransition(this);
		m_gallery.setTransitionEffect(effect);
		m_gallery.getAdapter().notifyDataSetChanged();
		m_gallery.setScrollDurationFactor(this, AnimatedViewPager.getDuration(effect));
		m_slideshow = new ProgressSlideShow();
		View button = null;
		View selectedView = m_gallery.getSelectedView();
		if (selectedView != null)
			button = selectedView.findViewById(R.id.button);
		// If the first page has a play button and "slideshowVideos" is set, the video is started
		// instead of a timer; videoCompleted advances later.
		if (button != null && prefs.getBoolean("slideshowVideos", false))
			button.performClick();
		else
		{
			// "slideshowInterval" is a string preference in seconds; the default "3" becomes 3000
			// ms.
			int delay = Integer.valueOf(prefs.getString("slideshowInterval", "3")).intValue() * 1000;
			new Timer().schedule(m_slideshow, delay);
		}
	}

	/**
	 * Re-arms the slideshow timer for the current page after its image is ready, except while
	 * casting, where castImageLoaded does this. A playing video leaves the timer off, and a video
	 * page with a play button starts playback instead.
	 */
	public void downloadForSlideShow()
	{
		if (m_slideshow != null && !isCasting())
		{
			m_slideshow.cancel();
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				if (v != null && v instanceof VideoView)
				{
					if (((VideoView)v).isPlaying())
					{
						return;
					}

					View button = f.findViewById(R.id.button);
					if (button != null)
					{
						button.performClick();
						return;
					}
				}
			}

			m_slideshow = new ProgressSlideShow();
			int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")).intValue() * 1000;
			new Timer().schedule(m_slideshow, delay);
		}
	}

	/**
	 * Skipping schedules the next tick after 10 ms instead of the full interval, unless a video is
	 * playing on the current page.
	 */
	public void skipInSlideShow()
	{
		if (m_slideshow != null && !isCasting())
		{
			m_slideshow.cancel();
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				if (v != null && v instanceof VideoView)
				{
					if (((VideoView)v).isPlaying())
					{
						return;
					}
				}
			}

			m_slideshow = new ProgressSlideShow();
			new Timer().schedule(m_slideshow, 10);
		}
	}

	/**
	 * pausing=false is a user stop: it shows a message and clears "multiSlideshow" so a later
	 * resume does not restart the multi-album slideshow. Either way the swipe transition, normal
	 * scroll speed and normal screen timeout come back.
	 */
	public void stopSlideshow(boolean pausing)
	{
		if (m_slideshow != null)
		{
			if (!pausing)
			{
				Constants.showError(this, R.string.stoppingslideshow, Constants.DURATION_ERROR);
				Intent intent = getIntent();
				if (intent != null)
				{
					// also clear the flag for multi slideshow here
					intent.removeExtra("multiSlideshow");
				}
			}
			m_slideshow.cancel();
			m_slideshow = null;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(this);
			m_gallery.setTransitionEffect(effect);
			m_gallery.getAdapter().notifyDataSetChanged();
			m_gallery.setScrollDurationFactor(this, 1.0);
			m_gallery.setKeepScreenOn(false);
		}
	}

	/**
	 * Runs the next tick right away on the calling thread, because the tick posts its own work to
	 * the UI thread; it only acts when "slideshowVideos" is set and a slideshow is running.
	 */
	public void videoCompleted()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (m_slideshow != null && prefs.getBoolean("slideshowVideos", false))
		{
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			m_slideshow.run();
		}
	}

	/**
	 * While casting, the remote playback is paused and its controller hidden. Otherwise the page's
	 * VideoView (id 844) is paused, and the MediaController kept in the view's tag is hidden.
	 */
	public void stopCurrentVideo()
	{
		// when casting, pause the remote playback instead of the local video
		if (isCasting())
		{
			castPause();
			if (mMediaController != null)
				mMediaController.hide();
		}
		else
		{
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				if (v != null && v instanceof VideoView)
				{
					((VideoView)v).pause();
					((MediaController)v.getTag()).hide();
				}
			}
		}
	}

	/**
	 * While casting, the cast controller stays up for Integer.MAX_VALUE ms; a local video's
	 * controller is shown for DELAY ms.
	 */
	public void showVideoController()
	{
		// when casting, show the remote playback controller
		if (isCasting())
		{
			if (mMediaController != null)
				mMediaController.show(Integer.MAX_VALUE);
		}
		else
		{
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				if (v != null && v instanceof VideoView)
					((MediaController)((VideoView)v).getTag()).show(DELAY);
			}
		}
	}

	/**
	 * Returns 0 both when no ratings exist yet and when the id has no entry.
	 */
	public int getRating(String id)
	{
		if (m_ratings != null)
		{
			Integer rating = m_ratings.get(id);
			if (rating != null)
				return rating.intValue();
		}
		return 0;
	}

	public void setRating(String id, int rating)
	{
		if (m_ratings == null)
			m_ratings = new HashMap<String, Integer>();

		// A rating of 0 or less removes the entry instead of storing it, so the file only holds
		// rated images.
		if (rating <= 0)
			m_ratings.remove(id);
		else
			m_ratings.put(id, rating);
	}

	/**
	 * Writes to the same "ALBUM_R_" + album id file that onCreate reads. A missing file location
	 * is ignored, and other errors are logged.
	 */
	public void saveRatings()
	{
		try
		{
			FileOutputStream fos = SDKHelper.openFileOutput(this, "ALBUM_R_" + m_smugAlbum.get("id"), Context.MODE_PRIVATE);
			RatingFile.write(fos, m_ratings);
		}
		catch (FileNotFoundException e)
		{
			// swallow this
		}
		catch (Throwable t)
		{
			SmugMug.log("Error writing rating file 'ALBUM_R_" + m_smugAlbum.get("id") + "'", t);
		}
	}

	/**
	 * A managed dialog keyed by R.id.filter; onCreateDialog builds it the first time it is shown.
	 */
	public void showRatingFilter()
	{
		showDialog(R.id.filter);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case R.id.filter:
			{
				dialog = new MaterialDialog.Builder(this)
					.title(R.string.menu_filter)
					.customView(R.layout.ratingfilter, false)
					.build();

				ListView filter = (ListView)dialog.findViewById(R.id.filter);
				filter.setAdapter(new RatingListAdapter(this));
				final Dialog dialogRef = dialog;
				((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long arg3)
					{
						// Row 0 clears the filter; every other row maps to 5 - position, so rows 1
						// to 4 give ratings 4 down to 1.
						if (position == 0)
							filterRating(0);
						else
							filterRating(5 - position);
						dialogRef.dismiss();
					}
				});
			}
				break;
		}
		return dialog;
	}

	/**
	 * A new tag filter reloads the gallery at the current position through StartGalleryAsyncTask.
	 */
	@Override
	public void setTagFilter(String tagFilter)
	{
		m_tagFilter = tagFilter;
		int selection = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, selection, false, false);
		task.execute();
	}

	@Override
	public String getTagFilter()
	{
		return m_tagFilter;
	}

	/**
	 * Stores the new minimum rating (0 for none) and reloads at the current position.
	 */
	public void filterRating(int rating)
	{
		m_ratingFilter = rating;
		int selection = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, selection, false, false);
		task.execute();
	}

	public int getRatingFilter()
	{
		return m_ratingFilter;
	}

	/**
	 * Returns true only when a non-blank caption was set. HTML markup is turned into plain text,
	 * and the action bar title becomes "position of count".
	 */
	public boolean loadCaption(SmugImage image)
	{
		boolean setCaption = false;

		if (image != null && m_gallery != null && m_gallery.getAdapter() != null)
		{
			String caption = (String)image.get("Caption");
			if (caption != null && !caption.trim().equals(""))
			{
				Spanned marked_up = Html.fromHtml(caption);
				m_caption.setText(marked_up.toString());
				// The fit width is four times the caption view's width, or the gallery width when
				// the view is not laid out yet; text is shrunk from 20 down to no less than 12.
				int width = m_caption.getWidth() * 4;
				if (width == 0)
					width = m_gallery.getWidth();
				SDKHelper.shrinkTextToFit(width, m_caption, 20.0f, 12.0f);
				setCaption = true;
			}
			else
			{
				m_caption.setText("");
			}
			m_count.setVisibility(View.GONE);
			// The position is shown one-based: selected index 2 of 10 pages reads "3 of 10".
			getSupportActionBar().setTitle((m_gallery.getSelectedItemPosition() + 1) + " of " + m_gallery.getAdapter().getCount());
		}
		return setCaption;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After settings, the logging setup is re-checked and the swipe transition re-read; a new
		// account is passed back to the caller and this screen closes.
		if (requestCode == 202)
		{
			SelectAlbumActivity.checkLogging(this);

			if (m_gallery != null && m_gallery.getAdapter() != null)
			{
				m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this));
				m_gallery.getAdapter().notifyDataSetChanged();
			}
			if (resultCode == Constants.RESULT_NEWACCOUNT)
			{
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
		}
		else
		if (requestCode == 204 && resultCode == RESULT_OK)
		{
			// A successful caption edit reloads the gallery and skips the default handling.
			refresh();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a refresh progress dialog, kept in m_progressDialog, then reruns StartGalleryAsyncTask
	 * at the current position; unlike the other reloads, its first boolean is true.
	 */
	public void refresh()
	{
		String refresh = getResources().getString(R.string.menu_refresh);
		String refreshing = getResources().getString(R.string.message_refreshing);
		m_progressDialog = MyProgressDialog.show(this, refresh, refreshing, true, false);

		int selection = m_gallery.getSelectedItemPosition();

		StartGalleryAsyncTask task = new StartGalleryAsyncTask(this, selection, true, false);
		task.execute();
	}

	@Override
	public boolean onSearchRequested()
	{
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("account", m_smugMug.getAccount());
		startActivity(i);
		return true;
	}

	/**
	 * A previous connection is dropped before a new one is made. Once connected, the file is
	 * scanned as image/jpeg, and the connection is released when the scan completes.
	 */
	@Override
	public void scan(final String filename)
	{
		if (m_scanner != null)
			m_scanner.disconnect();
		m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient()
		{
			public void onMediaScannerConnected()
			{
				if (m_scanner != null)
					m_scanner.scanFile(filename, "image/jpeg");
			}

			public void onScanCompleted(String path, Uri uri)
			{
				if (m_scanner != null)
				{
					m_scanner.disconnect();
					m_scanner = null;
				}
			}
		});
		m_scanner.connect();
	}

	/**
	 * Read from the intent every time, so clearing the extra in stopSlideshow(false) ends
	 * multi-album behaviour at once.
	 */
	public boolean isMultiSlideshow()
	{
		Intent intent = getIntent();
		return intent != null ? intent.getBooleanExtra("multiSlideshow", false) : false;
	}

	// Helpers
	public static void storeSlideshowAlbums(Context context, SmugAlbum[] albums)
	{
		// A null array is ignored. Otherwise the array is written with Java serialization through
		// GZIP into the private file "SlideshowAlbums", which readSlideshowAlbums reads back; any
		// error is only logged.
		if (albums != null)
		{
			try
			{
				// write the albums to the file
				FileOutputStream fileOutputStream = SDKHelper.openFileOutput(context, "SlideshowAlbums", Context.MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(fileOutputStream));
				out.writeObject(albums);
				out.close();
				fileOutputStream.flush();

				out.close();
				fileOutputStream.close();

				SmugMug.log("Stored " + albums.length + " albums");
			}
			catch (Throwable t)
			{
				SmugMug.log("Exception saving albums", t);
			}
		}
	}

	/**
	 * Reverses storeSlideshowAlbums: gunzips and deserializes the stored array, then copies each
	 * element into a SmugAlbum array. A missing file or any error returns null.
	 */
	public static SmugAlbum[] readSlideshowAlbums(Context context)
	{
		try
		{
			FileInputStream fileInputStream = SDKHelper.openFileInput(context, "SlideshowAlbums");
			BufferedInputStream bis = null;
			try
			{
				bis = new BufferedInputStream(new GZIPInputStream(fileInputStream), 8192);
				ObjectInputStream in = new ObjectInputStream(bis);
				Object[] objects = (Object[])in.readObject();
				in.close();
				bis.close();
				fileInputStream.close();
				if (objects != null)
					SmugMug.log("Read " + objects.length + " albums");
				else
					SmugMug.log("Read albums deserialize is null");
				SmugAlbum[] albums = new SmugAlbum[objects.length];
				for (int i = 0; i < objects.length; i++)
					albums[i] = (SmugAlbum)objects[i];
				return albums;
			}
			finally
			{
				if (bis != null)
					bis.close();
				fileInputStream.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// swallow this, we will just return null
		}
		catch (Throwable t)
		{
			SmugMug.log("Exception reading albums", t);
		}
		return null;
	}

	public boolean isSlideshow()
	{
		return m_slideshow != null;
	}

	@Override
	public void castStarted()
	{
		final SmugImage image = (SmugImage)m_gallery.getSelectedItem();
		// Casting starts only when the selected image differs from the one already being cast, so
		// repeated callbacks do not restart it.
		if (mActiveCastImage == null || (mActiveCastImage != null && !mActiveCastImage.equals(image)))
		{
			// video is selected and we want to cast it
			boolean castVideo = false;
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				// A page with a VideoView (id 844) is cast through PlayVideoTask using its play
				// button; any other page is cast as a still image.
				if (v != null && v instanceof VideoView)
				{
					castVideo = true;
					View button = f.findViewById(R.id.button);
					PlayVideoTask task = new PlayVideoTask(this, m_gallery.getGalleryPagerAdapter().getListAdapter(), button, image);
					task.execute();
				}
			}

			// we actually had an image, just not a video
			if (!castVideo)
				castImage(m_smugAlbum, image);
		}
	}

	/**
	 * Puts the selected page back into local display after a cast video ends: the status text and
	 * progress are hidden, the cast icon (id 27837) and its controller are removed, and the play
	 * button, image and web view are shown again. The current image is then cast as a still.
	 */
	@Override
	public void castVideoStopped()
	{
		if (getGallery() != null)
		{
			// need to reset the gallery view back to normal for video
			FrameLayout f = (FrameLayout)getGallery().getSelectedView();
			if (f != null && f.getTag() instanceof View)
			{
				TextView text = ((ViewHolder)(((View)f.getTag()).getTag())).m_textView;
				if (text != null)
					text.setVisibility(View.GONE);
				View progress = ((ViewHolder)(((View)f.getTag()).getTag())).mProgress;
				if (progress != null)
					progress.setVisibility(View.GONE);
				View castIcon = f.findViewById(27837);
				if (castIcon != null)
				{
					castIcon.setVisibility(View.GONE);
					f.removeView(castIcon);
					if (castIcon.getTag() instanceof MediaController)
						((MediaController)castIcon.getTag()).hide();
				}
				View button = f.findViewById(R.id.button);
				if (button != null)
					button.setVisibility(View.VISIBLE);

				View imageView = (View)f.getTag();
				imageView.setVisibility(View.VISIBLE);
				ViewHolder tag = (ViewHolder)imageView.getTag();
				if (tag.m_webView != null)
					tag.m_webView.setVisibility(View.VISIBLE);
			}
			// cast the currently selected image
			SmugImage image = (SmugImage)m_gallery.getSelectedItem();
			if (image != null)
				castImage(m_smugAlbum, image);
		}
	}

	/**
	 * Once the cast image has loaded, the slideshow interval starts over, so each image gets its
	 * full display time on the receiver.
	 */
	@Override
	public void castImageLoaded()
	{
		if (m_slideshow != null)
		{
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			int delay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")).intValue() * 1000;
			new Timer().schedule(m_slideshow, delay);
		}
	}

	/**
	 * Casting code uses this to learn which position is selected.
	 */
	int getCastSelection()
	{
		return getGallery().getSelectedItemPosition();
	}

	/**
	 * One slideshow tick. On the UI thread it clears the image cache and asks for a garbage
	 * collection, then advances only if the current page is ready, and finally plays a video or
	 * re-arms the timer for the next tick.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						m_smugMug.getImageCache().clear();
						Runtime.getRuntime().gc();
					}
					catch (Throwable t)
					{
						SmugMug.log("", t);
					}

					if (m_gallery == null)
						return;

					FrameLayout f = (FrameLayout)m_gallery.getSelectedView();
					if (f == null)
						return;

					View imageView = (View)f.getTag();
					ViewHolder tag = (ViewHolder)imageView.getTag();
					// The page counts as ready when it has a web view, when its text view is not
					// GONE, or when its image view is visible and has a drawable; otherwise this
					// tick does nothing.
					if (tag.m_webView != null || ((ViewHolder)((ZoomImageView)m_gallery.getSelectedView().getTag()).getTag()).m_textView.getVisibility() != View.GONE || (imageView != null && imageView.getVisibility() == View.VISIBLE && ((ImageView)imageView).getDrawable() != null))
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						int position = m_gallery.getSelectedItemPosition();
						// Past the last page the slideshow wraps to 0; a multi-album adapter is
						// rebuilt at that point, and m_smugAlbum then follows the album that owns
						// the new position.
						if (position < m_gallery.getCount() - 1)
							position++;
						else
						{
							position = 0;
							if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
								m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums));
						}
						// need to handle the album switch for the multi images
						if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
							m_smugAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(position);
						// The move is animated except for the jump back to position 0.
						m_gallery.setSelection(position, position != 0);

						// for video, we need to actually click and play the
						// video when the slideshow tick fires off
						// if setting is enabled, else skip and move to the next
						// photo
						View button = m_gallery.getSelectedView().findViewById(R.id.button);
						if (button != null && prefs.getBoolean("slideshowVideos", false))
							button.performClick();
						else
						{
							// if we have already downloaded the image, then we
							// need to load the next one
							if (((ZoomImageView)m_gallery.getSelectedView().getTag()).getDrawable() != null || tag.m_webView != null)
								downloadForSlideShow();

							boolean caption = prefs.getBoolean("slideshowCaptions", false);
							if (caption)
							{
								m_caption.setVisibility(View.VISIBLE);
								SmugImage image = (SmugImage)m_gallery.getSelectedItem();
								loadCaption(image);
							}
							else
								m_caption.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Hides the whole overlay and returns to lights-out; it can run from a Timer thread or
	 * directly, since the work is always posted to the UI thread.
	 */
	public class HideOverlayTimerTask extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// m_timer is cleared only if it still points at this task, so a newer timer
					// scheduled in the meantime is not lost.
					if (m_timer == HideOverlayTimerTask.this)
						m_timer = null;
					m_overlayDisplayed = false;
					View v = findViewById(R.id.gallerylayout);
					SDKHelper.lightsOut(GalleryActivity.this, v);
					m_leftButton.setVisibility(View.GONE);
					m_rightButton.setVisibility(View.GONE);
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
					m_commentButton.setVisibility(View.GONE);
					m_infoButton.setVisibility(View.GONE);
					m_spacer.setVisibility(View.GONE);
					m_mapButton.setVisibility(View.GONE);
					m_ratingsBar.setVisibility(View.GONE);
					m_caption.setVisibility(View.GONE);
					m_count.setVisibility(View.GONE);
					m_header.setVisibility(View.GONE);
				}
			});
		}

	}
}//end of GalleryActivity class
