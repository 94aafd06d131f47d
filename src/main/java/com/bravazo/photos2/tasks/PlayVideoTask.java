/*
 * Fetches the playable URL for one video image on a background thread and hands it to the gallery
 * adapter to play. On cancel or error it clears the adapter's m_videoRequestActive flag, and on
 * error it also shows the message. On success the flag is left as it is, and playVideo receives
 * the view together with the URL string.
 */
package com.bravazo.photos2.tasks;

import android.view.View;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.adapters.GalleryListAdapter;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

public class PlayVideoTask extends CustomAsyncTask<Object, Void, Object> {
	private GalleryActivity m_activity = null;
	private GalleryListAdapter m_adapter = null;
	private View m_view = null;
	private SmugImage m_image = null;
	private UserException m_exception = null;

	public PlayVideoTask(GalleryActivity activity, GalleryListAdapter adapter, View view, SmugImage image) {
		m_activity = activity;
		m_adapter = adapter;
		m_view = view;
		m_image = image;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Stays null when the task was cancelled before the request or when the request threw.
		Object object = null;
		try {
			if (!isCancelled())
				object = SmugImageOperations.getVideoUrl(m_activity, m_activity.getSmugMug(), m_activity.getSmugAlbum(), m_image);
		}
		catch (UserException uex) {
			SmugMug.log("Exception happend during PlayVideoTask", uex);
			m_exception = uex;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during PlayVideoTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return object;
	}

	@Override
	protected void onPostExecute(Object result) {
		m_activity.stopProgress();
		if (isCancelled()) {
			m_adapter.m_videoRequestActive = false;
		}
		else if (m_exception != null) {
			m_adapter.m_videoRequestActive = false;
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled() && result != null) {
			// The result is used as the video URL through toString().
			m_adapter.playVideo(m_view, result.toString());
		}
	}
}
