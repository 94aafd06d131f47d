/*
 * Edits the caption and keywords of one image. The account, album and image arrive as serializable
 * intent extras, and the two text fields are prefilled from the image's "Caption" and "Keywords"
 * values. Save hands the edited text to EditAsyncTask. While the task runs, its progress dialog is
 * held in m_progressDialog through the IProgress methods, and stopProgress dismisses it when
 * called or when the activity pauses.
 */
package com.bravazo.photos2;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.tasks.EditAsyncTask;

public class EditActivity extends AppCompatActivity implements IProgress {
    /**
     * Dialog shown during a save. It is null when none is showing, so repeated stopProgress calls
     * do nothing.
     */
    private MaterialDialog m_progressDialog = null;

    private String m_originalId = null;
    private Account m_account = null;
    private TextView m_captionField = null;
    private TextView m_keywordsField = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit);

        SDKHelper.homeUp(this);

        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Account account = (Account) getIntent().getSerializableExtra("account");
        m_account = account;
        final SmugMug smugMug = SmugMug.getInstance(this, m_account);

        final SmugAlbum album = (SmugAlbum) getIntent().getSerializableExtra("album");
        final SmugImage image = (SmugImage) getIntent().getSerializableExtra("image");

        final String curCaption = (String) image.get("Caption");
        final String curKeywords = (String) image.get("Keywords");

        m_captionField = (TextView) findViewById(R.id.caption);
        m_keywordsField = (TextView) findViewById(R.id.keywords);
        // A missing value leaves its field with whatever text the layout gives it.
        if (curCaption != null)
            m_captionField.setText(curCaption);
        if (curKeywords != null)
            m_keywordsField.setText(curKeywords);

        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is stored before the task starts so that onPause can dismiss it in
                // the middle of a save. Both texts are read once, at the moment Save is pressed.
                MaterialDialog dialog = MyProgressDialog.show(EditActivity.this, "Saving...", "Saving info...", true, false);
                setProgress(dialog);
                new EditAsyncTask(EditActivity.this, smugMug, album, image, m_captionField.getText().toString(), m_keywordsField.getText().toString(), dialog).execute();
            }
        });
    }

    @Override
    public void stopProgress() {
        if (m_progressDialog != null) {
            // Dismiss errors are printed and swallowed. The field is cleared either way, so the
            // next call is a no-op.
            try {
                m_progressDialog.dismiss();
            }
            catch (Exception e) {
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
    protected void onPause() {
        // Dismissing the dialog on pause keeps it from outliving the activity's window.
        stopProgress();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
