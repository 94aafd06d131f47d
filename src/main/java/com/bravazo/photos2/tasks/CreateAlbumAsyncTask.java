/*
 * Creates a new album or edits an existing one off the UI thread, then reports the outcome. A
 * non-null editAlbum in the constructor selects editing; otherwise a new album is created for the
 * current account. doInBackground keeps any UserException in m_exception, and onPostExecute either
 * reports it or sets RESULT_CREATED and finishes the activity. The activity must implement
 * IProgress, because onPostExecute casts it.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;

public class CreateAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private SmugMug m_smugMug = null;
    private String m_title = null;
    private String m_description = null;
    private String m_keywords = null;
    private boolean m_isPublic = true;
    private SmugAlbum m_editAlbum = null;
    /**
     * Written in doInBackground and read in onPostExecute to choose between error reporting and
     * success.
     */
    private UserException m_exception = null;

    public CreateAlbumAsyncTask(Activity activity, SmugMug smugMug, String title, String description, String keywords, boolean isPublic, SmugAlbum editAlbum) {
        m_activity = activity;
        m_smugMug = smugMug;
        m_title = title;
        m_description = description;
        m_keywords = keywords;
        m_isPublic = isPublic;
        m_editAlbum = editAlbum;
    }
    @Override
    protected Object doInBackground( Object... arg0) {
        try {
            if (!isCancelled()) {
                if (m_editAlbum != null) {
                    SmugAlbumOperations.edit(m_activity, m_smugMug, m_editAlbum, m_title, m_description, m_keywords, m_isPublic);
                    // After an edit the album list is always reloaded.
                    m_smugMug.getAlbums(m_activity, 0, true);
                } else {
                    SmugAlbumOperations.create(m_activity, m_smugMug.getAccount(), m_title, m_description, m_keywords, m_isPublic);
                    // After a create the album list is reloaded only when the launching intent
                    // carries a "refresh" extra.
                    Intent intent = m_activity.getIntent();
                    if (intent != null && intent.hasExtra("refresh")) {
                        m_smugMug.getAlbums(m_activity, 0, true);
                    }
                }
            }
        } catch(UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            SmugMug.log("Exception happend during CreateAlbumsAsyncTask", t);
            // Unexpected throwables become the generic error message after being logged.
            m_exception = new UserException(R.string.error_unexpected);
        }
        return null;
    }
    @Override
    protected void onPostExecute(Object result) {
        ((IProgress)m_activity).stopProgress();
        // The progress indicator is stopped before this check, so it also stops for a cancelled
        // task.
        if (!isCancelled()) {
            if (m_exception != null) {
                // Constants.checkException is given the exception first; the OK dialog appears
                // only when it returns false.
                if (!Constants.checkException(m_exception, m_activity, m_smugMug, false)) {
                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
                }
            } else {
                if (!isCancelled()) {
                    // Only creation shows the "album created" message, but both create and edit
                    // set RESULT_CREATED and finish the activity.
                    if (m_editAlbum == null) {
                        Constants.showError(m_activity, R.string.message_albumcreated, Constants.DURATION_ERROR);
                    }
                    m_activity.setResult(Constants.RESULT_CREATED);
                    m_activity.finish();
                }
            }
        }
    }
}
