/*
 * Lets the user choose where downloaded data is stored. It offers one entry per external files
 * directory, each showing its free space, plus an editable custom entry when the current location
 * lies on none of those volumes. Saving checks that the chosen path exists, can hold an app
 * directory that is writable, and, once a sync has run, leaves at least 1000 MB after the recorded
 * sync sizes. If the old location has no files directory, the new path is simply written to the
 * "storageLocation" preference. Otherwise the user confirms and LocationMoveActivity performs the
 * move under request code 98, and a successful result closes this screen.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LoadLocalAlbums;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DownloadLocationActivity extends SnapCompatLockActivity implements IProgress
{
    /**
     * Binary byte units, so MB is 1,048,576 bytes. The save check compares against 1000L * MB.
     */
    public static final long MB = 1024 * 1024, GB = MB * 1024;
    
    private String m_startingLocation = null;
    private MaterialDialog m_progressDialog = null;
    
    /**
     * A spinner entry. location is the path written to preferences, freelocation is the path
     * measured by StatFs, and name is the label the spinner shows through toString. The class is
     * an inner class so it can reach the activity's resources.
     */
    public class Location
    {
    	public boolean custom = false;
    	public String location = "";
    	public String name = "";
    	public String freelocation = "";
    	public String toString()
    	{
    		return name;
    	}
    	/**
    	 * Returns free space as a GB string with at most one decimal. For example, 1,610,612,736
    	 * bytes divided by 1,073,741,824 gives "1.5". Any failure, such as an invalid path,
    	 * returns the invalid-path message instead.
    	 */
    	public String getFree()
    	{
    		try
    		{
	    		StatFs stats = new StatFs(freelocation);
	    		long freeSpace = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
	    		
	    		NumberFormat nf = new DecimalFormat("#########.#");
	
	    		String ret = getResources().getString(com.bravazo.photos2.R.string.storage_gb_free, nf.format(freeSpace / (double)(1024 * 1024 * 1024)));
	    		return ret;
    		}
    		catch (Throwable e)
    		{
    			Bravazo.log("", e);
    			String ret = getResources().getString(com.bravazo.photos2.R.string.error_invalid_path);
    			return ret;
    		}
    	}
    	/**
    	 * Unlike getFree, this catches nothing, so StatFs errors reach the caller.
    	 */
    	public long getFreeSpace()
    	{
    		StatFs stats = new StatFs(freelocation);
    		long freeSpace = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    		return freeSpace;
    	}
    }
    
    /**
     * Runs "mount" and collects mount points. The process is waited for before its output is read.
     * Lines that mention asec are skipped, and for each line that matches reg, every
     * space-separated token that starts with "/" and does not contain "vold" is kept. For example,
     * "/dev/block/vold/179:1 /mnt/ext vfat rw" adds "/mnt/ext". Any failure yields whatever was
     * gathered so far, possibly an empty set.
     */
    static public HashSet<String> getExternalMounts() 
    {
        final HashSet<String> out = new HashSet<String>();
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
        try
        {
	        try 
	        {
	             final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
	
	             process.waitFor();
	             final InputStream is = process.getInputStream();
	             final byte[] buffer = new byte[1024];
	             int read;
	             while ((read = is.read(buffer)) != -1) 
	             {
	                  // Each chunk is decoded on its own with the default charset.
	                  s = s + new String(buffer, 0, read);
	             }
	             is.close();
	        } 
	        catch (Exception e) 
	        {
	        	Bravazo.log("", e);
	        }
	
	        // parse output
	        final String[] lines = s.split("\n");
	        for (String line : lines) 
	        {
	             if (!line.toLowerCase(Locale.US).contains("asec")) 
	             {
	            	 if (line.matches(reg)) 
	            	 {
	            		 String[] parts = line.split(" ");
	                     for (String part : parts) 
	                     {
	                          if (part.startsWith("/"))
	                        	  if (!part.toLowerCase(Locale.US).contains("vold"))
	                        		  out.add(part);
	                     }
	                }
	           }
	        }
        }
        catch (Throwable e)
        {
        	Bravazo.log("", e);
        }
        return out;
    }    
  
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.downloadlocation);
    	setTitle(R.string.downloadLocation);
    	findViewById(R.id.custom).setVisibility(View.GONE);
    	
    	SDKHelper.homeUp(this);
    	
    	findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View arg0) 
			{
				finish();
			}
		});

    	final List<Location> values = new ArrayList<Location>();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	m_startingLocation = SDKHelper.getDataDirectoryProperty(this);
    	File[] dirs = SDKHelper.getExternalFilesDirs(this);
    	for (int idx = 0; idx < dirs.length; idx++)
    	{
    		File dir = dirs[idx];
    		if (dir != null)
    		{
    			String sdcard = dir.getAbsolutePath();
    			// Cuts the path back to the volume root and keeps the trailing slash, so
    			// "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0/". If
    			// "/Android/data" is absent, indexOf returns -1 and the result is an empty string.
    			sdcard = sdcard.substring(0, sdcard.indexOf("/Android/data") + 1);

    			Location loc = new Location();
    			loc.custom = false;
    			loc.location = sdcard;
    			loc.freelocation = sdcard;
    			loc.name = LoadLocalAlbums.labelForStorageVolume(this, sdcard) + " (" + loc.getFree() + ")";
    			values.add(loc);
    		}
    	}
        
    	// pos becomes the index of the first volume whose root prefixes the current location, or
    	// values.size() when none does.
    	int pos = 0;
    	for (Location loc : values)
    	{
    		if (m_startingLocation.startsWith(loc.location))
    			break;
    		pos++;
    	}
    	
    	// the custom entry is only offered when the current location is on none of the volumes
    	if (pos == values.size())
    	{
	     	// freelocation stays empty for the custom entry until save copies the typed path into
	     	// it. Its name also has no free-space suffix.
	     	Location loc = new Location();
	    	loc.custom = true;
	    	loc.location = m_startingLocation;
	    	loc.name = LoadLocalAlbums.labelForStorageVolume(this, m_startingLocation);
	    	values.add(loc);
	    	loc.location = m_startingLocation;
    	}
        
        final ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
    	final Spinner spinner = (Spinner) findViewById(R.id.locations);
    	spinner.setAdapter(adapter);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
    	{

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
				// Selecting the custom entry shows the path field, pre-filled with the current
				// location. Any other entry hides it.
				Location loc = values.get(position);
				if (loc.custom)
				{
					EditText path = (EditText)findViewById(R.id.custom);
					path.setText(loc.location);
					path.setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.custom).setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) 
			{
			}
    		
    	});
    	// Setting the selection also fires onItemSelected, which shows the custom field when pos
    	// points at the custom entry.
    	spinner.setSelection(pos);
    	if (SDKHelper.isTV(this))
    		spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
    	
    	findViewById(R.id.save).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View arg0) 
			{
				Location location = (Location)spinner.getSelectedItem();
				if (location.custom)
				{
					EditText path = (EditText)findViewById(R.id.custom);
					// The typed path is trimmed and given a trailing slash to match the volume
					// roots, so " /mnt/x " becomes "/mnt/x/".
					location.location = path.getText().toString();
					location.location = location.location.trim();
					if (!location.location.endsWith("/"))
						location.location += "/";
					location.freelocation = location.location;
					
				}
				
				// An unchanged choice closes the screen without writing anything.
				if (location.location.equals(m_startingLocation))
				{
		        	finish();
		        	return;
				}
				
				// Errors from mkdirs are only printed. The existence check below decides whether
				// to continue.
				try 
				{
					File path = new File(location.freelocation);
					if (!path.exists())
						path.mkdirs();
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
				
				File path = new File(location.freelocation);
				if (!path.exists())
				{
		    		MaterialDialog dlg = new MaterialDialog.Builder(DownloadLocationActivity.this)
		    			.title(R.string.title_error)
		    			.content(getResources().getString(com.bravazo.photos2.R.string.location_not_exist))
		    			.positiveText(R.string.dialog_ok)
		    			.positiveFocus(true)
		    			.build();
		    		dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dlg.show();
					return;
				}
				// Writability is tested on the app's own data directory under the chosen root,
				// which is created first.
				path = new File(location.freelocation + "/Android/data/com.bravazo." + Constants.LOG_TAG);
				path.mkdirs();
				if (!path.canWrite())
				{
		    		MaterialDialog dlg = new MaterialDialog.Builder(DownloadLocationActivity.this)
		    			.title(R.string.title_error)
		    			.content(getResources().getString(com.bravazo.photos2.R.string.location_no_write))
		    			.positiveText(R.string.dialog_ok)
		    			.positiveFocus(true)
		    			.build();
		    		dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dlg.show();
					return;
				}

				String currentUser = prefs.getString("currentUser", null);
				if (currentUser == null)
					currentUser = "";
				// The sync values are stored per user. When a sync has run (date is not 0), the
				// free space minus the thumb and print sizes must reach 1000 MB. For example, 3000
				// MB free with 1500 MB of thumbs and 600 MB of prints leaves 900 MB, which is
				// rejected.
				long date = prefs.getLong("SyncDate" + currentUser, 0);
				long sizet = prefs.getLong("SyncThumbSize" + currentUser, 0);
				long sizep = prefs.getLong("SyncPrintSize" + currentUser, 0);
				if (date != 0 && (location.getFreeSpace() - sizet - sizep) < (1000L * MB))
				{
		    		MaterialDialog dlg = new MaterialDialog.Builder(DownloadLocationActivity.this)
		    			.title(R.string.title_error)
		    			.content(getResources().getString(com.bravazo.photos2.R.string.location_no_space))
		    			.positiveText(R.string.dialog_ok)
		    			.positiveFocus(true)
		    			.build();
		    		dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dlg.show();
					return;
				}
				
				String dirPrefix = SDKHelper.getStorageLocationPrefix(m_startingLocation);
				// If the current location holds no files directory, there is nothing to move, so
				// only the preference changes.
				File data = new File(m_startingLocation + dirPrefix + Constants.LOG_TAG + "/files/");
				if (!data.exists())
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("storageLocation", location.location);
					editor.apply();
		        	finish();
		        	return;
				}
				
	    		MaterialDialog dlg = new MaterialDialog.Builder(DownloadLocationActivity.this)
	    			.title(R.string.areyousure)
	    			.content(getResources().getString(com.bravazo.photos2.R.string.location_confirm, location.name))
	    			.positiveText(R.string.dialog_yes)
	    			.positiveFocus(true)
	    			.onPositive(new MaterialDialog.SingleButtonCallback() 
	    			{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) 
						{
							// The ExoUtils SCache is set to null before the move screen starts.
							ExoUtils.setSCache(null);
					    	Intent intent = new Intent(DownloadLocationActivity.this, LocationMoveActivity.class);
					    	intent.putExtra("oldLocation", m_startingLocation);
					    	intent.putExtra("newLocation", location.location);
					    	startActivityForResult(intent, 98);
						}
					}).negativeText(R.string.dialog_no)
	    			.build();
	    		
	    		dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dlg.show();
			}
		});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only a successful move closes this screen. A cancelled or failed move leaves it open for
    	// another choice.
    	if (requestCode == 98)
    	{
    		if (resultCode == RESULT_OK)
    		{
    			finish();
    		}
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
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The field is cleared so later calls, for example from onPause, skip the dismiss.
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) 
	{
		m_progressDialog = dialog;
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
	            // Respond to the action bar's Up/Home button
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	protected void onResume() 
	{
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	View layout = (View)findViewById(R.id.mainLayout);
    	if (layout != null)
    	{
        	// The "calibrate" preference pads all four sides. On TV the top gets an extra
        	// scaleToDPI(8).
        	int calibrate = preferences.getInt("calibrate", 0);
        	int top = calibrate + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0);
        	layout.setPadding(calibrate, top, calibrate, calibrate);
    	}
		super.onResume();
	}
}
