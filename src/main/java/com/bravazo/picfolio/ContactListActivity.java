/*
 * Shows the contact albums loaded by GetContactsAsyncTask and opens SelectAlbumActivity for the
 * one the user picks. A long press on a list row records that row in m_position. Only rows flagged
 * as custom get a delete menu, and choosing delete strips that contact's id from the
 * backslash-separated "customContacts" session string and then reloads the list. Because
 * m_position is written while the context menu is built, onContextItemSelected depends on
 * onCreateContextMenu having run first for the same row.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.tasks.GetContactsAsyncTask;

import java.util.StringTokenizer;

public class ContactListActivity extends BaseGroupActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
	/**
	 * Row index of the last long-pressed item, shared between menu creation and the delete action.
	 */
	private int m_position = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	SDKHelper.homeUp(this);
	}
	
	@Override
	public void displayIntroDialog() 
	{
    	PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("contactsIntroDialog", true);
	}
	
	@Override
	public void launchAsyncLoad(boolean cache)
	{
		new GetContactsAsyncTask(this, cache).execute();
	}
	
	@Override
	public void launchAlbum(SnapAlbum album)
	{
		// special case
		if (album.get("only") != null)
			return;
		// Albums that carry the "only" key stop above and never open. Any other album is handed
		// over as the "contactAlbum" extra under request code 202, the same code the settings
		// entry uses.
		Intent intent = new Intent();
		intent.setClass(this, SelectAlbumActivity.class);
		intent.putExtra("contactAlbum", album);
		startActivityForResult(intent, 202);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menuInflater) 
	{
	    getMenuInflater().inflate(R.menu.contactlistmenu, menuInflater);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menuInflater) 
	{
		return super.onPrepareOptionsMenu(menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
	        case R.id.settings:
	        	{
	        		Intent intent = new Intent(this, SettingsActivity.class);
	        		intent.putExtra("account", m_bravazo.getAccount());
	        		startActivityForResult(intent, 202);
	        	}
	        	return true;
	        case R.id.refresh:
	        	refresh();
	        	return true;
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position is saved here because onContextItemSelected receives no row information of
		// its own.
		m_position = info.position;
		
		SnapAlbum album = (SnapAlbum)getListAdapter().getItem(m_position);
		// Only albums with a "custom" entry get the delete menu, so built-in contacts cannot be
		// removed this way.
		if (album.get("custom") != null)
			getMenuInflater().inflate(R.menu.contactcontextmenu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.delete) 
		{
			SnapAlbum album = (SnapAlbum)getListAdapter().getItem(m_position);
			String eid = (String)album.get("id");
			String contacts = SDKHelper.getSessionString(this, "customContacts");
			String nlist = null;
			if (contacts != null)
			{
				// The list is rebuilt without the deleted id. For example, "a\b\c" with eid "b"
				// becomes "a\c". Empty tokens are skipped, and if no id is left, nlist stays null.
				StringTokenizer st = new StringTokenizer(contacts, "\\");
				while (st.hasMoreElements())
				{
					String id2 = st.nextToken();
					if (id2 != null && !id2.equals(eid))
					{
						if (nlist == null)
							nlist = id2;
						else
							nlist += "\\" + id2;
					}
				}
			}
			
			// The rebuilt string, or null when nothing remains, replaces the old one before
			// refresh reloads the list from it.
			SDKHelper.setSessionString(this, "customContacts", nlist);
			refresh();
			return true;
		}
		else
			return super.onContextItemSelected(item);
	}
}
