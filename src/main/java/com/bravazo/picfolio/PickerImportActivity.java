/*
 * Shows the progress of an import session named by the sessionId and albumId intent extras, and
 * keeps the screen on meanwhile. Progress and storage updates are posted through a Handler created
 * in onCreate, so other threads can call them once onCreate has run. Pressing back asks for
 * confirmation, then marks the activity cancelled, creates a task to delete the import session and
 * finishes; isCancelled exposes that flag.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.DeleteImportSessionAsyncTask;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

public class PickerImportActivity extends AppCompatActivity implements IProgress {

	private MaterialDialog m_progressDialog = null;
	private String mSessionId = null;
	private String mAlbumId = null;
	private Handler mHandler = null;
	private boolean mCancelled = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importing);
		// Created on the UI thread, so posted runnables run there; updateProgress and
		// updateStorage depend on it being set.
		mHandler = new Handler();
		Intent intent = getIntent();
		mSessionId = intent.getStringExtra("sessionId");
		mAlbumId = intent.getStringExtra("albumId");
		getWindow( ).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ImageView imageView = (ImageView)findViewById(R.id.background);
		// TVs and tablets get one background image, other devices another.
		if (SDKHelper.isTV(this) || SDKHelper.isTablet(this))
			imageView.setImageResource(com.bravazo.photos2.R.drawable.eiger1);
		else
			imageView.setImageResource(com.bravazo.photos2.R.drawable.eiger2);
	}

	public void updateProgress(final int x, final int y) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				TextView xofyLine = (TextView)findViewById(R.id.importing_xofy);
				xofyLine.setText(getString(com.bravazo.photos2.R.string.import_importing_xofy, x, y));
				final ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
				// The percentage is x/y scaled to 100 and truncated, so 3 of 8 gives 37; when y is
				// 0 only the text is updated.
				if (y > 0) {
					pb.setProgress((int)(((double)x / y) * 100));
				}
			}
		};
		mHandler.post(runnable);
	}

	public void updateStorage(final long bytes) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				TextView storageLine = (TextView)findViewById(R.id.storageLine);
				// A negative byte count clears the storage line instead of showing a size.
				if (bytes >= 0)
					storageLine.setText(getString(com.bravazo.photos2.R.string.import_storage_remaining, SystemUtils.convertBytesToReadableSize(bytes)));
				else
					storageLine.setText("");
			}
		};
		mHandler.post(runnable);
	}

	@Override
	public void stopProgress() {
		// Dismiss errors are only logged and the field is cleared, so later calls from onPause and
		// onDestroy do nothing.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}

	@Override
	public void onBackPressed() {
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(com.bravazo.photos2.R.string.import_google_photos)
				.content(com.bravazo.photos2.R.string.importing_stop_warning)
				.positiveText(R.string.dialog_yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Set before finishing, so isCancelled returns true from then on.
						mCancelled = true;
						new DeleteImportSessionAsyncTask(PickerImportActivity.this, Bravazo.INSTANCE, mSessionId);
						finish();
					}
				})
				.negativeText(R.string.dialog_no)
				.negativeFocus(true)
				.build();
		SharedConstants.roundCorners(dialog);
		dialog.show();
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
		super.onDestroy();
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
