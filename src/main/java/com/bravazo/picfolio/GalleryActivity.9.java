package com.bravazo.picfolio;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * Hosts the gallery and the slideshow; slideshow music is played through one ExoPlayer that is
 * rebuilt for every track.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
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

	public boolean m_overlayDisplayed = false;
	private HideOverlayTimerTask m_timer = null;
	private TextView m_header = null;
	private TextView m_count = null;

	ExoPlayer mExoPlayer;
	MediaSource mExoMediaSource;
	private List<MediaFile> mSlideshowMusic = new ArrayList<MediaFile>();
	String mPlayingMusic;
	
	/**
	 * Timer tasks run off the UI thread, so the progress step is posted back to it before it
	 * touches views.
	 */
	public class ProgressSlideShow extends TimerTask {
        public void run() {
    		runOnUiThread(new Runnable() {
       		public void run() {
    			slideshowProgress();
       		}
       		});
        }
	}

	public class HideOverlayTimerTask extends TimerTask {
        @Override
        public void run() {
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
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
            // Runs on the timer thread as soon as the hide is queued, before the posted runnable
            // hides the controls.
            m_timer = null;
        }
    }

	public synchronized void nextSlideshowMusic() {
		// Does nothing unless a track has already been started, so the position can be found from
		// mPlayingMusic.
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
		// The list is kept by reference, so shuffling reorders the caller's list too.
		mSlideshowMusic = music;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("musicRandom", true))
			Collections.shuffle(mSlideshowMusic);
		initExoPlayer();
		// Starts playback only when nothing is playing yet and there is at least one track.
		if (mExoPlayer != null && mPlayingMusic == null && music.size() > 0) {
			MediaFile f = mSlideshowMusic.get(0);
			playMusic(f.getUri());
		}
	}

	public synchronized void playMusic(Uri uri) {
		if (mExoPlayer != null && isSlideshow()) {
			Bravazo.log("Sam - playMusic: " + uri.toString());
			// The old player is released, not reused, so each track starts from a fresh player.
			mExoPlayer.stop();
			mExoPlayer.release();
			mExoPlayer = null;

			initExoPlayer();
			// Recorded before preparing so nextSlideshowMusic can find this track's position.
			mPlayingMusic = uri.toString();
			DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "com.bravazo.photos2");
			ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
			mExoMediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));

			// Resets the position to the start but keeps the player's state.
			mExoPlayer.prepare(mExoMediaSource, true, false);
		}
	}

	public boolean isPlayingMusic() {
		// Reflects only the "slideshowMusic" setting, not whether audio is playing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("slideshowMusic", false))
			return true;
		else
			return false;
	}
		
	boolean mPauseMusic = true;

	public void onVideoActivity() {
		mPauseMusic = false;
	}

	/**
	 * Shows a snapshot of the frame over the gallery, then fades it out after one second over 333
	 * ms and drops the bitmap.
	 */
	public void captureAndShowBitmap() {
		Bitmap bitmap = null;
		boolean set = false;

		// free the background bitmaps of the neighbouring items
		try {
			// Neighbour backgrounds are released before a full-frame bitmap is allocated.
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
			// An unmeasured layout has nothing to capture, and a zero-width bitmap cannot be
			// created.
			if (v.getMeasuredWidth() <= 0) {
				return;
			}

			bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			boolean useCanvas = true;
			final Bitmap bitmapref = bitmap;
			final ImageView imageView = findViewById(R.id.screen);
			// copy the pixels from the window where enabled, otherwise draw the view into the bitmap
			if (Build.VERSION.SDK_INT >= 31 && RemoteConfig.bool("new_blur")) {
				int[] location = new int[2];
				v.getLocationInWindow(location);
				try {
					// The rect is in window coordinates, e.g. a 1080x1920 view at (0, 80) gives
					// (0, 80, 1080, 2000). The callback runs on the main looper so it can touch
					// the ImageView.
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
								// set is already true on this path, so a failed copy must recycle
								// the bitmap here.
								bitmapref.recycle();
							}
						}
					}, new Handler(Looper.getMainLooper()));
					// Reached only when the request does not throw; otherwise the canvas path
					// below draws the frame instead.
					useCanvas = false;
					set = true;
				} catch (IllegalArgumentException e) {
					Bravazo.log("" + e.getMessage());
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			if (useCanvas) {
				Canvas canvas = null;
				try {
					canvas = new Canvas(bitmap);
					v.draw(canvas);

					imageView.setImageBitmap(bitmap);
					set = true;
					imageView.setAlpha(1.0f);
					imageView.setVisibility(View.VISIBLE);
					// Detaches the bitmap so the canvas no longer refers to it.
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
		// A bitmap that never reached the ImageView is recycled here.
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
