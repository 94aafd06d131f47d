/*
 * Lets the user pick an album to upload into and, below API level 29, a DCIM folder to upload
 * from, then stores both in default shared preferences under "autouploadalbum" and
 * "uploadLocation" and starts SyncService. onCreate fills one spinner with writable albums from
 * Bravazo and another with Location entries built from storage probes in getLocationValues, plus a
 * trailing "Custom" entry backed by an edit box. onActivityResult reloads the album spinner after
 * CreateAlbumActivity reports a new album. The static calculateDefault picks an initial
 * "uploadLocation" when none is stored, using getLocationValues and the recursive jpg counter
 * count.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class UploadLocationActivity extends SnapCompatLockActivity implements IProgress
{
	/**
	 * Byte divisor used by Location.getFree; 1024 * 1024 * 1024 is 1073741824, which still fits in
	 * an int before widening to long.
	 */
	public static final long	GB	= 1024 * 1024 * 1024;
	public static final long	MB	= 1024 * 1024;

	/**
	 * Stored "uploadLocation" read in onCreate; below API 29 a trailing "/" is added so it can
	 * equal the "/DCIM/"-terminated probe paths when choosing the initial spinner entry.
	 */
	private String				m_startingLocation		= null;
	/**
	 * Dialog handed over through setProgress; stopProgress dismisses and clears it.
	 */
	private MaterialDialog		m_progressDialog		= null;
	/**
	 * Account from the launching intent, kept so onActivityResult can query the same service
	 * again.
	 */
	private Account				m_account				= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadlocation);
		setTitle(R.string.uploadLocation);
		SDKHelper.homeUp(this);

		View closeButton = findViewById(R.id.cancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		EditText editText = (EditText)findViewById(R.id.custom);
		// The custom path box stays hidden until the spinner listener sees the custom entry
		// selected.
		editText.setVisibility(View.GONE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UploadLocationActivity.this);
	    final String currentUser = prefs.getString("currentUser", null);
		Intent upIntent = getIntent();
		final Account account = (Account)upIntent.getSerializableExtra("account");
		m_account = account;
		int myValueIndex = -1;
		
		try
		{
			Bravazo service = Bravazo.getInstance(this, account);
			
			// Albums are filtered and then reduced to writable ones, so only albums that can
			// receive uploads reach the spinner.
			SnapAlbum[] allalbums = Bravazo.filterAlbums(service.getAlbums(this, 0, false, true, false, true, LocalTabHelper.TYPE_SERVICE));
			allalbums = Bravazo.filterAlbums(allalbums);
			
			List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
			for (SnapAlbum album : allalbums)
			{
				if (SnapAlbumOperations.isWritableAlbum(album))
				{
					albumList.add(album);
				}
			}

			allalbums = new SnapAlbum[albumList.size()];
			albumList.toArray(allalbums);
			
			Spinner galleries = (Spinner)findViewById(R.id.galleries);
			galleries.setAdapter(new AlbumListAdapter(this, service, allalbums, false, true));
			galleries.setPrompt(getResources().getString(R.string.sets));
			String autoUploadAlbumId = prefs.getString("autouploadalbum", null);
			// A stored album id picks its spinner position; with none stored, the first album's id
			// is written at once, so the preference is set even if the user then cancels.
			if (autoUploadAlbumId != null)
			{
				for (int i = 0; i < allalbums.length; i++)
				{
					if (autoUploadAlbumId.equals(allalbums[i].get("id")))
					{
						myValueIndex = i;
						break;
					}
				}
			}
			else
			{
				if (allalbums.length > 0)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("autouploadalbum", String.valueOf(allalbums[0].get("id")));
					SDKHelper.commit(editor);
				}
			}

			// An unmatched or missing id falls back to position 0, but only if the adapter has
			// rows; false skips the selection animation.
			if (myValueIndex != -1)
			{
				galleries.setSelection(myValueIndex, false);
			}
			else
			{
				if (galleries.getAdapter().getCount() > 0)
				{
					galleries.setSelection(0,  false);
				}
			}
		}
		catch (UserException e)
		{
			// On failure the album spinner may have no adapter, so the save handler later finds no
			// selected album and shows its error dialog.
			Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
		}
		
		final List<Location> values = new ArrayList<Location>();
		m_startingLocation = prefs.getString("uploadLocation", null);
		
		// From API 29 on no location entries are built; only the custom entry exists and the
		// location spinner is hidden further down.
		if (SDKHelper.VERSION < 29)
		{
			if (SDKHelper.VERSION >= 19)
			{
				if (m_startingLocation != null && !m_startingLocation.endsWith("/"))
					m_startingLocation += "/";
				File[] dirs = SDKHelper.getExternalFilesDirs(this);
				for (File dir : dirs)
				{
					if (dir != null)
					{
						// Cuts each app-specific directory back to its volume root and adds DCIM,
						// e.g. "/storage/emulated/0/Android/data/..." becomes
						// "/storage/emulated/0/DCIM/".
						String path = dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data"));
						path += "/DCIM/";
						Location newLocation = new Location();
						newLocation.custom = false;
						newLocation.location = path;
						newLocation.name = path;
						values.add(newLocation);
					}
				}
			}
			else
			{
				// Below API 19 the stored location is listed first, with its free space;
				// getLocationValues is passed the same path and skips it, so it isn't listed
				// twice.
				if (m_startingLocation != null)
				{
					if (!m_startingLocation.endsWith("/"))
						m_startingLocation += "/";
					Location newLocation = new Location();
					newLocation.custom = false;
					newLocation.location = m_startingLocation;
					newLocation.name = m_startingLocation + ", " + newLocation.getFree();
					values.add(newLocation);
				}
				getLocationValues(this, values, m_startingLocation);
			}
		}
		// The custom entry is always appended last, which the no-match step below relies on.
		Location customLocation = new Location();
		customLocation.custom = true;
		customLocation.location = "";
		customLocation.name = "Custom";
		values.add(customLocation);
		int i = 0;
		// Finds the index whose path equals the stored one; if none matches, i ends equal to
		// values.size().
		for (Location location : values)
		{
			if (location.location.equals(m_startingLocation))
				break;
			i++;
		}
		if (i == values.size())
		{
			// no match: select the custom entry, which is last
			i--;
			// Preloading the stored path into the custom entry lets the edit box show it when the
			// spinner selects that entry.
			if (m_startingLocation == null)
				customLocation.location = "";
			else
				customLocation.location = m_startingLocation;
		}
		ImageButton createButton = (ImageButton)findViewById(R.id.create);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(UploadLocationActivity.this, CreateAlbumActivity.class);
				i.putExtra("account", account);
				i.putExtra("refresh", true);
				// Request code 204 is matched in onActivityResult to reload albums after a
				// successful create.
				startActivityForResult(i, 204);
			}
		});
		
		// ArrayAdapter labels rows through Location.toString, which returns name, so probe rows
		// show path plus free space.
		ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
		final Spinner spinner = (Spinner)findViewById(R.id.locations);
		spinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Location location = values.get(position);
				if (location.custom)
				{
					EditText editText = (EditText)findViewById(R.id.custom);
					// Shows the custom entry's current text; that entry's location is only
					// replaced with the typed text when saving.
					editText.setText(location.location);
					editText.setVisibility(View.VISIBLE);
				}
				else
				{
					EditText editText = (EditText)findViewById(R.id.custom);
					editText.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Setting the selection fires onItemSelected, which shows or hides the edit box to match
		// the initial entry.
		spinner.setSelection(i);
		
		if (SDKHelper.VERSION >= 29)
		{
			spinner.setVisibility(View.GONE);
			findViewById(R.id.topLabel).setVisibility(View.GONE);
		}
		
		View saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Location selectedLocation = null;
				// Path checks run only where the location spinner is visible; on API 29 and later
				// selectedLocation stays null and only the album is saved.
				if (SDKHelper.VERSION < 29)
				{
					selectedLocation = (Location)(spinner.getSelectedItem());
					if (selectedLocation.custom)
					{
						EditText editText = (EditText)UploadLocationActivity.this.findViewById(R.id.custom);
						// Typed text is trimmed; a blank result aborts the save with an error
						// dialog, otherwise a trailing "/" is added.
						selectedLocation.location = editText.getText().toString();
						selectedLocation.location = selectedLocation.location.trim();
						if (selectedLocation.location.equals(""))
						{
							final MaterialDialog dialog = new MaterialDialog.Builder(UploadLocationActivity.this)
							.title(R.string.title_error)
							.content("The custom field cannot be blank.")
							.positiveText(R.string.dialog_ok)
							.positiveFocus(true)
							.build();
							dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dialog.show();
	
							return;
						}
						if (!selectedLocation.location.endsWith("/"))
							selectedLocation.location += "/";
					}
	
					File file;
					try
					{
						file = new File(selectedLocation.location);
						// A path that doesn't exist aborts the save; an exception while checking
						// is only printed and the save continues.
						if (!file.exists())
						{
							final MaterialDialog dialog = new MaterialDialog.Builder(UploadLocationActivity.this)
							.title(R.string.title_error)
							.content("The location " + selectedLocation.location + " does not exist.")
							.positiveText(R.string.dialog_ok)
							.positiveFocus(true)
							.build();
							dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dialog.show();
	
							return;
						}
					}
					catch (Throwable e1)
					{
						e1.printStackTrace();
					}
				}
				final Spinner galleries = (Spinner)findViewById(R.id.galleries);
				final SnapAlbum selectedAlbum = (SnapAlbum)galleries.getSelectedItem();
				// A missing adapter or an empty album list makes getSelectedItem return null.
				if (selectedAlbum == null)
				{
					final MaterialDialog dialog = new MaterialDialog.Builder(UploadLocationActivity.this)
					.title(R.string.title_error)
					.content("You must have an upload album selected.")
					.positiveText(R.string.dialog_ok)
					.positiveFocus(true)
					.build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();

					return;
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UploadLocationActivity.this);
			    final String currentUser = prefs.getString("currentUser", null);
				SharedPreferences.Editor editor = prefs.edit();
				// Same API test as above, so selectedLocation is non-null whenever it is used
				// here.
				if (SDKHelper.VERSION < 29)
				{
					if (!selectedLocation.location.endsWith("/"))
						selectedLocation.location += "/";
					editor.putString("uploadLocation", selectedLocation.location);
				}
				editor.putString("autouploadalbum", (String)selectedAlbum.get("id"));
				// Both preferences are committed before SyncService is started and the screen
				// closes.
				SDKHelper.commit(editor);
				
				Intent intent = new Intent();
				intent.setClass(UploadLocationActivity.this, SyncService.class);
				UploadLocationActivity.this.startService(intent);

				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a result of Constants.RESULT_CREATED reloads the album list, with the same
		// filtering as onCreate, and moves the selection to position 0; the preference isn't
		// written until save.
		if (requestCode == 204)
		{
			boolean created = (resultCode == Constants.RESULT_CREATED);
			if (created)
			{
				try
				{
					Bravazo service = Bravazo.getInstance(this, m_account);
					
					SnapAlbum[] allalbums = Bravazo.filterAlbums(service.getAlbums(this, 0, false, true, false, true, LocalTabHelper.TYPE_SERVICE));
					allalbums = Bravazo.filterAlbums(allalbums);
					List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
					for (SnapAlbum album : allalbums)
					{
						if (SnapAlbumOperations.isWritableAlbum(album))
						{
							albumList.add(album);
						}
					}
					allalbums = new SnapAlbum[albumList.size()];
					albumList.toArray(allalbums);
					Spinner galleries = (Spinner)findViewById(R.id.galleries);
					
					galleries.setAdapter(new AlbumListAdapter(this, service, allalbums, false, true));
					galleries.setSelection(0);
					
				}
				catch (UserException e)
				{
					Bravazo.log("exception", e);
				}
			}
		}
		// Request code 98 with RESULT_OK closes this screen as well.
		if (requestCode == 98 && resultCode == RESULT_OK)
		{
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One row of the location spinner: custom marks the editable entry, location is the path that
	 * gets stored, name is the displayed label.
	 */
	public static class Location
	{
		public boolean	custom		= false;
		public String	location	= "";
		public String	name		= "";

		public String toString()
		{
			return name;
		}

		public String getFree()
		{
			try
			{
				// Free bytes are block size times available blocks, e.g. 4096 * 262144 =
				// 1073741824, shown as "1 GB free"; the pattern prints up to two decimals, so 1.5
				// GB shows as "1.5 GB free".
				StatFs stats = new StatFs(location);
				long blockSize = stats.getBlockSizeLong();
				long totalBlocks = stats.getAvailableBlocksLong();
				long free = blockSize * totalBlocks;

				DecimalFormat df = new DecimalFormat("#########.##");
				String total = df.format((double)free / GB);
				return total + " GB free";
			}
			catch (Throwable e)
			{
				// Any StatFs failure, such as a bad path, is logged and turned into the label
				// "Invalid Path".
				Bravazo.log("", e);
			}

			return "Invalid Path";
		}

		public long getFreeSpace()
		{
			// Same computation as getFree but as raw bytes; exceptions from StatFs reach the
			// caller here.
			StatFs stats = new StatFs(location);
			long blockSize = stats.getBlockSizeLong();
			long totalBlocks = stats.getAvailableBlocksLong();
			long free = blockSize * totalBlocks;

			return free;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles the home arrow enabled by SDKHelper.homeUp in onCreate.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				// A dismiss failure is only printed; the field is cleared either way so later
				// calls do nothing.
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(final MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

	@Override
	protected void onPause()
	{
		// Dismissing here keeps a progress dialog from outliving the paused activity.
		stopProgress();
		super.onPause();
	}


	/**
	 * Appends existing DCIM folders found on the device to values, skipping startingLocation and
	 * anything in the exclusion set, so callers can pre-add the stored path without duplicates.
	 */
	public static void getLocationValues(Context context, List<Location> values, String startingLocation)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "newMounts" chooses between mounts reported by DownloadLocationActivity and the longer
		// list of fixed paths; several fixed probes run only when it is false.
		boolean newMounts = prefs.getBoolean("newMounts", false);

		HashSet<String> exclusionList = DownloadLocationActivity.getExternalMounts();
		try
		{
			if (newMounts)
			{
				// Iterates over a clone because DCIM paths are added to exclusionList inside the
				// loop, and changing a HashSet while iterating it would fail.
				Iterator<String> iterator = ((HashSet<String>)exclusionList.clone()).iterator();
				while (iterator.hasNext())
				{
					String mount = iterator.next();
					if (!mount.endsWith("/"))
					{
						mount += "/";
					}
					mount += "DCIM/";
					// Recording each mount's DCIM path makes the fixed probes below skip the same
					// folder; e.g. mount "/mnt/x" becomes "/mnt/x/DCIM/".
					exclusionList.add(mount);
					if (!mount.equals(startingLocation))
					{
						File f = new File(mount);
						if (f.exists())
						{
							Location newLocation = new Location();
							newLocation.custom = false;
							newLocation.location = mount;
							newLocation.name = mount + ", " + newLocation.getFree();
							values.add(newLocation);
						}
					}
				}
			}
			else
			{
				// Without newMounts nothing is excluded, so every fixed probe is checked on its
				// own.
				exclusionList.clear();
			}
		}
		catch (Throwable e)
		{
			// A failure while reading mounts is logged and the fixed probes still run.
			Bravazo.log("", e);
		}
		
		if (!newMounts)
		{
			if (!"/mnt/emmc/DCIM/".equals(startingLocation) && !exclusionList.contains("/mnt/emmc/DCIM/"))
			{
				File f = new File("/mnt/emmc/DCIM/");
				if (f.exists())
				{
					Location newLocation = new Location();
					newLocation.custom = false;
					newLocation.location = "/mnt/emmc/DCIM/";
					newLocation.name = "/mnt/emmc/DCIM/, " + newLocation.getFree();
					values.add(newLocation);
				}
			}
		}
		
		String currentLocation;
		// Each probe below adds an entry only if the path isn't the starting location, isn't
		// excluded and exists; order of probes is the order of rows in the spinner.
		currentLocation = Environment.getExternalStorageDirectory() + "/DCIM/";
		if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
		currentLocation = "/external_sd/DCIM/";
		if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
		if (!newMounts)
		{
			currentLocation = "/mnt/external_sd/DCIM/";
			if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
			{
				File f = new File(currentLocation);
				if (f.exists())
				{
					Location newLocation = new Location();
					newLocation.custom = false;
					newLocation.location = currentLocation;
					newLocation.name = currentLocation + ", " + newLocation.getFree();
					values.add(newLocation);
				}
			}
		}
		currentLocation = "/Removable/MicroSD/DCIM/";
		if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
		currentLocation = "/sdcard/external_sd/DCIM/";
		if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
		if (!newMounts)
		{
			currentLocation = "/mnt/sdcard-ext/DCIM/";
			if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
			{
				File f = new File(currentLocation);
				if (f.exists())
				{
					Location newLocation = new Location();
					newLocation.custom = false;
					newLocation.location = currentLocation;
					newLocation.name = currentLocation + ", " + newLocation.getFree();
					values.add(newLocation);
				}
			}
		}
		if (!newMounts)
		{
			currentLocation = "/mnt/sdcard/removable_sdcard/DCIM/";
			if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
			{
				File f = new File(currentLocation);
				if (f.exists())
				{
					Location newLocation = new Location();
					newLocation.custom = false;
					newLocation.location = currentLocation;
					newLocation.name = currentLocation + ", " + newLocation.getFree();
					values.add(newLocation);
				}
			}
		}
		currentLocation = "/sdcard/extStorages/SdCard/DCIM/";
		if (!currentLocation.equals(startingLocation) && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
		currentLocation = "/mnt/sdcard/ext_sd/DCIM/";
		// These two probes test newMounts inline instead of in an enclosing block, with the same
		// effect.
		if (!currentLocation.equals(startingLocation) && !newMounts && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
		currentLocation = "/mnt/extSdCard/DCIM/";
		if (!currentLocation.equals(startingLocation) && !newMounts && !exclusionList.contains(currentLocation))
		{
			File f = new File(currentLocation);
			if (f.exists())
			{
				Location newLocation = new Location();
				newLocation.custom = false;
				newLocation.location = currentLocation;
				newLocation.name = currentLocation + ", " + newLocation.getFree();
				values.add(newLocation);
			}
		}
	}

	/**
	 * Only acts below API 29 when no "uploadLocation" is stored; an existing choice is never
	 * overwritten.
	 */
	static public void calculateDefault(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	    final String currentUser = prefs.getString("currentUser", null);
		if (SDKHelper.VERSION < 29)
		{
			String startingLocation = prefs.getString("uploadLocation", null);
			if (startingLocation == null)
			{
				List<Location> values = new ArrayList<Location>();
				// Passing "" means no probe is skipped as the starting location.
				getLocationValues(activity, values, "");
				if (values.size() > 0)
				{
					// pick the location holding the most recently modified file
					Location timeOfLastAdded = null;
					long timeOfLast = 0;
					for (Location item : values)
					{
						File directory = new File(item.location);
						File[] files = directory.listFiles();
						if (files != null)
						{
							for (File file : files)
							{
								long lastModified = file.lastModified();
								// Strict comparison keeps the earlier location on equal
								// timestamps; only direct children of each folder are checked, and
								// a folder whose listing is null is skipped.
								if (lastModified > timeOfLast)
								{
									timeOfLast = lastModified;
									timeOfLastAdded = item;
								}
							}
						}
					}
					if (timeOfLastAdded != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("uploadLocation", timeOfLastAdded.location);
						SDKHelper.commit(editor);
						return;
					}
				}
			
				// Fallback when no probed folder has any entries; these two paths are stored
				// without a trailing slash, which onCreate adds when reading on API 19 and later.
				File defaultDir = new File("/mnt/emmc/DCIM");
				File defaultCurrentDir = new File(Environment.getExternalStorageDirectory() + "/DCIM");
			
				SharedPreferences.Editor editor = prefs.edit();
				File actualDefaultDir = null;
				if (defaultDir.exists() && defaultCurrentDir.exists())
				{
					int max = 100;
					int defaultCount = count(defaultDir, max);
					// Counting the primary folder only up to the first count lets it stop early;
					// e.g. 150 jpgs in /mnt/emmc/DCIM give 101, and 40 in the other folder give
					// 40, so /mnt/emmc/DCIM is chosen; a tie picks the primary storage folder.
					if (defaultCount > count(defaultCurrentDir, defaultCount))
					{
						actualDefaultDir = defaultDir;
						editor.putString("uploadLocation", actualDefaultDir.getAbsolutePath());
						SDKHelper.commit(editor);
					}
					else
					{
						actualDefaultDir = defaultCurrentDir;
						editor.putString("uploadLocation", actualDefaultDir.getAbsolutePath());
						SDKHelper.commit(editor);
					}
				}
				else if (defaultDir.exists())
				{
					actualDefaultDir = defaultDir;
					editor.putString("uploadLocation", actualDefaultDir.getAbsolutePath());
					SDKHelper.commit(editor);
				}
				else if (defaultCurrentDir.exists())
				{
					actualDefaultDir = defaultCurrentDir;
					editor.putString("uploadLocation", actualDefaultDir.getAbsolutePath());
					SDKHelper.commit(editor);
				}
			}
		}
	}
	
	// counts .jpg files recursively, stopping once more than max are found
	static public int count(File directory, int max)
	{
		int count = 0;
		File[] files = directory.listFiles();
		// A null listing, such as an unreadable or missing directory, or an empty one, counts as
		// 0.
		if (files != null && files.length > 0)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					// A subdirectory's total is added before the limit check, so the result can
					// pass max by more than one: 90 files plus a subfolder returning 101 gives
					// 191.
					count += count(f, max);
				}
				else if (f.getName().toLowerCase().endsWith(".jpg"))
				{
					count++;
				}
				if (count > max)
				{
					return count;
				}
			}
		}
		return count;
	}
}
