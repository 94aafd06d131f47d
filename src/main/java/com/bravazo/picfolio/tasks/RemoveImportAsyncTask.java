/*
 * Removes imported content from the app's records and from local storage, either a whole album or
 * a list of photos in one album. It then refreshes or closes the calling screen. Recursive folder
 * removal goes through delete, and any failure outside the folder deletion becomes a UserException
 * that onPostExecute shows. The activity must implement IProgress, and also IRefresh unless it is
 * a ThumbnailActivity being closed after an album removal.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.IRefresh;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.File;
import java.util.List;

public class RemoveImportAsyncTask extends CustomAsyncTask<Object,Void,Object>
{
	private UserException m_exception = null;
	private Activity m_activity = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	private List<SnapImage> mImages = null;
	private String mAlbumId = null;

	public static SnapImage mPendingImage = null;

	/**
	 * Photo mode: m_album stays null, which selects the photo branch in doInBackground.
	 */
	public RemoveImportAsyncTask(Activity activity, Bravazo bravazo, String albumId, List<SnapImage> images)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
		mImages = images;
		mAlbumId = albumId;
	}

	public RemoveImportAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
	}

	@Override
	protected Object doInBackground(Object... arg0)
	{
		try
		{
			if (!isCancelled())
			{
				String albumId = mAlbumId;
				SnapAlbum album = m_album;
				// In album mode the album's own id replaces mAlbumId when building the folder
				// path.
				if (album != null)
					albumId = (String) album.get("id");
				String dataDir = SDKHelper.getDataDirectoryProperty(m_activity);
				// The folder is the data directory plus the storage location plus "." and the
				// album id, so album id abc gives a path ending in ".abc/".
				File folder = new File(dataDir + SDKHelper.getStorageLocation(m_activity, true) + "." + albumId + "/");
				if (m_album != null)
				{
					// Records are removed before files, and a deletion failure is only logged, so
					// the album still counts as removed.
					m_bravazo.removeImportedAlbum(m_activity, (String) m_album.get("id"));
					try
					{
						if (folder.exists())
							delete(folder);
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
				}
				else
				{
					try
					{
						// Each photo has its own hidden ".<id>" subfolder in the album folder;
						// here files are deleted before the records.
						for (SnapImage image : mImages)
						{
							File f = new File(folder.getAbsolutePath() + "/." + image.get("id") + "/");
							if (f.exists())
								delete(f);
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
					m_bravazo.removeImportedPhotos(m_activity, mAlbumId, mImages);
				}
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			// Any other failure is turned into a generic error, with the original kept as the
			// cause for logging.
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	private void delete(File f)
	{
		// Depth first: children go before the folder itself, and for a plain file listFiles
		// returns null, so the file is deleted directly. Cancellation returns at once and leaves
		// the remaining files and the folder in place.
		if (f != null)
		{
			File[] files = f.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (isCancelled())
						return;
					if (file.isDirectory())
						delete(file);
					else
						file.delete();
				}
			}
			f.delete();
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Caches are cleared and progress stopped even when cancelled, so the screen never keeps a
		// spinner or stale lists.
		m_bravazo.clearImageListCache();
		m_bravazo.clearImageUrlCache();
		m_bravazo.clearImageCaches();
		((IProgress)m_activity).stopProgress();
		if (isCancelled())
			return;

		if (m_exception != null)
		{
			// A readable message gets a plain dialog; otherwise checkException may handle it, and
			// only if it does not is the resource text shown.
			String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);

			if (msg != null)
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg);
			else if (!Constants.checkException(m_exception, m_activity, m_bravazo, false))
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled())
		{
			// RESULT_REFRESH asks the caller to reload. A ThumbnailActivity whose album was
			// removed is closed, and any other screen refreshes in place.
			m_activity.setResult(Constants.RESULT_REFRESH);
			if (m_album != null && m_activity instanceof ThumbnailActivity)
				m_activity.finish();
			else
				((IRefresh)m_activity).refresh();
		}
	}
}
