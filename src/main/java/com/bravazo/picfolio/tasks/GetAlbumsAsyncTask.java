/*
 * Loads the album list for SelectAlbumActivity in one of two modes. A foreground load (m_existing
 * null) fetches albums for the tab type, can narrow them to a virtual album's children, and drops
 * non-public albums. It then installs or updates the list adapter and may start a background
 * refresh, a thumbnail prefetch and, after 250 ms, the sync service. The background refresh is
 * started with the list the foreground load shows, and it replaces the adapter's albums only when
 * the refetched, filtered list differs. Errors are held in m_exception for onPostExecute.
 */
package com.bravazo.picfolio.tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.SyncService;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapCategory;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.List;

public class GetAlbumsAsyncTask extends AsyncTask<Object, Void, SnapImage[]> {

    private SelectAlbumActivity m_activity = null;
	private boolean			  m_refresh = false;
	private UserException	  m_exception = null;
	/**
	 * Set from cancontinue. When true, the result is narrowed to the category of the albums
	 * already shown and pushed into the existing adapter instead of a new one.
	 */
	private boolean			  m_invalidate = false;
	/**
	 * Non-null only with the background-refresh constructor, and it selects the comparison branch
	 * in onPostExecute.
	 */
	SnapImage[]                         m_existing = null;
	private int mType = LocalTabHelper.TYPE_SERVICE;
	private String 				m_filter = null;
	
	public GetAlbumsAsyncTask(SelectAlbumActivity act, boolean refresh, boolean cancontinue, String filter, int type) {
		m_activity = act;
		m_refresh = refresh;
		m_invalidate = cancontinue;
		act.setProgressBarIndeterminateVisibility(true);
		m_filter = filter;
		mType = type;
	}
	
	/**
	 * Background-refresh constructor: it forces a refresh and, unlike the other constructor, does
	 * not turn on the progress indicator.
	 */
	public GetAlbumsAsyncTask(SelectAlbumActivity act, SnapImage[] currentAlbums, int type) {
		m_activity = act;
		m_refresh = true;
		m_existing = currentAlbums;
		mType = type;
            Bravazo.log("Dana - Doing background album refresh for " + type);
	}
	public GetAlbumsAsyncTask(SelectAlbumActivity act, boolean refresh, boolean cancontinue, int type) {
		this(act, refresh, cancontinue, null, type);
	}
	@Override
	protected SnapImage[] doInBackground(Object... params) {
		try {
			SnapImage[] albums;
			
			// When the virtualAlbum extra is present and matches an album by id, the result is
			// replaced with that album's internalAlbums list. With no match, the full list is
			// kept.
			SnapImage virtual = (SnapImage)m_activity.getIntent().getSerializableExtra("virtualAlbum");
			
			albums = m_activity.getBravazo().getAlbums(m_activity, 0, m_refresh, mType);
			
			if (albums != null) {
				if (virtual != null) {
					String key = (String) virtual.get("id");
					SnapImage[] newalbums = null;
					for (SnapImage album : albums) {
						String albumkey = (String)album.get("id");
						if (key.equals(albumkey)) {
							
							List<SnapImage> list = (List<SnapImage>)album.get("internalAlbums");
							newalbums = new SnapImage[list.size()];
							list.toArray(newalbums);
							break;
						}
					}
					if (newalbums != null)
						albums = newalbums;
				}
			}
	
			return albums;
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}
	
    @Override
    protected void onPostExecute(SnapImage[] albums) {
    	// The progress indicator is stopped in every outcome, before any branching.
    	m_activity.stopProgress();
    	if (albums != null && m_exception == null && m_existing != null) {
            try {
                Bravazo.log("Finishing background album refresh...");
                // Hidden filtering matches the foreground branch (only albums whose Public is
                // false are dropped), so the comparison is made against the filtered list the
                // refresh was started with.
                if (PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext()).getBoolean("honorHidden", true)) {
                    List<SnapImage> visible = new ArrayList<SnapImage>();
                    for (SnapImage album : albums) {
                        Boolean Public = (Boolean) album.get("Public");
                        if (Public == null || Public.booleanValue())
                            visible.add(album);
                    }
                    albums = visible.toArray(new SnapImage[visible.size()]);
                }
                // Same length and the same id at each position means no change, and nothing is
                // redrawn. A null id on either side counts as a match. A different length, such as
                // 12 existing against 13 fetched, always counts as a change.
                if (albums.length == m_existing.length) {
                    int index = 0;
                    boolean changed = false;
                    for (SnapImage album : albums) {
                        String albumId = (String) album.get("id");
                        String existingId = (String) m_existing[index].get("id");
                        if (albumId != null && existingId != null && !albumId.equals(existingId)) {
                            changed = true;
                            break;
                        }
                        index++;
                    }
                    if (!changed)
                        return;
                }
                // The activity must still be alive before its adapter or views are touched, since
                // the refresh can finish after it is closing.
                if (!m_activity.isFinishing() && !m_activity.isDestroyed()) {
                    Bravazo.log("Background album refresh found differences...");
                    if (m_activity.getListAdapter() != null) {
                        AlbumListAdapter adapter = (AlbumListAdapter) m_activity.getListAdapter();
                        if (adapter != null) {
                            adapter.setAlbums(albums);
                            adapter.notifyDataSetChanged();
                        }
                        // A non-empty result hides the empty-folder view.
                        if (albums.length > 0) {
                            View emptyFolder = m_activity.findViewById(R.id.emptyfolder);
                            emptyFolder.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Throwable e) {
                Bravazo.log("", e);
            }
			return;
		}
    	// A failed or empty background refresh only logs, and shows no dialog over the current
    	// list.
    	if (m_existing != null) {
    		if (m_exception != null)
    			Bravazo.log("", m_exception);
    		return;
    	}
    	
    	// satRoot is true when the saved starting location is not root but the activity was opened
    	// at root. For non-service types the local starting location is used instead. When true,
    	// no new adapter is set and no refresh or prefetch is started.
    	boolean satRoot = mType == LocalTabHelper.TYPE_SERVICE ? !SDKHelper.getSessionString(m_activity, "startingLocation", "root").equals("root") && "root".equals(m_activity.m_startingFolder) : false;
    	if (mType != PhotoUtils.TYPE_SERVICE) 
    		satRoot = !"root".equals(LocalTabHelper.getLocalStartingLocation(m_activity, mType, "root")) && "root".equals(m_activity.m_startingFolder);
    	// If the exception has a readable message, a load-failure dialog is shown. Otherwise, with
    	// a contact album, an unhandled exception shows user-not-found and closes the activity on
    	// OK. Otherwise, an unhandled exception shows its own text.
    	if (albums == null && m_exception != null) {
    		m_activity.foundNothing = true;
    		String exceptionMsg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
    		if (exceptionMsg != null)
			    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.photos2.R.string.unable_to_load_photos, exceptionMsg));
    		else if (m_activity.getContactAlbum() != null) {
	        	if (!Constants.checkException(m_exception, m_activity, m_activity.getBravazo(), false)) {
                    Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_usernotfound, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_activity.finish();
                        }
                    });
                }
        	} else if (!Constants.checkException(m_exception, m_activity, m_activity.getBravazo(), false)) {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
    	} else if (albums == null) {
    		Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
    	} else {
    		// Drops albums whose Public flag is false. An album with no flag is kept.
    		boolean honorHidden = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext()).getBoolean("honorHidden", true);
    		if (honorHidden) {
    			List<SnapImage> list = new ArrayList<SnapImage>();
    			for (int i = 0; i < albums.length; i++) {
                    Boolean Public = (Boolean)albums[i].get("Public");
    				if (Public != null && !Public.booleanValue()) {
    					continue;
					}
    				
    				list.add(albums[i]);
    			}
                albums = new SnapImage[list.size()];
    			list.toArray(albums);
    		}
    		// Keeps only albums in the first old album's category whose sub-category matches, or
    		// where neither has a sub-category. If the old list is empty, or its first album has
    		// no category, the result is empty. With no old list, the albums pass through
    		// unfiltered.
    		if (m_invalidate) {
                SnapImage[] oldalbums = m_activity.getAlbums();
    			if (oldalbums != null) {
    				List<SnapImage> newalbums = new ArrayList<SnapImage>();
	    			if (oldalbums.length > 0) {
		    			SnapCategory oldCategory = (SnapCategory) oldalbums[0].get("Category");
		    			SnapCategory oldSubCategory = (SnapCategory) oldalbums[0].get("SubCategory");
		    			if (oldCategory != null) {
			    			for (SnapImage album : albums) {
			    				SnapCategory category = (SnapCategory) album.get("Category");
			    				SnapCategory subCategory = (SnapCategory) album.get("SubCategory");
		    					if (category != null && category.getId() == oldCategory.getId()) {
		    						if (subCategory != null && oldSubCategory != null && subCategory.getId() == oldSubCategory.getId())
		    							newalbums.add(album);
		    						else if (oldSubCategory == null && subCategory == null)
		    							newalbums.add(album);
		    					}
			    			}
		    			}
	    			}
	    			albums = new SnapImage[newalbums.size()];
	    			newalbums.toArray(albums);
    			}
    			AlbumListAdapter adapter = (AlbumListAdapter) m_activity.getListAdapter();
    			if (adapter != null) {
    				adapter.setAlbums(albums);
    				adapter.notifyDataSetChanged();
    			}
    		} else {
        		// A new adapter is set only here, and satRoot leaves whatever the activity already
        		// shows.
        		if (satRoot == false)
            		m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getBravazo(), albums));
    		}

    		if (!satRoot) {
    			boolean refresh = false;
    			// Service tabs refresh in the background only when connected and when RefreshUtils
    			// allows it for this album count. Other tab types always refresh.
    			if (mType == LocalTabHelper.TYPE_SERVICE) {
	    			if (SDKHelper.isConnected(m_activity)) {
						if (RefreshUtils.shouldBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType), albums.length)) {
							refresh = true;
						}
					}
    			}
    			else
    				refresh = true;
				if (refresh) {
					// The refresh is marked as started before launching a task that receives the
					// current filtered list as its baseline.
					RefreshUtils.doingBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType));
					new GetAlbumsAsyncTask(m_activity, albums, mType).execute();
				}


		    	// The thumbnail prefetch runs on the albums kept by Bravazo.filterAlbums.
		    	new GetAlbumImagesAsyncTask(m_activity, m_activity.getBravazo(), Bravazo.filterAlbums(albums)).execute();
	    	}
	        // SyncService is started 250 ms later through a Handler on this thread's looper. Any
	        // failure to start it is ignored.
	        new Handler().postDelayed(new Runnable() {
	    		public void run() {
	    			try {
						Intent intent = new Intent();
						intent.setClass(m_activity, SyncService.class);					
						m_activity.startService(intent);
	    			} catch (Throwable e) {}
	    		}
	    	}, 250);
    		// Runs for every successful load, including the satRoot and invalidate cases.
    		m_activity.checkDialog();
			SDKHelper.invalidateOptionsMenu(m_activity);
    	}
	}
}
