/*
 * Downloads one album item, photo or video, to the device and reports the outcome. The background
 * step logs in and resolves the item's full or video URL. On Android Q and later it streams the
 * download into a new MediaStore entry under DCIM; on older versions it stores the item in a
 * subfolder of the download directory and asks for a media scan. Errors are kept in a field and
 * read by onPostExecute on the UI thread, which stops the activity's progress indicator and shows
 * either the error or a saved notice.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IMediaScanner;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ReviewUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private Activity	m_activity;
	private Bravazo	m_bravazo;
	private SnapAlbum	m_album;
	private SnapImage	m_image;
	private UserException m_exception = null;
	private String m_type;
	/**
	 * Name of the subfolder used both under the download directory and in the DCIM relative path
	 * of the MediaStore entry.
	 */
	private String m_destination;

	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, String extra)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_destination = extra;
	}
	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type)
	{
		// Without an explicit destination the app's name becomes the folder.
		this(activity, bravazo, album, image, type, activity.getString(R.string.app_name));
	}

	@Override
	protected String doInBackground(Object... params)
	{
		try
		{
			// Logs in before the URL lookups and the download that use this account.
			SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
			String albumKey = (String)m_album.get("id");
			String imageId = (String)m_image.get("name");
			boolean isVideo = "video".equals(m_image.get("type"));
			
			String url = null;
			if (isVideo)
			{
				url = SnapImageOperations.getVideoUrl(m_activity, m_bravazo, m_album, m_image);
			}
			else
			{
				url = SnapImageOperations.getFullURL(m_activity, m_bravazo, m_album, m_image);
			}
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(m_activity);
			InputStream inputStream = null;
			// On Q and later the value returned by the download is passed as a stream to
			// insertImage, which copies it into a MediaStore entry. On older versions that return
			// value is ignored, and destFile is announced by a mount broadcast when
			// SDKHelper.VERSION is below KitKat, and by the activity's scanner when it has one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				File directory = null;
				File file = null;
				byte data[] = new byte[8192];
				ContentResolver contentResolver = m_activity.getContentResolver();
				directory = new File(SDKHelper.getDownloadDirectory(m_activity));
				file = new File(directory, m_destination);
				file.mkdirs();
				// childFile checks the item's name so that the file cannot land outside the
				// destination folder.
				File destFile = childFile(file, imageId);
				inputStream = HttpHelpers.download(m_bravazo.getAccount(), this, m_bravazo, destFile, url, albumKey, m_image, prefs, false, false, true);
				insertImage(contentResolver, inputStream, imageId, m_destination, data, isVideo);
			}
			else
			{
				File directory = null;
				File file = null;

				directory = new File(SDKHelper.getDownloadDirectory(m_activity));
				directory.mkdirs();
				file = new File(directory, m_destination);
				file.mkdirs();
				File destFile = childFile(file, (String)m_image.get("name"));
				HttpHelpers.download(m_bravazo.getAccount(), this, m_bravazo, destFile, url, albumKey, m_image, prefs, false, false, false);
				if (SDKHelper.VERSION < Build.VERSION_CODES.KITKAT)
					m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.fromFile(destFile.getParentFile())));
				if (m_activity instanceof IMediaScanner)
					((IMediaScanner)m_activity).scan(destFile.getAbsolutePath());
			}
			return imageId;
		}
		catch (UserException ex)
		{
			Bravazo.log("", ex);
			m_exception = ex;
		}
		catch (Throwable ex)
		{
			Bravazo.log("", ex);
			// Any other failure, including the RuntimeException rethrown by insertImage, becomes a
			// generic unexpected-error message with the original kept as its cause.
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(ex);
		}

		// Failures return null and are kept in m_exception rather than thrown.
		return null;
	}

	@Override
	protected void onPostExecute(String filename)
	{
		((IProgress)m_activity).stopProgress();
		// A cancelled task shows nothing more and a failed one shows only an error; progress has
		// already been stopped above.
		if (filename == null || isCancelled())
		{
			if (m_exception != null && !isCancelled())
				Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
		}
		else
		{
			try
			{
				// Failures in the review helpers are only logged; if score throws, the saved
				// notice is skipped too.
				int count = ReviewUtils.score(m_activity);
				Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
				ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, count);
			}
			catch (Throwable t)
			{
				Bravazo.log("Exception", t);
			}
		}

	}

	/**
	 * Resolves name inside parent and rejects any name whose canonical path escapes it. For
	 * example, parent /dl/App with name ../x.jpg resolves to /dl/x.jpg, which does not start with
	 * /dl/App/, so an IOException is thrown. The appended separator also stops a sibling such as
	 * /dl/AppOld from passing the prefix test.
	 */
	private static File childFile(File parent, String name) throws IOException
	{
		File child = new File(parent, name);
		String base = parent.getCanonicalPath();
		String path = child.getCanonicalPath();
		if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Invalid file name: " + name);
		return child;
	}

	/**
	 * Creates a video or image MediaStore row for the downloaded stream under DCIM/<path> and
	 * writes the bytes into it. On any failure it deletes the row if one was created, closes the
	 * input stream and rethrows the error unchecked, so doInBackground reports it.
	 */
	private final void insertImage(ContentResolver cr, InputStream in, String name, String path, byte data[], boolean isVideo)
	{
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, name);
	    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
	    if (isVideo)
	    	values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
	    else
	    	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    long millis = System.currentTimeMillis();
	    // MediaStore dates are in seconds, so milliseconds are divided by 1000; 12,345 ms becomes
	    // 12.
	    values.put(MediaStore.Images.Media.DATE_ADDED, millis/1000);
	    values.put(MediaStore.Images.Media.DATE_MODIFIED, millis/1000);
	    values.put(MediaStore.Images.Media.DATE_TAKEN, millis/1000);
	    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + path);

	    Uri url = null;

	    try {
	    	if (in != null)
	    	{
	    		if (isVideo)
	    			url = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	    		else
	    			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    		OutputStream imageOut = cr.openOutputStream(url);
	    		writeImage(in, imageOut, data);
	    	}
	    	else {
	    		cr.delete(url, null, null);
	    		url = null;
	    	}
	    } catch (Exception e) {
			Bravazo.log("", e);
	    	if (url != null) {
	           cr.delete(url, null, null);
	           url = null;
	    	}
	    	try {
	    		if (in != null)
	    			in.close();
	    	} catch (IOException ignored) {
	    	}
	    	throw new RuntimeException(e);
	    }
	}	
	
	/**
	 * Copies in to out in chunks sized by the caller's buffer. Once the task is cancelled it stops
	 * after the current chunk, so a cancelled save leaves a partial entry. The finally block
	 * flushes and closes the streams whether or not the copy finished.
	 */
	private final void writeImage(InputStream in, OutputStream out, byte data[]) throws IOException
	{
	       BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
	       try
	       {
		       int bytesRead = 0;
		       while ((bytesRead = in.read(data)) != -1)
		       {
		    	   bos.write(data, 0, bytesRead);
				   if (isCancelled())
					   break;
			   }
		   }
		   finally
		   {
		       bos.flush();
		       bos.close();
		       out.flush();
		       out.close();
		       in.close();
		   }
	}
	
}
