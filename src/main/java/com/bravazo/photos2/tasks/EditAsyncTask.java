/*
 * Updates one image's caption and keywords on a background thread. It logs in, runs the edit and,
 * only when the edit returns true, reloads the album's images from the album's "URL" value. An
 * invalid-session error gets one retry: the stored session time is cleared and the login and edit
 * run again. Any other failure is kept in m_exception for onPostExecute. On the UI thread,
 * progress stops and either an error dialog appears, or the activity returns RESULT_OK and
 * finishes.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

public class EditAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity 		m_activity		= null;
	private SmugMug 		m_smugMug 		= null;
	private MaterialDialog		m_progress 		= null;
	/**
	 * Set only by doInBackground; null here means the edit path finished without an error, or the
	 * task was cancelled.
	 */
	private UserException	m_exception		= null;
	private String		m_newCaption		= null;
	private String		m_newKeywords		= null;
	private SmugImage		m_image			= null;
	private SmugAlbum		m_album			= null;
	
	public EditAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String newCaption, String newKeywords, MaterialDialog progress) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_progress = progress;
		m_image = image;
		m_newCaption = newCaption;
		m_newKeywords = newKeywords;
		m_album = album;
	}
	
    @Override
    protected Object doInBackground(Object... params) {
    	try {
    		if (isCancelled() == false) {
	   			try {
	   				// Login runs before every edit attempt so the edit has a session to use.
	   				SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
	 			    // A false return skips the image reload, but it is not treated as an error, so
	 			    // onPostExecute still reports success.
	 			    if (SmugImageOperations.edit(m_activity, m_smugMug, m_album, m_image, m_newCaption, m_newKeywords))
	 			    	m_smugMug.getImages(m_activity, m_album, 0, true, (String)m_album.get("URL"));
	   			} catch (UserException ex) {
	   				// an expired session gets one retry after logging in again
	   				if (ex.getResourceText() == R.string.error_invalidsession) {
	            		// Only this one retry happens; if it throws again, the outer handlers
	            		// record that error.
	            		SDKHelper.deleteSessionTime(m_activity);
	            		SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
	     			    if (SmugImageOperations.edit(m_activity, m_smugMug, m_album, m_image, m_newCaption, m_newKeywords))
	     			    	m_smugMug.getImages(m_activity, m_album, 0, true, (String)m_album.get("URL"));
	     			} else
	     				throw ex;
	   			}
    		}
    	} catch (UserException ex) {
    		// User errors keep their own message resource for the dialog.
    		m_exception = ex;
		} catch (Throwable t) {
        	SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			// Every other throwable is logged and shown as the generic unexpected-error text.
			m_exception = new UserException(R.string.error_unexpected);
	    }
        // The return value is unused; the outcome reaches onPostExecute through m_exception.
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
		((IProgress)m_activity).stopProgress();
    	
    	if (isCancelled() == false) {
    		if (m_exception != null) {
    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    		} else if (isCancelled() == false) {
				// The success path shows the refreshing message, hands RESULT_OK back to the
				// caller and closes this activity.
				Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
    			m_activity.setResult(Activity.RESULT_OK);
    			m_activity.finish();
        	}
    	}
    }
    	
}
