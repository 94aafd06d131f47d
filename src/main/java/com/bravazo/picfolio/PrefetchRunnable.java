/*
 * Fetches one image of the given type ahead of display so it ends up in the on-disk and in-memory
 * caches, on a background-priority thread. Inside a GalleryActivity, a placeholder image whose id
 * is "0" is first replaced by the real image, found from its stored positions, and the result is
 * handed back to the gallery adapter. Then the cache file path is built from the album and image
 * ids. A missing file triggers a fetch through Bravazo, while an existing thumbnail file is
 * decoded into the memory cache. The cancelled flag is checked between stages so a cancelled task
 * stops early.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Process;

import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrefetchRunnable implements Runnable, ICancelTask {
	Activity m_context = null;
	Bravazo m_bravazo = null;
	SnapAlbum m_album = null;
	SnapImage m_image = null;
	String m_type = null;
	/**
	 * Index of the image in the enqueued list; the prefetch pools run lower values first.
	 */
	int m_priority = 0;
	/**
	 * Set by cancel() and polled before each stage of run(); once true, the remaining stages are
	 * skipped.
	 */
	boolean m_cancelled = false;
	
	public PrefetchRunnable(Activity context, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, int priority) {
		m_context = context;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_priority = priority;
	}
	
	@Override
	public void run() {
		try {
			// Lowers the thread's OS scheduling priority so prefetching yields to foreground work.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			if (isCancelled())
				return;
			
			// tindex selects the album page in the gallery adapter and aindex the image inside
			// that album.
			if (m_context instanceof GalleryActivity && "0".equals(m_image.get("id"))) {
				int tindex = (Integer)m_image.get("tindex");
				int aindex = (Integer)m_image.get("aindex");
            	m_album = ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_context).getGallery().getAdapter()).getAlbumForPosition(tindex);
            	List<SnapImage> ilist;
            	if (m_album.isContact())
                    ilist = ((GalleryActivity)m_context).getBravazo().getContactImages(m_context, m_album, false, false);
            	else
            		ilist = ((GalleryActivity)m_context).getBravazo().getImages(m_context, m_album, 0, false, (String)m_album.get("URL"));
				List<SnapImage> images = new ArrayList<SnapImage>();
				// Folders are dropped so aindex counts only non-folder entries, e.g. [folder, A,
				// B] with aindex 1 resolves to B.
				for (SnapImage image : ilist) {
					if (!"folder".equals((String)image.get("type")))
						images.add(image);
				}
				
				// An index past the filtered list ends the task with nothing fetched.
				if (aindex >= images.size())
					return;
				m_image = images.get(aindex);
				// Copies both indices onto the resolved image before it replaces the placeholder
				// in adapter slot tindex.
				m_image.put("tindex", tindex);
				m_image.put("aindex", aindex);
				((SlideshowGalleryPagerAdapter)((GalleryActivity)m_context).getGallery().getAdapter()).setImage(tindex, m_image);
			}
			
			if (isCancelled())
				return;
			String id = (String) m_album.get("id");
			String filename = m_image.getFileName(m_type);
			String dir = SDKHelper.getDataDirectoryProperty(m_context);
			// Layout is data directory, storage location (which depends on whether the image was
			// imported), then hidden folders ".<albumId>/.<imageId>/".
			File	cacheDir = new File(dir + SDKHelper.getStorageLocation(m_context, m_image.isImported()) + "." + id + "/." + m_image.get("id") + "/");
			File cacheFile = new File(cacheDir, PhotoUtils.conformFilename(filename, m_image.m_data, "thumbnail".equals(m_type)));
			if (!cacheFile.exists() && !isCancelled()) {
		    	String type = m_type;
				String streamURL = m_image.getURLForType(m_context, (String)m_album.get("URL"), type);

				// This task is passed to getImage as its ICancelTask.
				Bitmap bm = m_bravazo.getImage(m_context, this, null, id, m_image, type, streamURL, false);
				ImageCache cache = m_bravazo.getImageCache();
				// Only thumbnails go into the memory cache here, keyed by the file path with
				// "false" appended.
				if (bm != null && "thumbnail".equals(m_type))
					cache.put(cacheFile.getAbsolutePath()+"false", bm);
			} else if (!isCancelled()){
				ImageCache cache = m_bravazo.getImageCache();
				// A thumbnail already on disk but missing from the memory cache under its plain
				// path is decoded from the file.
				if ("thumbnail".equals(m_type) && cache.get(cacheFile.getAbsolutePath()) == null)
					cache.decodeFile(cacheFile.getAbsolutePath());
			}	
		} catch (Throwable t1) {
			
		}
    }
	
	public int getPriority() {
		return m_priority;
	}
	
	public boolean isCancelled() {
		return m_cancelled;
	}

	/**
	 * Stores the argument, so cancel(false) clears an earlier cancel; the result is true in every
	 * case.
	 */
	@Override
	public boolean cancel(boolean cancel) {
		m_cancelled = cancel;
		return true;
	}

	/**
	 * Runs the task synchronously on the calling thread.
	 */
	@Override
	public void execute() {
		run();
	}
}
