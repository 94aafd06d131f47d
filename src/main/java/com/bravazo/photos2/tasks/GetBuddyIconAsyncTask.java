/*
 * Fetches a buddy icon, for the user or for a contact, through SmugMug.getBuddyIcon in the
 * background. Unless the task is cancelled, the icon is then shown with rounded corners in the
 * given ImageView. Errors and null or recycled bitmaps are only logged, and the view keeps its old
 * image.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.photos2.R;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {
	private Activity 		m_activity		= null;
	private SmugMug 		m_smugMug 		= null;
	private ImageView		m_view			= null;
	private String 			m_thumbnail		= null;
	private UserException	m_exception		= null;
	/**
	 * Forwarded to getBuddyIcon to pick the contact variant.
	 */
	private boolean			m_contact		= false;
	
	public GetBuddyIconAsyncTask(Activity activity, SmugMug smugMug, ImageView view, String thumbnail, boolean contact) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_view = view;
		m_thumbnail = thumbnail;
		m_contact = contact;
	}
	
    @Override
    protected Bitmap doInBackground(Object... params) {
    	try {
    		// A task cancelled before it starts skips the fetch and returns null.
    		if (isCancelled() == false)
				return m_smugMug.getBuddyIcon(m_activity, this, m_thumbnail, m_contact);
    	} catch (UserException ex) {
    		m_exception = ex;
		} catch (Throwable t) {
        	SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
	    }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
    	if (isCancelled() == false) {
    		if (bm == null && m_exception != null) {
    			SmugMug.log("doPostExecute", m_exception);
    		} else if (isCancelled() == false) {
    			// A recycled bitmap cannot be drawn, so it is handled like a null one.
    			if (bm != null && bm.isRecycled() == false)
    				m_view.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_activity, bm));
    			else
    				SmugMug.log("doPostExecute is setting a null or recycled bitmap!!!");
    		}
    	}
    }
    	
}
