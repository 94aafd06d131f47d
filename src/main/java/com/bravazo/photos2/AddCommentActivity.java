/*
 * Shows a thumbnail of the image being commented on and posts the typed comment for it. The
 * account, album and image arrive as serializable intent extras, and the account selects the
 * SmugMug instance that is passed, together with them, to AddCommentAsyncTask. The progress dialog
 * shown while the task runs is kept through IProgress and dismissed on pause.
 */
package com.bravazo.photos2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.tasks.AddCommentAsyncTask;

public class AddCommentActivity extends AppCompatActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	
    @Override 
	public void onStart() 
    {
		super.onStart();
    }
    @Override 
	public void onStop() 
    {
		super.onStop();
    }
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addcomment);

		SDKHelper.homeUp(this);
		Intent intent = getIntent();
		Account account = (Account)intent.getSerializableExtra("account");
		// These are declared final so the click listener below can capture them.
		final SmugMug flickr = SmugMug.getInstance(this, account);
		final SmugAlbum album = (SmugAlbum)intent.getSerializableExtra("album");
		final SmugImage image = (SmugImage)intent.getSerializableExtra("image");
		String url = intent.getStringExtra("filename");
		ImageView view = (ImageView)findViewById(R.id.image);
		// The "filename" extra is a local file path; when it is missing or cannot be decoded, the
		// image view keeps what the layout gives it.
		if (url != null)
		{
			Bitmap bm = BitmapFactory.decodeFile(url);
			if (bm != null)
			{
				view.setImageBitmap(SmugMug.getRoundedCornerBitmap(this, bm));
			}
		}
        Button button = (Button)findViewById(R.id.add);
        button.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				String comment = ((EditText)findViewById(R.id.comment)).getText().toString();
				// Whitespace-only input counts as empty, so "   " shows the no-comment error
				// instead of starting a task.
				if (comment != null && !comment.trim().equals(""))
				{
					String title = getResources().getString(R.string.addcomment_button);
					String message = getResources().getString(R.string.addingcomment);
					// The dialog is stored before the task starts so that stopProgress, called on
					// pause, can dismiss it.
					m_progressDialog = MyProgressDialog.show(AddCommentActivity.this, title, message, true, false);
					// The task gets this activity along with the service instance, album, image
					// and trimmed-check-passed comment text.
					new AddCommentAsyncTask(AddCommentActivity.this, flickr, album, image, comment).execute();
				}
				else
				{
					// Nothing is sent when the comment is blank; only the error message appears.
					Constants.showError(AddCommentActivity.this, R.string.error_nocomment, Constants.DURATION_ERROR);
				}
			}});
	}

	public void stopProgress()
	{
		if (m_progressDialog != null)
    	{
			try { m_progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
    	}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

    @Override
    protected void onPause()
    {
        stopProgress();
        super.onPause();
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
		{
			finish();
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}
}
