/*
 * Shares a set of album images through the system share sheet. doInBackground fetches each image
 * at the requested type and copies the downloaded file into a "shared_files" directory in external
 * cache, collecting the copies' absolute paths. onPostExecute stops the activity's progress
 * indicator, shows any stored error, and otherwise wraps the paths in URIs for an
 * ACTION_SEND_MULTIPLE chooser. Background failures are not thrown but kept in m_exception for the
 * UI thread, with a null result marking failure.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SnapFileProvider;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ReviewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GetImagesSendAsyncTask extends CustomAsyncTask<Object, Void, List<String>>
{
	private Activity m_activity;
	private Bravazo m_bravazo;
	/**
	 * Written only by doInBackground and read by onPostExecute; null means the background work
	 * raised nothing.
	 */
	private UserException m_exception = null;
	private SnapAlbum m_album = null;
	private List<SnapImage> m_images = null;
	/**
	 * Selects which rendition of each image is fetched, used both to build the URL and to locate
	 * the downloaded file.
	 */
	private String m_type = null;

	public GetImagesSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_images = images;
		m_type = type;
	}

	@Override
	protected List<String> doInBackground(Object... params)
	{
		try
		{
			List<String> uris = new ArrayList<String>();
			for (SnapImage image : m_images)
			{
				String name = (String) image.get("id");
				String url = image.getURLForType(m_activity, (String) m_album.get("URL"), m_type);
				// An image is silently skipped, not added to the result, when the task is
				// cancelled or getImage returns null, so the loop keeps running after cancellation
				// but copies nothing more.
				if (!isCancelled() && m_bravazo.getImage(m_activity, this, null, (String) m_album.get("id"), image, m_type, url, false) != null)
				{
					// copy the downloaded file into the shared_files cache directory
					String fileurl = m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), image, m_type);
					File root = new File(m_activity.getExternalCacheDir(), "shared_files");
					root.mkdirs();
					File toSend = new File(Uri.parse(fileurl).getPath());
					// The cache name is the MD5 of the source file name, so sharing the same
					// source again overwrites one cache file instead of adding a new one.
					File newFile = new File(root, SDKHelper.MD5(toSend.getName()) + ".jpg");
					FileInputStream fis = new FileInputStream(toSend);
					// The nested try/finally blocks close the output stream first and the input
					// stream second, even when the copy throws.
					try
					{
						FileOutputStream fos = new FileOutputStream(newFile);
						try
						{
							byte[] buffer = new byte[8192];
							int numread;
							// read returns -1 at end of stream; any non-positive count ends the
							// copy.
							while ((numread = fis.read(buffer)) > 0)
							{
								fos.write(buffer, 0, numread);
							}
							fos.flush();
						}
						finally
						{
							fos.close();
						}
					}
					finally
					{
						fis.close();
					}

					uris.add(newFile.getAbsolutePath());
				}
			}
			return uris;
		}
		catch (UserException uex)
		{
			m_exception = uex;
		}
		catch (Throwable ex)
		{
			// Any non-user failure becomes the generic unexpected-error message, with the original
			// kept as its cause.
			Bravazo.log("Exception happend:", ex);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<String> result)
	{
		((IProgress) m_activity).stopProgress();
		// The progress indicator is stopped before this check, so a cancelled task still clears it
		// but shows no dialog or chooser.
		if (isCancelled())
			return;

		if (m_exception != null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		if (result != null)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/jpeg");
			ArrayList<Uri> uris = new ArrayList<>();
			for (String path : result)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					uris.add(SnapFileProvider.getUriForFile(m_activity, "com.bravazo.photos2.fileprovider", new File(path)));
				}
				else
					uris.add(Uri.parse(Uri.fromFile(new File(path)).toString()));
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// Lets the receiving app read the content URIs without holding storage permission.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			String title = m_activity.getResources().getString(R.string.menu_send);
			m_activity.startActivity(Intent.createChooser(shareIntent, title));

			// Runs only after the chooser has been launched, passing whether the device is a TV.
			ReviewUtils.sharePhoto(m_activity, SDKHelper.isTV(m_activity));
		}
	}
}
