/*
 * Shows a preview of a local image file and a text box, then posts the typed text as a comment on
 * an image through AddCommentAsyncTask. The account, album, image and file name arrive as intent
 * extras. A progress dialog is shown before the task starts and kept in m_progressDialog, so that
 * stopProgress, whether called through IProgress or from onPause, can dismiss it.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.PinActivity;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.AddCommentAsyncTask;

public class AddCommentActivity extends PinActivity implements IProgress
{
    private MaterialDialog m_progressDialog = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.addcomment);
		Intent intent = getIntent();

        Account account = (Account)intent.getSerializableExtra("account");
		// Captured as final, together with album and image, so the click listener can hand them to
		// the task later.
		final Bravazo flickr = Bravazo.getInstance(this, account);
		final SnapAlbum album = (SnapAlbum)intent.getSerializableExtra("album");
		final SnapImage image = (SnapImage)intent.getSerializableExtra("image");
		final String filename = intent.getStringExtra("filename");
		ImageView iview = (ImageView)findViewById(R.id.image);
		// The preview appears only when a file name was passed and the file decodes to a bitmap;
		// otherwise the image view keeps its layout default.
		if (filename != null)
		{
	    	Bitmap bitmap = BitmapFactory.decodeFile(filename);
	    	if (bitmap != null)
	    	{
	    		iview.setImageBitmap(Bravazo.getRoundedCornerBitmap(this, bitmap));
	    	}
		}
		Button ok = (Button)findViewById(R.id.add);
		ok.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText comment = (EditText)findViewById(R.id.comment);
				String text = comment.getText().toString();
				// Empty or whitespace-only input, such as "   " (which trims to ""), shows an
				// error and starts no task. The text that is sent is the untrimmed original.
				if (text == null || text.trim().equals(""))
				{
					Constants.showError(AddCommentActivity.this, R.string.error_nocomment, Constants.DURATION_ERROR);
				}
				else
				{
					String t = AddCommentActivity.this.getResources().getString(R.string.addcomment_button);
					String m = AddCommentActivity.this.getResources().getString(R.string.adding);
					// The dialog is stored before the task runs, so stopProgress can close it once
					// the task reports back.
					m_progressDialog = MyProgressDialog.show(AddCommentActivity.this, t, m, true, false);

					new AddCommentAsyncTask(AddCommentActivity.this, flickr, album, image, text).execute();
				}
			}
		});
	}
    public void stopProgress() {
        if (m_progressDialog != null)
        {
            try
            {
                m_progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setProgress(MaterialDialog progressDialog) {
        m_progressDialog = progressDialog;

    }

    @Override
    protected void onPause() {
        stopProgress();
        super.onPause();
    }
}
