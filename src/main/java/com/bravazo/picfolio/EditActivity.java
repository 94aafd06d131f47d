/*
 * Screen for editing an image's caption and keywords. The account, album and image arrive as
 * Intent extras, and the two fields are prefilled from the image's "description" and "Keywords"
 * values. Save starts EditAsyncTask with the field text and a progress dialog. As an IProgress,
 * the activity tracks that dialog and dismisses it on pause or when stopProgress is called.
 */
package com.bravazo.picfolio;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.EditAsyncTask;

public class EditActivity extends SnapCompatLockActivity implements IProgress {
    /**
     * The dialog shown while saving, or null when none is showing.
     */
    private MaterialDialog m_progressDialog = null;
    private String m_originalId = null;
    private Account m_account = null;
    private TextView m_captionField = null;
    private TextView m_keywordsField = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        SDKHelper.homeUp(this);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The "image" extra is required, because image.get below needs a non-null image.
        m_account = (Account) getIntent().getSerializableExtra("account");
        final Bravazo bravazo = Bravazo.getInstance(this, m_account);
        final SnapAlbum album = (SnapAlbum) getIntent().getSerializableExtra("album");
        final SnapImage image = (SnapImage) getIntent().getSerializableExtra("image");
        String description = (String) image.get("description");
        String keywords = (String) image.get("Keywords");
        m_captionField = (TextView) findViewById(R.id.caption);
        m_keywordsField = (TextView) findViewById(R.id.keywords);
        // A missing value leaves that field with whatever text the layout gives it.
        if (description != null) {
            m_captionField.setText(description);
        }
        if (keywords != null)
            m_keywordsField.setText(keywords);

        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is registered here before the task starts, so onPause or stopProgress
                // can dismiss it; the same dialog is also passed to the task.
                MaterialDialog progressDialog = MyProgressDialog.show(EditActivity.this, "Saving...", "Saving info...", true, false);
                setProgress(progressDialog);
                new EditAsyncTask(EditActivity.this, bravazo, album, image, m_captionField.getText().toString(), m_keywordsField.getText().toString(), progressDialog).execute();
            }
        });
    }


    @Override
    public void stopProgress() {
        // A failure to dismiss is printed and ignored. The field is cleared either way, so a
        // second call does nothing.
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
    public void setProgress(MaterialDialog progress) {
        m_progressDialog = progress;
    }

    @Override
    protected void onPause() {
        // Pausing only dismisses the dialog; the running EditAsyncTask is not touched here.
        stopProgress();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/Home button closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
