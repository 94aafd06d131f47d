/*
 * Lets the user pick which root albums of the service account take part in downloads. The albums
 * are fetched synchronously in onCreate, and a UserException shows its message and closes the
 * screen before any view is wired. The list uses an AlbumListAdapter in selection mode and loads
 * the saved deselections right after it is attached. Tapping a row toggles that album, and the two
 * buttons select or clear every row. Each change calls notifyDataSetChanged so the checkmarks
 * redraw.
 */
package com.bravazo.picfolio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

public class DownloadSettingsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener
{
	private Bravazo m_bravazo = null;
	private SnapAlbum[] m_albums = null;
	private boolean m_galleries = true;
		
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
    	setContentView(R.layout.downloadsettings);
    	SDKHelper.homeUp(this);
    	
    	m_bravazo = Bravazo.getInstance(this, (Account)getIntent().getSerializableExtra("account"));
    	
		try 
		{
			// This call runs on the calling thread. On failure, finish and return skip all of the
			// setup below.
			m_albums = m_bravazo.getRootAlbums(this, 0, false, LocalTabHelper.TYPE_SERVICE);
		} catch (UserException e) 
		{
			Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
			finish();
			return;
		}
    
	    Button selectAll = (Button)findViewById(R.id.selectall);
	    selectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAll(true);
			}
		});
	    Button deselectAll = (Button)findViewById(R.id.deselectall);
	    deselectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAll(false);
			}
		});
	    getListView().setOnItemClickListener(this);
		// The adapter is attached first and then loads the saved deselections, so the rows open in
		// their stored state.
		getListView().setAdapter(new AlbumListAdapter(this, m_bravazo, m_albums, true, false));
		((AlbumListAdapter)getListView().getAdapter()).loadDeselections();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long id) 
	{
		// The type check keeps the casts safe if another adapter is ever attached to the list.
		if (getListView().getAdapter() instanceof AlbumListAdapter)
		{
			((AlbumListAdapter)getListView().getAdapter()).toggleSelection(position);
			((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * true selects every row through selectAll(true), and false clears every row through
	 * deselectAll. Either way the list is then redrawn.
	 */
	private void selectAll(boolean select)
	{
		if (select)
		{
			if (getListView().getAdapter() instanceof AlbumListAdapter)
			{
				((AlbumListAdapter)getListView().getAdapter()).selectAll(true);
				((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
		}
		else
		{
			if (getListView().getAdapter() instanceof AlbumListAdapter)
			{
				((AlbumListAdapter)getListView().getAdapter()).deselectAll();
				((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	private void toggle()
	{
		m_galleries = !m_galleries;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
	}
}
