/*
 * Loads albums for SelectAlbumActivity, either a contact's albums or the user's own, and fills the
 * list. A refresh of the user's own albums also deletes each highlight thumbnail file and drops
 * its in-memory bitmap, so they are fetched again. On the UI thread, albums are filtered by the
 * "honorHidden" preference. With m_invalidate set, the current adapter is updated in place and
 * narrowed to the category now on screen; otherwise a new category or album adapter is installed.
 * A successful load also starts thumbnail preloading and SyncService, then refreshes the dialog
 * state and the options menu.
 */
package com.bravazo.photos2.tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.SelectAlbumActivity;
import com.bravazo.photos2.SyncService;
import com.bravazo.photos2.adapters.AlbumListAdapter;
import com.bravazo.photos2.adapters.CategoriesListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugCategory;
import com.bravazo.photos2.data.SmugHighlight;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetAlbumsAsyncTask extends AsyncTask<Object, Void, SmugAlbum[]> {
	private SelectAlbumActivity	m_activity		= null;
	/**
	 * Passed to the album loaders, and for the user's own albums it also triggers the highlight
	 * cleanup.
	 */
	private boolean m_refresh	= false;
	private UserException	m_exception	= null;
	/**
	 * Chooses between updating the current adapter and installing a new one.
	 */
	private boolean m_invalidate	= false;
	private String	m_filter = null;
	
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean invalidate, String filter) {
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
		// The progress indicator starts as soon as the task is built; onPostExecute calls
		// stopProgress on every outcome.
		m_activity.setProgressBarIndeterminateVisibility(true);
		m_filter = filter;
	}
	
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean invalidate) {
		this(activity, refresh, invalidate, null);
	}

	@Override
    protected SmugAlbum[] doInBackground(Object... params) {
    	try {
    		SmugAlbum[] albums;
    		// A non-null contact album means another user's albums are listed, selected by that
    		// album's id.
    		if (m_activity.getContactAlbum() != null) {
    			albums = m_activity.getSmugMug().getContactAlbums(m_activity, (String)m_activity.getContactAlbum().get("id"), m_refresh);
    		} else {
    			albums = m_activity.getSmugMug().getAlbums(m_activity, 0, m_refresh);
	    		if (albums != null && m_refresh) {
	    			// if we are in refresh mode - remove all highlight images and refetch when invalidate
		    		for(SmugAlbum album : albums) {
		    			SmugHighlight highlight = (SmugHighlight)album.get("Highlight");
		    	    	if (highlight != null) {
		    				String albumId = (String)album.get("id");
							try {
								SmugImage image = new SmugImage();
								image.put("id", "thumbnail");
								image.put("URL", highlight.getPath());
								String filename = Uri.parse(m_activity.getSmugMug().getImageFileURL(m_activity, albumId, image, "thumbnail")).getPath();
								if (filename != null) {
									File f = new File(filename);
									f.delete();
								}
								// The in-memory key is the path with "true" appended; for example,
								// a path ending in a.jpg gives a key ending in a.jpgtrue.
								m_activity.getSmugMug().m_bitmaps.remove(filename + "true");
							} catch (Throwable t) {
					        	SmugMug.log("", t);
							}
		    	    	}
		    		}
	    		}
    		}
    		return albums;
		} catch (UserException ex) {
    		m_exception = ex;
		} catch (Throwable t) {
        	SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
    	}
    	return null;
    }

    @Override
    protected void onPostExecute(SmugAlbum[] result) {
    	m_activity.stopProgress();
    	
    	if (result == null && m_exception != null) {
    		if (m_activity.getContactAlbum() != null) {
    			// checkException gets the first chance to handle the error; only when it returns
    			// false is the user-not-found dialog shown, and its OK button closes the activity.
    			if (Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false) == false) {
        			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_usernotfound, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			m_activity.finish();
						}
        			});
    			}
    		} else {
    			if (Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false) == false)
        			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    		}
    	} else if (result == null) {
			// A null result with no stored exception still gets the generic error.
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
    	} else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
            boolean honorHidden = preferences.getBoolean("honorHidden", true);
            if (honorHidden) {
            	List<SmugAlbum> results = new ArrayList<SmugAlbum>();
            	for (int i = 0; i < result.length; i++) {
            		Object pub = result[i].get("Public");
            		// A missing "Public" value counts as visible, so only albums explicitly marked
            		// false are dropped.
            		if (pub == null || ((Boolean)pub) == true)
            			results.add(result[i]);
            	}
            	result = new SmugAlbum[results.size()];
            	results.toArray(result);
            }
            // the result may have been received for an older category while we are already on
            // a new category. In this case we need to ensure that we dont set the incorrect result
            if (m_invalidate) {
            	boolean isSubCategories = m_activity.isSubCategories();
            	// In the top-level category view, the full list goes straight to the adapter.
            	if ((m_activity.getListAdapter() instanceof CategoriesListAdapter) && (isSubCategories == false)) {
            		CategoriesListAdapter albumlist = (CategoriesListAdapter)m_activity.getListAdapter();
        	        albumlist.setAlbums(result);
        			albumlist.notifyDataSetChanged();
            	} else {
            		// we need to iterate over the list and figure out which albums belong to this category
            		// and show them. however use our current list instead
            		SmugAlbum[] m_albums = null;
            		// In a subcategory view, only albums whose "Category" id matches the adapter's
            		// category are kept. If the adapter has no category, the result stays
            		// unfiltered.
            		if (isSubCategories) {
            			SmugCategory c = ((CategoriesListAdapter)m_activity.getListAdapter()).getCategory();
            			if (c != null) {
                			List<SmugAlbum> albums = new ArrayList<SmugAlbum>();
                			for (int i = 0; i < result.length; i++) {
                				SmugAlbum album = (SmugAlbum)result[i];
                				SmugCategory cat = (SmugCategory)album.get("Category");
                				if (cat != null && cat.getId() == c.getId()) {
                					albums.add(album);
                				}
                			}
                			result = new SmugAlbum[albums.size()];
                			albums.toArray(result);
            			}
            		} else {
	    	            // The first album of the current list serves as the template. Albums are
	    	            // kept if they share its Category id and either share its SubCategory id
	    	            // or both have none. For example, with the template in category 5 with no
	    	            // subcategory, a category 5 album in subcategory 7 is dropped. An empty
	    	            // current list, or a template without a Category, empties the result; a
	    	            // null list leaves it unfiltered.
	    	            m_albums = m_activity.getAlbums();
	    	            if (m_albums != null) {
	            			List<SmugAlbum> albums = new ArrayList<SmugAlbum>();
	            			if (m_albums.length > 0) {
		            			SmugCategory c0 = (SmugCategory) m_albums[0].get("Category");
		            			SmugCategory c1 = (SmugCategory) m_albums[0].get("SubCategory");
		            			if (c0 != null) {
		            				for (int i = 0; i < result.length; i++) {
			            				SmugAlbum album = (SmugAlbum)result[i];
			            				SmugCategory cat0 = (SmugCategory)album.get("Category");
			            				SmugCategory cat1 = (SmugCategory)album.get("SubCategory");
			            				if (cat0 != null && cat0.getId() == c0.getId()) {
			            					if ((cat1 != null && c1 != null && cat1.getId() == c1.getId()) ||
			            						(c1 == null && cat1 == null))
			            						albums.add(album);
			            				}
			            			}
		            			}
	            			}
	            			result = new SmugAlbum[albums.size()];
	            			albums.toArray(result);
	    	            }
            		}
            		// The adapter's type decides which setAlbums is called; notifyDataSetChanged
            		// then redraws the list.
            		if (m_activity.getListAdapter() instanceof AlbumListAdapter) {
		            	AlbumListAdapter albumlist = (AlbumListAdapter)m_activity.getListAdapter();
		    	        albumlist.setAlbums(result);
		    			albumlist.notifyDataSetChanged();
            		} else {
		            	CategoriesListAdapter albumlist = (CategoriesListAdapter)m_activity.getListAdapter();
		    	        albumlist.setAlbums(result);
		    			albumlist.notifyDataSetChanged();
            		}
            	}
            } else {
    	        // Without invalidation, isCategories picks the adapter type, and a fresh adapter
    	        // replaces the old one.
    	        if (m_activity.isCategories())
    	        	m_activity.setListAdapter(new CategoriesListAdapter(m_activity, m_activity.getSmugMug(), result));
    	        else
    	        	m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getSmugMug(), result));
            }
			// Preloading uses the filtered result, so hidden or filtered-out albums are not
			// preloaded.
			GetAlbumImagesAsyncTask m_task = new GetAlbumImagesAsyncTask(m_activity, m_activity.getSmugMug(), result);
			m_task.execute();
	        Intent mServiceIntent = new Intent();
	        mServiceIntent.setClass(m_activity, SyncService.class);
 	        // SyncService is started after every successful load.
 	        m_activity.startService(mServiceIntent);
            
    		m_activity.checkDialog();
    		
    		SDKHelper.invalidateOptionsMenu(m_activity);
    	}
    }
}
