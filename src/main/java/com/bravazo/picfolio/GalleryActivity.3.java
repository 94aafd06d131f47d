package com.bravazo.picfolio;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.pool.GlideBitmapPool;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;

import j$.util.DesugarTimeZone;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	ExoPlayer mExoPlayer;
	private BroadcastReceiver mMusicReceiver;
	private BroadcastReceiver mStopSlideshowReceiver;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	private ImageButton m_mapButton = null;
	public boolean m_overlayDisplayed = false;
	public class ProgressSlideShow extends TimerTask {
		/**
		 * Timer tasks run off the UI thread, so the slideshow step is posted to the UI thread.
		 */
		public void run() 
		{
			runOnUiThread(new Runnable() {
				public void run() {
					slideshowProgress();
				}});
		}	
	};
	
	private ProgressSlideShow m_slideshow = null;

	private int m_zoomLevel = 0;
	private MaterialDialog m_progressDialog = null;
	private MediaScannerConnection m_scanner = null;
	private boolean m_pausedSlideshow = false;
	public OverlayHelper mOverlayHelper = null;
	private Handler mPreloadHandler = null;
	long mPauseSlideshowTime = 0;
	long mStartSlideshowTime = 0;
	
	private SnapAlbum[] m_slideshowAlbums = null;
	boolean mPauseMusic = true;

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
					// In info mode the clock is always hidden. The info flag forces caption,
					// filename and date on, but not the album title.
					if (!info && prefs.getBoolean("slideshowInfoClock", false)) {
						clock.setVisibility(View.VISIBLE);					
					} else {
						clock.setVisibility(View.GONE);
					}
					SnapImage image = (SnapImage)content.m_gallery.getSelectedItem();
					if (image != null) {
						String title = (String)image.get("description");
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
						// The filename is shown only when the caption is hidden or differs from
						// it, so the same text is not shown twice. Extension stripping applies to
						// the filename for any image, but to the caption only for local ones.
						if ((info || prefs.getBoolean("slideshowFilename", false)) && _filename != null && !_filename.trim().equals("") && (caption.getVisibility() == View.GONE || !_filename.equals(title))) {
							filename.setText(_filename);
							filename.setVisibility(View.VISIBLE);
						} else {
							filename.setText("");
							filename.setVisibility(View.GONE);					
						}
						title = (String)content.m_snapAlbum.get("title");
						// Year albums show the localized "photos from year" text instead of their
						// stored title.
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
								if (title != null && title.contains(".")) {
									// Timestamps with a fraction use the millisecond pattern, e.g.
									// "2020-05-01T10:00:00.123Z"; others use the seconds-only
									// pattern. The zone is fixed to GMT so the literal 'Z' is read
									// as UTC. A parse failure is caught below, so the date stays
									// hidden.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									sdf.setTimeZone(DesugarTimeZone.getTimeZone("GMT-0"));
									Date parsed = sdf.parse(title);

									date.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed));
									date.setVisibility(View.VISIBLE);
								} else if (title != null) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
									sdf.setTimeZone(DesugarTimeZone.getTimeZone("GMT-0"));
									Date parsed = sdf.parse(title);
									date.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed));
									date.setVisibility(View.VISIBLE);

								}
								// The numeric date_taken_long is used only when there is no
								// date_taken string at all.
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

					// The whole panel is hidden when every line in it ended up GONE.
					if (clock.getVisibility() == View.GONE && caption.getVisibility() == View.GONE && date.getVisibility() == View.GONE && album.getVisibility() == View.GONE && filename.getVisibility() == View.GONE) {
						informationLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	public void showPhotoInformation() {
		try {
			// While a slideshow runs or is paused, the overlay helper owns the caption.
			if (m_slideshow != null || m_pausedSlideshow) {
				mOverlayHelper.loadSlideshowCaption();
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	
				View view = findViewById(com.bravazo.photos2.R.id.informationLayout);
				// Outside a slideshow the panel is shown only when alwaysShowCaptions is set or
				// the overlay is up. It is inflated on first use at the stored location, default
				// "bottom-left".
				if (!prefs.getBoolean("alwaysShowCaptions", false) && !m_overlayDisplayed) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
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
		m_slideshowAlbums = readSlideshowAlbums(this);
		// With no slideshow albums there is nothing to show, so the activity closes.
		if (m_slideshowAlbums != null) {
			startSlideshow(false, null);
		} else {
			finish();
		}
	}
	
	public void enableMapButton(SnapImage image) {
		if (SDKHelper.isMapsAvailable()) {
			if (image.get("gps") != null) {
				
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				// The map button needs maps support, a GPS value on the image, and a display at
				// least 800 pixels wide.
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
    	if (m_overlayDisplayed) 
    		onSingleTapUp();
		SnapImage image = (SnapImage)m_gallery.getSelectedItem();
    	FrameLayout layout = (FrameLayout)m_gallery.getSelectedView();
    	if (image != null && layout != null) {
	    	final WebView gallery = new WebView(getApplicationContext());
	    	// This id and 999991 are how the exit button and onDestroy find the zoom views again.
	    	gallery.setId(999990);
	    	gallery.setBackgroundColor(Color.BLACK);
	    	WebChromeClient chrome = new WebChromeClient() {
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
	    		// Returning false keeps any navigation inside this WebView.
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			return false;
	    		}
	    	};
	    	gallery.setWebChromeClient(chrome);
	    	gallery.setWebViewClient(client);
			SDKHelper.setScrollbarFadingEnabled(gallery, true);        
	    	gallery.getSettings().setSupportZoom (true);
	    	gallery.getSettings().setBuiltInZoomControls(true);        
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
			    		// The page view is looked up by an id equal to the selected position and
			    		// made visible again. Without a parent or gallery, the activity just
			    		// finishes.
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
		findViewById(R.id.progresslayout).setVisibility(View.GONE);
		// A failing dismiss is only logged. The reference is cleared either way.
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
		// The margins apply only when the first device flag is set and the other three are not.
		// Landscape gets a right margin and portrait a bottom margin, both stepped by width at
		// 1024 and 1280 pixels.
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) {
			FrameLayout galleryLayout = (FrameLayout)findViewById(R.id.framelayout);
			android.widget.FrameLayout.LayoutParams fparams = (android.widget.FrameLayout.LayoutParams)galleryLayout.getLayoutParams();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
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
		View v = m_gallery.getSelectedView();
		if (v != null) {
			v = v.findViewById(844);
			// A playing video is left alone, because resetting the adapter below would rebuild the
			// page and interrupt it.
			if (v != null && v instanceof VideoView) {
				VideoView vv = (VideoView)v;
				if (vv.isPlaying()) {
					return;
				}
			}
		}
		// The position is read before the adapter is reassigned and restored afterwards, so the
		// user stays on the same item after the rebuild.
		int selection = m_gallery.getSelectedItemPosition();
		m_gallery.setAdapter(m_gallery.getAdapter());
		m_gallery.setSelection(selection);
	}	

	@Override
	protected void onPause() {
		Bravazo.log("Gallery onPause");
		stopProgress();
		endSleep();

		if (isSlideshow()) {
			m_pausedSlideshow = true;
			// A pause while a video is showing records 0, so the still-watching check on resume
			// can never match.
			if (VideoActivity.mShowingVideo || isCurrentVideo()) {
				mPauseSlideshowTime = 0;
			} else {
				mPauseSlideshowTime = System.currentTimeMillis();
				Bravazo.log("Alex - pausing slideshow, time since start: " + (mPauseSlideshowTime - mStartSlideshowTime));
			}
		}
		stopSlideshow(true);
		
		// The selection is stored in the intent only when it is valid (not negative), so a later
		// restart can return to it.
		int loc = m_gallery.getSelectedItemPosition();
		if (loc >= 0)
			getIntent().putExtra("selection", loc);
		Prefetcher.restartGallery(this);
		
		if (m_gallery.getAdapter() != null) {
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
			long timeSincePause = mPauseSlideshowTime - mStartSlideshowTime;
			// Warns only when the slideshow ran between 4 hours and 4 hours 90 seconds before
			// pausing: 14,400,000 to 14,490,000 ms. A pause during video stores 0, which makes the
			// difference negative, so no dialog appears.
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
	
	public void resumeSlideshow(boolean fieldTest) {
		if (m_pausedSlideshow && m_gallery != null) {
			// Field-test resumes skip the still-watching check.
			if (!fieldTest)
				checkAmazonFireTVPause();
			if (isMultiSlideshow()) {
				// A multi-album slideshow keeps its random order when the adapter is a
				// SlideshowGalleryPagerAdapter. Otherwise null is passed. The albums are re-read
				// before restarting.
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
		}
	}
	
	@Override
	protected void onResume() {
		Bravazo.log("Gallery onResume");
		super.onResume();
		// Each resume sets mPauseMusic back to true.
		mPauseMusic = true;

		if (m_gallery != null) {
			registerForContextMenu(m_gallery);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		resumeSlideshow();
	
		if (prefs.getBoolean("maxBrightness", false)) {
			SDKHelper.maxBrightness(this);
		}

		View layout = findViewById(R.id.framelayout);
		if (layout != null) {
			// The calibrate preference pads all four sides equally. It defaults to 0.
			int calibratePadding = prefs.getInt("calibrate", 0);
			layout.setPadding(calibratePadding, calibratePadding, calibratePadding, calibratePadding);
		}
	}
	
    @Override
    protected void onDestroy() {
		Bravazo.log("Gallery onDestroy");
    	FrameLayout layout = (FrameLayout)m_gallery.getSelectedView();
    	if (layout != null) {
        	WebView gallery = (WebView)layout.findViewById(999990);
        	if (gallery != null) {
        		// The WebView is detached from its parent before it is destroyed.
        		layout.removeAllViews();
        		gallery.destroy();
        	}
    	}
    	
		// Timers and handler callbacks are dropped so nothing runs against the activity after it
		// is destroyed.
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
			// The player is stopped, then released, then cleared so it is never used after
			// release.
			mExoPlayer.stop();
			mExoPlayer.release();
			mExoPlayer = null;
		}

		unregisterForContextMenu(m_gallery);
		if (m_bravazo != null) {
			m_bravazo.clearImageUrlCache();
		}
		// The bitmap pool is shut down only when pooling is enabled.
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
		// The menu key goes straight to onKeyDown/onKeyUp instead of the default dispatch.
		if (keycode == KeyEvent.KEYCODE_MENU) {
			if (down) {
				return onKeyDown(keycode, event);
			} else {
				return onKeyUp(keycode, event);
				
			}
		} else if (keycode == KeyEvent.KEYCODE_PAGE_UP || keycode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			// Page and seek keys are rewritten as D-pad left/right with the same action, so both
			// down and up events reach the gallery.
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
}
