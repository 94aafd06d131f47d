/*
 * Binds to the sync service between onStart and onStop and registers itself as its listener, so
 * service changes call downloadsChanged, which reposts populate onto the UI thread. populate reads
 * the per-user counters from shared preferences and, while bound, takes the service's running
 * state and status to set the buttons. Commands reach the service as started intents that carry
 * one boolean extra. Deleting downloads first sends the stop command, then keeps an indeterminate
 * dialog through setProgress until stopProgress dismisses it, at the latest in onPause.
 */
package com.bravazo.picfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.databinding.SyncstatsBinding;
import com.bravazo.picfolio.tasks.DeleteDownloadsAsyncTask;

import java.text.DateFormat;
import java.util.Date;

/**
 * Offline sync statistics of the current user (the counts SyncService.commitCounts stores), the
 * service's last status, and buttons to start or stop a sync and to delete the downloads. The
 * "startSync" extra starts a forced sync on open.
 */
public class SyncStatsActivity extends SnapCompatLockActivity implements IProgress, DownloadServiceListener
{
	private SyncstatsBinding m_binding = null;
	/**
	 * Null whenever unbound; populate then treats the sync as not running, with an empty status.
	 */
	private SyncServiceBinder m_service = null;
	private MaterialDialog m_progressDialog = null;

	/**
	 * Connecting registers this activity and refreshes the view with the live service state.
	 */
	private final ServiceConnection m_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_service = (SyncServiceBinder) service;
			m_service.setDownloadServiceListener(SyncStatsActivity.this);
			populate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_binding = SyncstatsBinding.inflate(getLayoutInflater());
		setContentView(m_binding.getRoot());
		SDKHelper.homeUp(this);
		setTitle(R.string.settings_autostats);

		m_binding.forcebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSync("forceon");
			}
		});
		m_binding.stopbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSync("forceoff");
			}
		});
		m_binding.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the stop command before deleting, so the deletion doesn't race new
				// downloads.
				startSync("forceoff");
				setProgress(new MaterialDialog.Builder(SyncStatsActivity.this)
						.content(R.string.deleting)
						.progress(true, 0)
						.cancelable(false)
						.show());
				new DeleteDownloadsAsyncTask(SyncStatsActivity.this).execute();
			}
		});

		// Runs only on first creation, so a rotation doesn't send the forced sync again.
		if (savedInstanceState == null && getIntent().getBooleanExtra("startSync", false))
			startSync("forceon");
		// This first fill runs before the service is bound, so it shows the stored counts with
		// force enabled and stop disabled.
		populate();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binding from onStart means the listener exists only while the screen is visible.
		bindService(new Intent(this, SyncService.class), m_connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		// The listener is removed before unbinding, so the service doesn't call back into a
		// stopped activity.
		if (m_service != null)
			m_service.removeDownloadServiceListener();
		m_service = null;
		unbindService(m_connection);
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}

	private void startSync(String command)
	{
		Intent intent = new Intent(this, SyncService.class);
		// The command is the extra's name with the value true, such as forceon.
		intent.putExtra(command, true);
		startService(intent);
	}

	/**
	 * Shows the stored counts; keys carry the current user as suffix, "" for the default user.
	 */
	public void populate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String user = prefs.getString("currentUser", null);
		// With no current user the suffix is empty, so the keys are read bare.
		if (user == null)
			user = "";
		m_binding.galleries.setText(String.valueOf(prefs.getInt(SyncService.SYNC_ALBUMS + user, 0)));
		m_binding.thumbnails.setText(String.valueOf(prefs.getInt(SyncService.SYNC_THUMBNAILS + user, 0)));
		m_binding.photos.setText(String.valueOf(prefs.getInt(SyncService.SYNC_PRINTS + user, 0)));
		// Thumbnail and print bytes are added and shown as one formatted size.
		long usage = prefs.getLong(SyncService.SYNC_THUMBSIZE + user, 0) + prefs.getLong(SyncService.SYNC_PRINTSIZE + user, 0);
		m_binding.usage.setText(Formatter.formatFileSize(this, usage));
		long date = prefs.getLong(SyncService.SYNC_DATE + user, 0);
		// A stored 0 means the sync has never run.
		m_binding.syncdate.setText(date == 0 ? getString(R.string.syncstats_never) : DateFormat.getDateTimeInstance().format(new Date(date)));
		boolean running = m_service != null && m_service.isRunning();
		m_binding.status.setText(m_service != null ? m_service.getLastStatus() : "");
		m_binding.forcebutton.setEnabled(!running);
		m_binding.stopbutton.setEnabled(running);
	}

	@Override
	public void downloadsChanged()
	{
		// Service callbacks may arrive off the UI thread, so populate is reposted onto it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populate();
			}
		});
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null) {
			// A dismiss failure is printed and ignored; the field is cleared either way.
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		// Replaces any earlier dialog without dismissing it.
		m_progressDialog = progressDialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
