/*
 * Deletes the cached full-size and thumbnail files for the given images of the activity's current
 * album, then clears in-memory caches and refreshes the activity. doInBackground catches failures
 * per image, so one bad image does not stop the rest. onPostExecute runs on the UI thread. It
 * clears the album's RANDOM entry, its image URL map entry and the Bravazo caches before calling
 * refresh.
 */
package com.bravazo.picfolio.tasks;

import android.net.Uri;
import android.util.Log;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.File;
import java.util.List;

public class ClearCacheTask extends CustomAsyncTask<Object, Void, Object> {
	private ThumbnailActivity 	m_activity = null;
	private List<SnapImage>		mImages = null;

	public ClearCacheTask(final ThumbnailActivity activity, final Bravazo bravazo, final List<SnapImage> images) {
		m_activity = activity;
		mImages = images;
	}
	@Override
	protected Object doInBackground(final Object... params) {
		try {
			final Bravazo bravazo = m_activity.getBravazo();
			SnapAlbum album = m_activity.getSmugAlbum();
			String location = SDKHelper.getDataDirectoryProperty(m_activity);
		    for (SnapImage image : mImages) {
		    	try {
		    		String fullImageURL = image.getURLForType(m_activity, (String)album.get("URL"), "image");
		    		// The full-size file's path comes from getImageFileURL. That path is deleted
		    		// from disk and removed from Bravazo.m_bitmaps, which is keyed by file path.
		    		Uri fileURI = Uri.parse(bravazo.getImageFileURL(m_activity, (String)album.get("id"), image, fullImageURL));
		    		if (fileURI != null) {
		    			String path = fileURI.getPath();
		    			if (path != null)
		    				new File(path).delete();
		    			Bravazo.m_bitmaps.remove(path);
		    		}
		    		
		    		String filename = image.getFileName("thumbnail");
		    		// Thumbnails sit under the storage location in a folder named after both ids.
		    		// Album "a1" with image "i9" gives ".a1/.i9/" beneath the data directory.
		    		File dir = new File(location + SDKHelper.getStorageLocation(m_activity, false) + "." + album.get("id") + "/." + image.get("id") + "/");
			    	File file = new File(dir, filename);
			    	if (file.exists())
			    		file.delete();
		    		Bravazo.m_bitmaps.remove(file.getAbsolutePath());
		    	} catch (Throwable tx) {
		    		Bravazo.log("Sam -", tx);
		    	}
		    }
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return null;
	}
	protected void onPostExecute(final Object arg) {
		m_activity.stopProgress();	
		final SnapAlbum album = m_activity.getSmugAlbum();
		album.put("RANDOM", null);
		String id = (String)album.get("id");
		m_activity.getBravazo().mAlbumImageUrlMap.remove(id);
		m_activity.getBravazo().clearImageListCache();
		// clear images
		m_activity.getBravazo().clearCaches();
		m_activity.getBravazo().cleanup();
		m_activity.getBravazo().clearImageCaches();
		Bravazo.clearMemoryCaches();
		m_activity.refresh();
	}
	
	/**
	 * Deletes children depth-first, so each directory is empty by the time folder.delete runs on
	 * it. Cancellation returns midway and leaves the current folder in place.
	 */
	private void delete(final File folder){
		if (folder != null) {
		    File[] files = folder.listFiles();
		    if (files!=null) {
		        for (File f : files) {
		    		if (isCancelled())
		    			return;
		        	if (f.isDirectory()) {
		        		delete(f);
		        	} else {
		        		Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + f.getAbsolutePath());
		        		f.delete();
		        	}
        		}
		    }
	    	folder.delete();
	    }
	}
}
