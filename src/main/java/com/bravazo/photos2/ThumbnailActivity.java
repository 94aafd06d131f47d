/*
 * Shows one album's images, whether an ordinary album, a contact's photos or search results, as a
 * thumbnail grid, and runs the per-image and batch actions on it. onCreate reads the account and
 * album from the intent, shows a progress dialog and starts GetImagesAsyncTask. populate then
 * builds the grid using the column width from applyThumbnailSize, and stopProgress is what closes
 * the dialog. Rating and tag filters live in fields that survive rotation through
 * LastConfiguration, while sort choices are saved per album in shared preferences, and changes to
 * them reload the images through a new GetImagesAsyncTask. Multi-select state is a
 * position-to-flag map read by the menus and batch actions, and ratings come from a per-album file
 * that is read again in onResume.
 */
package com.bravazo.photos2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravazo.photos2.adapters.RatingListAdapter;
import com.bravazo.photos2.adapters.SharedImageAdapter;
import com.bravazo.photos2.adapters.ThumbnailListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.RatingFile;
import com.bravazo.photos2.tasks.GetImagesAsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner
{
	/**
	 * One choice in the sort dialog's spinner. The ArrayAdapter shows it through toString, mType
	 * is the number written to the album's ".sort" preference, and mDefaultAscending decides which
	 * direction radio button is checked when the entry is picked.
	 */
	class SortValue
	{
		int mType = 0;
		boolean mDefaultAscending = true;
		String mLabel;
		
		public SortValue(int type, String label, boolean defaultAscending)
		{
			mType = type;
			mLabel = label;
			mDefaultAscending = defaultAscending;
		}
		
		public String toString()
		{
			return mLabel;
		}
	};

	private SmugMug 			m_smugMug = null;
	private SmugAlbum			m_smugAlbum = null;
	private GridView			m_gridView = null;
	private MaterialDialog			m_progressDialog = null;
	/**
	 * Grid index of the image whose context menu was opened last; onCreateContextMenu sets it and
	 * every action in onContextItemSelected reads the image at this index.
	 */
	private int					m_position = -1;
	/**
	 * Map from image id to rating, filled by readRatings from the album's rating file. It stays
	 * null until a file has been read, and getRating turns both null and missing ids into 0.
	 */
	private HashMap<String, Integer> m_ratings = null;
	private SwipeRefreshLayout 	mSwipeLayout;
	/**
	 * Rating filter passed to the gallery and kept across rotation; only values above 0 count as
	 * an active filter in onRetainCustomNonConfigurationInstance.
	 */
	private int 				m_ratingFilter = 0;
	/**
	 * Comma-separated tag filter; the empty string means no tag filter is set.
	 */
	private String				m_tagFilter = "";
	/**
	 * Size of m_ratings when the gallery was opened from a thumbnail tap; onResume compares the
	 * current size with it to decide whether to reload.
	 */
	private int					m_oldRatingsSize = 0;
	/**
	 * Connection from the most recent scan call, closed in onPause and onDestroy.
	 */
	private MediaScannerConnection 	m_scanner = null;
	private boolean				m_multipleSelect = false;
	/**
	 * Grid position mapped to checked state during multi-select. A TreeMap is used so getSelection
	 * walks positions in ascending grid order, and a position with no entry reads as unchecked.
	 */
	private Map<Integer, Boolean> m_selectMap = new TreeMap<>();
	/**
	 * Handle returned by SDKHelper.startActionMode, handed back to SDKHelper.invalidateActionMode
	 * whenever the selection changes.
	 */
	private Object				m_actionMode = null;
	private boolean 			m_largeThumbnails = false;
	/**
	 * True when the next Select All press should check everything; onOptionsItemSelected flips it
	 * and onPrepareOptionsMenu picks the item title from it.
	 */
	private boolean				m_selectAll = true;
	
	public void onStart()
	{
		super.onStart();
	}
	
	public void onStop()
	{
		super.onStop();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		// Account and album arrive as serializable extras; m_smugAlbum is used below without a
		// null check, so the caller has to supply "album".
		Account account = (Account)intent.getSerializableExtra("account");
		m_smugAlbum = (SmugAlbum)intent.getSerializableExtra("album");
		m_smugMug = SmugMug.getInstance(this, account);

		// requestWindowFeature has to run before super.onCreate and setContentView add content to
		// the window, which is why the title bar is dropped before the superclass runs.
		if (!SDKHelper.isTablet() && !m_smugAlbum.isContact() && !m_smugAlbum.isSearch())
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		super.onCreate(savedInstanceState);
		
		String loading = getResources().getString(R.string.thumb_loading);
		String loadphotos = getResources().getString(R.string.loadphotos);
		// This dialog stays up until stopProgress runs, which also turns off the swipe refresh
		// spinner.
		m_progressDialog = MyProgressDialog.show(this, loading, loadphotos, true, false);

		// Contact albums take their title from "name" when present, search results get a fixed
		// label, and every other album uses its "Title" value.
		if (m_smugAlbum.isContact())
		{
			String userName = (String)m_smugAlbum.get("name");
			if (userName != null)
				setTitle(userName);
		}
		else if (m_smugAlbum.isSearch())
		{
			setTitle("Search");
		}
		else
			setTitle((String)m_smugAlbum.get("Title"));
		
		setContentView(R.layout.thumbnails);
		SDKHelper.homeUp(this);
		SDKHelper.enableOverflowMenu(this);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener()
		    {
		    	@Override
		    	public void onRefresh()
		    	{
		    		// Pull-to-refresh empties the image cache first, then refresh shows a progress
		    		// dialog and starts a full reload.
		    		m_smugMug.getImageCache().clear();
		    		refresh();
		    	}
		    });
		
		// Ratings are loaded before the image task starts, so the grid can show them as soon as it
		// is filled.
		readRatings();
		// Filters survive a rotation only through LastConfiguration.
		// onRetainCustomNonConfigurationInstance supplies it only while a filter is active;
		// otherwise both fields keep their defaults.
		LastConfiguration lastConfig = (LastConfiguration)getLastCustomNonConfigurationInstance();
		if (lastConfig != null)
		{
			m_ratingFilter = lastConfig.m_ratingFilter;
			m_tagFilter = lastConfig.m_tagFilter;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// One-time hint: it is shown while the preference is true and the flag is then written
		// back as false. Because the default is false, it appears only if the preference was set
		// to true somewhere else.
		if (prefs.getBoolean("showThumbnailHint", false))
		{
			Toast.makeText(this, R.string.tip_longpress, Constants.DURATION_ERROR).show();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("showThumbnailHint", false);
			SDKHelper.commit(editor);
		}
		
		// Starts the background load of the album's images; the grid is not built until populate
		// runs.
		new GetImagesAsyncTask(this, false, false).execute();
	}

	/**
	 * Picks a column count and a column width that fill the available width, applies them to
	 * m_gridView and returns the width so the adapter can size its cells. The base size ts, the
	 * cap max and the fallback smaller come from preferences, resolution and density. Each column
	 * is ts plus 3 pixels, and any leftover pixels are shared out evenly among the columns.
	 */
	private int applyThumbnailSize()
	{
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);
        
        // The width to divide into columns is the display width, except on Android TV, where the
        // grid's own measured width is used instead.
        int width = dis.widthPixels;
        if (SDKHelper.isAndroidTV(this))
        {
        	width = m_gridView.getWidth();
        }
        else if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV)
        {
	        if (dis.widthPixels > dis.heightPixels)
	        {
	        }
        }
        // These defaults (base 120, cap 160, fallback 110) stay in force when neither tiered
        // preference is on and large thumbnails are off.
        int ts = 120;
        int max = 160;
        int smaller = 110;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Either preference selects the resolution tiers. Each test accepts widthPixels or
		// heightPixels, so a 1080x2160 portrait phone falls in the 2100 tier.
		if (prefs.getBoolean("supportsExtraLargeThumbnails", false) || prefs.getBoolean("albumThumbnails", false))
        {
        	if (dis.widthPixels >= 2100 || dis.heightPixels >= 2100)
        	{
        		if (dis.densityDpi > 300)
        		{
        			if (SDKHelper.isTablet(this) || dis.widthPixels > dis.heightPixels)
        			{
        				ts = 330;
        				max = 380;
        				smaller = 240;
        			}
        			else
        			{
	        			// Portrait phones in the top tier get three columns from the width: for
	        			// widthPixels 1080, ts is 340 and max is 360.
	        			ts = dis.widthPixels / 3 - 20;
				        max = dis.widthPixels / 3;
				        smaller = 240;
        			}
        		}
        		else
        		{
        			ts = 250;
        			max = 330;
        			smaller = 220;
        		}
        	}
        	else if (dis.widthPixels >= 1760 || dis.heightPixels >= 1760)
        	{
        		if (dis.densityDpi > 300 && !SDKHelper.isAndroidTV(this))
        		{
					ts = 330;
        			max = 380;
        			smaller = 240;
        		}
        		else
        		{
					ts = 240;
        			max = 330;
        			smaller = 210;
        		}
        	}
        	else if (dis.widthPixels >= 1180 || dis.heightPixels >= 1180)
        	{
				ts = 210;
        		max = 260;
        		smaller = 180;
        	}
        	else
        	{
				ts = 120;
        		max = 158;
        		smaller = 100;
        	}
        }
		else
		{
			// m_largeThumbnails is only updated on this branch, so it keeps its previous value
			// while a tiered preference is on.
			m_largeThumbnails = prefs.getBoolean("largeThumbnails", false);
			if (m_largeThumbnails)
			{	
				ts = 160;
				max = 240;
				smaller = 140;
        
		        if (dis.widthPixels >= 1760 || dis.heightPixels >= 1760)
		        {
					ts = 210;
			        max = 240;
			        smaller = 180;
		        }
			}
        }
        
        
        // Column fitting example with width 1080 and ts 120: thumbnailWidth is 123, multiple is 8,
        // multipleGap is 24, extra = 1080 % 984 = 96, perImage is 12 and size is 132, which gives
        // eight columns of 132.
        int thumbnailWidth = ts + 3;
        int multiple = width / thumbnailWidth;
        int multipleGap = 3;
        // A single column keeps a gap of 3. When not even one thumbnail fits, the count is raised
        // to 1, so the divisions by multiple below have a nonzero divisor.
        if (multiple > 1)
        	multipleGap = multiple * 3;
        if (multiple < 1)
        	multiple = 1;
        int extra = width % (ts * multiple + multipleGap);
        // Adds columns while the leftover could still hold another whole thumbnail. What remains
        // is then spread out as perImage, so the cells grow instead of leaving an empty strip.
        while (extra >= thumbnailWidth)
        {
        	multiple++;
            extra = width % (ts * multiple + multipleGap);
        }
        int perImage = extra / multiple;
        int size = ts + perImage;
        
        boolean override = false;
        // On tablets, a thumbnail small enough to allow more than 7 columns in landscape or more
        // than 5 in portrait is enlarged to widthPixels/7 or widthPixels/5, and the fitting is
        // repeated. Example: 2560 wide in landscape with ts 250 gives 10 > 7, so ts becomes 365,
        // giving six columns, extra 352 and size 423. override then keeps the cap below from
        // shrinking it.
        if (SDKHelper.isTablet(this) && ts > 0)
        {
        	if (dis.widthPixels > dis.heightPixels)
        	{
        		if ((dis.widthPixels / ts) > 7)
        		{
       				ts = dis.widthPixels / 7;
        			thumbnailWidth = ts + 3;
        	        multiple = width / thumbnailWidth;
        	        multipleGap = 3;
        	        if (multiple > 1)
        	        	multipleGap = multiple * 3;
        	        if (multiple < 1)
        	        	multiple = 1;
        	        extra = width % (ts * multiple + multipleGap);
        	        while (extra >= thumbnailWidth)
        	        {
        	        	multiple++;
        	            extra = width % (ts * multiple + multipleGap);
        	        }
        	        perImage = extra / multiple;
        	        size = ts + perImage;
        	        override = true;
        		}
        	}
        	else
        	{
        		if ((dis.widthPixels / ts) > 5)
        		{
      				ts = dis.widthPixels / 5;
        			thumbnailWidth = ts + 3;
        	        multiple = width / thumbnailWidth;
        	        multipleGap = 3;
        	        if (multiple > 1)
        	        	multipleGap = multiple * 3;
        	        if (multiple < 1)
        	        	multiple = 1;
        	        extra = width % (ts * multiple + multipleGap);
        	        while (extra >= thumbnailWidth)
        	        {
        	        	multiple++;
        	            extra = width % (ts * multiple + multipleGap);
        	        }
        	        perImage = extra / multiple;
        	        size = ts + perImage;
        	        override = true;
        		}
        	}
        }
        
        // When the fitted size exceeds the cap, the layout is recomputed with smaller and kept
        // only if it gives narrower cells. Example with width 240: ts 120 gives one column of 237,
        // which is above 160; smaller 110 gives othumbnailWidth 113, two columns, oextra 14 and
        // osize 117, so two columns of 117 win.
        if (size > max && !override)
        {
        	int othumbnailWidth = smaller + 3;
            int omultiple = width / othumbnailWidth;
            int omultipleGap = 3;
            if (omultiple > 1)
            	omultipleGap = omultiple * 3;
            int oextra = width % (smaller * omultiple + omultipleGap);
            while (oextra >= othumbnailWidth)
            {
            	omultiple++;
                oextra = width % (smaller * omultiple + omultipleGap);
            }
            int operImage = oextra / omultiple;
            int osize = smaller + operImage;
            if (osize < size)
            {
            	multiple = omultiple;
            	size = osize;
            }
        }
        
        // The 3-pixel spacing matches the 3 pixels allowed per column above, and NO_STRETCH keeps
        // the computed column width exact.
        m_gridView.setHorizontalSpacing(3);
        m_gridView.setVerticalSpacing(3);
        m_gridView.setColumnWidth(size);
        m_gridView.setNumColumns(multiple);
        m_gridView.setStretchMode(GridView.NO_STRETCH);
        m_gridView.setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(m_gridView, getResources().getColor(R.color.accent));
        return size;
	}
	
	/**
	 * Builds the grid for a loaded image list. It sizes the columns, installs a
	 * ThumbnailListAdapter at that size, registers the context menu and tap handling, scrolls back
	 * to the saved position and shows the empty-album dialog when there are no images.
	 */
	public void populate(List<SmugImage> images)
	{
		m_gridView = (GridView)findViewById(R.id.grid);
		
		int size = applyThumbnailSize();
		m_gridView.setAdapter(new ThumbnailListAdapter(this, images, size));

		registerForContextMenu(m_gridView);
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// In multi-select, a tap toggles that cell's checkmark and refreshes the action
				// mode. Otherwise the tap opens the gallery at the tapped position with the
				// current rating and tag filters.
				if (isMultiselect())
				{
					setSelected(position, !isSelected(position));
					updateView(position);
					SDKHelper.invalidateActionMode(m_actionMode);
				}
				else
				{
					m_smugMug.cleanup();
					// Records the rating count at launch, so onResume can tell that ratings were
					// added or removed in the gallery and reload.
					if (m_ratings != null)
						m_oldRatingsSize = m_ratings.size();
					else
						m_oldRatingsSize = 0;
					Intent intent = new Intent();
					intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
					
					intent.putExtra("account", getSmugMug().getAccount());
					intent.putExtra("album", getSmugAlbum());
					intent.putExtra("selection", position);
					intent.putExtra("filter", getRatingFilter());
					intent.putExtra("tagFilter", getTagFilter());  
					// Request 202 comes back through onActivityResult, which can finish this
					// activity for a new account or reload on RESULT_REFRESH.
					startActivityForResult(intent, 202);
				}
			}
		});
		// "selection" is written by onPause as the first visible position, so coming back scrolls
		// near where the user left off; 0 leaves the grid at the top.
		int m_position = getIntent().getIntExtra("selection", 0);
		if (m_position > 0)
		{
			m_gridView.setSelection(m_position);
		}
		checkDialog();
	}
	
	/**
	 * Redraws only the checkmark of one cell. Grid children exist only for visible cells, so the
	 * position is offset by getFirstVisiblePosition, and a cell that is off screen returns early.
	 */
	private void updateView(int index)
	{
		GridView gridView = (GridView)findViewById(R.id.grid);
		
		View v = gridView.getChildAt(index - gridView.getFirstVisiblePosition());
		if (v == null)
		    return;
		// The cell's tag is an ImageView, and that ImageView's own tag is the ViewHolder that
		// holds the checkbox image.
		if (isSelected(index))
		{
			((ViewHolder)((ImageView)v.getTag()).getTag()).m_checkBox.setImageResource(R.drawable.btn_check_buttonless_on);
		}
		else
		{
			((ViewHolder)((ImageView)v.getTag()).getTag()).m_checkBox.setImageDrawable(null);
		}
	}
	
	/**
	 * When the grid exists but holds no images, offers OK, which finishes the activity, or
	 * refresh. The message depends on whether the album is a contact, a search result, the album
	 * whose id is "CONTACTS", or an ordinary album. Any error while building the dialog is logged
	 * and swallowed.
	 */
	public void checkDialog()
	{
		try
		{
			if (m_gridView != null && m_gridView.getCount() == 0)
			{
				if (m_smugAlbum.isContact())
				{
					AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
					ad.setTitle(R.string.photostitle);
					ad.setMessage("This contact does not have any public photos.");
					ad.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
					ad.setNegativeButton(R.string.menu_refresh,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								refresh();
							}
						});
					ad.show();
				}
				else if (m_smugAlbum.isSearch())
				{
					AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
					ad.setTitle(R.string.photostitle);
					ad.setMessage("The search returned no photos.");
					ad.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
					ad.setNegativeButton(R.string.menu_refresh,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								refresh();
							}
						});
					ad.show();
				}
				else
				{
					AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
					ad.setTitle(R.string.photostitle);
					if ("CONTACTS".equals(m_smugAlbum.get("id")))
					{
						ad.setMessage("You have no photos from contacts.  Add contacts in Picasa to see photos in this album.");
					}
					else
					{
						ad.setMessage(R.string.photosempty);
					}
					ad.setPositiveButton(R.string.dialog_ok, 
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{ 
								finish();
							}
						});
					ad.setNegativeButton(R.string.menu_refresh,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								refresh();
							}
						});
					ad.show();
				}
			}
		}
		catch (Throwable t)
		{
			SmugMug.log("", t);
		}
	}
	
	public GridView getGridView()
	{
		return m_gridView;
	}
	
	public SmugMug getSmugMug()
	{
		return m_smugMug;
	}
	
	public SmugAlbum getSmugAlbum()
	{
		return m_smugAlbum;
	}

	/**
	 * Dismisses the current progress dialog and the swipe spinner, then drops the reference so a
	 * second call does nothing. Failures while dismissing are printed and ignored.
	 */
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				mSwipeLayout.setRefreshing(false);
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}
	
	/**
	 * Replaces the tracked dialog without dismissing the previous one, so the caller is
	 * responsible for any dialog it replaces.
	 */
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}
	
	@Override
	protected void onPause()
	{
		// Closes any progress dialog before the activity leaves the foreground.
		stopProgress();
		
		GridView gridView = (GridView)findViewById(R.id.grid);
		if (gridView != null)
		{
			// The first visible cell is saved as "selection" in the intent, and populate reads it
			// back to restore the scroll position.
			int first = gridView.getFirstVisiblePosition();
			int selection = first;
			getIntent().putExtra("selection", selection);
			// Asks the adapter to cancel its work while the screen is paused.
			if (gridView.getAdapter() != null)
				((ThumbnailListAdapter)gridView.getAdapter()).cancel();
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
		// Restarting the "thumbnail" prefetch queue here pairs with the Prefetcher.enqueue call in
		// onResume.
		Prefetcher.restart(this, "thumbnail");
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// if the number of ratings changed since we left, refresh the list to update ratings
		readRatings();
		// Reloads quietly, without the progress dialog, only when a grid already exists and the
		// rating count differs from the one saved when the gallery opened. A rating that changes
		// without changing the count does not trigger a reload.
		if (m_ratings != null && m_ratings.size() != m_oldRatingsSize)
		{
			if (m_gridView != null && m_gridView.getAdapter() != null)
				new GetImagesAsyncTask(this, false, true).execute();
		}
		// Prefetching happens only on Wi-Fi and only for lists longer than 15 images, starting at
		// the first visible position.
		if (SDKHelper.isWIFI(this))
		{
			GridView gridView = (GridView)findViewById(R.id.grid);
			if (gridView != null && gridView.getAdapter() != null)
			{
				List<SmugImage> images = ((ThumbnailListAdapter)gridView.getAdapter()).getImages();
				if (images != null && images.size() > 15)
				{
        			int position = gridView.getFirstVisiblePosition();
					Prefetcher.enqueue(this, getSmugMug(), getSmugAlbum(), images, "thumbnail", position);
				}
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
		super.onDestroy();
	}
	
    /**
     * Keeps a LastConfiguration only when a rating filter above 0 or a non-empty tag filter is
     * set; onCreate reads it back after the rotation.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
    	final LastConfiguration configuration;
    	if (m_ratingFilter > 0 || m_tagFilter.length() > 0)
    	{
        	configuration = new LastConfiguration();
    		configuration.m_ratingFilter = m_ratingFilter;
    		configuration.m_tagFilter = m_tagFilter;
    		return configuration;
    	}
    	else
    	{
    		return super.onRetainCustomNonConfigurationInstance();
    	}
    }
	
	/**
	 * Builds the per-image menu, outside multi-select only. Items are hidden according to
	 * preferences, device type, album kind and the image's location data, and the long-pressed
	 * position is recorded for the action handler.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!isMultiselect())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.imagecontextmenu, menu);
	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			MenuItem wallpaper = menu.findItem(R.id.wallpaper);
			MenuItem delete = menu.findItem(R.id.delete);
			MenuItem move = menu.findItem(R.id.move);
			MenuItem edit = menu.findItem(R.id.editcaption);
			
			// The "readonly" preference hides every editing action, wallpaper included. Otherwise
			// wallpaper shows only where it is supported and not on Android TV.
			if (prefs.getBoolean("readonly", false))
			{
				wallpaper.setVisible(false);
				delete.setVisible(false);
				move.setVisible(false);
				edit.setVisible(false);
			}
			else
				wallpaper.setVisible(SDKHelper.supportsWallpaper() && !SDKHelper.isAndroidTV(this));

			if (SDKHelper.isTV(this))
			{
				MenuItem save = menu.findItem(R.id.save);
				MenuItem send = menu.findItem(R.id.send);
				MenuItem shareUrl = menu.findItem(R.id.sendurl);
				save.setVisible(false);
				send.setVisible(false);
				shareUrl.setVisible(false);
			}
			AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo)menuInfo);
			// The position is stored because onContextItemSelected receives only the MenuItem and
			// has to read the image from the adapter again.
			m_position = info.position;
			MenuItem viewstream = menu.findItem(R.id.viewstream);
			MenuItem showMap = menu.findItem(R.id.showmap);
			
			// Other-user albums hide the editing items. Contact and search albums hide editing and
			// viewstream, and any other album hides viewstream.
			if (SmugAlbumOperations.isOtherAlbum(m_smugAlbum))
			{
				delete.setVisible(false);
				move.setVisible(false);
				edit.setVisible(false);
			}
			else if (m_smugAlbum.isContact() || m_smugAlbum.isSearch())
			{
				delete.setVisible(false);
				move.setVisible(false);
				viewstream.setVisible(false);
				edit.setVisible(false);
			}
			else
			{
				viewstream.setVisible(false);
			}
			if (SDKHelper.isPicasaDead())
			{
				MenuItem comments = menu.findItem(R.id.comments);
				comments.setVisible(false);
				viewstream.setVisible(false);
				MenuItem shareUrl = menu.findItem(R.id.sendurl);
				shareUrl.setVisible(false);
			}
			GridView gridView = (GridView)findViewById(R.id.grid);
			SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
			// Show on map appears only when maps are available and the image has a "gps" value.
			if (SDKHelper.isMapsAvailable())
			{
				Object geo = image.get("gps");
				if (geo != null)
					showMap.setVisible(true);
				else
					showMap.setVisible(false);
			}
			else
				showMap.setVisible(false);
		}
	}
	
	/**
	 * Each case reads the image at the position saved by onCreateContextMenu. Actions that return
	 * a progress dialog store it in m_progressDialog so stopProgress can dismiss it later.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.save: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.saveImage(this, m_smugMug, m_smugAlbum, image);
			}
			return true;
		case R.id.delete: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				ImageContextMenu.delete(this, m_smugMug, m_smugAlbum, (String)image.get("id"));
			}
			return true;
		case R.id.move: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				List<SmugImage> images = new ArrayList<SmugImage>(1);
				images.add(image);
				ImageContextMenu.move(this, m_smugMug, m_smugAlbum, images);
			}
			return true;
		case R.id.details: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.showImageInfo(this, m_smugMug, m_smugAlbum, image);
			}
			return true;
		case R.id.comments: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.showImageComments(this, m_smugMug, m_smugAlbum, image);
			}
			return true;
		case R.id.viewstream: 
			{
				Intent intent = new Intent();
				intent.setClass(this, SelectAlbumActivity.class);
				SmugAlbum album = new SmugAlbum();
				album.put("contact", true);
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				album.put("name", image.get("username"));
				
				String url = (String)image.get("User");
				// The user id is the text between "/user/" and "/albumid/", and the +6 skips past
				// "/user/". For ".../user/abc/albumid/..." the id is "abc". If either marker is
				// missing, nothing is started but the item is still consumed.
				int index1 = url.indexOf("/user/");
				int index2 = url.indexOf("/albumid/", index1);
				if (index1 != -1 && index2 != -1)
				{
					album.put("id", url.substring(index1 + 6, index2));
					intent.putExtra("contactAlbum", album);
					startActivity(intent);
				}
			}
			return true;
		case R.id.send: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.sendImage(this, m_smugMug, m_smugAlbum, image);
			}
			return true;
		case R.id.sendurl: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				m_progressDialog = ImageContextMenu.sendImageURL(this, m_smugMug, m_smugAlbum, image);
			}
			return true;
		case R.id.editcaption: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				Intent intent = new Intent();
				intent.setClass(this, EditActivity.class);
				intent.putExtra("account", m_smugMug.getAccount());
				intent.putExtra("album", m_smugAlbum);
				intent.putExtra("image", image);
				// Request 204: a RESULT_OK from the editor leads to a full refresh in
				// onActivityResult.
				startActivityForResult(intent, 204);
			}
			return true;
		case R.id.wallpaper: 
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				m_progressDialog = WallpaperManager.setWallpaper(this, m_smugMug, m_smugAlbum, image);
			}
			return true;
		case R.id.showmap:
			{
				GridView gridView = (GridView)findViewById(R.id.grid);
				SmugImage image = (SmugImage)gridView.getAdapter().getItem(m_position);
				SmugImage[] ia = new SmugImage[]{ image };
				Intent intent = new Intent(this, GoogleMapActivity.class);
				intent.putExtra("image", ia);
				intent.putExtra("album", m_smugAlbum);
				intent.putExtra("account", m_smugMug.getAccount());
				startActivity(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
    /**
     * The cast menu is used only on Honeycomb or later, when Constants.AMAZON_DEVICE is false,
     * Google Play services report SUCCESS and the device is not a TV. In every other case, and
     * after any error, the menu without cast is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater findViewById = getMenuInflater();
        try
        {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !SDKHelper.isTV(this))
    		{
    			findViewById.inflate(R.menu.thumbnailsmenu, menu);
    			createCastButton(menu);
    		}
    		else
    		{
    			findViewById.inflate(R.menu.thumbnailsmenu_noncast, menu);
    		}
        }
        catch (Throwable t)
        {
        	SmugMug.log("error creating cast containing menu", t);
    		findViewById.inflate(R.menu.thumbnailsmenu_noncast, menu);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// visible and enabled are not reset for each item. Items before selectAll or moveMultiple
    	// use the normal-mode values, and each item after one of them inherits that item's values,
    	// so the order of items in the menu resource decides what shows in multi-select.
    	boolean visible = !isMultiselect();
    	boolean enabled = true;
    	int size = menu.size();
    	for (int i = 0; i < size; i++)
    	{
    		MenuItem item = menu.getItem(i);
    		
    		if (item.getItemId() == R.id.selectAll)
    		{
    			visible = isMultiselect();
    			if (m_selectAll)
    				item.setTitle(R.string.select_all);
    			else
    				item.setTitle(R.string.deselect_all);
    			enabled = true;
    		}
    		else if (item.getItemId() == R.id.moveMultiple)
    		{
    			visible = isMultiselect();
    			// Move Multiple stays disabled while nothing is checked.
    			if (getSelection().size() > 0)
    				enabled = true;
    			else
    				enabled = false;
    		}
    		
    		item.setVisible(visible);
    		// The cancel item is never disabled here, so multi-select can always be left.
    		if (item.getItemId() != R.id.cancel)
    			item.setEnabled(enabled);
    	}

    	// Multi-select is not offered for other-user, contact or search albums, the same albums
    	// whose context menus hide move and delete.
    	if (SmugAlbumOperations.isOtherAlbum(m_smugAlbum) || m_smugAlbum.isContact() || m_smugAlbum.isSearch())
    	{
    		MenuItem selectMultiple = menu.findItem(R.id.selectMultiple);
    		selectMultiple.setVisible(false);
    	}

    	MenuItem item = menu.findItem(R.id.sendLogs);
    	item.setVisible(Constants.DEBUG_EMAIL);
    	
		if (SDKHelper.isTV(this))
		{
			menu.findItem(R.id.selectMultiple).setVisible(false);
			menu.findItem(R.id.filter).setVisible(false);
		}
    	
		prepareCastButton(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Menu items are consumed but ignored until populate has created the grid.
    	if (m_gridView == null)
    		return true;
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            return true;
        case R.id.cancel:
        	disableMultiselect();
        	return true;
        case R.id.refresh:
        	refresh();
            return true;
        case R.id.filter:
        	showRatingFilter();
            return true;
        case R.id.settings:
        	{
	        	Intent i = new Intent(this, SettingsActivity.class);
	        	i.putExtra("account", m_smugMug.getAccount());
	        	startActivityForResult(i, 202);
	        	return true;
        	}
        case R.id.slideshow:
        	{
				Intent intent = new Intent();
				intent.setClass(this, GalleryActivity.class);
				
				intent.putExtra("account", getSmugMug().getAccount());
				intent.putExtra("album", getSmugAlbum());
				intent.putExtra("slideshow", true);
				intent.putExtra("filter", getRatingFilter());
				intent.putExtra("tagFilter", getTagFilter());  
	            startActivityForResult(intent, 202);
	            return true;
        	}
        case R.id.tagfilter:
        	showTagFilter(this, (SharedImageAdapter)m_gridView.getAdapter());
        	return true;
        // m_selectAll true means this press checks everything; it then flips so that the next
        // press clears everything.
        case R.id.selectAll:
        	if (m_selectAll)
        	{
        		m_selectAll = false;
        		selectAll(true);
        	}
        	else
        	{
        		m_selectAll = true;
        		selectAll(false);
        	}
        	return true;
        case R.id.moveMultiple:
        	// Batch actions read the current selection first, and disableMultiselect clears it
        	// afterwards, so the order of these two calls matters.
        	moveMultiple();
        	disableMultiselect();
        	return true;
        case R.id.deleteMultiple:
        	deleteMultiple();
        	disableMultiselect();
        	return true;
        case R.id.shareMultiple:
        	shareMultiple();
        	disableMultiselect();
        	return true;
        case R.id.sendLogs:
        	// Sends the collected log and then starts a fresh log buffer.
        	Constants.sendEmail(this, SmugMug.m_logBuilder.toString());
        	SmugMug.m_logBuilder = new StringBuilder();
        	return true;
        case R.id.selectMultiple:
        	enableMultiselect();
			m_actionMode = SDKHelper.startActionMode(this);
        	return true;
        case R.id.sort:
        	showSort();
        	return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    public int getRating(String id)
    {
    	if (m_ratings != null)
    	{
    		Integer rating = m_ratings.get(id);
    		if (rating != null)
    			return rating;
    	}
    	return 0;
    }
    
    /**
     * Reads "ALBUM_R_" plus the album id. A missing file is silent and leaves m_ratings as it was
     * (null at first); other errors are logged.
     */
    public void readRatings()
    {
		try
		{
			FileInputStream stream = SDKHelper.openFileInput(this, "ALBUM_R_" + m_smugAlbum.get("id"));
			m_ratings = RatingFile.read(stream);
		}
		catch (FileNotFoundException e)
		{
			// ignore
		}
		catch (Throwable t)
		{
			SmugMug.log("Error opening rating file 'ALBUM_R_" + m_smugAlbum.get("id") + "'", t);
		}
    }
    
    public void showRatingFilter()
	{
		// Uses the activity's managed dialogs: onCreateDialog builds the filter dialog the first
		// time this id is shown, and the activity reuses it after that.
		showDialog(R.id.filter);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case R.id.filter:

			dialog = new MaterialDialog.Builder(this)
				.title(R.string.menu_filter)
					.customView(R.layout.ratingfilter, false)
					.build();
			((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
			final Dialog filterDialog = dialog;
			((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
				{
					// Row 0 clears the filter with 0. Other rows map to 5 - position, so row 1
					// gives 4 and row 4 gives 1.
					if (position == 0)
					{
						filterRating(0);
					}
					else
					{
						filterRating(5 - position);
					}
					filterDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Static so that any ITagFilterActivity can use it. It counts each keyword across the
	 * adapter's images, lists them as "tag (count)", and hands the checked tags, appended to the
	 * current filter, to setTagFilter. When no image has keywords, an OK dialog is shown instead.
	 */
	public static void showTagFilter(final ITagFilterActivity context, SharedImageAdapter adapter)
	{
		if (adapter != null)
		{
			int count = adapter.getCount();
			final Map<String, Integer> tagCount = new HashMap<String, Integer>();
	
			for (int i = 0; i < count; i++)
			{
				SmugImage image = (SmugImage)adapter.getItem(i);
				String tags = (String)image.get("Keywords");
				if (tags != null)
				{
					// Keywords are split on commas, then trimmed and lower-cased, so "Beach, sun"
					// on one image and "beach" on another give beach (2) and sun (1).
					StringTokenizer st = new StringTokenizer(tags, ",");
					while (st.hasMoreTokens())
					{
						String tag = st.nextToken();
						if (tag != null)
						{
							tag = tag.trim().toLowerCase();
						}
						Integer c = tagCount.get(tag);
						if (c == null)
							tagCount.put(tag, Integer.valueOf(1));
						else
							tagCount.put(tag,  Integer.valueOf(c.intValue() + 1));
					}
				}
			}
			if (tagCount.size() == 0)
			{
				Constants.showOKDialog((Context)context, R.string.menu_tagfilter, R.string.error_notags);
			}
			else
			{
				List<String> items = new ArrayList<String>();
				for (String tag : tagCount.keySet())
				{
					items.add(tag + " (" + String.valueOf(tagCount.get(tag)) + ")");
				}
				
				// Labels are sorted ignoring case; because each label starts with its tag, the
				// list is ordered by tag name.
				Collections.sort(items, new Comparator<String>()
				{
					@Override
					public int compare(String first, String second)
					{
						return (first.compareToIgnoreCase(second));
					}
				});
				
				// Sized from tagCount, which matches items.size() because exactly one label is
				// built per tag.
				final CharSequence[] tags = new CharSequence[tagCount.size()];
				for (int i = 0; i < items.size(); i++)
				{
					tags[i] = items.get(i);
				}
				// Mirrors the dialog's checkboxes. alwaysCallMultiChoiceCallback makes the
				// callback run on every change, and the callback rebuilds this array from the
				// checked indexes.
				final boolean[] selections = new boolean[tags.length];
						
				MaterialDialog dialog = new MaterialDialog.Builder((Context)context)
					.title(R.string.menu_tagfilter)
					.items(tags)
					.itemsCallbackMultiChoice(
						null, 
						new MaterialDialog.ListCallbackMultiChoice()
						{
							@Override
							public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
							{
								Arrays.fill(selections, false);
								for (int index : which)
								{
									selections[index] = true;
								}
								return true;
							}
						})
					.alwaysCallMultiChoiceCallback()
					.callback(new MaterialDialog.ButtonCallback()
					{
		                /**
		                  * Invoked when the positive button is pressed; applies the selected tags as the filter.
		                  */
		                @Override
		                public void onPositive(MaterialDialog dialog)
		                {
							String st = "";
							for (int i = 0; i < selections.length; i++)
							{
								if (selections[i] == true)
								{
									if (st.length() > 0)
									{
										st += ",";
									}
									String t = tags[i].toString(); 
									// Each label has the form "tag (count)", so the text before the
									// last " (" is the tag.
									st += t.substring(0, t.lastIndexOf(" ("));
								}
							}
							// New picks are appended to the existing filter: with the filter "dog"
							// and picks beach and sun, the result is "dog,beach,sun".
							if (context.getTagFilter() != null && !context.getTagFilter().trim().equals(""))
							{
								st = context.getTagFilter() + "," + st;
							}
							context.setTagFilter(st);
							dialog.dismiss();
		                }
		
		                /**
		                  * Invoked when the negative button is pressed; clears the tag filter.
		                  */
		                @Override
		                public void onNegative(MaterialDialog dialog)
		                {
		                	context.setTagFilter("");
		                	dialog.dismiss();
		                }
		            })
					.positiveText(R.string.dialog_ok)
					.negativeText(R.string.menu_clearfilter)
					.build();
				
					// D-pad right and left both move focus between the positive and negative
					// buttons and consume the key; other keys pass through.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface d, int keyCode, KeyEvent event)
						{
							if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN)
							{
								if (dialog.getActionButton(DialogAction.NEGATIVE).hasFocus())
									dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
								else
									dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
								return true;
							}
							else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN)
							{
								if (dialog.getActionButton(DialogAction.POSITIVE).hasFocus())
									dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
								else
									dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
								return true;
							}
							return false;
						}
					});

					dialog.show();
			}
		}
	}
	
	/**
	 * Stores the filter and reloads quietly; showTagFilter calls this through the
	 * ITagFilterActivity interface.
	 */
	public void setTagFilter(String filter)
	{
		m_tagFilter = filter;
		new GetImagesAsyncTask(this, false, true).execute();
	}
	
	public String getTagFilter()
	{
		return m_tagFilter;
	}
	
	/**
	 * Stores the rating filter, where 0 means none, and reloads without a progress dialog.
	 */
	public void filterRating(int rating)
	{
		m_ratingFilter = rating;
		new GetImagesAsyncTask(this, false, true).execute();
	}
	
	public int getRatingFilter()
	{
		return m_ratingFilter;
	}
	
	public int resetRatingFilter()
	{
		// Clears the filter and returns the new value, which is always 0.
		return m_ratingFilter = 0;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 202)
		{
			SelectAlbumActivity.checkLogging(this);
			// A new account chosen in the gallery or settings is passed up to this activity's
			// caller, and this screen closes.
			if (resultCode == Constants.RESULT_NEWACCOUNT)
			{
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
			else if (resultCode == Constants.RESULT_REFRESH)
			{
				new GetImagesAsyncTask(this, false, true).execute();
			}
		}
		else if (requestCode == 201)
		{
			if (resultCode == RESULT_OK)
				refresh();
		}
		else if (requestCode == 204)
		{
			if (resultCode == RESULT_OK)
			{
				refresh();
				// A successful edit refreshes and returns early, so super.onActivityResult is
				// skipped only in this case.
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Unlike the filter and sort reloads, this path shows a progress dialog first and starts the
	 * task with the other flag combination, (true, false).
	 */
	public void refresh()
	{
		String refresh1 = getResources().getString(R.string.menu_refresh);
		String refresh2 = getResources().getString(R.string.message_refreshing);
		m_progressDialog = MyProgressDialog.show(this, refresh1, refresh2, true, false);
		new GetImagesAsyncTask(this, true, false).execute();
	}
	
    /**
     * Shows an upgrade prompt whose button opens the app's store page through a market URI and
     * then cancels the dialog.
     */
    public void fullVersionNag(String message)
    {
		final AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
		ad.setTitle("Full Version");
		ad.setMessage(message);
		ad.setPositiveButton("Upgrade Now", 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{ 
						String url= "market://details?id=com.bravazo.photos2";
				        Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(url));
				        startActivity(intent);
				  
				        dialog.cancel(); 
				    }
				});
		ad.show();
    }
	
	@Override
	public boolean onSearchRequested()
	{
		 // Opens search for the same account; returning true consumes the search key.
		 Intent i = new Intent(this, SearchActivity.class);
		 i.putExtra("account", m_smugMug.getAccount());
		 startActivity(i);
		 return true;
	}
	
	@Override
	public void scan(final String filename)
	{
		// Each scan uses its own connection; onPause and onDestroy close the most recent one.
		final MediaScannerConnection[] connection = new MediaScannerConnection[1];
		connection[0] = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() 
    	{
    		public void onMediaScannerConnected() 
    		{
    			try
    			{
    				// Scan errors are logged instead of being thrown out of the callback.
    				connection[0].scanFile(filename, "image/jpeg");
    			}
    			catch (Throwable t)
    			{
    				SmugMug.log("", t);
    			}
    		}
    		public void onScanCompleted(String path, Uri uri) 
    		{
    			// Only this scan's own connection is released; a newer one stays open.
    			connection[0].disconnect();
    			if (m_scanner == connection[0])
    				m_scanner = null;
    		}
    	});
		m_scanner = connection[0];
		m_scanner.connect();
	}
	
	public boolean isSelectAll()
	{
		return m_selectAll;
	}
	
	/**
	 * Marks every adapter position with the given state, redraws the visible checkmarks through
	 * notifyDataSetChanged and invalidates the action mode so its menu is rebuilt.
	 */
	public void selectAll(boolean select)
	{
		GridView gridView = (GridView)findViewById(R.id.grid);
		SharedImageAdapter adapter = (SharedImageAdapter)gridView.getAdapter();
		int count = adapter.getCount();
		
		for (int i = 0; i < count; i++)
		{
			m_selectMap.put(i, select);
		}
		((SharedImageAdapter)gridView.getAdapter()).notifyDataSetChanged();
		SDKHelper.invalidateActionMode(m_actionMode);
	}
	
	public boolean isMultiselect()
	{
		return m_multipleSelect;
	}
	
	/**
	 * A position with no map entry counts as unchecked.
	 */
	public boolean isSelected(int index)
	{
		Boolean b = m_selectMap.get(index);
		if (b == null)
			return false;
		else
			return b.booleanValue();
	}
	
	public void setSelected(int index, boolean selected)
	{
		// Positions are not range-checked. Entries set to false stay in the map, but getSelection
		// skips them.
		m_selectMap.put(index, selected);
	}
	
	public void enableMultiselect()
	{
		// Any earlier selection is dropped before multi-select starts, then the grid is redrawn to
		// show the checkboxes.
		m_selectMap.clear();
		m_multipleSelect = true;
		GridView gridView = (GridView)findViewById(R.id.grid);
		((SharedImageAdapter)gridView.getAdapter()).notifyDataSetChanged();
		Toast.makeText(this, R.string.tip_tapselect, Constants.DURATION_ERROR).show();
	}
	
	public void disableMultiselect()
	{
		m_selectMap.clear();
		m_multipleSelect = false;
		GridView gridView = (GridView)findViewById(R.id.grid);
		((SharedImageAdapter)gridView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Walks the TreeMap keys in ascending order, so images come back in grid order. The positions
	 * are valid only while the adapter's list is unchanged.
	 */
	public List<SmugImage> getSelection()
	{
		GridView gridView = (GridView)findViewById(R.id.grid);
		SharedImageAdapter adapter = (SharedImageAdapter)gridView.getAdapter();
		List<SmugImage> list = new ArrayList<SmugImage>();
		for (int selection : m_selectMap.keySet())
		{
			if (isSelected(selection))
			{
				list.add((SmugImage)adapter.getItem(selection));
			}
		}
		return list;
	}
	
	public void moveMultiple()
	{
		List<SmugImage> images = getSelection();
		ImageContextMenu.move(this, m_smugMug, m_smugAlbum, images);
	}
	
	public void deleteMultiple()
	{
		List<SmugImage> images = getSelection();
		ImageContextMenu.deleteMultiple(this, m_smugMug, m_smugAlbum, images);
	}
	
	public void shareMultiple()
	{
		List<SmugImage> images = getSelection();
		m_progressDialog = ImageContextMenu.sendImages(this, m_smugMug, m_smugAlbum, images);
	}
	
	/**
	 * Returns true at the first image that has a "longitude" value; a null or empty list gives
	 * false. Note that this looks at "longitude", while the context menu checks "gps".
	 */
	public static boolean hasGeo(List<SmugImage> images)
	{
		if (images != null)
		{
			for (SmugImage image : images)
			{
				Double longitude = (Double)image.get("longitude");
				if (longitude != null)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void castStarted()
	{
		castLogo();
	}
	
	/**
	 * Shows the per-album sort dialog. OK saves the chosen type and direction and reloads, Reset
	 * saves type 0 ascending and reloads, and the spinner's listener keeps the direction radio
	 * buttons in step with the chosen entry.
	 */
	public void showSort()
	{
		if (m_smugAlbum != null)
		{
			final String albumId = (String)m_smugAlbum.get("id");
			
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title("Custom Sort")
						.customView(R.layout.sort, true)
						.positiveText(R.string.dialog_ok)
						.neutralText("Reset")
						.negativeText(R.string.dialog_cancel)
						.callback(new MaterialDialog.ButtonCallback()
						{
			                /**
			                  * Invoked when the positive button is pressed; stores the chosen sort for this album.
			                  */
			                @Override
			                public void onPositive(MaterialDialog dialog)
			                {
			                	View view = dialog.getCustomView();
			                	Spinner spinner = (Spinner)view.findViewById(R.id.sort_types);
			                	SortValue value = (SortValue)spinner.getSelectedItem();
			                	RadioButton ascending = (RadioButton) view.findViewById(R.id.ascending);
			            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			            		SharedPreferences.Editor editor = prefs.edit();
			            		// Saved per album under "<id>.sort" and "<id>.sort.reverse";
			            		// descending is stored as reverse true.
			            		editor.putInt(albumId + ".sort", value.mType);
			            		editor.putBoolean(albumId + ".sort.reverse", !ascending.isChecked());
			            		editor.apply();
			            		dialog.dismiss();
			            		GridView gridView = (GridView)findViewById(R.id.grid);
			            		
			            		SharedImageAdapter adapter = (SharedImageAdapter)gridView.getAdapter();
			            		int count = adapter.getCount();
			            		// Reloads only when the album has images, after clearing the
			            		// cached image list. If the first image has no "date_taken", a
			            		// full refresh with a progress dialog is used; otherwise the
			            		// reload is quiet.
			            		if (count > 0)
			            		{
			            			m_smugMug.clearImageListCache();
			            			SmugImage image = (SmugImage) adapter.getImages().get(0);
			            			if (image.get("date_taken") == null)
			            			{
			            				refresh();
			            			}
			            			else
			            			{
				            			new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
			            			}
			            		}
			            		
			                }
			
			                /**
			                  * Invoked when the neutral button is pressed; resets this album to the default sort.
			                  */
			                @Override
			                public void onNeutral(MaterialDialog dialog)
			                {
			                	m_smugMug.clearImageListCache();
			            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			            		SharedPreferences.Editor editor = prefs.edit();
			            		// Reset writes type 0 and not reversed, the same values the dialog
			            		// uses as defaults when it reads the preferences.
			            		editor.putInt(albumId + ".sort", 0);
			            		editor.putBoolean(albumId + ".sort.reverse", false);
			            		editor.apply();
			            		dialog.dismiss();
			                	new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
			                }
			            })
						.build();
			
				
				final View dialogView = dialog.getCustomView();
				final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radio_layout);
				final Spinner spinner = (Spinner)dialogView.findViewById(R.id.sort_types);
				final List<SortValue> sortValues = new ArrayList<SortValue>();
				
				// The types stored are 0 to 4. The two date sorts default to descending, and the
				// others default to ascending.
				sortValues.add(new SortValue(0, "Default Sort", true));
				sortValues.add(new SortValue(1, "Date Taken", false));
				sortValues.add(new SortValue(2, "Date Uploaded", false));
				sortValues.add(new SortValue(3, "Filename", true));
				sortValues.add(new SortValue(4, "Title", true));
				
				
				ArrayAdapter<SortValue> adapter = new ArrayAdapter<SortValue>(this, R.layout.textview, sortValues); 
				spinner.setAdapter(adapter);
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				int selectedType = prefs.getInt(albumId + ".sort", 0);
				boolean reverse = prefs.getBoolean(albumId + ".sort.reverse", false);
				int selection = 0;
				SortValue sValue = null;
				// Finds the spinner index of the saved type; for a saved 3 the index is 3. If
				// nothing matches, selection ends equal to the list size and the spinner keeps its
				// first entry.
				for (SortValue value : sortValues)
				{
					if (value.mType == selectedType)
					{
				    	sValue = value;
						break;
					}
					selection++;
				}

				if (selection < sortValues.size())
					spinner.setSelection(selection);
				
				final RadioButton ascending = (RadioButton) dialogView.findViewById(R.id.ascending);
				final RadioButton descending = (RadioButton) dialogView.findViewById(R.id.descending);
				
				// The saved direction is written into the matching SortValue, so when the spinner
				// reports that entry, the listener checks the saved direction instead of the
				// entry's default. These SortValues are created for each dialog, so the change
				// does not carry over to the next one.
				if (reverse)
				{
					descending.setChecked(true);
					if (sValue != null)
						sValue.mDefaultAscending = false;
				}
				else
				{
					ascending.setChecked(true);
					if (sValue != null)
						sValue.mDefaultAscending = true;
				}
				
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Default Sort at position 0 hides the direction choice. Any other entry
						// shows it and checks that entry's default direction, or the saved
						// direction for the saved entry.
						if (position == 0)
						{
							radioGroup.setVisibility(View.GONE);
						}
						else
						{
							radioGroup.setVisibility(View.VISIBLE);
							SortValue value = sortValues.get(position);
							if (value.mDefaultAscending)
							{
								ascending.setChecked(true);
							}
							else
							{
								descending.setChecked(true);
							}
						}
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						radioGroup.setVisibility(View.GONE);
					}
				});
				
				
				dialog.show();
		}
	}
	
	/**
	 * Holder for the rating and tag filters that is handed across a configuration change and read
	 * back in onCreate.
	 */
	public class LastConfiguration
	{
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
	}
}
