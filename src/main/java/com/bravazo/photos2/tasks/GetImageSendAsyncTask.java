/*
 * Fetches one image at the requested size into the local image store on a background thread, then
 * offers it to other apps through a share chooser. doInBackground returns the stored file's
 * location from getImageFileURL, or null; onPostExecute shows a toast for any stored error and
 * starts ACTION_SEND only for a non-null location. Nothing is shown if the task was cancelled.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private Activity 		m_activity = null;
	private SmugMug 		m_smugMug = null;
	private SmugAlbum 		m_album = null;
	private SmugImage 		m_image = null;
	private String 			m_type = null;
	private UserException	m_exception = null;
	
	public GetImageSendAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String type)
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
			String s = (String)m_image.get("id");
			// The URL for the requested size type is derived from the album's URL.
			String url = m_image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
			// A task cancelled before this point returns null without fetching anything.
			if (!isCancelled())
			{
				Bitmap bm = m_smugMug.getImage(m_activity, this, null, (String)m_album.get("id"), m_image, m_type, url, false, -1);
				// A null bitmap with no exception yields a null result, so onPostExecute neither
				// sends nor shows an error.
				if (bm != null)
				{
					return m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, m_type);
				}
			}
        }
        catch (UserException e)
        {
            // Unlike the general case below, a UserException is kept without being logged.
            m_exception = e;
        }
        catch (Throwable t)
        {
    		SmugMug.log("Exception happend:", t);
            m_exception = new UserException(R.string.error_unexpected);
        }
   		return null;
	}

    protected void onPostExecute(String file)
	{
    	((IProgress)m_activity).stopProgress();
    	// Falls back to the generic error text when the exception has no localized message.
    	if (!this.isCancelled() && m_exception != null)
    	{
    		String msg = m_exception.getLocalizedMessage();
    		if (msg == null)
    			msg = m_activity.getResources().getString(R.string.error_unexpected);
    		Toast.makeText(m_activity, msg, Toast.LENGTH_LONG).show();
    	}
    	if (!this.isCancelled() && file != null)
    	{
            // send it off
            Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type is always image/jpeg, whatever size type was fetched.
            picMessageIntent.setType("image/jpeg");
            // The location string is parsed as a URI as it stands, not built with Uri.fromFile.
            picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(file));
            String label = m_activity.getResources().getString(R.string.menu_send);
            m_activity.startActivity(Intent.createChooser(picMessageIntent, label));
    	}
	}
}
