/*
 * Opens InfoActivity for one image, passing the background result as "info" along with the image,
 * album, account, a JSON string and the image file's path. onPostExecute dismisses progress first
 * and returns if cancelled. A stored exception with no result goes to Constants.checkException,
 * falling back to an error dialog when that returns false.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.InfoActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapEXIF;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;

import java.net.MalformedURLException;
import java.net.URL;

public class ShowImageEXIFAsyncTask extends CustomAsyncTask<Object, Void, SnapEXIF> {
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
	private String	m_id		= null;
	private String m_json = null;
    private SnapAlbum m_album = null;
	private SnapImage	m_image = null;
    private UserException m_exception = null;

	public ShowImageEXIFAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String id) {
		m_activity = activity;
		m_id	= id;
        m_album = album;
		m_image = image;
        m_bravazo = bravazo;
	}

	@Override
	protected SnapEXIF doInBackground(Object... arg) {
        return null;
	}

	@Override
	protected void onPostExecute(SnapEXIF result) {
		((IProgress)m_activity).stopProgress();
		if (isCancelled()) {
	        return;
	    }
        // The error branch needs both a null result and a stored exception; a null result alone
        // still opens InfoActivity.
        if	(result == null && m_exception != null) {
            if (!Constants.checkException(m_exception, m_activity, m_bravazo, false)) {
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
            }
            return;
        }
		if (!isCancelled()) {
		    Intent intent = new Intent();
		    intent.setClass(m_activity, InfoActivity.class);
		    intent.putExtra("image", m_image);
		    intent.putExtra("info", result);
		    intent.putExtra("album", m_album);
		    intent.putExtra("account", m_bravazo.getAccount());
		    intent.putExtra("json", m_json);
			try {
				// Only the path of the image file URL is sent; a malformed URL prints a stack
				// trace and leaves out the "filename" extra, but the activity still starts.
				intent.putExtra("filename", new URL(m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, "image")).getPath());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		    // A null options bundle starts the activity with no extra launch options.
		    m_activity.startActivity(intent, null);
		}
	};
}
