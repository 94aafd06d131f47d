/*
 * Lets the user choose a destination album for images taken from a source album, both passed in
 * the intent with the account. Candidates come from the active tab's albums, excluding the source
 * and any album that is not writable, and the last destination chosen for the current user is
 * preselected. A create button opens CreateAlbumActivity and reloads the list when an album is
 * created; the move button remembers the choice, shows a progress dialog registered through
 * setProgress and runs a MoveAsyncTask. onPause dismisses that dialog through stopProgress.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.MoveAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.List;

public class MoveActivity extends SnapCompatLockActivity implements IProgress
    {
	private MaterialDialog m_progressDialog = null;
	private String m_originalId = null;
	private Account m_account = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);
        
        SDKHelper.homeUp(this);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
	        {
	        
	        @Override
	        public void onClick(View v)
		        {
		        finish();
		        }
	        });
        
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The account is kept in a field because the create button and the reload after creation
		// both need it.
		Account account = m_account = (Account) getIntent().getSerializableExtra("account");
		final SnapAlbum album = (SnapAlbum) getIntent().getSerializableExtra("album");
		// The images arrive as an Object array and are cast one by one to SnapImage when the move
		// starts.
		final Object[] images = (Object[])getIntent().getSerializableExtra("image");
		Bravazo bravazo = Bravazo.getInstance(this, account);
		// The source album's id is kept so the reload after creating an album can exclude it as
		// well.
		m_originalId = (String)album.get("id");
		try
			{
			SnapAlbum[] albums = Bravazo.filterAlbums(bravazo.getAlbums(this, 0, false, true, false, true, LocalTabHelper.activeTab(this)));
			albums = Bravazo.filterAlbums(albums);
			List<SnapAlbum> list = new ArrayList<SnapAlbum>();
			for (SnapAlbum newAlbum : albums)
				{
				String id = (String)newAlbum.get("id");
				if (!m_originalId.equals(id) && SnapAlbumOperations.isWritableAlbum(newAlbum))
					list.add(newAlbum);
				}
			
			// With no destination, the move button becomes a close button returning
			// RESULT_CANCELED; the return skips the rest of onCreate, so the create button gets no
			// listener.
			if (list.size() == 0)
				{
				findViewById(R.id.spinnerlayout).setVisibility(View.GONE);
				Button button = (Button)findViewById(R.id.move);
				button.setText(R.string.dialog_close);
		        button.setOnClickListener(new View.OnClickListener()
			        {
			        @Override
			        public void onClick(View v)
				        {
						setResult(RESULT_CANCELED);
				        finish();
				        }
			        });
		        TextView label = (TextView)findViewById(R.id.locationLabel);
		        label.setText(R.string.error_noalbums);
		        return;
				}
			
			int count = list.size();
			albums = new SnapAlbum[count];
			list.toArray(albums);

			Spinner galleries = (Spinner)findViewById(R.id.galleries);
			
			// Apply the adapter to the spinner
			galleries.setAdapter(new AlbumListAdapter(this, bravazo, albums, false, true));
			galleries.setPrompt(getResources().getString(R.string.sets));

			// A missing current user gives an empty suffix, so the remembered album is stored
			// under the plain key "movealbum".
			String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null)
				currentUser = "";
			String albumId = prefs.getString("movealbum" + currentUser, null);
			// -1 means the remembered id was not found; if it matches the third album, selection
			// becomes 2, otherwise the first album is selected.
			int selectedIndex = -1;
			if (albumId != null)
				{
				int index = 0;
				for (SnapAlbum localAlbum : albums)
					{
					String localId = (String)localAlbum.get("id");
					if (albumId.equals(localId))
						{
						selectedIndex = index;
						break;
						}
					index++;
					}
				}
			if (selectedIndex != -1)
				galleries.setSelection(selectedIndex, false);
			else
				galleries.setSelection(0, false);
			}
		catch(UserException ue)
			{
			// On an error the message is shown and the create and move buttons are still wired
			// below.
			Constants.showError(this, ue.getResourceText(), Constants.DURATION_ERROR);
			}
        ImageButton create = (ImageButton)findViewById(R.id.create);
        create.setOnClickListener(new View.OnClickListener()
	        {
	        @Override
	        public void onClick(View v)
		        {
				Intent intent = new Intent(MoveActivity.this, CreateAlbumActivity.class);
				intent.putExtra("account", m_account);
				intent.putExtra("refresh", true);
				startActivityForResult(intent, 204);                  
		        }
	        });
        
        Button button = (Button)findViewById(R.id.move);
        button.setOnClickListener(new View.OnClickListener()
	        {
	        @Override
	        public void onClick(View v)
		        {
				Spinner galleries = (Spinner)findViewById(R.id.galleries);
				SnapAlbum newAlbum = (SnapAlbum)galleries.getSelectedItem();
				// Nothing selected means nothing to move, so the click is ignored.
				if (newAlbum == null)
					return;

				String currentUser = prefs.getString("currentUser", null);
				if (currentUser == null)
					currentUser = "";
				SharedPreferences.Editor edit = prefs.edit();
				// The choice is saved before the move starts, so the next open preselects it
				// whether or not the move succeeds.
				edit.putString("movealbum" + currentUser, (String)newAlbum.get("id"));
				SDKHelper.commit(edit);
				
				SnapImage[] simages = new SnapImage[images.length];
				for (int index = 0; index < images.length; index++)
					simages[index] = (SnapImage)images[index];
				// The same dialog goes to the task and to setProgress, so either the task or
				// onPause can dismiss it.
				MaterialDialog progressDialog = MyProgressDialog.show(MoveActivity.this, MoveActivity.this.getString(R.string.app_name), MoveActivity.this.getString(R.string.moving), true, false);
				MoveActivity.this.setProgress(progressDialog);
				MoveAsyncTask moveTask = new MoveAsyncTask(MoveActivity.this, bravazo, album, newAlbum, simages, progressDialog);
				moveTask.execute();
		        }
	        });
        }
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// After an album is created, albums are reloaded with the same filter as on create. The
		// remembered choice is not restored; selection goes to the first entry.
		if (requestCode == 204 && resultCode == Constants.RESULT_CREATED)
			{
			try
				{
				Bravazo local = Bravazo.getInstance(this, m_account);
				SnapAlbum[] albums = Bravazo.filterAlbums(local.getAlbums(this, 0, false, true, false, true, LocalTabHelper.activeTab(this)));
				List<SnapAlbum> list = new ArrayList<SnapAlbum>();
				for (SnapAlbum newAlbum : albums)
					{
					String id = (String)newAlbum.get("id");
					if (!m_originalId.equals(id) && SnapAlbumOperations.isWritableAlbum(newAlbum))
						list.add(newAlbum);
					}
				
				SnapAlbum[] adapterAlbums = new SnapAlbum[list.size()];
				list.toArray(adapterAlbums);
				Spinner galleries = (Spinner)findViewById(R.id.galleries);
				
				// Apply the adapter to the spinner
				galleries.setAdapter(new AlbumListAdapter(this, local, adapterAlbums, false, true));
				galleries.setSelection(0);
				}
			catch (UserException ue)
				{
				Bravazo.log("exception", ue);
				}
			}
		// Request code 98 returning RESULT_OK also closes this screen.
		if (requestCode == 98 && resultCode == RESULT_OK)
			{
			finish();
			}
				super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void stopProgress()
		{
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
    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch (item.getItemId())
            {
            // The action bar's home button closes this screen like the cancel button.
            case android.R.id.home:
	            finish();
	            return true;
            }
        return super.onOptionsItemSelected(item);
        }
    }
