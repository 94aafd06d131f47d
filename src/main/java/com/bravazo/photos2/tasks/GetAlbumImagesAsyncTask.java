/*
 * Preloads album thumbnails into the SmugMug album cache on one background thread. It calls
 * GetAlbumImageAsyncTask.doInBackground directly for each album, with no view, until a limit set
 * by a preference is reached. TV devices skip preloading, and onPostExecute does nothing.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

public class GetAlbumImagesAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap> {
	private Activity 		m_activity	= null;
	private SmugMug 		m_smugMug 	= null;
	private SmugAlbum[]		m_albums	= null;
	private UserException	m_exception	= null;
	
	public GetAlbumImagesAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum[] albums) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_albums = albums;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
			int cnt = 0;
			// The limit is 44 with "albumThumbnails" on and 18 otherwise. Because the check runs
			// after the increment and uses >, max+1 albums load; with the default, that is 19.
			int max = 44;
			if (SDKHelper.isTV(m_activity) == false) {
	            boolean useLargeAlbums = preferences.getBoolean("albumThumbnails", false);
	            if (useLargeAlbums == false)
	            	max = 18;
	            // preload album thumbnails into the cache
	            for(SmugAlbum album : m_albums) {
	            	GetAlbumImageAsyncTask gat = new GetAlbumImageAsyncTask(m_activity, m_smugMug, null, album);
	            	// Calling doInBackground directly keeps the work on this thread, and the inner
	            	// onPostExecute never runs, so the null view is never used.
	            	gat.doInBackground();
	            	cnt++;
	            	if (cnt > max)
	            		return null;
	            }
			}
    	} catch (Throwable t) {
        	SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
    	}
    	
        return null;
	}

	@Override
	protected void onPostExecute(Bitmap bm) {
    }
}
