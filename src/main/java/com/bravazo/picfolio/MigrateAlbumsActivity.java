/*
 * Lists the service tab's root albums, minus recent ones, for the user to pick which to migrate,
 * keeping a heading with the total size picked and the free storage known to
 * MigrationWizardActivity's last task. Every selection change goes through the adapter and then
 * recalculateHeader, so mLastCalculated always holds the current selection's size. Done refuses a
 * selection larger than free storage, otherwise copies the chosen albums into the static
 * mSelectedToMigrate and finishes; an empty choice finishes with the list left null and no
 * RESULT_OK.
 */
package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class MigrateAlbumsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener
    {
	/**
	 * Static so the selection can be read after this activity finishes; it is reset to null on
	 * create and stays null when nothing was chosen.
	 */
	public static List<SnapAlbum> mSelectedToMigrate = null;
	private SnapAlbum[] 		m_albums = null;
	private AlbumListAdapter 	mAdapter = null;
	/**
	 * Total bytes of the selected albums, kept current by recalculateHeader and compared with the
	 * free storage when Done is pressed.
	 */
	public long 				mLastCalculated = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration_albums);
        
        mLastCalculated = 0;
        mSelectedToMigrate = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View mainLayout = (View) findViewById(R.id.mainLayout);
        int padding = prefs.getInt("calibrate", 0);
        mainLayout.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);
        setTitle(com.bravazo.photos2.R.string.select_albums);
        SDKHelper.homeUp(this);
		
		Button done = (Button)findViewById(R.id.select);
		done.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View view)
			{
			// Uses the stored total instead of recomputing, which is valid because every selection
			// change recalculates it.
			if (mLastCalculated > mAdapter.mMigrationTask.mStorageFree)
				{
				Constants.showOKDialog(MigrateAlbumsActivity.this, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.migrate_album_error);
				return;
				}

			 mSelectedToMigrate = new ArrayList<SnapAlbum>();
			 for (int index = 0; index < mAdapter.getCount(); index++)
				 {
				 if (mAdapter.m_selections.containsKey(index) == true)
					 {
					 SnapAlbum album = (SnapAlbum)mAdapter.getItem(index);
					 mSelectedToMigrate.add(album);
					 }
				 }
			// Finishing without setResult leaves the default RESULT_CANCELED, so the caller sees a
			// cancel along with a null list.
			if (mSelectedToMigrate.size() == 0)
				 {
				 mSelectedToMigrate = null;
				 finish();
				 return;
				 }	
			setResult(RESULT_OK);
			finish();
			}
			});
		
		try
		{
		m_albums = Bravazo.INSTANCE.getRootAlbums(this, 0, false, LocalTabHelper.TYPE_SERVICE);
		}
	catch(UserException ue)
		{
		Constants.showError(this, ue.getResourceText(), Constants.DURATION_ERROR);
		finish();
		return;
		}
		
		List<SnapAlbum> list = new ArrayList<SnapAlbum>();
		for (SnapAlbum album : m_albums)
			{
			if (album.isRecent() == false)
				list.add(album);
			}
		// The array is rebuilt only when at least one recent album was dropped.
		if (list.size() != m_albums.length)
			{
			m_albums = new SnapAlbum[list.size()];
			list.toArray(m_albums);
			}
		Button selectAll = (Button)findViewById(R.id.selectall);
		
		selectAll.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				selectAll(true);
				}
			});
		
		Button deselectAll = (Button)findViewById(R.id.deselectall);
		
		deselectAll.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				selectAll(false);
				}
			});
		
		getListView().setOnItemClickListener(this);
		mAdapter = new AlbumListAdapter(this, Bravazo.INSTANCE, m_albums, true, false);
		// The task must be attached before recalculateHeader runs, since the heading reads its
		// free storage and album sizes.
		mAdapter.mMigrationTask = MigrationWizardActivity.getMLastTask();
		getListView().setAdapter(mAdapter);
		// Everything starts deselected, so the first heading shows a size of zero.
		mAdapter.slideshowDeselectAll(false);
		recalculateHeader();
        }
	
	public void recalculateHeader()
		{
		long size = 0;
		for (int index = 0; index < mAdapter.getCount(); index++)
			{
			if (mAdapter.m_selections.containsKey(index) == true)
				{
				SnapAlbum album = (SnapAlbum)mAdapter.getItem(index);
				String id = (String)album.get("id");
				// Sizes are summed per album id: selected albums of 300 MB and 200 MB give 500 MB,
				// which Done then checks against free storage.
				size += mAdapter.mMigrationTask.calculateAlbumSize(id);
				}
			} 
		mLastCalculated = size;
		TextView heading = (TextView)findViewById(R.id.heading);
		heading.setText(getResources().getString(com.bravazo.photos2.R.string.migrate_albums_title_label, SystemUtils.convertBytesToReadableSizeNoDecimals(size), SystemUtils.convertBytesToReadableSizeNoDecimals(mAdapter.mMigrationTask.mStorageFree)));
		}

	/**
	 * Toggle album selection when an album is clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
			// The list is redrawn and the total recomputed after each toggle so the heading and
			// the Done check follow the new selection.
			mAdapter.slideshowToggleSelection(position);
			mAdapter.notifyDataSetChanged();			
			recalculateHeader();
			}
	
	private void selectAll(boolean select)
		{
		if (select)
			{
			mAdapter.slideshowSelectAll(false);	
			mAdapter.notifyDataSetChanged();			
			}
		else
			{
			mAdapter.slideshowDeselectAll(false);
			mAdapter.notifyDataSetChanged();			
			}	
		recalculateHeader();
		}
	
    }
