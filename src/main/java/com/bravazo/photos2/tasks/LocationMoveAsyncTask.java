/*
 * Moves the app's stored files from one storage location to another on a background thread while
 * holding a partial wake lock. Top-level entries are moved one by one with album and photo
 * progress reported to the activity; nested folders go through the recursive move. cancel() sets a
 * volatile flag that is checked between files, so entries already moved stay at the new location.
 * The new location is saved in preferences only after a complete pass; failures show a dialog that
 * finishes the activity, and onPostExecute finishes it only when no error was recorded.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.bravazo.photos2.LocationMoveActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.operations.SmugMug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LocationMoveAsyncTask extends AsyncTask<Object, Void, Object>
{
    private LocationMoveActivity 	m_activity = null;
    private String					m_oldLocation = null;
    private String					m_newLocation = null;
    /**
     * Volatile because cancel() writes it from another thread while doInBackground reads it in its
     * loops.
     */
    private volatile boolean		m_cancel = false;
    /**
     * When set, onPostExecute does nothing and the error dialog finishes the activity instead.
     */
    private Throwable				m_exception = null;
    
    public LocationMoveAsyncTask(LocationMoveActivity activity, String oldLocation, String newLocation)
    {
        m_activity = activity;
        m_oldLocation = oldLocation;
        m_newLocation = newLocation;
        
    }

    /**
     * Only sets the flag; the move stops at its next check and returns null, which onPostExecute
     * turns into RESULT_CANCELED.
     */
    public void cancel()
    {
    	m_cancel = true;
    }

	@Override
	protected Object doInBackground(Object... arg0)
	{
    	// A task cancelled before it starts returns null without touching any files.
    	if (m_cancel)
    		return null;
    	
		PowerManager.WakeLock wakeLock = null;
		String flag = "piccancel";
		
		try
		{
			try
			{
				PowerManager pm = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, flag + "WakeLock");
				// A wake lock that cannot be obtained is only logged and the move goes on without
				// it.
				if (!wakeLock.isHeld())
				{
					wakeLock.acquire();
					SmugMug.log("acquired wake lock");
				}
			}
			catch (Throwable t)
			{
				SmugMug.log("unable to get wake lock", t);
			}
			
	    	// The system property is set for the duration of the move and removed in the finally
	    	// block.
	    	System.setProperty(flag, "true");
			Thread.sleep(1000);			

			String oldPrefix = SDKHelper.getStorageLocationPrefix(m_oldLocation);
			String newPrefix = SDKHelper.getStorageLocationPrefix(m_newLocation);
		
			// Both trees are built as location plus storage prefix plus "photos2/files/".
			File oldDirectories = new File(m_oldLocation + oldPrefix + "photos2/files/");
			File newDirectories = new File(m_newLocation + newPrefix + "photos2/files/");
			
			if (!newDirectories.exists())
			{
				if (!newDirectories.mkdirs())
				{
			        m_activity.runOnUiThread(new Runnable()
			        	{
			        		@Override
			        		public void  run ()
			        		{
			                    AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(m_activity);
			                    ad.setTitle("Error");
			                    ad.setMessage("Unable to create directories at new location.  Is the location read only?");
			                    ad.setPositiveButton(R.string.dialog_ok,  new DialogInterface.OnClickListener()
			                    	{
			                            public void onClick(DialogInterface arg0, int arg1)
			                            {
			                            	m_activity.setResult(Activity.RESULT_CANCELED);
			                            	m_activity.finish();
			                            }
			                    	});
			                    ad.show();
			        		}
			        	});
					// Returning null with m_exception set leaves finishing the activity to the
					// dialog's OK button.
					m_exception = new Exception("Unable to create directories at new location");
					return null;
				}
			}
	
			String[] names = oldDirectories.list();
			// Counters are 1-based and reported before the cancel check: with 4 entries progress
			// runs 1/4 to 4/4.
			int totalAlbums = names != null ? names.length : 0;
			int albumCount = 1;
			if (names != null)
			{
				for (String name : names)
				{
					m_activity.updateAlbumProgress(albumCount++, totalAlbums);
					if (m_cancel)
						return null;
					
					// Entries starting with ALBUMS, IMAGES or CONTACTLIST, and one named exactly
					// CONTACT_, are left at the old location.
					if (name != null && (name.startsWith("ALBUMS") || name.startsWith("IMAGES") || name.startsWith("CONTACTLIST") || name.equals("CONTACT_")))
						continue;
					
					File oldFile = new File(oldDirectories, name);
					File newFile = new File(newDirectories, name);
					// A top-level directory is moved photo by photo so image progress can be
					// reported; anything nested inside is handled by move.
					if (oldFile.isDirectory())
					{
						newFile.mkdirs();
						String photos[] = oldFile.list();
						if (photos != null)
						{
							int totalPhotos = photos.length;
							int photoCount = 1;
							for (String photo : photos)
							{
								m_activity.updateImageProgress(photoCount++, totalPhotos);
								if (m_cancel)
									return null;
								
								File oldPhoto = new File(oldFile, photo);
								File newPhoto = new File(newFile, photo);
								move(oldPhoto, newPhoto);
							}
						}
						// File.delete removes a directory only when it is empty, so a folder with
						// anything left in it stays behind.
						oldFile.delete();
					}
					else
					{
						move(oldFile, newFile);
					}
				}
			}
		}
		catch (Throwable t)
		{
    		// A final copy lets the anonymous Runnable use the throwable.
    		final Throwable e = t;
			m_exception = t;
	        m_activity.runOnUiThread(new Runnable()
	        	{
	        		@Override
	        		public void  run ()
	        		{
	                    AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(m_activity);
	                    ad.setTitle("Error");
	                    ad.setMessage("An error occurred during the move: " + e.getLocalizedMessage());
	                    ad.setPositiveButton(R.string.dialog_ok,  new DialogInterface.OnClickListener()
	                    	{
	                            public void onClick(DialogInterface arg0, int arg1)
	                            {
	                            	m_activity.setResult(Activity.RESULT_CANCELED);
	                            	m_activity.finish();
	                            }
	                    	});
	                    ad.show();
	        		}
	        	});
			
			SmugMug.log("Exception during move", t);
			return null;
		}
		finally
		{
			// Runs on every exit, including cancel and errors, so the property is always removed
			// and the wake lock released.
			System.getProperties().remove(flag);
			
			if (wakeLock != null)
				wakeLock.release();
		}
		
		// The new location is stored only after a complete move.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
		// Reached only when no return happened in the try, i.e. the loop ran to its end.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("storageLocation", m_newLocation);
		SDKHelper.commit(edit);
        return new Object();
    }
    
    /**
     * Moves a file or directory tree by copying and then deleting the source. A file whose target
     * already exists is neither copied nor deleted; a directory is deleted after its children,
     * which succeeds only when all of them were removed. Copy errors propagate and end the whole
     * move.
     */
    public void move(File oldFile, File newFile) throws Throwable
    {
    	if (oldFile.isDirectory())
		{
			newFile.mkdirs();
			String files[] = oldFile.list();
			if (files != null)
			{
				for (String name : files)
				{
					File of = new File(oldFile, name);
					File nf = new File(newFile, name);
					move(of, nf);
				}
			}
			oldFile.delete();
		}
		else if (!newFile.exists())
		{
			FileInputStream fis = new FileInputStream(oldFile);
			try
			{
				FileOutputStream fos = new FileOutputStream(newFile);
				try
				{
					// Copies in 8 KB chunks until read reports end of file.
					byte[] buffer = new byte[8192];
					int len;
					while ((len = fis.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len);
					}
					fos.flush();
				}
				finally
				{
					fos.close();
				}
			}
			finally
			{
				fis.close();
			}
			// The source is deleted only after both streams closed without an exception, so a
			// failed copy keeps the original.
			oldFile.delete();
		}
    }
    
    @Override
    protected void onPostExecute(Object result)
	{
    	if (m_exception == null)
    	{
	    	// A non-null result comes only from a complete move; null here means the move was
	    	// cancelled.
	    	if (result != null)
	    	{
	        	m_activity.setResult(Activity.RESULT_OK);
	    	}
	    	else
	    	{
	        	m_activity.setResult(Activity.RESULT_CANCELED);
	    	}
	        
	    	m_activity.finish();
    	}
	}
}
