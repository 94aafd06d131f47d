/*
 * Deletes a whole album, or one image of it by id, in the background using the account's session.
 * Any UserException is kept for onPostExecute, which stops the progress indicator and either
 * reports the error or shows the matching "deleted" message and refreshes the activity. The
 * activity must implement both IProgress and IRefresh, because onPostExecute casts it to each.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.IRefresh;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

public class DeleteAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private SmugMug m_smugMug = null;
    private SmugAlbum m_album = null;
    /**
     * Image id; null means the album itself is deleted.
     */
    private String m_image = null;
    /**
     * Handed from doInBackground to onPostExecute; null means success.
     */
    private UserException m_exception = null;

    public DeleteAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, String image) {
        m_activity = activity;
        m_smugMug = smugMug;
        m_album = album;
        m_image = image;
    }

    @Override
    protected Object doInBackground( Object... arg0) {
        try {
            if (!isCancelled()) {
                // Without an image id the whole album is deleted
                if (m_image == null) {
                    SmugAlbumOperations.delete(m_activity.getBaseContext(), m_smugMug, m_smugMug.getAccount().getSession(), m_album);
                } else {
                    SmugImageOperations.delete(m_activity.getBaseContext(), m_smugMug, m_smugMug.getAccount().getSession(), m_album, m_image);
                }
            }
        } catch(UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
            // Unexpected throwables become the generic error message.
            m_exception = new UserException(R.string.error_unexpected);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        ((IProgress)m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                // Errors that Constants.checkException does not handle are shown in an OK dialog.
                if (!Constants.checkException(m_exception, m_activity, m_smugMug, false)) {
                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
                }
            } else {
                if (!isCancelled()) {
                    // The message follows the same null test on m_image that chose what was
                    // deleted.
                    if (m_image == null) {
                        Constants.showError(m_activity, R.string.message_albumdeleted, Constants.DURATION_ERROR);
                    } else {
                        Constants.showError(m_activity, R.string.message_photodeleted, Constants.DURATION_ERROR);
                    }
                    ((IRefresh)m_activity).refresh();
                }
            }
        }
    }
}
