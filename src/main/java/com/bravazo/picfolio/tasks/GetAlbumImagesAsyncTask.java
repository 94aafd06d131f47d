/*
 * Prefetches cover thumbnails for a batch of albums so that later list rows hit the album cache.
 * For each album it runs GetAlbumImageAsyncTask's doInBackground synchronously on this task's
 * worker thread with a null view, so only the caching side effect matters. Nothing is done on TV,
 * and nothing is done in onPostExecute.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;

public class GetAlbumImagesAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap> {

	private Activity		  m_activity;
	private Bravazo		  m_bravazo;
	private SnapAlbum[]       m_albums;
	private UserException	  m_exception = null;

	public GetAlbumImagesAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum[] albums) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_albums = albums;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
			PreferenceManager.getDefaultSharedPreferences(m_activity);

			if (SDKHelper.isTV(m_activity))
				return null;

			int total = 0, needed;
			
			// total is counted after each album, and the loop breaks once it exceeds 16, so at
			// most 17 albums are prefetched: after the 17th, total is 17, which is greater than
			// 16.
			for (SnapAlbum album : m_albums) {
				new GetAlbumImageAsyncTask(m_activity, m_bravazo, null, album).doInBackground();
				total++;
				needed = 16;
				if (total > needed)
					break;
			}	
			

		} catch (Throwable e) {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
		}
		return null;
	}
    @Override
    protected void onPostExecute(final Bitmap bitmap) {
    }
	
}
