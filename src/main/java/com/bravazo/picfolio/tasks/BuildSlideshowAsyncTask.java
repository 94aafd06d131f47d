/*
 * Prepares the album list for a GalleryActivity slideshow on a background thread. For a non-legacy
 * daydream launch, doInBackground gathers albums into mDreamStart and returns early. Otherwise it
 * narrows the tab's root albums to a requested album or the saved selection. It then preloads
 * images of albums never loaded before, within an image-count and time budget, and saves the
 * result with GalleryActivity.storeSlideshowAlbums. onPostExecute starts StartSlideshowTask
 * directly when mDreamStart has albums, and otherwise calls onLoadSlideshowAlbums.
 */
package com.bravazo.picfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuildSlideshowAsyncTask  extends CustomAsyncTask<Object, Void, Object> {
	private GalleryActivity 	m_activity = null;
	private Bravazo 			m_bravazo = null;
	private UserException 		m_exception = null;
	/**
	 * Starts empty, so onPostExecute takes the onLoadSlideshowAlbums path unless the daydream
	 * branch fills it.
	 */
	private List<SnapAlbum>		mDreamStart = new ArrayList<>();
	
	public BuildSlideshowAsyncTask(final GalleryActivity activity) {
		m_activity = activity;
		m_bravazo = Bravazo.INSTANCE;
	}
	@Override
	protected Object doInBackground(final Object... params) {
		try {
			if (isCancelled()) return null;
			// Sets the static mCancel flag of PrefetchAlbumContentAsyncTask before any album
			// loading begins here.
			PrefetchAlbumContentAsyncTask.mCancel = true;
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(m_activity);

			int tab = LocalTabHelper.activeTab(m_activity);
			// A legacy daydream falls through to the normal path on the service tab. A non-legacy
			// daydream builds its list here and returns before storeSlideshowAlbums is reached.
			if (m_activity.getIntent() != null && m_activity.getIntent().getBooleanExtra("daydream", false)) {
				if (SharedConstants.isLegacyDaydream(m_activity)) {
					tab = LocalTabHelper.TYPE_SERVICE;	// default to the service tab for legacy mode
				} else {
					// check if the user wants to combine all slideshow sources
					boolean combineAll = defaultPrefs.getBoolean("slideshowCombineSources", false);
					if (combineAll) {
						// collect slideshows from all tabs
						List<SnapAlbum> localAlbums = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_LOCAL);
						List<SnapAlbum> networkAlbums = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_NETWORK);
						List<SnapAlbum> serviceAlbums = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_SERVICE);
						
						List<SnapAlbum> allAlbums = new ArrayList<>();
						allAlbums.addAll(localAlbums);
						allAlbums.addAll(networkAlbums);
						allAlbums.addAll(serviceAlbums);
						
						Bravazo.log("Sam - starting slideshow with " + localAlbums.size() + " local, " + networkAlbums.size() + " network, " + serviceAlbums.size() + " service albums");
						// The combined list keeps the order local, then network, then service.
						mDreamStart = allAlbums;
						return null;
					} else {
						// use active tab only
						mDreamStart = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, tab);
						return null;
					}
				}
			}
			
			SnapAlbum[] rootalbums = m_bravazo.getRootAlbums(m_activity, 0, false, tab);
			boolean found = false;
			if (m_activity.getIntent() != null) {
				String multiSlideshowAlbum = m_activity.getIntent().getStringExtra("multiSlideshowAlbum");
				if (multiSlideshowAlbum != null) {
					// A root album whose id matches the extra narrows the slideshow to that album
					// alone. When recent_by_year is on, the extra is "RECENT" and the session has
					// no recents_override, all year albums are used instead. If no id matches,
					// found stays false and the saved selection below applies.
					if (!RemoteConfig.bool("recent_by_year") || !multiSlideshowAlbum.equals("RECENT") || SDKHelper.getSessionBoolean(m_activity, "recents_override", false)) {
						for (SnapAlbum rootalbum : rootalbums) {
							if (multiSlideshowAlbum.equals(rootalbum.get("id"))) {
								rootalbums = new SnapAlbum[]{rootalbum};
								found = true;
								break;
							}
						}
					} else {
						found = true;
						List<SnapAlbum> albums = SnapAlbumOperations.getAllYears(m_activity);
						rootalbums = new SnapAlbum[albums.size()];
						albums.toArray(rootalbums);					
					}
				}
			}
			if (!found) {
				// A saved value of 0 means every root album except "other" albums. Any other value
				// means the indexes that slideshowLoad puts into the map.
				int selected = defaultPrefs.getInt(LocalTabHelper.selectAlbumVariable(m_activity, tab), 0);
				if (selected == 0) {
					List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
					for (SnapAlbum album : rootalbums) {
						if (SnapAlbumOperations.isOtherAlbum(album))
							continue;
						
						albumList.add(album);
					}
					rootalbums = new SnapAlbum[albumList.size()];
					albumList.toArray(rootalbums);
				} else {
					int idx = 0;
					HashMap<Integer, Integer> slideShowAlbums = new HashMap<Integer, Integer>();
					AlbumListAdapter.slideshowLoad(m_activity, slideShowAlbums, rootalbums, tab);
					List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
					for (SnapAlbum album : rootalbums) {
						// Map keys are positions in rootalbums, and an empty map keeps every
						// album. For example, keys {0, 2} over three albums keep the first and
						// third.
						if (slideShowAlbums.isEmpty() || slideShowAlbums.containsKey(idx))
							albumList.add(album);
						idx++;
					}
					rootalbums = new SnapAlbum[albumList.size()];
					albumList.toArray(rootalbums);
				}
			}
			
			// load up our list of slideshow albums... we may to expand to sub albums here
			long lastSlideshowLoad = System.currentTimeMillis();
			long totalImages = 0L;
			// max caps preloaded images, but it is checked before each load, so one album can
			// overshoot it. With max 500 and 480 already loaded, a 100-image album still loads,
			// giving 580, and every later album is skipped.
			long max = RemoteConfig.number("build_slideshow_cutoff");
			List<SnapAlbum> expanded = null;
			for (SnapAlbum album : rootalbums) {
				if (album.isYear()) {
					String lastLoadKey = "lastload." + album.get("id");
					// A lastload value of 0 marks an album never loaded. Only such albums are
					// fetched, and only while connected.
					long lastLoad = defaultPrefs.getLong(lastLoadKey, 0L);
					if (lastLoad == 0L && SDKHelper.isConnected(m_activity) && totalImages < max) {	// only load if never loaded before
						Bravazo.log("Loading " + album.get("id") + " for slideshow");
						totalImages += m_bravazo.getImages(m_activity, album, 0, true, null).size();
					}
				} else if (!"RECENT".equals(album.get("id"))) {
					String lastLoadKey = "lastload." + album.get("id");
					long lastLoad = defaultPrefs.getLong(lastLoadKey, 0L);
					if (lastLoad == 0L && SDKHelper.isConnected(m_activity) && totalImages < max) {	// only load if never loaded before
						// load right here and then... we need to make sure we have data for a slideshow
						Bravazo.log("Loading album for slideshow");
						totalImages += m_bravazo.getImages(m_activity, album, 0, true, null).size();
					}
				} else {
					// With recent_by_year on and no override, expanded is rebuilt from the whole
					// rootalbums list. RECENT is swapped for the year albums, and each
					// never-loaded year is preloaded.
					if (RemoteConfig.bool("recent_by_year") && !SDKHelper.getSessionBoolean(m_activity, "recents_override", false)) {
						expanded = new ArrayList<SnapAlbum>();
						for (SnapAlbum check : rootalbums) {
							if (!"RECENT".equals(check.get("id"))) {
								expanded.add(check);
							} else {
								List<SnapAlbum> albums = SnapAlbumOperations.getAllYears(m_activity);
								for (SnapAlbum year : albums) {
									expanded.add(year);
									String lastLoadKey = "lastload." + year.get("id");
									long lastLoad = defaultPrefs.getLong(lastLoadKey, 0L);
									if (lastLoad == 0L && SDKHelper.isConnected(m_activity) && totalImages < max) {	// only load if never loaded before
										Bravazo.log("Loading " + year.get("id") + " for slideshow");
										totalImages += m_bravazo.getImages(m_activity, year, 0, true, null).size();
									}
								}
							}
						}
					} else {
						String lastLoadKey = "lastload." + album.get("id");
						long lastLoad = defaultPrefs.getLong(lastLoadKey, 0L);
						if (lastLoad == 0L && SDKHelper.isConnected(m_activity) && totalImages < max) {	// only load if never loaded before
							// load right here and then... we need to make sure we have data for a slideshow
							Bravazo.log("Loading recents for slideshow");
							totalImages += m_bravazo.getImages(m_activity, album, 0, true, null).size();
						}						
					}
				}
				// The timeout is measured from the single timestamp taken before the loop, so it
				// bounds the whole loop. After a break the remaining albums are still stored, just
				// not preloaded.
				long current = System.currentTimeMillis();	// check timeout
				if (current - lastSlideshowLoad > RemoteConfig.number("build_slideshow_timeout")) {
					Bravazo.log("Build slideshow timeout... " + totalImages);
					break;
				}
			}
			// The year-expanded list replaces rootalbums only when a RECENT entry was reached
			// before any timeout.
			if (expanded != null) {
				rootalbums = new SnapAlbum[expanded.size()];
				expanded.toArray(rootalbums);
			}
			GalleryActivity.storeSlideshowAlbums(m_activity, rootalbums);
		}
		catch (UserException exception) {
			m_exception = exception;
		}
		catch (Throwable exception) {
			Bravazo.log( "Exception during BuildSlideshowAsyncTask", exception);			
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(exception);
		}
		return null;
	}

	/**
	 * Progress stops even for a cancelled task, but a cancelled task shows nothing further.
	 */
	protected void onPostExecute(final Object arg) {
    	m_activity.stopProgress();

		if (isCancelled()) return;

		if (m_exception !=  null) {
			String ret = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (ret != null) {
				// The library's message is placed inside the unable_to_load_photos string rather
				// than shown alone.
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.photos2.R.string.unable_to_load_photos, ret));
			} else {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		} else if (!isCancelled()) {
			if (mDreamStart != null && mDreamStart.size() > 0) {
				// execute the slideshow immediately
				new StartSlideshowTask(m_activity, m_bravazo, mDreamStart, true).execute();
			} else {
				m_activity.onLoadSlideshowAlbums();
			}
		}
	}
}
