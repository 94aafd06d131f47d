/*
 * Lets the user choose which albums feed the slideshow for the active local tab. onCreate pads the
 * layout and obtains the shared Bravazo instance, building it from the first stored account if
 * none exists. It then loads the root albums and wires two radio buttons that store a tab-specific
 * mode: 0 for all albums, 1 for a chosen subset. In subset mode the album list and the
 * select/deselect-all buttons appear, and selection changes go through AlbumListAdapter's
 * slideshow methods.
 */
package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.FileNotFoundException;
import java.util.List;

//==================================================================================================
public class SlideshowAlbumsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener
{
    /**
     * Shared service object used to load albums and handed to the list adapter.
     */
    private Bravazo		m_bravazo			= null;
    /**
     * Root albums for the active tab; null or empty switches the screen to its no-folders message.
     */
    private SnapAlbum []	m_albums			= null;
    private boolean			m_galleries			= true;

	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshowalbums);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View mainView = findViewById(R.id.mainLayout);
		int padding = prefs.getInt("calibrate", 0);
		int tvBottom = 0;
		if (SDKHelper.isTV(this))
		{
			tvBottom = SDKHelper.scaleToDPI(this, 8);
		}
		// The same calibrate offset goes on all sides, plus an extra 8dp on top on TV.
		mainView.setPadding(padding, padding+tvBottom, padding, padding);

        this.setTitle(com.bravazo.photos2.R.string.select_folders);
        SDKHelper.homeUp(this);
        getIntent();
		this.m_bravazo = Bravazo.INSTANCE;
		// Bravazo.INSTANCE is null when no session exists yet, so one is built from the first
		// account in the account file.
		if (this.m_bravazo == null)
		{
	        Account account = null;

	        try
	        {
	        	List<Account> accounts = AccountFile.read(this, prefs, SDKHelper.openFileInput(this, AccountFile.FILENAME));
	        	// No saved accounts means there is nothing to pick from, so the screen closes.
	        	if (accounts.size() == 0)
	        	{
	        		finish();
	        		return;
	        	}
	        	account = accounts.get(0);
	        }
	        catch (FileNotFoundException e)
	        {
	            Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
	        }
	        catch (Throwable t)
	        {   
	            Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
	        }
        	// Reached with a null account when the account file was missing or failed to read,
        	// since those errors are only logged above.
        	m_bravazo = Bravazo.getInstance(this, account);
		}
		try
		{
			// A UserException here shows its message and closes the screen, because there are no
			// albums to list.
			this.m_albums = m_bravazo.getRootAlbums(this, 0, false, LocalTabHelper.activeTab(this));
		}
		catch (UserException e)
		{
			Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
			finish();
			return;
		}
		final RadioButton all = (RadioButton)this.findViewById(R.id.allAlbums);
		all.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				findViewById(R.id.selectButtons).setVisibility(View.GONE);
				getListView().setVisibility(View.GONE);
				SharedPreferences.Editor editor = prefs.edit();
				// The mode is stored per tab, so each local tab remembers its own all/single
				// choice.
				editor.putInt(LocalTabHelper.selectAlbumVariable(SlideshowAlbumsActivity.this, LocalTabHelper.activeTab(SlideshowAlbumsActivity.this)), 0);
				SDKHelper.commit(editor);
			}
		});
        final RadioButton single = (RadioButton)this.findViewById(R.id.singleAlbum);
        single.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				findViewById(R.id.selectButtons).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(LocalTabHelper.selectAlbumVariable(SlideshowAlbumsActivity.this, LocalTabHelper.activeTab(SlideshowAlbumsActivity.this)), 1);
				SDKHelper.commit(editor);
			}
		});
		// performClick replays the saved mode through the listeners above, which sets list
		// visibility and rewrites the same value.
		if (prefs.getInt(LocalTabHelper.selectAlbumVariable(this, LocalTabHelper.activeTab(this)), 0) == 0)
		{
			all.performClick();
		}
		else
		{
			single.performClick();
		}
		((Button)this.findViewById(R.id.selectall)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				selectAll(true);
			}
		});
		((Button)this.findViewById(R.id.deselectall)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				selectAll(false);
			}
		});
		// With no albums, both mode buttons and the select buttons are hidden regardless of the
		// saved mode.
		if (this.m_albums == null || this.m_albums.length == 0)
		{
			TextView heading = (TextView)findViewById(R.id.slideshowalbums_heading);
			heading.setText(com.bravazo.photos2.R.string.no_folders_to_select);
			// The message depends on whether the session starting location is anything other than
			// root, which is also the default when it is unset.
			if (!"root".equals(SDKHelper.getSessionString(this, "startingLocation", "root")))
			{
				heading.setText(com.bravazo.photos2.R.string.no_folders_to_select_starting);
			}
			else
			{
				heading.setText(com.bravazo.photos2.R.string.no_folders_to_select_empty);
			}
			all.setVisibility(View.GONE);
			single.setVisibility(View.GONE);
			findViewById(R.id.selectButtons).setVisibility(View.GONE);
		}
		else
		{
			this.getListView().setOnItemClickListener(this);
			this.getListView().setAdapter(new AlbumListAdapter(this, m_bravazo, this.m_albums, true, false));
			((AlbumListAdapter)this.getListView().getAdapter()).slideshowLoad();
		}
    }
    
	//----------------------------------------------------------------------------------------------
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	((AlbumListAdapter)this.getListView().getAdapter()).slideshowToggleSelection(position);
    	((AlbumListAdapter)this.getListView().getAdapter()).notifyDataSetChanged();
    }
    
	//----------------------------------------------------------------------------------------------
  	private void selectAll(boolean select)
  	{
  		// Each branch refreshes the list after changing the selection so the rows redraw.
  		if (select)
  		{
  			((AlbumListAdapter)this.getListView().getAdapter()).slideshowSelectAll(true);
  			((AlbumListAdapter)this.getListView().getAdapter()).notifyDataSetChanged();
  		}
  		else
  		{
  			((AlbumListAdapter)this.getListView().getAdapter()).slideshowDeselectAll(true);
  			((AlbumListAdapter)this.getListView().getAdapter()).notifyDataSetChanged();
  		}
  	}
   	  
	//----------------------------------------------------------------------------------------------
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
}
