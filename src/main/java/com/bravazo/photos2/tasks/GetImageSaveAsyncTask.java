/*
 * Downloads one photo or video from its SmugMug URL into the device's download directory on a
 * background thread, then announces the saved file on the UI thread. doInBackground returns the
 * absolute path of the written file, or null after storing a UserException in m_exception.
 * onPostExecute uses that pair to show either a "saved" message or the error.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IMediaScanner;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

import java.io.File;

public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private Activity 		m_activity = null;
	private SmugMug 		m_smugMug = null;
	private SmugAlbum 		m_album = null;
	private SmugImage 		m_image = null;
	private String 			m_type = null;
	/**
	 * Set only by doInBackground's catch blocks; onPostExecute reads it only when the returned
	 * path is null.
	 */
	private UserException 	m_exception = null;
	
	public GetImageSaveAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String type)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_type = type;
	}
	
	@Override
	protected String doInBackground(Object... arg0)
	{
        try
        {
    		String fullurl = SmugImageOperations.getFullURL(m_activity, m_smugMug, m_album, m_image);
    			
    		File download = new File(SDKHelper.getDownloadDirectory(m_activity));
    		// Creates the whole directory chain when it is missing and does nothing when it
    		// already exists.
    		download.mkdirs();
    		
    		// A Video320URL entry selects the video branch: an image with id "123" and that key is
    		// saved as 123.mp4 from the video URL, otherwise as 123.jpg from the full-size URL.
    		if (m_image.get("Video320URL") != null)
    		{
        		File outputFile = new File(download, m_image.get("id") + ".mp4");
    			SmugMug.downloadBitmap(m_activity, this, m_smugMug.getAccount(), outputFile, (String)m_image.get("Video320URL"));
    			return outputFile.getAbsolutePath();
    		}
    		else
    		{
        		File outputFile = new File(download, m_image.get("id") + ".jpg");
    			SmugMug.downloadBitmap(m_activity, this, m_smugMug.getAccount(), outputFile, fullurl);
    			return outputFile.getAbsolutePath();
    		}
        }
        catch (UserException e)
        {
        	// A UserException already carries user-facing text, so it is kept as is; any other
        	// throwable is logged and replaced by the generic error below.
        	SmugMug.log("", e);
            m_exception = e;
        }
        catch (Throwable t)
        {
        	SmugMug.log("Exception", t);
            m_exception = new UserException(R.string.error_unexpected);
        }
        	
   		// Reached only after a caught failure, so null tells onPostExecute to look at m_exception.
   		return null;
	}

    /**
     * The activity must implement IProgress, or the cast throws. A cancelled task only stops the
     * progress; a failed one also shows its error.
     */
    protected void onPostExecute(String file)
	{
    	((IProgress)m_activity).stopProgress();
    	if (file != null && !this.isCancelled())
    	{
    		try
    		{
    			// Below API level 19 a media-mounted broadcast on the file's parent folder asks
    			// the system to rescan; from 19 up only the IMediaScanner path below runs.
    			if (SDKHelper.VERSION < 19)
	            	m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile((new File(file)).getParentFile())));
        		if (m_activity instanceof IMediaScanner)
        			((IMediaScanner)m_activity).scan(file);
        		// showError is used here for the success notice, shown for the error duration.
        		Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
    		}
    		catch (Throwable t)
    		{
        		// A failure while announcing the file is only logged; the file stays saved.
        		SmugMug.log("Exception", t);
    		}
    	}
    	else if (m_exception != null && !this.isCancelled())
    		Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
	}
}
