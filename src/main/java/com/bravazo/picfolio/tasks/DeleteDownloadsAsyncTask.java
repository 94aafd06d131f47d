/*
 * Clears downloaded album data from storage, then recounts what remains and saves per-user sync
 * statistics in the default shared preferences. When asked, it first deletes every file whose name
 * starts with GPIMAGES and waits two seconds. Failures are only logged. onPostExecute stops the
 * progress indicator, then repopulates SyncStatsActivity or calls stopUpgrade on
 * SelectAlbumActivity.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.SyncStatsActivity;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.File;

public class DeleteDownloadsAsyncTask extends
CustomAsyncTask<Object, Void, Object> 
{
	private Activity m_activity;
	/**
	 * Only the two-argument constructor can set this to true.
	 */
	private boolean mDeleteImageData = false;
	public DeleteDownloadsAsyncTask(Activity activity)
	{
		m_activity = activity;
	}
	public DeleteDownloadsAsyncTask(Activity activity, boolean deleteimage)
	{
		m_activity = activity;
		mDeleteImageData = deleteimage;
	}

	@Override
	protected Object doInBackground(Object... params) 
	{
		try
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);

			if (mDeleteImageData)
			{
				// The GPIMAGES path is used only to find its parent folder. Every file there whose
				// name starts with "GPIMAGES" is removed, for example both "GPIMAGES" and
				// "GPIMAGES_1".
				File path = SDKHelper.getFileStreamPath(m_activity, "GPIMAGES");
				if (path != null)
				{
					File parent = path.getParentFile();
					if (parent != null)
					{
						String[] list = parent.list();
						if (list != null)
						{
							for (String item : list)
							{
								if (item.startsWith("GPIMAGES"))
								{
									File f = new File(parent, item);
									f.delete();
								}
							}
						}
					}
				}
				// sleep for a couple seconds
				Thread.sleep(2000);
			}

			String directory = SDKHelper.getDataDirectoryProperty(m_activity);
			File destinationFolder = new File(directory + SDKHelper.getStorageLocation(m_activity, false));

			// The folder is deleted and then recreated empty. The counts below therefore read zero
			// unless a cancel left files behind.
			delete(destinationFolder);
			destinationFolder.mkdir();
			// Each top-level entry of the download folder counts as one album.
			int albums = 0;
			String files[] = destinationFolder.list();
			if (files != null && files.length != 0)
				albums = files.length;
			Counter counter = new Counter();
			count(destinationFolder, counter);

			// The keys are suffixed with the current user, so "bob" gets "SyncAlbumsbob". With no
			// user the key is plain "SyncAlbums".
			String user = sharedPref.getString("currentUser", null);
			if (user == null)
				user = "";
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("SyncAlbums" + user, albums);
			editor.putInt("SyncThumbnails" + user, counter.thumbnails);
			editor.putInt("SyncPrints" + user, counter.photos);
			
			editor.putLong("SyncThumbSize" + user, counter.thumbnailSizes);
			editor.putLong("SyncPrintSize" + user, counter.photoSizes);
			
			SDKHelper.commit(editor);

		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object param)
	{
		((IProgress)m_activity).stopProgress();
		if (m_activity instanceof SyncStatsActivity)
		{
			((SyncStatsActivity)m_activity).populate();
		}
		else if (m_activity instanceof SelectAlbumActivity)
			((SelectAlbumActivity)m_activity).stopUpgrade();
	}
	/**
	 * A mutable holder is passed through the recursive count, so every level adds to the same
	 * totals. Sizes are in bytes from File.length.
	 */
	class Counter
	{
		int thumbnails = 0;
		int photos = 0;
		long thumbnailSizes = 0l;
		long photoSizes = 0l;
	}
	/**
	 * Same depth-first removal as in account deletion: children first, then the folder itself. A
	 * cancel leaves the remaining files in place.
	 */
	private void delete(File f)
	{
		if (f != null)
		{
			File files[] = f.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; ++i)
				{
					if (isCancelled())
					{
						return;
					}
					if (files[i].isDirectory())
						delete(files[i]);
					else
					{
						Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + files[i].getAbsolutePath());
						files[i].delete();
					}
				}
			}
			f.delete();
		}
	}
	private void count(File f, Counter counter)
	{
		if (f != null)
		{
			File files[] = f.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; ++i)
				{
					if (isCancelled())
						return;
					if (files[i].isDirectory())
						count(files[i], counter);
					else
					{
						String name = files[i].getName();
						// Only a "-Ti" after the first character marks a thumbnail. "123-Ti.jpg"
						// (pos 3) is counted as a thumbnail, while "-Ti.jpg" (pos 0) and names
						// without "-Ti" are counted as photos.
						int pos = name.indexOf("-Ti");
						if (pos > 0)
						{
							++counter.thumbnails; counter.thumbnailSizes += files[i].length();
						}
						else 
						{
							++counter.photos; counter.photoSizes += files[i].length();
						}
					}
				}
			}
		}
	}
}
