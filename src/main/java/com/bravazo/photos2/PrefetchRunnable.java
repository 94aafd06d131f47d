/*
 * Prefetches one image of an album. If the file for the requested type is not on disk, it fetches
 * the image through SmugMug and, for thumbnails, stores the bitmap in the shared ImageCache while
 * there is room. If the file already exists, a thumbnail is decoded into the cache instead.
 * Cancellation is a flag set by cancel and checked before each step, and Prefetcher reads the
 * priority to order queued work.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.ImageCache;
import com.bravazo.photos2.tasks.ICancelTask;

import java.io.File;

public class PrefetchRunnable implements Runnable, ICancelTask {
	Activity m_context = null;	
	SmugMug m_smugMug = null;
	SmugAlbum m_album = null;
	SmugImage m_image = null;
	String m_type = "thumbnail";
	int m_priority = 0;
    boolean m_cancelled = false;
    
	public PrefetchRunnable(Activity context, SmugMug smugMug, SmugAlbum album, SmugImage image, String type, int priority)
	{
		m_context = context;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_type = type;
		m_priority = priority;
	}
	
	@Override
	public void run() {
		try {
	    	if (!isCancelled()) {
				String albumId = (String) m_album.get("id");	
				String fileName = m_image.getFileName(m_type);
				String dataDir = SDKHelper.getDataDirectoryProperty(m_context);
				// The on-disk location is the data directory plus the storage location, then a
				// hidden folder per album id, a hidden folder per image id, and finally the type's
				// file name.
				File theFile = new File(dataDir + SDKHelper.getStorageLocation(m_context) + "." +  albumId + "/." + m_image.get("id") + "/");
	            
				theFile = new File (theFile, fileName);
				if (theFile != null && !theFile.exists()) {
		    		if (!isCancelled()) {
						String imageUrl = m_image.getURLForType(m_context, (String)m_album.get("URL"), m_type);
						Bitmap bm = m_smugMug.getImage(m_context, this, null, albumId, m_image, "thumbnail", imageUrl, false, 330);
						ImageCache cache = m_smugMug.getImageCache();
						// The cache key is the absolute path followed by the text "false".
						if (bm != null && cache.hasRoomForPrefetch() && "thumbnail".equals(m_type))
							cache.put(theFile.getAbsolutePath() + false, (Bitmap)bm);
		    		}
				}
				else if (!isCancelled() && "thumbnail".equals(m_type)) {
					ImageCache cache = m_smugMug.getImageCache();
					if (cache.hasRoomForPrefetch())
						cache.decodeFile(theFile.getAbsolutePath());
				}
	    	}
		}
		catch(Throwable t) {
			// Any Throwable is logged and swallowed, so one failed image ends only its own task.
			SmugMug.log("", t);
		}
	}

	public int getPriority() {
		return m_priority;
	}

    @Override
	public boolean isCancelled() {
    	return m_cancelled;
	}

    @Override
	public boolean cancel(boolean value) {
		m_cancelled = value;
		return true;
	}

	@Override
	public void execute() {
		// Runs the prefetch synchronously on the calling thread.
		run();
	}
}
