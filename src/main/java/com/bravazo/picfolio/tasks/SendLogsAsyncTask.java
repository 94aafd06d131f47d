/*
 * Sends the app's logs through Logger.send on a background thread, then stops the activity's
 * progress indicator, which requires the activity to implement IProgress.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;

import com.bravazo.picfolio.IProgress;
import com.bravazo.sharedlibrary.Logger;

public class SendLogsAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity	m_activity			= null;

	public SendLogsAsyncTask(Activity activity) {
        m_activity = activity;
	}
	
	@Override
	protected Object doInBackground(Object... arg) {
        Logger.send(m_activity);

		return null;
	}

	@Override
	protected void onPostExecute(Object obj) {
		((IProgress)m_activity).stopProgress();
	};

	
}
