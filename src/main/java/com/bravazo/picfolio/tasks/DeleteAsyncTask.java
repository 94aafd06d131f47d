/*
 * Deletes either a whole album, when the id is null, or a single photo, then refreshes or closes
 * the calling screen. A local photo is removed through PhotoUtils and also stored in the static
 * mPendingImage. A remote photo or album is deleted through the operations classes, using the
 * account session. Any failure is turned into a UserException kept in m_exception and shown by
 * onPostExecute. deletePendingImage starts a new task for the stored image.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.IRefresh;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class DeleteAsyncTask  extends
CustomAsyncTask<Object, Void, Object> 
{
	private Activity m_activity;
	private Bravazo 	m_bravazo;
	private SnapAlbum 	m_album;
	private String 	m_id;
	private UserException m_exception = null;
	private SnapImage mImage;
	/**
	 * Static and shared with DeletePhotosAsyncTask, which also writes it; it holds the last local
	 * image passed to PhotoUtils.delete.
	 */
	public static SnapImage mPendingImage;
	public DeleteAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String id, SnapImage image)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_id = id;
		mImage = image;
	}

	@Override
	protected Object doInBackground(Object... params) 
	{
		try
		{
			if (!isCancelled())
			{
				// In the album branch mImage is never read, so it may be null. In the photo branch
				// it must be non-null.
				if (m_id == null)
					SnapAlbumOperations.delete(m_activity.getBaseContext(), m_bravazo, m_bravazo.getAccount().getSession(), m_album);
				else
				{
					if (PhotoUtils.isLocal(mImage.m_data))
					{
						mPendingImage = mImage;
						PhotoUtils.delete(m_activity, mImage.m_data);
					}
					else
						SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo, m_bravazo.getAccount().getSession(), m_album, m_id);
				}
			}
			}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			// Anything other than a UserException is logged and wrapped in the generic
			// unexpected-error message, with the original kept as its cause.
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object results) 
	{
		((IProgress)m_activity).stopProgress();
		
		if (isCancelled())
			return;

		if (m_exception != null)
		{
			// PhotoUtils is tried for a message first. Otherwise checkException gets the chance to
			// handle the error, and a plain error dialog appears only when it returns false.
			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null)
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
			else
			{
				if  (!Constants.checkException(m_exception, m_activity, m_bravazo, false))
					Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
			}
		}
		else
		{
			if (isCancelled())
				return;
			// After deleting an album from ThumbnailActivity, that screen finishes with
			// RESULT_REFRESH. Every other case calls refresh, so the activity must implement
			// IRefresh.
			if (m_id == null && m_activity instanceof ThumbnailActivity)
			{
				m_activity.setResult(Constants.RESULT_REFRESH);
				m_activity.finish();
			}
			else
			{
				((IRefresh)m_activity).refresh();
			}
		}
	}
	public static void deletePendingImage(Activity activity, Bravazo bravazo)
	{
		if (mPendingImage != null)
		{
			// An empty id (not null) forces the photo branch with a null album. A local image goes
			// to PhotoUtils.delete again; a remote one is deleted with a null album.
			new DeleteAsyncTask(activity, bravazo, null, "", mPendingImage).execute();
		}
	}
}
