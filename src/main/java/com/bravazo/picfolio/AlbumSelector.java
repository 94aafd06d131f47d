/*
 * Lets the user browse folders level by level and choose one, returning its id, path and title as
 * the activity result. mBackStack records the path taken, with null at the bottom for the root.
 * Each row click pushes an album and reloads the list through BrowseAlbumsAsyncTask; Back pops one
 * level and reloads, and it finishes the activity once the stack is empty. The public fields
 * m_newFolder, m_newFolderLabel and m_newFolderPath hold the current choice and are only read
 * here. For ACTION_SET_STARTING_FOLDER the choice is also saved as the starting location.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.BrowseAlbumsAsyncTask;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.util.Stack;

public class AlbumSelector extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener
{
    /**
     * The "action" intent extra is compared with these values; any other value, including the
     * default 0, just returns the result and finishes.
     */
    public static int ACTION_SET_STARTING_FOLDER = 1;
	public static int ACTION_PICK_FOR_IMPORT = 2;

    private MaterialDialog m_progressDialog = null;

    public String m_newFolder = null;
    public String m_newFolderLabel = null;
    public String m_newFolderPath = null;
	public int m_actionType = ACTION_SET_STARTING_FOLDER;

	/**
	 * Bottom entry is null (root). Each deeper level is another pushed album, so the stack size
	 * minus one is the current depth.
	 */
	public Stack<SnapAlbum> mBackStack = new Stack<SnapAlbum>();

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

        final SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Every getMaxThreads result is discarded, and any Throwable from these calls is swallowed
		// so setup continues.
		try
		{
			ThumbBaseAsyncTask.getMaxThreads();
			SMBThumbBaseAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
			SMBGetImageAsyncTask.getMaxThreads();
			GalleryBaseAsyncTask.getMaxThreads();
		}
		catch (Throwable e)
		{
		}

		Intent intent = getIntent();

		setContentView(R.layout.selectalbum);
        SDKHelper.homeUp(this);

		String label = intent.getStringExtra("label");
		String button = intent.getStringExtra("button");

        View mainLayout = (View)findViewById(R.id.mainLayout);
        int scale = options.getInt("calibrate", 0);
        int top = scale;
        if (SDKHelper.isTV(this))
            top += SDKHelper.scaleToDPI(this, 8);
        mainLayout.setPadding(scale, top, scale, scale);

		final int action = intent.getIntExtra("action", 0);
        m_actionType = action;

		Button select = (Button)findViewById(R.id.select);
		select.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both "path" and "id" carry m_newFolder, and m_newFolderPath is not part of the
				// result.
				Intent intent = new Intent();
				intent.putExtra("path", m_newFolder);
				intent.putExtra("title", m_newFolderLabel);
				intent.putExtra("id", m_newFolder);
				setResult(RESULT_OK, intent);

				if (action == ACTION_SET_STARTING_FOLDER)
				{
					// Service and imported tabs store the choice as session values and set
					// forceAlbums. Other tabs store it through LocalTabHelper, which is also given
					// the path.
					int ltype = LocalTabHelper.activeTab(AlbumSelector.this);
					if (ltype == LocalTabHelper.TYPE_SERVICE || ltype == LocalTabHelper.TYPE_IMPORTED)
					{
						SDKHelper.setSessionBoolean(AlbumSelector.this, "forceAlbums", true);
						SDKHelper.setSessionString(AlbumSelector.this, "startingLocation", m_newFolder);
						SDKHelper.setSessionString(AlbumSelector.this, "startingLocationLabel", m_newFolderLabel);
					}
					else
					{
						LocalTabHelper.setLocalStartingLocation(AlbumSelector.this, m_newFolder, m_newFolderLabel, m_newFolderPath);
					}
					// Resets the active tab's select-album preference and "dreamscope" to 0 after
					// the new starting folder is saved.
					SharedPreferences.Editor editor = options.edit();
					int lt = LocalTabHelper.activeTab(AlbumSelector.this);
					editor.putInt(LocalTabHelper.selectAlbumVariable(AlbumSelector.this, lt), 0);
					editor.putInt("dreamscope", 0);
					SDKHelper.commit(editor);

                    Analytics.logEvent("location_success");
	            }
	            finish();
	        }
	    });
		if (action == ACTION_SET_STARTING_FOLDER)
		{
			if (SDKHelper.isTV(this))
				select.setText(com.bravazo.photos2.R.string.set_as_starting_folder);
		}
		// For import, the select button stays hidden until an album row is clicked (see
		// onItemClick).
		if (action == ACTION_PICK_FOR_IMPORT)
		{
			select.setVisibility(View.GONE);
		}

		if (button != null)
			select.setText(button);

		if (label != null)
		{
			TextView tv = (TextView)findViewById(R.id.selectLabel);
			tv.setText(label);
		}
		// The label set just above is hidden here as well, along with the header and path rows.
		findViewById(R.id.header).setVisibility(View.GONE);
		findViewById(R.id.pathLayout).setVisibility(View.GONE);

		findViewById(R.id.selectLabel).setVisibility(View.GONE);

		setTitle(com.bravazo.photos2.R.string.selectfolder_title);

		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(false);
		getListView().setSelector(R.drawable.toolbaritem);

        SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Starts at the root with the stack [null]. Clicking album A gives [null, A]. Back pops to
		// [null] and reloads the root, and a second Back empties the stack and finishes.
		mBackStack.push(null);
		populateList(false, null);
	}
    /**
     * Looks up android.R.id.list on every call; the AbsListView cast accepts either a list or a
     * grid layout.
     */
    public AbsListView getListView()
    {
        return (AbsListView)findViewById(android.R.id.list);
    }
    public ListAdapter getListAdapter()
    {
        return getListView().getAdapter();
    }
    public void setListAdapter(ListAdapter adapter)
    {
        getListView().setAdapter(adapter);
    }
	public void populateList(boolean includeZoom, SnapAlbum album)
	{
        // Any earlier dialog is dismissed first, so at most one loading dialog is tracked at a
        // time.
        stopProgress();
        m_progressDialog = MyProgressDialog.show(AlbumSelector.this, getResources().getString(R.string.app_name), 
    		getResources().getString(R.string.loading), true, false);

        new BrowseAlbumsAsyncTask(AlbumSelector.this, album).execute();
	}

	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
                Bravazo.log("", e);
			}
			// Clearing the reference turns repeated calls into no-ops until a new dialog is set.
			m_progressDialog = null;
		}
	}

	public void setProgress(MaterialDialog m_progressDialog)
	{
		this.m_progressDialog = m_progressDialog;
	}

	@Override
	public void onBackPressed()
	{
		// Pops the current level; the level below it is then peeked, not popped, so it remains as
		// the new current level.
		if (mBackStack.size() > 0)
		{
			mBackStack.pop();
		}
		if (mBackStack.size() > 0)
		{
			SnapAlbum album = mBackStack.peek();
			if (album != null)
				setTitle((String)album.get("title"));
			else
			{
				// Back at the root, import mode hides the select button again, because no album is
				// chosen there.
				if (m_actionType == ACTION_PICK_FOR_IMPORT)
				{
					Button select = (Button)findViewById(R.id.select);
					select.setVisibility(View.GONE);
				}
				setTitle(com.bravazo.photos2.R.string.selectfolder_title);
			}
			new BrowseAlbumsAsyncTask(this, album).execute();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object obj = ((BaseAdapter)getListView().getAdapter()).getItem(position);
		SnapAlbum album = null;
		if (obj instanceof SnapAlbum)
		{
			album = (SnapAlbum)obj;
			if (m_actionType == ACTION_PICK_FOR_IMPORT)
			{
				Button select = (Button)findViewById(R.id.select);
				select.setVisibility(View.VISIBLE);
			}
		}
		else //check if its a folder
		{
			// Any non-album row is treated as a SnapImage, and only items of type "folder" open.
			// The new SnapAlbum shares the image's m_data map, and the title is taken from
			// "description" when one is present.
			SnapImage image = (SnapImage)obj;
			if ("folder".equals(image.get("type")) == false)
				return;
			album = new SnapAlbum();
			album.m_data = image.m_data;
			if (image.get("description") != null)
				album.put("title", image.get("description"));
		}
		setTitle((String)album.get("title"));
        mBackStack.push(album);
        populateList(false, album);
        // Focus goes to the action bar so D-pad input does not stay on a row of the list being
        // replaced.
        View actionbar = findViewById(R.id.actionbar);
        actionbar.requestFocus();
    }
}
