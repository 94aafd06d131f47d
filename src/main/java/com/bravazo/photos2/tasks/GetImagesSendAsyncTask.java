/*
 * Fetches several images at the requested size into the local image store on a background thread,
 * then shares all of them through one ACTION_SEND_MULTIPLE chooser. Each image is fetched in turn;
 * those whose bitmap comes back null are skipped. Any exception discards the whole list, and
 * onPostExecute then shows a toast instead of sending.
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

import java.util.ArrayList;
import java.util.List;

public class GetImagesSendAsyncTask extends CustomAsyncTask<Object, Void, List<String>>
{
	private Activity 		m_activity = null;
	private SmugMug 		m_smugMug = null;
	private SmugAlbum 		m_album = null;
	private List<SmugImage>	m_images = null;
	private String 			m_type = null;
	private UserException	m_exception = null;
	
	public GetImagesSendAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, List<SmugImage>images, String type)
	{
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_images = images;
		m_type = type;
	}
	
	@Override
	protected List<String> doInBackground(Object... arg0)
	{
        try
        {
        	// Holds file locations only for images whose bitmap loaded.
        	List<String> list = new ArrayList<String>();
        	for (SmugImage image : m_images)
        	{
    			String s = (String)image.get("id");
    			String url = image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
    			// Checked per image: after cancellation the remaining images are skipped, and
    			// onPostExecute ignores the partial list because the task is cancelled.
    			if (!isCancelled())
    			{
    				Bitmap bm = m_smugMug.getImage(m_activity, this, null, (String)m_album.get("id"), image, m_type, url, false, -1);
    				if (bm != null)
    				{
    					list.add(m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), image, m_type));
    				}
    			}
        	}
        	// The list can be empty when no bitmap loaded; onPostExecute still opens the chooser
        	// with it.
        	return list;
        }
        catch (UserException e)
        {
            m_exception = e;
        }
        catch (Throwable t)
        {
    		SmugMug.log("Exception happend:", t);
            m_exception = new UserException(R.string.error_unexpected);
        }
   		// Reached only after a caught exception, so files already fetched are not shared.
   		return null;
	}

    @Override
    protected void onPostExecute(List<String> files)
	{
    	((IProgress)m_activity).stopProgress();
    	// Uses the exception's localized message, or the generic error text when it has none.
    	if (!this.isCancelled() && m_exception != null)
    	{
    		String msg = m_exception.getLocalizedMessage();
    		if (msg == null)
    			msg = m_activity.getResources().getString(R.string.error_unexpected);
    		Toast.makeText(m_activity, msg, Toast.LENGTH_LONG).show();
    	}
    	if (!this.isCancelled() && files != null)
    	{
            // send it off
            Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            // The MIME type is always image/jpeg for the whole batch.
            picMessageIntent.setType("image/jpeg");
            ArrayList<Uri>uris = new ArrayList<Uri>();
            for (String file : files)
            	uris.add(Uri.parse(file));
            picMessageIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
            String label = m_activity.getResources().getString(R.string.menu_send);
            m_activity.startActivity(Intent.createChooser(picMessageIntent, label));
    	}
	}
}
