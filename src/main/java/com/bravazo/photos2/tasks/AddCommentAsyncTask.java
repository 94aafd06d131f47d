/*
 * Logs in with the account and then posts one comment on an image in an album, both in the
 * background. Back on the UI thread it stops the activity's progress indicator, then either
 * reports the error or finishes the activity with RESULT_OK. Errors pass from doInBackground to
 * onPostExecute through m_exception. The activity must implement IProgress, because onPostExecute
 * casts it.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugCommentOperations;
import com.bravazo.photos2.operations.SmugMug;

public class AddCommentAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private SmugMug m_smugMug = null;
    private String m_comment = null;
    private SmugAlbum m_album = null;
    private SmugImage m_image = null;
    private UserException m_exception = null;

    public AddCommentAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String comment) {
        m_activity = activity;
        m_smugMug = smugMug;
        m_comment = comment;
        m_album = album;
        m_image = image;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
    	try {
            if (!isCancelled()) {
            	// Login runs before addComment on every execution, using the same account that
            	// addComment then receives.
            	SmugBasicOperations.login(m_activity.getBaseContext(), m_smugMug.getAccount(), null);
            	SmugCommentOperations.addComment(m_smugMug, m_smugMug.getAccount(), m_album, m_image, m_comment);
            }
    	}
    	catch (UserException e) {
    		// A UserException is kept as is so its message resource reaches the dialog; any other
    		// failure is logged and replaced by a generic unexpected-error UserException.
    		m_exception = e;
    	}
    	catch (Throwable t) {
    		SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
    		m_exception = new UserException(R.string.error_unexpected);
    	}
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
    	((IProgress) m_activity).stopProgress();
    	if (m_exception != null) {
			// checkException gets the first chance to handle the error, and the generic OK dialog
			// is shown only when it returns false.
			if (!Constants.checkException(m_exception, m_activity, m_smugMug, false)) {
	    		Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
    	}
    	else {
    		// The result is set before finish() so that the calling activity receives RESULT_OK.
    		m_activity.setResult(Activity.RESULT_OK);
	        m_activity.finish();
    	}
    	
    }
}
