/*
 * Loads comments through Bravazo.getComments for an album and an optional image on a background
 * thread, then opens CommentsActivity with them. doInBackground returns the list, or returns null
 * and leaves the failure in m_exception. onPostExecute dismisses progress and reports a failure
 * through checkException or a dialog. Otherwise it copies the list into an array and sends it with
 * the account and album, plus the image, its id and its file path when an image was given.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.picfolio.CommentsActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapComment;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ShowImageCommentsAsyncTask extends CustomAsyncTask<Object, Void, List<SnapComment>> {
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
	private SnapImage m_image = null;
    private UserException m_exception = null;
    private SnapAlbum m_album = null;

	public ShowImageCommentsAsyncTask(Activity activity, SnapAlbum album, Bravazo bravazo, SnapImage image) {
		m_activity = activity;
		m_image = image;
		m_bravazo = bravazo;
        m_album = album;
	}

	@Override
	protected List<SnapComment> doInBackground(Object... arg) {
        try {
        	if (!isCancelled()) {
                return m_bravazo.getComments(m_bravazo, m_activity, m_album, m_image);
        	}
        }
        catch	(UserException	ue) {
            // UserException is kept unchanged so its own resource text is shown; other Throwables
            // become error_unexpected below.
            m_exception = ue;
        }
		catch (Throwable t) {
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
        return null;
	}

	@Override
	protected void onPostExecute(List<SnapComment> result) {
		((IProgress)m_activity).stopProgress();
		if (isCancelled()) {
	        return;
	    }
        if	(result == null && m_exception != null) {
            if (!Constants.checkException(m_exception, m_activity, m_bravazo, false)) {
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
            }
            return;
        }
		if (!isCancelled()) {
            // The array is sized to the list so toArray fills it in place; an empty list gives a
            // zero-length array.
            SnapComment[] comments = new SnapComment[result.size()];
		    Intent intent = new Intent();
		    intent.setClass(m_activity, CommentsActivity.class);
		    // With CLEAR_TOP, an existing CommentsActivity in the task is brought forward and the
		    // activities above it are finished.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            result.toArray(comments);
		    
            intent.putExtra("comments", comments);
            intent.putExtra("account", m_bravazo.getAccount());
            intent.putExtra("album", m_album);
		    // With a null image, only the comments, account and album are sent.
		    if (m_image != null) {
                intent.putExtra("image", m_image);
                intent.putExtra("photo", (String) m_image.get("id"));
                try {
                    intent.putExtra("filename", new URL(m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, "image")).getPath());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
		    m_activity.startActivity(intent);
		}
	};
}
