/*
 * Shows the old and new storage locations passed in the launching intent and runs a
 * LocationMoveAsyncTask that moves content between them, with a cancel button that calls the
 * task's cancel(). updateAlbumProgress and updateImageProgress post their view updates through
 * runOnUiThread, so they may be called from a worker thread. Through IProgress it holds one dialog
 * at a time: setProgress stores it, and stopProgress dismisses and forgets it, which onPause also
 * does.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.PinActivity;
import com.bravazo.picfolio.tasks.LocationMoveAsyncTask;

public class LocationMoveActivity extends PinActivity implements IProgress
    {
	public final static long GB = 1024L * 1024L * 1024L;
	public final static long MB = 1024L * 1024L;
	
	private MaterialDialog m_progressDialog = null;
	private TextView m_progressAlbums = null;
	private TextView m_progressImages = null;
	private ProgressBar m_progressBar = null;

	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationprogress);
        
        Intent intent = getIntent();
		// The external storage root is given a trailing slash so it reads as a folder when shown
		// in place of a location.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!root.endsWith("/"))
			root = root + "/";
		
		String oldLocation = intent.getStringExtra("oldLocation");
		String newLocation = intent.getStringExtra("newLocation");
		
		TextView old = (TextView)findViewById(R.id.oldLocation);
		// A location ending in "." is displayed as the storage root instead of its raw text, for
		// example "/sdcard/." is shown as the root path.
		if (oldLocation.endsWith("."))
			old.setText(root);
		else
			old.setText(oldLocation);
		TextView nu = (TextView)findViewById(R.id.newLocation);
		if (newLocation.endsWith("."))
			nu.setText(root);
		else
			nu.setText(newLocation);
		
		m_progressBar = (ProgressBar)findViewById(R.id.progress);
		m_progressAlbums = (TextView)findViewById(R.id.progressAlbums);
		m_progressImages = (TextView)findViewById(R.id.progressImages);
		
		// The task gets the raw extras, not the display text, so a location ending in "." reaches
		// it unchanged.
		final LocationMoveAsyncTask task = new LocationMoveAsyncTask(this, intent.getStringExtra("oldLocation"), intent.getStringExtra("newLocation"));
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View view)
				{
				task.cancel();
				}
			});
		task.execute();
        }
    
	public void updateAlbumProgress(int progress, final int total)
		{
        runOnUiThread(new Runnable() 
			{ 
            public void run()
            	{
				// A total of zero skips the update, which also keeps the percentage below from
				// dividing by zero.
				if (total != 0)
					{
					m_progressAlbums.setText(getResources().getString(com.bravazo.photos2.R.string.moving_folder, progress, total));
					// The bar counts only the albums finished before the current one: progress 3
					// of 4 gives 100 * 2 / 4 = 50.
					m_progressBar.setProgress((100 * (progress - 1)) / total);
					}
        		}
        	});
		}
	
	public void updateImageProgress(int progress, final int total)
		{
        runOnUiThread(new Runnable() 
			{ 
            public void run()
            	{
				if (total != 0)
					{
					m_progressImages.setText(" " + getResources().getString(com.bravazo.photos2.R.string.moving_file, progress, total));
					}
        		}
        	});	
		}
	
	@Override
	public void stopProgress()
		{
		// Clearing the field after dismissing makes repeated calls, such as from onPause, do
		// nothing.
		if (m_progressDialog != null)
			{
			try
				{
				m_progressDialog.dismiss();
				}
			catch(Exception e)
				{
				e.printStackTrace();
				}
			m_progressDialog = null;
			}
		}

	@Override
	public void setProgress(MaterialDialog progress)
		{
		m_progressDialog = progress;
		}

	@Override
	protected void onPause()
		{
		stopProgress();
		super.onPause();
		}
	
	@Override
	protected void onResume()
		{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View mainLayout = (View) findViewById(R.id.mainLayout);
        if (mainLayout != null)
        	{
            int padding = prefs.getInt("calibrate", 0);
            // The "calibrate" preference pads all four sides equally, and on TV the top gets an
            // extra 8 dp scaled to the screen density.
            mainLayout.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);
        	}
		super.onResume();
		}
    }
