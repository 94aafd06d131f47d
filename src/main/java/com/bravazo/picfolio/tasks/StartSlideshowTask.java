/*
 * Runs in two steps. doInBackground stores the albums off the main thread, and onPostExecute, back
 * on the main thread, stops any progress display and then launches the gallery. The launch depends
 * on whether the calling activity is itself a gallery.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;

import java.util.List;

/**
 * Stores the given albums as the slideshow list and opens GalleryActivity on them
 * ("multislidshow_storedalbums"). Started from a running daydream gallery, the new gallery takes
 * over its daydream extras and the old one closes.
 */
public class StartSlideshowTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity		m_activity;
	private Bravazo			m_bravazo;
	private List<SnapAlbum>	m_albums;
	private boolean			m_slideshow;

	public StartSlideshowTask(Activity activity, Bravazo bravazo, List<SnapAlbum> albums, boolean slideshow) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_albums = albums;
		m_slideshow = slideshow;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The list is copied to an array before it is stored, so later changes to m_albums are not
		// seen.
		GalleryActivity.storeSlideshowAlbums(m_activity, m_albums.toArray(new SnapAlbum[0]));
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Progress stops before the cancel check, so the dialog closes even when nothing is
		// launched.
		if (m_activity instanceof IProgress)
			((IProgress) m_activity).stopProgress();
		if (isCancelled())
			return;

		// The gallery receives an album whose only entry is the id "slideshow", plus flags that
		// point it at the stored list.
		SnapAlbum album = new SnapAlbum();
		album.put("id", "slideshow");
		Intent intent = new Intent();
		intent.setClass(m_activity, GalleryActivity.class);
		if (m_bravazo != null)
			intent.putExtra("account", m_bravazo.getAccount());
		intent.putExtra("album", album);
		intent.putExtra("multiSlideshow", true);
		intent.putExtra("multislidshow_storedalbums", true);
		intent.putExtra("slideshow", m_slideshow);
		Intent current = m_activity.getIntent();
		// Missing daydream or finish extras are passed on as false. The current gallery finishes
		// right after starting the new one, so only one stays open.
		if (m_activity instanceof GalleryActivity && current != null) {
			intent.putExtra("daydream", current.getBooleanExtra("daydream", false));
			intent.putExtra("finish", current.getBooleanExtra("finish", false));
			m_activity.startActivity(intent);
			m_activity.finish();
		} else {
			// Request code 202 routes the result back to m_activity's onActivityResult.
			m_activity.startActivityForResult(intent, 202);
		}
	}
}
