/*
 * Loads the image list for the activity's current album in the background and shows it in the
 * gallery on the UI thread. The list comes from the supplied images, from a search, or from a full
 * album fetch. It is then pruned of folders, hidden photos, low-rated images and images that fail
 * the tag filter. m_selection links the two phases: doInBackground shifts or replaces it, and
 * onPostExecute applies it to the new adapter. onPostExecute also reports errors, may skip
 * reloading a running slideshow whose images have not changed, and starts or continues the
 * slideshow.
 */
package com.bravazo.picfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.picfolio.CastActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.adapters.GalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class StartGalleryAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>> {
	private GalleryActivity		m_activity		= null;
	private UserException		m_exception		= null;
	private boolean				m_refresh		= false;
	private boolean				m_slideshow		= false;
	private int					m_selection		= 0;
	boolean						m_slideshowRefresh	= false;
	private List<SnapImage>		mLastImages;

	/**
	 * Negative selections are clamped to 0. A non-null lastImages replaces the fetch, prevents
	 * shuffling, and makes startSlideshow receive true.
	 */
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow, boolean slideshowRefresh, List<SnapImage> lastImages) {
		Log.w(Constants.LOG_TAG, "Start gallery for " + selection);
		m_activity = activity;
		m_selection = selection;
		m_refresh = refresh;
		m_slideshow = slideshow;
		if (m_selection < 0)
			m_selection = 0;
		m_slideshowRefresh = slideshowRefresh;
		mLastImages = lastImages;
	}

	/**
	 * Passes no previous images, so the album is always fetched, and treats the load as a plain
	 * one rather than a slideshow refresh.
	 */
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow) {
		this(activity, selection, refresh, slideshow, false, null);
	}

	/**
	 * Returns null after a UserException, with m_exception set, or when the filters remove every
	 * image. An album that is empty before filtering comes back as an empty list instead.
	 */
	@Override
	protected List<SnapImage> doInBackground(Object... params) {
		List<SnapImage> returnImages = null;
		try {
			boolean search = m_activity.getAlbum().isSearch();
			// Refresh times are stored per album id only for non-search albums, under keys such as
			// "lastRefreshed" plus the id.
			if (m_refresh && !search) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext()).edit();
				edit.putLong("lastRefreshed" + m_activity.getAlbum().get("id"), System.currentTimeMillis());
                edit.putLong("lastBackground" + m_activity.getAlbum().get("id"), System.currentTimeMillis());
				SDKHelper.commit(edit);
			}
			List<SnapImage> images = mLastImages;
			if (images == null) {
				if (search) {
					images = m_activity.getBravazo().search(m_activity, m_activity.getAlbum(), m_refresh);
				} else {
					images = m_activity.getBravazo().getImages(m_activity, m_activity.getAlbum(), 0, m_refresh, (String) m_activity.getAlbum().get("URL"));
				}
			}

			// This adapter exists only to apply the search filter through its list adapter, and
			// the filtered list replaces images.
			GalleryPagerAdapter adapter = new GalleryPagerAdapter(m_activity, images);
			String filter = m_activity.getSearchFilter();
			if (filter != null && !filter.equals("")) {
				adapter.getListAdapter().filter(filter);
				images = adapter.getListAdapter().getImages();
			}
			if (images != null) {
				int selection = m_selection;
				int i = 0;
				List<SnapImage> limages = new ArrayList<SnapImage>();
				// drop folders, shifting the selection for each folder before it
				for (SnapImage image : images) {
					if (!"folder".equals(image.get("type")))
						limages.add(image);
					else
						if (!m_refresh && i < selection)
							m_selection--;
					i++;
				}
				Intent intent = m_activity.getIntent();
				if (intent != null) {
					// The extra overrides any computed selection with that image's index in the
					// folder-free list. It is removed so it applies only once. If no id matches,
					// the index equals the list size and fails the bounds check in onPostExecute.
					String imageId = intent.getStringExtra("selectedImage");
					if (imageId != null) {
						m_selection = 0;
						intent.removeExtra("selectedImage");
						for (SnapImage image : limages) {
							if (imageId.equals(image.get("id")))
								break;
							m_selection++;
						}
					}
				}
				if (m_selection < 0)
					m_selection = 0;
				images = limages;
			}
			returnImages = images;
		} catch (UserException e) {
			m_exception = e;
		}

		if (returnImages != null) {
			// The list is copied so that the removals below do not change the list it came from,
			// such as mLastImages.
			returnImages = new ArrayList<>(returnImages);
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		boolean honor = sharedPreferences.getBoolean("honorHiddenPhotos", true);
		if (honor && returnImages != null) {
			// Iterates over a copy while removing from returnImages, which avoids a
			// ConcurrentModificationException. Hidden photos are dropped unless the preference is
			// turned off.
			ListIterator<SnapImage> iter = new ArrayList<>(returnImages).listIterator();
			while (iter.hasNext()) {
				SnapImage image = iter.next();
				Object hidden = image.get("Hidden");
				if (hidden != null && (Boolean)hidden) {
					returnImages.remove(image);
				}
			}
		}
		// Returning early keeps an empty album as an empty list, which onPostExecute handles by
		// finishing the activity.
		if (returnImages == null || returnImages.size() == 0) {
			return returnImages;
		}
		int filterRating = m_activity.getRatingFilter();
		// A filter of 0 or less turns this off. Otherwise an image needs a rating of at least
		// filterRating; with a filter of 3, an image rated 2 is dropped.
		if (filterRating > 0 && returnImages != null) {
			ListIterator<SnapImage> iter = new ArrayList<>(returnImages).listIterator();
			while (iter.hasNext()) {
				SnapImage image = iter.next();
				int rating = m_activity.getRating((String) image.get("id"));
				if (rating < filterRating) {
					returnImages.remove(image);
				}
			}
		}
		String filterString = m_activity.getTagFilter();
		if (filterString.length() > 0 && returnImages != null) {
			ListIterator<SnapImage> iter = new ArrayList<>(returnImages).listIterator();
			while (iter.hasNext()) {
				SnapImage image = iter.next();
				boolean matched = false;
				// When a tag filter is set, images with no "Keywords" value are always removed.
				String tags = (String) image.get("Keywords");
				if (tags != null) {
					if (GetImagesAsyncTask.matchFilter(filterString, tags))
						matched = true;
				}
				if (!matched) {
					returnImages.remove(image);
				}
			}
		}
		// everything was filtered out
		if (returnImages != null && returnImages.size() == 0) {
			// A null result with no exception makes onPostExecute show the no-rating error and
			// open the filter dialog.
			returnImages = null;
		}
		return returnImages;
	}

	@Override
	protected void onPostExecute(List<SnapImage> images) {
		m_activity.stopProgress();

		if (images == null && m_exception != null) {

			// During a slideshow refresh, errors are not shown; the current configuration is only
			// reapplied.
			if (m_slideshowRefresh) {
				m_activity.doLastConfig();
				return;
			}

			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null) {
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
				return;
			}

			if (!Constants.checkException(m_exception, m_activity, m_activity.getBravazo(), false)) {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			return;
		}
		if (images == null) {
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.showDialog(R.id.filter);
			return;
		}
		try {
			// a running slideshow only reloads when the images changed
			if (m_slideshow && m_activity.getGallery().getGalleryPagerAdapter() != null) {
				List<SnapImage> oldimages = m_activity.getGallery().getGalleryPagerAdapter().getListAdapter().getImages();
				boolean different = false;
				// Compares by position the id, LastUpdated and modified date, checking only fields
				// that are non-null on the new image. If nothing differs, the method returns and
				// the current adapter stays.
				if (oldimages.size() != images.size()) {
					different = true;
				} else {
					int i = 0;
					for (SnapImage image : images) {
						SnapImage oimage = oldimages.get(i);
						Object id1 = image.get("id");
						Object lastUpdated1 = image.get("LastUpdated");
						Object lastModified1 = image.get(PhotoUtils.getPROP_DATE_MODIFIED());
						if ((id1 != null && !id1.equals(oimage.get("id"))) || (lastUpdated1 != null && !lastUpdated1.equals(oimage.get("LastUpdated"))) || (lastModified1 != null && !lastModified1.equals(oimage.get(PhotoUtils.getPROP_DATE_MODIFIED()))))
							different = true;
						i++;
					}
				}
				Bravazo.log("Morgan - different: " + different);
				if (!different)
					return;
			}
		} catch (Throwable e) {
			// A failed comparison is logged, and the reload goes ahead.
			Bravazo.log("", e);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
        // Shuffles only on a fresh load, never when reusing mLastImages.
        if (m_slideshow && mLastImages == null && prefs.getBoolean("slideshowRandom", false)) {
            Bravazo.log("Shuffling slideshow in StartGalleryAsyncTask");
            Collections.shuffle(images);
        }

		if (m_slideshow && m_slideshowRefresh && m_activity.getGallery().getAdapter() != null) {
			m_activity.captureAndShowBitmap();
		}
		GalleryPagerAdapter adapter = new GalleryPagerAdapter(m_activity, images);

		String filter = m_activity.getSearchFilter();
		if (filter != null && !filter.equals("")) {
			adapter.getListAdapter().filter(filter);
		}
		m_activity.getGallery().setAdapter(adapter);
		// The selection is applied only inside the adapter's range. With 5 images, a selection of
		// 5 is skipped.
		if (m_selection < adapter.getCount()) {
			m_activity.getGallery().setSelection(m_selection);
		}
		try {
			// An empty list closes the activity after the empty adapter is installed.
			if (images.size() == 0) {
				m_activity.finish();
				return;
			}
		} catch (Throwable t) {
		}
		if (m_slideshow)
			m_activity.startSlideshow(mLastImages != null, new ArrayList<>());
		m_activity.doLastConfig();
		// A selection of 0 while casting notifies the activity that video playback stopped.
		if (m_selection == 0 && CastActivity.isCasting())
			m_activity.castVideoStopped();
	}
}
