/*
 * Deletes a list of photos from an album one at a time in the background. Before each deletion it
 * posts a progress message to the UI thread. The first failure ends the loop, because the catch is
 * outside it, and photos already deleted stay deleted. onPostExecute stops the progress indicator
 * and shows the error text directly in an OK dialog, or shows the success message and refreshes
 * the activity, which must implement IProgress and IRefresh.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.IRefresh;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

import java.util.List;

public class DeletePhotosAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private SmugMug m_smugMug = null;
    private SmugAlbum m_album = null;
    private List<SmugImage> m_images = null;
    private MaterialDialog m_progress = null;
    /**
     * Set in doInBackground and read in onPostExecute; null means every deletion succeeded.
     */
    private UserException m_exception = null;
    /**
     * Each posted runnable uses a copy of m_count taken when posted, so the shown number is the
     * photo being deleted.
     */
    private int m_count = 1;

    public DeletePhotosAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, List<SmugImage> images, MaterialDialog progress) {
        m_activity = activity;
        m_smugMug = smugMug;
        m_images = images;
        m_album = album;
        m_progress = progress;
    }

    @Override
    protected Object doInBackground( Object... arg0) {
        try {
            if (!isCancelled()) {
                // Starting at 1 makes the first message read "1 of N".
                m_count = 1;
                for (SmugImage image : m_images) {
                    final int count = m_count;
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_progress.setMessage("Deleting photo " + count + " of " + m_images.size() + " from Picasa...");
                        }
                    });
                    // Each image is deleted by its "id" entry.
                    SmugImageOperations.delete(m_activity.getBaseContext(), m_smugMug, m_smugMug.getAccount().getSession(), m_album, (String)image.get("id"));
                    // Incremented only after a successful deletion, so three images show 1, 2 and
                    // 3 of 3.
                    m_count++;
                }
            }
        } catch(UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
            m_exception = new UserException(R.string.error_unexpected);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        ((IProgress)m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                // Unlike the other tasks, this one skips Constants.checkException and always shows
                // the dialog.
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
            } else {
                if (!isCancelled()) {
                    Constants.showError(m_activity, R.string.message_photodeleted, Constants.DURATION_ERROR);
                    ((IRefresh)m_activity).refresh();
                }
            }
        }
    }
}
