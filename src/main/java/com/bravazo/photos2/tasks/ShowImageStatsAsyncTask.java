/*
 * Fetches statistics for a given id, month and year in the background and opens StatsActivity with
 * the result. The album flag, id, month and year go unchanged to SmugMug.getStats. A UserException
 * is kept as is, and any other Throwable becomes the generic unexpected-error message.
 * onPostExecute, on the UI thread, shows the error through Constants.checkException and an OK
 * dialog, or starts StatsActivity with the statistics under the "stats" extra.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.StatsActivity;
import com.bravazo.photos2.data.SmugStatistics;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

public class ShowImageStatsAsyncTask extends CustomAsyncTask<Object, Void, SmugStatistics>
{
	private Activity m_activity = null;
	private String m_id = null;
	private SmugMug m_smugMug = null;
	private boolean m_album = false;
	private int m_month = 0;
	private int m_year = 0;
	private UserException m_exception = null;
	
	public ShowImageStatsAsyncTask(Activity activity, boolean album, SmugMug smugMug, String id, int month, int year) {
		super();
		
		m_activity = activity;
		m_id = id;
		m_month = month;
		m_year = year;
		m_smugMug = smugMug;
		m_album = album;
	}
	
	@Override
	protected SmugStatistics doInBackground(Object... arg0) {
		try {
			Log.w("picfolio", "doInBackground for getImageAsyncTask for " + m_id);
			if (!isCancelled()) {
				SmugStatistics stats = m_smugMug.getStats(m_activity, m_album, m_id, m_month, m_year);
				return stats;
			}
		}
		catch (UserException ue) {
			m_exception = ue;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		// Null both when the task was cancelled before the fetch and on failure; only the failure
		// sets m_exception.
		return null;
	}
		
	@Override
	protected void onPostExecute(SmugStatistics stats) {
		// Progress is stopped on the error path and the path that opens StatsActivity. The
		// cancelled path leaves it running.
		if (!isCancelled()) {
			// A null result with no recorded error falls to the else branch and opens
			// StatsActivity with a null "stats" extra.
			if (stats == null && m_exception != null) {
				((IProgress)m_activity).stopProgress();
				if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (!isCancelled()) {
				((IProgress)m_activity).stopProgress();

				Intent intent = new Intent();
				intent.setClass(m_activity, StatsActivity.class);
				intent.putExtra("stats", stats);
				m_activity.startActivity(intent);
			}
		}
	}
}
