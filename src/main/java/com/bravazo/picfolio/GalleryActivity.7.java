package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.media3.exoplayer.ExoPlayer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.bravazo.picfolio.adapters.GalleryPagerAdapter;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Each tick advances the slideshow on the UI thread. A cancelled TimerTask cannot be scheduled
	 * again, so every reschedule below creates a new instance. A non-null m_slideshow marks the
	 * slideshow as running.
	 */
	public class ProgressSlideShow extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slideshowProgress();
				}
			});
		}
	}

	ExoPlayer mExoPlayer;
	String mPlayingMusic;

	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;

	public boolean m_overlayDisplayed = false;

	private ProgressSlideShow m_slideshow = null;

	private List<MediaFile> mSlideshowMusic = new ArrayList<> ();
	private boolean m_pausedSlideshow = false;

	public OverlayHelper mOverlayHelper = null;

	// Handler used to post the delayed preloading of the next video
	private Handler mPreloadHandler = null;

	float mOldBrightness = 1.0F;
	boolean mVlcReturned = false;
	private SnapAlbum[] m_slideshowAlbums = null;

	public void preloadNextVideo(boolean isInitial) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean canPreload = (RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this);

		if (!RemoteConfig.bool("video_preload") || !canPreload || !prefs.getBoolean("slideshowVideos", false) || isTestSlideshow())
			return;

		// Integer.valueOf throws on a non-numeric interval preference.
		int interval = Integer.valueOf(prefs.getString ("slideshowInterval", "3")) * 1000;
		// The preload starts before the current photo's interval ends, but never sooner than 2 s.
		// Example: interval "3" gives 3000 ms, so a remaining value of 1500 gives max(1500, 2000)
		// = 2000 ms.
		long delay = Math.max(interval - RemoteConfig.number("video_preload_photo_remaining"), 2000L);
		if (isInitial) {
			delay = 0;
		}

		ExoUtils.loadCapabilities();

		if (isCasting())
			return;

		// Any pending preload is canceled before the new one is posted to the main thread
        mPreloadHandler.removeCallbacksAndMessages(null);
        // Only one preload is ever pending, because the previous one was removed just above.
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
						int nextPos = m_gallery.getSelectedItemPosition() + 1;
						// Wraps to the first item so the last photo preloads the first video.
						if (nextPos >= m_gallery.getCount()) {
							nextPos = 0;
						}
						GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
						if (adapter != null && adapter.getListAdapter() != null) {
							SnapImage nextImage = (SnapImage) adapter.getListAdapter().getItem(nextPos);
							// An item with id "0" is a placeholder, not real media.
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
		if (m_overlayDisplayed)
			new HideOverlayTimerTask().run();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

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

		if (m_gallery.getAdapter() != null && !VideoActivity.mShowingVideo) {
			String slideshowAnimation = prefs.getString ("slideshowAnimation", "0");
			if (!slideshowAnimation.equals ("kenburns") && !slideshowAnimation.equals ("zoomin") && !slideshowAnimation.equals ("zoomout"))
				captureAndShowBitmap ();
		}

		if (isMultiSlideshow ())
		{
			// The multi-album adapter is rebuilt unless a paused slideshow is resumed. The current
			// position is kept only when slideshowPositions is given.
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
			if (prefs.getBoolean ("slideshowRandom", false) && m_gallery.getAdapter() != null && !pausedSlideshow) {
				List<SnapImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
				List<SnapImage> newList = new ArrayList<> (images.size());
				newList.addAll (images);
				m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(newList);
			}

			if (!prefs.getBoolean ("slideshowVideos", false))
				m_gallery.getGalleryPagerAdapter().getListAdapter().filterVideos();
		}

		if (m_slideshow != null)
			m_slideshow.cancel ();
		m_slideshow = new ProgressSlideShow ();

		// Setting the same adapter again rebuilds the pages while keeping the current position.
		if (!pausedSlideshow) {
			int pos = m_gallery.getSelectedItemPosition ();
			m_gallery.setAdapter (m_gallery.getAdapter ());
			m_gallery.setCurrentItem (pos);
		}

		if (m_gallery != null && m_gallery.getAdapter() != null)
			FirebaseCrashlytics.getInstance ().setCustomKey ("s_items", m_gallery.getCount ());

		AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSlideshowTransition(this, SDKHelper.isTV(this));
		m_gallery.setTransitionEffect (effect);
		m_gallery.setScrollDurationFactor (this, AnimatedViewPager.getDuration (effect));

		mOverlayHelper.startSlideshowOverlays(pausedSlideshow && !repeat);

		// Returns after the overlays start but before music or a timer, so no tick is scheduled
		// while a video is shown.
		if (VideoActivity.mShowingVideo && !pausedSlideshow)
		{
			Bravazo.log("Returning from startslideshow because currently showing video");
			return;
		}

		if (prefs.getBoolean ("slideshowMusic", false)) {

			// Music resumes only if it was paused. After a full stop mPlayingMusic is null, so the
			// music is loaded again.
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

		// checkSleep schedules its own wake-up tick, so no regular timer is set here.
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

		if (!prefs.getBoolean ("slideshowVideos", false) || (pausedSlideshow && !repeat) || isTestSlideshow())
		{
			if (m_slideshow != null)
				m_slideshow.cancel ();
			m_slideshow = new ProgressSlideShow ();
			// After returning from an external player, the first advance comes after 400 ms
			// instead of the full interval. The flag is cleared only if the method runs to its
			// end.
			int interval = mVlcReturned ? 400 : Integer.valueOf (prefs.getString ("slideshowInterval", "3")) * 1000;
			new Timer ().schedule (m_slideshow, interval);
		}
		else
		{
			// Runs after a 10 ms delay so the selected page view exists. A page with a play button
			// starts its video instead of a timer. A resumed paused slideshow advances at once.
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
		mVlcReturned = false;
	}

	/**
	 * Compares seconds since midnight with start inclusive and end exclusive. It is only true for
	 * windows that do not cross midnight; callers invert it for windows that do.
	 */
	public boolean isBetweenTimes(int startSleepHour, int startSleepMinute, int endSleepHour, int endSleepMinute) {
		Date date = new Date ();

		long start = ((startSleepHour * 60) + startSleepMinute) * 60;
		long end = ((endSleepHour * 60) + endSleepMinute) * 60;
		long now = ((date.getHours () * 60) + date.getMinutes ()) * 60 + date.getSeconds ();

		return (now >= start && now < end);
	}

	/**
	 * Milliseconds from now until hour:minute, counting the seconds already past. If the time has
	 * passed today it returns 0 unless tomorrow is set. Example: at 22:30:15 waking at 07:00
	 * tomorrow gives (60 + 30 + 420) minutes * 60000 - 15000 = 30,585,000 ms (8h29m45s).
	 */
	public long timeUntilWakeup(int hour, int minute, boolean tomorrow) {
		long diff = 0;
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

			// If end is after start, the sleep window is within one day. Otherwise it crosses
			// midnight, so sleeping means being outside [end, start) and the wake time falls on
			// the next day.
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

			// While sleeping, the slideshow timer is replaced by one that fires at wake time. That
			// tick calls back into the slideshow, which checks sleep again.
			if (isSleep) {
				long sleepTime = timeUntilWakeup (endSleepHour, endSleepMinute, wakeTomorrow);
				if (m_slideshow != null)
					m_slideshow.cancel ();
				m_slideshow = new ProgressSlideShow ();
				new Timer ().schedule (m_slideshow, sleepTime);
				Bravazo.log ("Sleeping slideshow for " + sleepTime);
				final View view = findViewById (R.id.sleep);
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility (View.VISIBLE);

					SimpleDateFormat dt = new SimpleDateFormat ("hh:mm a");
					if (DateFormat.is24HourFormat (GalleryActivity.this))
						dt = new SimpleDateFormat ("HH:mm");

					Date dayEnd = new Date ();
					dayEnd.setHours (endSleepHour);
					dayEnd.setMinutes (endSleepMinute);

					Analytics.logEvent ("slideshow_sleep");
					Toast.makeText (this, getResources ().getString (R.string.slideshow_sleeping_until) + " " + dt.format (dayEnd), Toast.LENGTH_LONG).show ();
					if (mExoPlayer != null && mPlayingMusic != null) {
						mExoPlayer.pause ();
					}
					// The screen dims only if the sleep view is still visible after 4 s. The old
					// brightness is kept so endSleep can restore it.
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
		// Reached whenever not sleeping. endSleep does nothing unless the sleep view is visible.
		endSleep ();
		return false;
	}

	public void endSleep () {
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

	/**
	 * Ignores images that are no longer selected, which happens when a download finishes late.
	 */
	public void downloadForSlideShow (final SnapImage currentImage) {
		if (PlayVideoTask.mActiveTask != null && !PlayVideoTask.mActiveTask.isCancelled())
			return;
		if (VideoActivity.mShowingVideo)
			return;
		if (m_gallery == null || currentImage != m_gallery.getSelectedItem())
			return;

		View loading = findViewById (R.id.loading);
		if (loading != null)
			loading.setVisibility (View.GONE);

		castImage (m_snapAlbum, currentImage);
		mOverlayHelper.loadSlideshowCaption();
		if (m_slideshow != null && !isCasting()) {
			m_slideshow.cancel ();
			View view = m_gallery.getSelectedView ();
			if (view != null) {
				if (view.getTag() != null)
					((ZoomImageView)view.getTag()).startAnimation();

				View button = view.findViewById (R.id.button);
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences (getBaseContext ());
				// A video page starts playing and returns with the cancelled task still in
				// m_slideshow. The next advance then comes from videoCompleted.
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

	public static String sRestoreOnBack;

	@SuppressWarnings("NewApi")
    @Override
	public void onBackPressed() {
		endSleep();

		if (m_gallery != null) {
			SnapImage image = (SnapImage) m_gallery.getSelectedItem();
			if (image != null) {
				// The selected id is kept so the previous screen can return to this item.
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

		GalleryBaseAsyncTask.restart ();
		if (isSlideshow())
			ReviewUtils.afterSlideshow(this, SDKHelper.isTV(this));
		ExoUtils.clearPreloads();

		super.onBackPressed ();
	}

    public void videoCompleted() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if ((m_slideshow != null || m_pausedSlideshow) && prefs.getBoolean("slideshowVideos", false)) {
            if (m_slideshow != null)
                m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            // Runs the tick on the calling thread, but the tick itself posts to the UI thread. It
            // also advances when the slideshow is paused.
            m_slideshow.run();
        }
    }

	public void videoSlideShow() {
		if (m_slideshow != null) {
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			new Timer().schedule(m_slideshow, 5000);
		}
	}

	boolean mPauseMusic = true;

    /**
     * Has no effect unless a slideshow is running. Pausing keeps the player position, and music
     * keeps playing if mPauseMusic is false. Stopping clears mPlayingMusic so a restart reloads
     * the music.
     */
    public void stopSlideshow(boolean pause) {
        if (m_slideshow != null) {
            if (!pause) {
                Constants.showError(this, R.string.stoppingslideshow,
                        Constants.DURATION_ERROR);
            }
            m_slideshow.cancel();
            m_slideshow = null;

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
            // On TV the screen stays on after the slideshow stops.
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
}
