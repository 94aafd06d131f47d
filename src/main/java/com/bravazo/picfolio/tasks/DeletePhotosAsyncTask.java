/*
 * Deletes a list of photos and then refreshes the calling activity. On Android 11 and later, if
 * the first photo is local, the whole list goes to one bulk delete. Otherwise each photo is
 * deleted in turn, locally or on the server, and the progress dialog is updated on the UI thread.
 * Errors are kept in m_exception and shown as a dialog in onPostExecute.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.IRefresh;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeletePhotosAsyncTask  extends
CustomAsyncTask<Object, Void, Object> 
{
	private Activity m_activity;
	private Bravazo 	m_bravazo;
	private SnapAlbum 	m_album;
	private List<SnapImage> 	m_images;
	/**
	 * On the per-photo path this must be non-null, because each step writes its text to it.
	 */
	private MaterialDialog m_progress;
	private UserException m_exception = null;
	/**
	 * Counts from 1 and names the photo currently being deleted.
	 */
	private int m_count = 1;
	public DeletePhotosAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, MaterialDialog progress)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_images = images;
		m_album = album;
		m_progress = progress;
	}

	@Override
	protected Object doInBackground(Object... params) 
	{
		try
		{
			if (!isCancelled())
			{
				// On Android 11 and later, if the first photo is local, the whole list goes to one
				// bulk delete. Every m_data then goes to it as a local photo.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && m_images.size() > 0 && PhotoUtils.isLocal(m_images.get(0).m_data))
				{
					List<HashMap<String, Object>> uris = new ArrayList<HashMap<String, Object>>();
					for (SnapImage image : m_images)
					{
						// m_data is itself the map the bulk delete expects, so it is passed
						// unchanged.
						uris.add(image.m_data);
					}
					LoadLocalPhotos.deleteMultiple(m_activity, uris);
				}
				else
				{
					// Each posted runnable uses a copy of m_count taken when posted, so the
					// number shown is the photo being deleted.
					m_count = 1;
					for (SnapImage image : m_images)
					{
						final int count = m_count;
						m_activity.runOnUiThread(new Runnable() {
							public void run()
							{
								// Dialogs can only be changed on the UI thread. With 3 images the
								// text shows "Deleting photo 1 of 3", then 2, then 3.
								m_progress.setContent("Deleting photo " + count + " of " + m_images.size() + " from Google Photos...");
							}
						});
						// Each local photo overwrites DeleteAsyncTask.mPendingImage, so after the
						// loop it holds the last local photo.
						if (PhotoUtils.isLocal(image.m_data))
						{
							DeleteAsyncTask.mPendingImage = image;
							PhotoUtils.delete(m_activity, image.m_data);
						}
						else
						{
							// The server id is read from the image's "id" entry and cast to
							// String.
							SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo, m_bravazo.getAccount().getSession(), m_album, (String)image.get("id"));
						}
						// An exception stops the loop; photos already deleted stay deleted, and
						// the rest are not attempted.
						m_count++;
					}
				}
			}
			}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object key) 
	{
		((IProgress)m_activity).stopProgress();
		
		if (isCancelled())
			return;

		if (m_exception != null)
		{
			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null)
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
			else
				Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
		}
		else
		{
			if (isCancelled())
				return;
			((IRefresh)m_activity).refresh();
		}
	}
}
