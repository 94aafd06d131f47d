/*
 * Fetches the comments for an album, or for one image within it, in the background and opens
 * CommentsActivity with them. doInBackground calls SmugMug.getComments and returns null on
 * cancellation or failure, keeping a failure in m_exception. onPostExecute stops the IProgress
 * indicator. It then either reports the error or puts the comments, account and album into the
 * intent, plus image details when an image was given.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.photos2.CommentsActivity;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugComment;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ShowImageCommentsAsyncTask extends CustomAsyncTask<Object, Void, List<SmugComment>>
{
	private Activity m_activity = null;
	private SmugImage m_image = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private UserException m_exception = null;
	
	public ShowImageCommentsAsyncTask(Activity activity, SmugAlbum album, SmugMug smugMug, SmugImage image) {
		super();
		
		m_activity = activity;
		m_image = image;
		m_smugMug = smugMug;
		m_album = album;
	}
	
	@Override
	protected List<SmugComment> doInBackground(Object... arg0) {
		try {
			if (!isCancelled()) {
				List<SmugComment> list = m_smugMug.getComments(m_smugMug, m_activity, m_album, m_image);
				return list;
			}
		}
		catch (UserException ue) {
			m_exception = ue;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		// Reached after cancellation as well as after an error, so a null result alone does not
		// mean failure; only a failure sets m_exception.
		return null;
	}
		
	@Override
	protected void onPostExecute(List<SmugComment> comments) {
		((IProgress)m_activity).stopProgress();
		if (!isCancelled()) {
			if (comments == null && m_exception != null) {
				if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (!isCancelled()) {
				// The array has exactly the list's size, so toArray fills it in place instead of
				// allocating a new one.
				SmugComment[] array = new SmugComment[comments.size()];
				Intent intent = new Intent();
				intent.setClass(m_activity, CommentsActivity.class);
				// If a CommentsActivity is already in the back stack, CLEAR_TOP finishes the
				// activities above it so this intent reaches it instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				comments.toArray(array);
				intent.putExtra("comments", array);
				intent.putExtra("account", m_smugMug.getAccount());
				intent.putExtra("album", m_album);
				// Image extras are added only when an image was given; "filename" is the path part
				// of the image file URL, and a malformed URL simply leaves that extra out.
				if (m_image != null) {
					intent.putExtra("image", m_image);
					intent.putExtra("photo", (String)m_image.get("id"));
					try {
						intent.putExtra("filename", new URL(m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, "image")).getPath());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				m_activity.startActivity(intent);
			}
		}
	}
}
