/*
 * Resolves a playable video URL for one image in the background and passes it to the activity that
 * started the task: either a ThumbnailActivity, or a GalleryActivity with its list adapter and row
 * view. doInBackground fetches the URL, then swaps "=dv" for "=m22" when a remote-config existence
 * check fails or when certain stored preference flags are set. onPostExecute clears the adapter's
 * request flag and stops progress. It then plays the video, hands control back to the gallery
 * slideshow, or shows an error dialog. The static mActiveTask refers to a task started during a
 * gallery slideshow and is cleared when the task completes or is cancelled.
 */
package com.bravazo.picfolio.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.picfolio.CastActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.adapters.GalleryListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.File;

public class PlayVideoTask extends CustomAsyncTask<Object, Void, Object>
{
	private UserException m_exception = null;
	private CastActivity m_activity = null;
	private GalleryListAdapter m_adapter = null;
	private View m_view = null;
	private SnapImage m_image;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;

	/**
	 * Static, so other code can reach the slideshow's pending task; only the gallery constructor
	 * sets it, and only while a slideshow is running.
	 */
	public static PlayVideoTask mActiveTask = null;
	
  /**
   * This form leaves m_adapter and m_view null, which onPostExecute uses to send the URL to
   * ThumbnailActivity.playVideo.
   */
  public PlayVideoTask(ThumbnailActivity activity, SnapImage image)
	{
		m_activity = activity;
		m_image = image;
		m_bravazo = activity.getBravazo();
		m_album = activity.getSmugAlbum();
	}

  public PlayVideoTask(GalleryActivity activity, GalleryListAdapter adapter, View view, SnapImage image)
	{
		m_activity = activity;
		m_adapter = adapter;
		m_view = view;
		m_image = image;
		m_bravazo = activity.getBravazo();
		m_album = activity.getAlbum();
		if (activity.isSlideshow())
			mActiveTask = this;
	}

  @Override
  protected Object doInBackground(Object...params)
  {
		try
		{
			if (!isCancelled())
			{
				String url = SnapImageOperations.getVideoUrl(m_activity, m_bravazo, m_album, m_image);
				
				// When the remote flag is on, the URL is probed with SnapImageOperations.exists;
				// if it is missing, an analytics event is logged before the replacement.
				if (RemoteConfig.bool("check_video_url"))
	  		{
	    		if (!SnapImageOperations.exists(m_bravazo.getAccount(), url))
	    		{
	    			Analytics.logEvent("check_video_failed");
	    			Bravazo.log("dv url didn't exist, so using m22");
	    			url = url.replace("=dv", "=m22");
	    		}
	  		}
	  		
				// The four stored flags are tested in order and only the first true one is logged,
				// but each gives the same replacement; replace leaves the URL unchanged if it has
				// no "=dv".
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
	    	if (prefs.getBoolean("no_exceeds_capabilities", false))
	    	{
	    		Bravazo.log("no_exceeds_capabilities, so using m22");
	    		url = url.replace("=dv", "=m22");
	    	}
	    	else if (prefs.getBoolean("decoder_failed", false))
	    	{
	    		Bravazo.log("decoder_failed, so using m22");
	    		url = url.replace("=dv", "=m22");
	    	}
	    	else if (prefs.getBoolean("video_400", false))
	    	{
	    		Bravazo.log("video_400, so using m22");
	    		url = url.replace("=dv", "=m22");
	    	}
	    	else if (prefs.getBoolean("video_streaming", false))
	    	{
	    		Bravazo.log("alternative_streaming, so using m22");
	    		url = url.replace("=dv", "=m22");
	    	}
				// The returned string reaches onPostExecute as result.
				return url;
			}
		}
		catch (UserException x)
		{
			Bravazo.log("Exception happened during PlayVideoTask", x);
			m_exception = x;
			return null;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happened during PlayVideoTask", t);
			m_exception = new UserException(R.string.error_unexpected);
	    m_exception.initCause(t);
		}
		// Reached when the task was already cancelled on entry, or after a non-UserException was
		// caught.
		mActiveTask = null;
		return null;
  }
  
  
  @Override
  protected void onPostExecute(Object result)
  {
  	// Cleared first so the adapter can accept a new video request even after a cancel or an error.
  	if (m_adapter != null)
  		m_adapter.m_videoRequestActive = false;
  	
  	((IProgress)m_activity).stopProgress();

  	if (isCancelled())
  	{
  		mActiveTask = null;
			// In a slideshow, cancellation hands control back to videoSlideShow instead of just
			// stopping.
			if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
			{
				((GalleryActivity)m_activity).videoSlideShow();
			}
  		return;
  	}
  	
  	if (m_exception != null)
  	{
  		mActiveTask = null;
  		
  		// The spinner layout is hidden only if the activity has one.
  		View spinnerLayout = m_activity.findViewById(R.id.progresslayout);
  		if (spinnerLayout != null)
  		{
    		spinnerLayout.setVisibility(View.GONE);
  		}

  		// During a slideshow, errors show no dialog and the slideshow continues.
  		if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
  		{
  			((GalleryActivity)m_activity).videoSlideShow();
  		}
  		else
  		{
  			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
    		if (message != null)
    		{
      		SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
    		}
    		else
    		{
    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    		}
  		}
  	}
  	else
  	{
  		if (m_adapter != null)
  		{
  			// In the gallery path, a null URL with no error sends control back to videoSlideShow.
  			if (result != null)
  				m_adapter.playVideo(m_view, result.toString());
  			else
  				((GalleryActivity)m_activity).videoSlideShow();
  		}
  		else if (m_activity instanceof ThumbnailActivity)
  		{
  			((ThumbnailActivity)m_activity).playVideo(result.toString(), m_image);
  		}
  	}

  	mActiveTask = null;
  }
  
	/**
	 * Runs its wipe at most once: it sets clearedVideoCache before deleting the context's cache
	 * directory, and swallows any error.
	 */
	public void deleteCache(Context context)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			if (!prefs.getBoolean("clearedVideoCache", false))
			{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("clearedVideoCache", true);
				edit.apply();
				File dir = context.getCacheDir();
				if (dir != null)
					deleteDir(dir);
			}
		}
		catch (Throwable ignore)
		{
		}
	}


	/**
	 * Deletes depth-first, children before the directory itself, and returns false at the first
	 * child that fails, leaving later children in place; a null or missing path returns false.
	 */
	public static boolean deleteDir(File dir) 
	{
		if (dir != null && dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					return false;
				}
			}
			return dir.delete();
		} 
		else if (dir != null && dir.isFile())
		{
			return dir.delete();
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * Clears the static reference so a cancelled task does not stay registered as active.
	 */
	@Override
	public void onCancelled()
	{
		mActiveTask = null;
		super.onCancelled();
	}
}
