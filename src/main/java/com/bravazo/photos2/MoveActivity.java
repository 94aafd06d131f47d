/*
 * Lets the user move one or more photos from their current album into another album of the same
 * account. onCreate reads the account, source album and images from the intent extras. It fills a
 * spinner with the account's albums, minus the source album and those
 * SmugAlbumOperations.isOtherAlbum flags, and preselects the album this user last moved to. The
 * create button opens CreateAlbumActivity, and onActivityResult then rebuilds the same filtered
 * list. The move button saves the choice and hands the work to MoveAsyncTask behind a progress
 * dialog, which stopProgress dismisses.
 */
package com.bravazo.photos2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.adapters.AlbumListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.tasks.MoveAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MoveActivity extends AppCompatActivity implements IProgress {
	/**
	 * Progress dialog shown while a move runs; it is set through setProgress and cleared by
	 * stopProgress.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * Id of the source album, kept so onActivityResult can leave it out again when the list is
	 * reloaded.
	 */
	private String m_originalId = null;
	private Account m_account = null;
	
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move);
		SDKHelper.homeUp(this);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		m_account = (Account)getIntent().getSerializableExtra("account");
		final SmugAlbum originalAlbum = (SmugAlbum)getIntent().getSerializableExtra("album");
		// The images arrive as an Object array from the serializable extra; each element is cast
		// to SmugImage only when the move starts.
		final Object images[] = (Object[])getIntent().getSerializableExtra("image");
		
		final SmugMug smugMug = SmugMug.getInstance(this, m_account);

		SmugAlbum []albums = null;
		m_originalId = (String)originalAlbum.get("id");
		try {
			albums = smugMug.getAlbums(this, 0, false);
	    	List<SmugAlbum> list = new ArrayList<SmugAlbum>();
	    	for (SmugAlbum album : albums) {
	    		// Keeps only albums that differ from the source and are not "other" albums, so a
	    		// photo is never offered its own album as a target.
	    		if (!m_originalId.equals(album.get("id")) && !SmugAlbumOperations.isOtherAlbum(album)) {
					list.add(album);
				}
	    	}
			if (list.size() == 0) {
				View galleries = (View)findViewById(R.id.spinnerlayout);
				galleries.setVisibility(View.GONE);
				Button button = (Button)findViewById(R.id.move);
				button.setText("Close");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				TextView text = (TextView)findViewById(R.id.locationLabel);
				text.setText("There are no other albums available for this photo.");
				// Returning here skips wiring the create button and the move handler below, so the
				// move button keeps its Close behaviour.
				return;
			}

			albums = new SmugAlbum[list.size()];
			list.toArray(albums);

			Spinner galleries = (Spinner)findViewById(R.id.galleries);
			
			AlbumListAdapter adapter = new AlbumListAdapter(this, smugMug, albums, false, true);
			galleries.setAdapter(adapter);

			String name = getResources().getString(R.string.sets);
			galleries.setPrompt(name);
			
			// The last-chosen target is stored per user under "movealbum" plus the current user
			// name, with an empty name when none is set.
			String user = prefs.getString("currentUser", null);	
			if (user == null)
				user = "";

			String defaultAlbum = prefs.getString("movealbum" + user, null);
			
			// Looks up the remembered album id in the filtered array, so index is its position
			// there. If the id is gone or belongs to the source album, index stays -1 and the
			// first entry is selected. For example, a remembered id that matches the third
			// remaining album gives index 2.
			int index = -1;
			if (defaultAlbum != null) {
				int i = 0;
				for (SmugAlbum album: albums) {
					if (defaultAlbum.equals(album.get("id"))) {
						index = i;
						break;
					}
					i++;
				}
			}

			if (index != -1)
				galleries.setSelection(index, false);
			else
				galleries.setSelection(0, false);
		} catch (UserException ue) {
			// After this failure the spinner has no adapter, so the move click finds no selected
			// album and returns without doing anything.
			Constants.showError(this, ue.getResourceText(), Constants.DURATION_ERROR);
		}
		
		ImageButton create = (ImageButton)findViewById(R.id.create);
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoveActivity.this, CreateAlbumActivity.class);
				i.putExtra("account", m_account);
				i.putExtra("refresh", true);
				// Request code 204 is matched in onActivityResult to reload the album list once a
				// new album has been created.
				startActivityForResult(i, 204);
			}
		});

		Button button = (Button)findViewById(R.id.move);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
				SmugAlbum album = (SmugAlbum) spinner.getSelectedItem();
				if (album == null)
					return;
				
				String user = prefs.getString("currentUser", null);	
				if (user == null)
					user = "";

				SharedPreferences.Editor edit = prefs.edit();
				// Remembers the chosen album before the move starts, so the next move preselects
				// it.
				edit.putString("movealbum" + user, (String)album.get("id"));
				SDKHelper.commit(edit);

				SmugImage[] ia = new SmugImage[images.length];
				for (int i = 0; i < images.length; i++) {
					ia[i] = (SmugImage)images[i];
				}
				MaterialDialog listDialog = MyProgressDialog.show(MoveActivity.this, 
								"Moving...", 
								"Moving photo...", 
								true, 
								false);	
				// Registering the dialog lets stopProgress dismiss it, including the call made
				// from onPause.
				setProgress(listDialog);
				new MoveAsyncTask(MoveActivity.this, smugMug, originalAlbum, album, ia, listDialog).execute();
			}
		});
	}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// Rebuilds the list with the same filter as onCreate so the new album appears; the selection
	// resets to the first entry rather than the remembered one.
	if (requestCode == 204 && resultCode == Constants.RESULT_CREATED)
	{
		try {
			SmugMug smugMug = SmugMug.getInstance(this, m_account);
			SmugAlbum []albums = smugMug.getAlbums(this, 0, false);
			List<SmugAlbum> list = new ArrayList<SmugAlbum>();
			for (SmugAlbum album : albums) {
				if (!m_originalId.equals(album.get("id")) && !SmugAlbumOperations.isOtherAlbum(album)) {
					list.add(album);
				}
			}
			albums = new SmugAlbum[list.size()];
			list.toArray(albums);
			Spinner galleries = (Spinner)findViewById(R.id.galleries);
			AlbumListAdapter adapter = new AlbumListAdapter(this, smugMug, albums, false, true);
			galleries.setAdapter(adapter);
			galleries.setSelection(0);
		} catch (UserException e) {
			SmugMug.log("exception", e);
		}
	}
	// A RESULT_OK for request code 98 closes this screen as well.
	if (requestCode == 98 && resultCode == RESULT_OK)
	{
		finish();
	}
	super.onActivityResult(requestCode, resultCode, data);
}

	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field makes later calls do nothing, such as the call from onPause after
			// a dismissal.
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
		m_progressDialog = progressDialog;
	}

	@Override
	protected void onPause() {
		// Dismisses any running progress dialog whenever the activity leaves the foreground.
		stopProgress();
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean b;
	    
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            b = true;
	            break;
	        default:
	            b = super.onOptionsItemSelected(item);
	    }
	    
	    return b;
	}
}
