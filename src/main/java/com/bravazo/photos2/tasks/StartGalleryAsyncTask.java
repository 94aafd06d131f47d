/*
 * Loads the image list for the gallery's current album or search in the background, filters it,
 * and fills the GalleryActivity's pager with it. doInBackground may first refresh the album list.
 * It then fetches images by search or by album URL and drops hidden photos, photos rated below the
 * rating filter, and photos whose keywords fail the tag filter. onPostExecute then does one of
 * three things: it reports a fetch error, reports that the filters left nothing and opens the
 * filter dialog, or installs a GalleryPagerAdapter, restores the selection, applies slideshow
 * caption settings and calls doLastConfig. Unlike its siblings, it extends AsyncTask directly and
 * reaches all its state through GalleryActivity getters.
 */
package com.bravazo.photos2.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.adapters.GalleryPagerAdapter;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartGalleryAsyncTask extends AsyncTask<Object, Void, List<SmugImage>>
{
	private GalleryActivity m_activity = null;
	private UserException m_exception = null;
	private boolean m_refresh = false;
	private boolean m_slideshow = false;
	private int m_selection = 0;
	
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow) {
		Log.w("picfolio", "Start gallery for " + selection);
		m_activity = activity;
		m_selection = selection;
		m_refresh = refresh;
		m_slideshow = slideshow;
		// A negative selection is clamped to 0 (for example, -1 becomes 0), so the later bounds
		// check only needs an upper limit.
		if (m_selection < 0)
			m_selection = 0;
	}
	
	@Override
	protected List<SmugImage> doInBackground(Object... arg0) {
		List<SmugImage> images = null;
		try {
			boolean search = m_activity.getSmugAlbum().isSearch();
			// A refreshing load of a normal album calls getAlbums before fetching images; searches
			// skip that step.
			if (m_refresh && !search)
				m_activity.getSmugMug().getAlbums(m_activity, 0, true);
			if (search)
				images = m_activity.getSmugMug().search(m_activity, m_activity.getSmugAlbum(), m_refresh);
			else
				images = m_activity.getSmugMug().getImages(m_activity, m_activity.getSmugAlbum(), 0, m_refresh, (String)m_activity.getSmugAlbum().get("URL"));
		}
		catch (UserException ue) {
			m_exception = ue;
		}
		
		if (images != null) {
			// The list is copied so the removals below change only this task's list, not the one
			// the fetch returned.
			images = new ArrayList<>(images);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		boolean hidden = prefs.getBoolean("honorHiddenPhotos", true);
		if (hidden && images != null) {
			// Each filter iterates over a second copy while removing from images, so a removal
			// never disturbs the iteration; a photo is dropped only when its "Hidden" value is
			// present and true.
			Iterator<SmugImage> i = new ArrayList<SmugImage>(images).listIterator();
			while (i.hasNext()) {
				SmugImage image = i.next();
				Object h = image.get("Hidden");
				if (h != null && (Boolean)h) {
					images.remove(image);
				}
			}
		}
		
		// empty is computed once, after the hidden filter: if hiding removed every photo, images
		// stays a non-null empty list, both later filters are skipped, and onPostExecute finishes
		// the activity.
		boolean empty = images == null || images.size() == 0;
		if (!empty) {
			int filter = m_activity.getRatingFilter();
			// A filter of 0 or less disables rating filtering; with a filter of 3, a photo rated 2
			// is removed and one rated 3 is kept.
			if (filter > 0 && images != null) {
				Iterator<SmugImage> i = new ArrayList<SmugImage>(images).listIterator();
				while (i.hasNext()) {
					SmugImage image = i.next();
					int photoRating = m_activity.getRating((String)image.get("id"));
					if (photoRating < filter)
						images.remove(image);
				}
			}
		}
		
		if (!empty) {
			String tagFilter = m_activity.getTagFilter();
			if (tagFilter.length() > 0 && images != null) {
				Iterator<SmugImage> i = new ArrayList<SmugImage>(images).listIterator();
				while (i.hasNext()) {
					SmugImage image = i.next();
					String tags = (String)image.get("Keywords");
					// While a tag filter is set, photos with no Keywords value are always removed;
					// the matching itself is done by GetImagesAsyncTask.matchFilter.
					if (tags == null || !GetImagesAsyncTask.matchFilter(tagFilter, tags)) {
						images.remove(image);
					}
				}
			}
			// If the rating or tag filter removed every photo, the list becomes null, which
			// onPostExecute treats as "nothing matched" and answers with the filter dialog.
			if (images != null && images.size() == 0)
				images = null;
		}

	    return images;
	}
		
	@Override
	protected void onPostExecute(List<SmugImage> images) {
		m_activity.stopProgress();
		// A null list with an error means the fetch failed; a null list without one means the
		// filters matched nothing.
		if (images == null && m_exception != null) {
			if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false))
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (images == null) {
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.showDialog(R.id.filter);
		}
		else {
			m_activity.getGallery().setAdapter(new GalleryPagerAdapter(m_activity, images));

			// The saved selection is applied only if it still fits; for example, selection 5 with
			// 3 images leaves the pager at its default position.
			if (m_selection < images.size())
				m_activity.getGallery().setSelection(m_selection);
			try {
				// An empty list reaches this point only when hiding removed every photo, because
				// the filter path turns an empty list into null.
				if (images.size() == 0) {
					m_activity.finish();
					return;
				}
			}
			catch (Throwable t) {
				
			}
			// In a slideshow, the caption view is visible only when the slideshowCaptions
			// preference is on and loadCaption returns true for the selected image.
			if (m_slideshow) {
				boolean caption = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext()).getBoolean("slideshowCaptions", false);
				if (caption) {
					SmugImage image = (SmugImage)m_activity.getGallery().getSelectedItem();
					boolean set = m_activity.loadCaption(image);
					if (set)
						m_activity.getCaptionView().setVisibility(View.VISIBLE);
					else
						m_activity.getCaptionView().setVisibility(View.GONE);
				}
				else
					m_activity.getCaptionView().setVisibility(View.GONE);
			}
			m_activity.doLastConfig();
			// castVideoStopped runs only when the gallery starts at the first image while casting
			// is active.
			if (m_selection == 0 && GalleryActivity.isCasting()) 
				m_activity.castVideoStopped();
		}
	}
}
