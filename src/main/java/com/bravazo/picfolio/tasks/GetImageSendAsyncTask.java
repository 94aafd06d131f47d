/*
 * Prepares one album image for sharing and opens the system share chooser. The background step
 * fetches the image through the account object at the requested type, copies the resulting local
 * file into a shared_files cache folder and returns the copy's path. onPostExecute then stops
 * progress and either shows the captured error or sends the file as a JPEG through a chooser.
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

public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private Activity	m_activity;
	private Bravazo	m_bravazo;
	private SnapAlbum	m_album;
	private SnapImage	m_image;
	private UserException m_exception = null;
	private String m_type;

	public GetImageSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		try
		{
			String imageId = (String)m_image.get("id");
			String url = m_image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
			if (!isCancelled())
			{
				// Skips the fetch entirely when already cancelled; a null fetch result, like
				// cancellation, ends with a null path and no error.
				Object in = m_bravazo.getImage(m_activity, this, null, (String)m_album.get("id"), m_image, m_type, url, false);
				if (in != null)
				{
					// The fetched item is read back from the local file URL the account object
					// reports, not from the fetch result itself.
					url = m_bravazo.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, m_type);
					File destDirectory = null;
					File destFile = null;
			        destDirectory = new File(m_activity.getExternalCacheDir(), "shared_files");
			        destDirectory.mkdirs();
			        File sourceFile = new File(Uri.parse(url).getPath());
			        // The copy is named by hashing the source file name, so sharing the same item
			        // again overwrites the same cache file.
			        destFile = new File(destDirectory, SDKHelper.MD5(sourceFile.getName())+".jpg");

			        FileInputStream is = new FileInputStream(sourceFile);
			        FileOutputStream os = null;
			        try
			        {
			        	os = new FileOutputStream(destFile);
			        	byte data[] = new byte[8192];
			        	while (true)
			        	{
			        		int size = is.read(data);
			        		// read returns -1 at end of stream, and a 0 also ends the copy.
			        		if (size <= 0)
			        			break;
			        		os.write(data, 0, size);
			        	}
			        	os.flush();
			        }
			        finally
			        {
			        	// The nested finally closes the input even if closing the output throws.
			        	try
			        	{
			        		if (os != null)
			        			os.close();
			        	}
			        	finally
			        	{
			        		is.close();
			        	}
			        }
			        return destFile.getAbsolutePath();
				}
			}
		}
		catch (UserException ex)
		{
			m_exception = ex;
		}
		catch (Throwable ex)
		{
			Bravazo.log("Exception happend:", ex);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		((IProgress)m_activity).stopProgress();

		// A cancelled task neither shows errors nor starts sharing.
		if (isCancelled())
			return;
		
		if (m_exception != null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		if (result != null)
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			// From Android N a plain file URI cannot be handed to other apps, so a content URI
			// from the file provider is used and read permission is granted on the intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				intent.putExtra(Intent.EXTRA_STREAM, SnapFileProvider.getUriForFile(m_activity, "com.bravazo.photos2.fileprovider", new File(result)));
			else
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(result)).toString()));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String title = m_activity.getResources().getString(R.string.menu_send);
			Intent chooser = Intent.createChooser(intent, title);
			m_activity.startActivity(chooser);
			ReviewUtils.sharePhoto(m_activity, SDKHelper.isTV(m_activity));
		}
	}
}
