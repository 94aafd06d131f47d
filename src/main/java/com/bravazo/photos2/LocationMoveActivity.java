/*
 * Shows progress for a LocationMoveAsyncTask run with the old and new locations taken from the
 * intent. onCreate shows both locations, creates the task, wires the cancel button to it and
 * starts it. updateAlbumProgress and updateImageProgress post their changes through runOnUiThread,
 * so they can be called from any thread. A dialog handed in through setProgress is dismissed by
 * stopProgress, which also runs on pause.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.tasks.LocationMoveAsyncTask;

public class LocationMoveActivity extends Activity implements IProgress {
    /**
     * One mebibyte (1024 * 1024) and one gibibyte (1024 * 1024 * 1024) in bytes.
     */
    public static final long    MB                  = 1048576L;
    public static final long    GB                  = 1073741824L;

    private MaterialDialog            m_progressDialog = null;
    private TextView            m_progressAlbums = null;
    private TextView            m_progressImages = null;
    private ProgressBar         m_progressBar    = null;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationprogress);

        Intent intent = getIntent();

        // A location ending in "." is displayed as the external storage root with a trailing
        // slash. Both extras must be non-null, since endsWith is called on them.
        String exsdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (exsdcard.endsWith("/") == false)
            exsdcard += "/";
        String oldLocation = intent.getStringExtra("oldLocation");
        String newLocation = intent.getStringExtra("newLocation");

        TextView old = (TextView) findViewById(R.id.oldLocation);
        if (oldLocation.endsWith("."))
            old.setText(exsdcard);
        else
            old.setText(oldLocation);
        TextView newl = (TextView) findViewById(R.id.newLocation);
        if (newLocation.endsWith("."))
            newl.setText(exsdcard);
        else
            newl.setText(newLocation);

        m_progressBar = (ProgressBar) findViewById(R.id.progress);
        m_progressAlbums = (TextView) findViewById(R.id.progressAlbums);
        m_progressImages = (TextView) findViewById(R.id.progressImages);

        // The task gets the raw extras, not the display strings built above.
        final LocationMoveAsyncTask task = new LocationMoveAsyncTask(this, intent.getStringExtra("oldLocation"), intent.getStringExtra("newLocation"));

        Button button = (Button) findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                task.cancel();
            }
        });

        task.execute();
    }

    public void updateAlbumProgress(final int number, final int total) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (total != 0) {
                    m_progressAlbums.setText("Album " + number + " of " + total + ", ");
                    // Uses number - 1 so the bar shows albums finished before the current one:
                    // album 3 of 4 gives 2 * 100 / 4 = 50. A total of 0 is skipped, which also
                    // avoids dividing by zero.
                    m_progressBar.setProgress(((number - 1) * 100 / total));
                }
            }
        });
    }

    public void updateImageProgress(final int number, final int total) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (total != 0)
                    m_progressImages.setText("photo " + number + " of " + total);
            }
        });
    }

    /**
     * Dismissal errors are only printed; the field is cleared either way, so later calls do
     * nothing until setProgress stores a new dialog.
     */
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * The dialog is dismissed whenever the activity leaves the foreground.
     */
    protected void onPause() {
        stopProgress();
        super.onPause();
    }
}
