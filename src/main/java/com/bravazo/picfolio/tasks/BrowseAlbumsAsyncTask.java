/*
 * Loads one level of the album browser on a background thread and hands the result to the
 * AlbumSelector. doInBackground treats a missing or root-like album as the top level and fetches,
 * filters and sorts that tab's albums; for any other album it loads that album's images sorted by
 * name. Exactly one of the two result fields is filled on each run, and any error goes into
 * m_exception instead. onPostExecute reads these fields on the UI thread. It stops the progress
 * indicator, then either shows an error dialog or installs a list adapter and records the target
 * folder id, label and path on the activity.
 */
package com.bravazo.picfolio.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.AlbumSelector;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.adapters.ListItemAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.Collections;
import java.util.List;

public class BrowseAlbumsAsyncTask extends AsyncTask<Object, Void, Object> {
	private UserException m_exception = null;
	private AlbumSelector m_activity = null;
	private SnapAlbum[] m_albumResult = null;
	private List<SnapImage> m_imageResult = null;
	private SnapAlbum m_album = null;

	public BrowseAlbumsAsyncTask(AlbumSelector activity, SnapAlbum album) {
		m_activity = activity;
		m_album = album;
	}

	/**
	 * Reports the active tab, but the service tab becomes TYPE_IMPORTED in a picker build or when
	 * the signed-in account has moved to the picker. Without both an INSTANCE and an account, the
	 * migration test does not apply. The album fetch and the sort both call this, so they work on
	 * the same tab type.
	 */
	public int getType() {
		int type = LocalTabHelper.activeTab(m_activity);
		if (type == LocalTabHelper.TYPE_SERVICE && (Constants.isPicker() || (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null && Bravazo.INSTANCE.getAccount().isMigratedToPicker()))) {
			type = LocalTabHelper.TYPE_IMPORTED;
		}
		return type;
	}
	protected Object doInBackground(Object... params) {
		try {
			// A null album, an id of exactly "root", or any id containing "_root" counts as the
			// top level. For example, "local_root" lists albums while "12345" loads images.
			if (m_album == null || "root".equals(m_album.get("id")) || (m_album.get("id") != null && m_album.get("id").toString().contains("_root"))) {
				PreferenceManager.getDefaultSharedPreferences(m_activity);
				
				String sessionStartingLocation = SDKHelper.getSessionString(m_activity, "startingLocation", "root");
				// Outside the service-photos view, the local starting location replaces the
				// session value, and it too defaults to "root".
				if (!LocalTabHelper.isServicePhotos(m_activity))
					sessionStartingLocation = LocalTabHelper.getLocalStartingLocation(m_activity, "root");
				
				// auth is false only for "root" or a location containing "_root". It is true for
				// any other value, including null.
				boolean auth = !("root".equals(sessionStartingLocation) || (sessionStartingLocation != null && sessionStartingLocation.contains("_root")));
			
				// The fetched list passes through filterAlbums, then again on its own result, then
				// once more after applySort. The adapter therefore receives the filtered, sorted
				// array.
				m_albumResult = Bravazo.filterAlbums(Bravazo.INSTANCE.getAlbums(m_activity, 0, auth, true, false, true, getType()));
				m_albumResult = Bravazo.filterAlbums(m_albumResult);
				
				m_albumResult = Bravazo.filterAlbums(Bravazo.INSTANCE.applySort(m_albumResult, 0, false, getType()));
			} else {
				List<SnapImage> images = Bravazo.INSTANCE.getImages(m_activity, m_album, 0, false, null);
				Collections.sort(images, new Bravazo.StringComparator("name", false, true));	// this makes sure they are alphabetically sorted
				m_imageResult = images;
			}
		}
		catch (UserException exception) {
			// A UserException is kept as it is, so its own message reaches the user.
			Bravazo.log ("Exception while loading albums: ", exception);
			m_exception = exception;
		}
		catch (Throwable exception) {
			Bravazo.log( "Exception during getAlbumsAsyncTask", exception);			
			// Any other failure is wrapped in a generic error_unexpected UserException with the
			// original as its cause. onPostExecute then has a single type to handle.
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(exception);
		}
		return null;
	}

	/**
	 * Progress stops first, whatever the outcome. An error uses the library's message when it
	 * yields one, and the exception's resource text otherwise.
	 */
	protected void onPostExecute(Object arg) {
		m_activity.stopProgress();

		if (m_exception != null) {
			String ret = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (ret != null) {
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), ret);
			} else {
				if (m_exception.getCause() != null && m_exception.getCause().getLocalizedMessage() == null && m_exception.getCause().getMessage() == null) {
					m_exception.getCause().toString();
				}
				
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			} 
		} else if (m_albumResult != null) {
			PreferenceManager.getDefaultSharedPreferences(m_activity);
			// At the top level the target folder is reset to "root" with no path.
			m_activity.m_newFolder = "root";
			m_activity.m_newFolderLabel = "Root";
			m_activity.m_newFolderPath = null;
			m_activity.setListAdapter(new AlbumListAdapter(m_activity, Bravazo.INSTANCE, m_albumResult, false, true));
		} else if (m_imageResult != null) {
			SnapImage[] images = new SnapImage[m_imageResult.size()];
			m_imageResult.toArray(images);
			m_activity.setListAdapter(new ListItemAdapter(m_activity, Bravazo.INSTANCE, m_album, images, true, false));
        	// Inside an album the album id is the default target. A network album with a path uses
        	// "smb." plus the encoded path instead, so "/share/pics" becomes
        	// "smb.%2Fshare%2Fpics".
        	m_activity.m_newFolder = (String)m_album.get("id");
        	if (PhotoUtils.isNetwork(m_album.m_data)) {
            	if (m_album.get(SMBFile.PROP_PATH) != null)
            		m_activity.m_newFolder = "smb." + Uri.encode((String)m_album.get(SMBFile.PROP_PATH));
			} else if (PhotoUtils.isLocalType(m_album.m_data)) {
            	// Local albums also record their parent path, which network albums do not.
            	m_activity.m_newFolderPath = (String)m_album.get(PhotoUtils.getPROP_PARENTPATH());
			}
			m_activity.m_newFolderLabel = (String)m_album.get("title");
		}
	}
}
