/*
 * Loads EXIF information for one image in the background and opens InfoActivity to display it.
 * doInBackground calls SmugMug.getEXIF and returns null on cancellation or failure, storing a
 * failure in m_exception. onPostExecute stops the IProgress indicator. It then either reports the
 * error through Constants.checkException and an OK dialog, or starts InfoActivity with the image,
 * EXIF data, album, account and image file path.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.InfoActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugEXIF;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import java.net.MalformedURLException;
import java.net.URL;

public class ShowImageEXIFAsyncTask extends CustomAsyncTask<Object, Void, SmugEXIF>
{
	private Activity m_activity = null;
	/**
	 * Identifier that appears only in the background log message.
	 */
	private String m_id = null;
	private SmugMug m_smugMug = null;
	private String m_json = null;
	private SmugAlbum m_album = null;
	private SmugImage m_image = null;
	private UserException m_exception = null;
	
	public ShowImageEXIFAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String id) {
		super();
		m_activity = activity;
		m_id = id;
		m_album = album;
		m_image = image;
		m_smugMug = smugMug;
	}
	
	@Override
	protected SmugEXIF doInBackground(Object... arg0) {
		try {
			Log.w("picfolio", "doInBackground for getImageAsyncTask for " + m_id);
			if (!isCancelled()) {
				SmugEXIF exif = m_smugMug.getEXIF(m_smugMug, m_activity, m_album, m_image);
				return exif;
			}
		}
		catch (UserException ue) {
			m_exception = ue;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}
		
	@Override
	protected void onPostExecute(SmugEXIF exif) {
		((IProgress)m_activity).stopProgress();
		if (!isCancelled()) {
			// A null EXIF result with no recorded error falls through to the else branch and opens
			// InfoActivity with a null "info" extra.
			if (exif == null && m_exception != null) {
				if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (!isCancelled()) {
				Intent intent = new Intent();
				intent.setClass(m_activity, InfoActivity.class);
				intent.putExtra("image", m_image);
				intent.putExtra("info", exif);
				intent.putExtra("album", m_album);
				intent.putExtra("account", m_smugMug.getAccount());
				intent.putExtra("json", m_json);
				try {
					// "filename" is the path component of the URL that getImageFileURL builds for
					// the "image" type; on MalformedURLException the trace is printed and the
					// activity still opens without it.
					intent.putExtra("filename", new URL(m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, "image")).getPath());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				m_activity.startActivity(intent);
			}
		}
	}
}
