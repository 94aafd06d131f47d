package com.bravazo.picfolio;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.bravazo.picfolio.adapters.GalleryPagerAdapter;
import com.bravazo.picfolio.adapters.RatingListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.RatingFile;
import com.bravazo.picfolio.tasks.DeleteAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity
	implements
		IProgress,
		IRefresh,
		ITagFilterActivity,
		IMediaScanner,
		ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * The timeout in milliseconds passed to MediaController.show.
	 */
	private static int DELAY = 3750;
	/**
	 * Timer tasks run on the Timer's own thread, so the step is posted back to the UI thread
	 * before it touches any views.
	 */
	public class ProgressSlideShow extends TimerTask
	{

		@Override
		public void run()
		{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					slideshowProgress();
				}});
		}
		
	}

	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	private ProgressSlideShow m_slideshow = null;
	private MaterialDialog m_progressDialog = null;
	private HashMap<String, Integer> m_ratings = null;
	private int m_ratingFilter = 0;
	private String m_tagFilter = "";
	private String mSearchFilter = "";
	private MediaScannerConnection m_scanner = null;
    /**
     * While set, slideshow timer rescheduling is skipped.
     */
    public boolean mVideoCausedProgress = false;
	private List<MediaFile> mSlideshowMusic = new ArrayList<>();
	private boolean m_pausedSlideshow = false;
	public OverlayHelper mOverlayHelper = null;
	ExoPlayer mExoPlayer;
	public void stopCurrentVideo()
	{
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
				// Several views may carry this id, so only a VideoView is handled. Its
				// MediaController is expected in its tag.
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

		// Only positive ratings are kept. Removing an entry reads back as 0 in getRating, the same
		// as never rated.
		if (rating <= 0)
			m_ratings.remove(filename);
		else
			m_ratings.put(filename, rating);
	}
	
	/**
	 * One rating file per album id. Service albums are opened through SDKHelper. A missing file is
	 * ignored and other failures are only logged.
	 */
	public void saveRatings()
	{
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
				    // Row 0 clears the filter. The other rows count down from five stars: row 1
				    // gives 5 and row 4 gives 1.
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

	boolean mVlcReturned = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes 88 and 204 with RESULT_OK return early, and these paths skip
		// super.onActivityResult.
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
				// Setting the same adapter again rebuilds the pages with the new transition. The
				// position is saved first and restored after, so the user stays on the same item.
				m_gallery.setAdapter(m_gallery.getAdapter());
				m_gallery.setSelection(pos);
		        // Posted so the overlays restart after the rebuilt pages have been handled. This
		        // covers both running and paused slideshows.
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
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask sgat = new StartGalleryAsyncTask(this, position, true, false);
        sgat.execute();
	}

	@Override
	public void scan(final String filename)
	{
		// Only one scanner connection is kept. An earlier one is dropped before the next scan
		// starts.
		if (m_scanner != null)
			m_scanner.disconnect();
		m_scanner = new MediaScannerConnection(GalleryActivity.this, new MediaScannerConnection.MediaScannerConnectionClient()
		{
			@Override
			public void onScanCompleted(String path, Uri uri) 
			{
				// The callbacks check m_scanner because it may already have been cleared when they
				// arrive.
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
	
	/**
	 * The albums are stored as a gzipped, Java-serialized array. A null array leaves the previous
	 * file untouched, and errors are only logged.
	 */
	public static void storeSlideshowAlbums(Context context, SnapAlbum[] albums)
	{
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

	/**
	 * Returns null when the file does not exist, when the data cannot be read, or when the stored
	 * array is null. A null array fails at albums.length and is caught below.
	 */
	public static SnapAlbum[] readSlideshowAlbums(Context context)
	{
		try
		{
			// open a stream from which to read
			FileInputStream fis = SDKHelper.openFileInput(context, "SlideshowAlbums");
			BufferedInputStream buffer = new BufferedInputStream(new GZIPInputStream(fis), 8*1024);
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
			
			// Copied element by element into a typed array. An element that is not a SnapAlbum
			// throws, and the method returns null.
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
		return null;
	}
	
	/**
	 * A slideshow is running exactly when a timer task is held. Pausing clears the task and sets
	 * m_pausedSlideshow instead.
	 */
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
			// Any case that cannot be decided answers true: a dummy item with id "0", an index
			// past the adapter, no adapter, or an exception.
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
			// Wraps around past the last item, so with 5 items and 4 selected the next index is 0.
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
		// A single item means the next item is the same one.
		return m_gallery.getCount() == 1;
	}	

	/**
	 * Returns a separate, mutated copy of the current page's background, so changing it leaves the
	 * displayed drawable alone. The selected view's tag is the image frame, and the frame's tag is
	 * its ViewHolder.
	 */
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

	/**
	 * Same format and failure rules as readSlideshowAlbums, but the stored array holds Integer
	 * elements.
	 */
	public static List<Integer> readSlideshowPositions(Context context)
	{
		try
		{
			// open a stream from which to read
			FileInputStream fis = SDKHelper.openFileInput(context, "SlideshowPositions");
			BufferedInputStream buffer = new BufferedInputStream(new GZIPInputStream(fis), 8*1024);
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
		return null;
	}


	// Specific to Chromecast

	@Override
    public void castStarted()
    {
    	SnapImage image = (SnapImage)m_gallery.getSelectedItem();
    	// Only acts when the selected item differs from the image already being cast.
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
			        // Returns here so a video page is never also sent through castImage.
			        return;
				}
	    	}
	    	castImage(m_snapAlbum, image);
    	}
    }
    
    /**
     * Restores the local page after a cast video stops. The banner and progress views are hidden,
     * the visible controller view is removed, and the button, image frame and web view are shown
     * again.
     */
    @Override
    public void castVideoStopped()
    {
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

	            // The current image is re-cast unless a slideshow is running and no controller
	            // view was removed.
	            if (!isSlideshow() || removed)
	            {
		            if (getCastSelection() != -1)
		            {
		            	// The selected position doubles as the view id of the displayed ImageView.
		            	// The image is only re-cast once that view holds a bitmap.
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
        // Reschedules the slideshow from the moment the cast image loads. A cancelled TimerTask
        // cannot be scheduled again, so a new ProgressSlideShow is made each time. Nothing is
        // scheduled while a video is showing or while mVideoCausedProgress is set.
        if (m_slideshow != null && !VideoActivity.mShowingVideo && !mVideoCausedProgress)
        {
            m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The interval is stored as a string of seconds. The default "3" gives 3 * 1000 = 3000
            // ms.
            int delay = Integer.valueOf(sp.getString("slideshowInterval", "3")).intValue();
            delay *= 1000;
            int wait = delay;
        	View video = m_gallery.getSelectedView().findViewById(R.id.button);
        	// A page with a video button advances with no wait, so the slideshow moves straight on
        	// when it reaches a video.
        	if (video != null)
        		wait = 0;
            new Timer().schedule(m_slideshow, wait);
        }
    }
    
    //Restart the slideshow timer
    public void resetSlideshowTimer()
    {
        // Same rescheduling as castImageLoaded, but it always waits the full interval and ignores
        // video pages and VideoActivity.mShowingVideo.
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
    		// Zeroing lastRefreshed for this album marks it as due for a refresh. This and the
    		// broadcast only happen while a slideshow is running.
    		editor.putLong("lastRefreshed"+m_snapAlbum.get("id").toString(), 0L);
			editor.apply();
			Intent intent = new Intent();
            intent.setAction("com.bravazo.picfolio.GalleryActivity.PROGRESS_SLIDESHOW");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
	}

	/**
	 * Builds the player once, with music audio attributes and audio-focus handling. Later calls do
	 * nothing.
	 */
	public void initExoPlayer()
	{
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
					// A track that ends and a track that fails both move on to the next one, so
					// one bad file does not stop the music.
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
	/**
	 * Matches by the URI's string form and returns -1 when there is no match. A null id throws
	 * inside the loop, is caught, and also gives -1.
	 */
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
}
