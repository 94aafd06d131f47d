/*
 * Finds a thumbnail bitmap for one album and shows it, optionally with rounded corners, in an
 * ImageView. It tries three sources in order. First is the album cache, keyed by the album's
 * "RANDOM" value. Next is the album's highlight, fetched through SmugMug.getImage at size 330.
 * Last is a random thumbnail file decoded from disk. A bitmap found by the second or third source
 * is cached under the album id, and "RANDOM" is set to that id so the next run hits the first
 * check. A null bitmap with a stored error leaves the view unchanged; a null bitmap without an
 * error shows the gallery icon.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugHighlight;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

public class GetAlbumImageAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap> {
	private Activity 		m_activity		= null;
	private SmugMug 		m_smugMug 		= null;
	private ImageView		m_view			= null;
	private SmugAlbum 		m_album			= null;
	private UserException	m_exception		= null;
	/**
	 * Passed to getRoundedCornerBitmap for both the loaded bitmap and the fallback icon.
	 */
	private boolean			m_rounded		= false;
	
	public GetAlbumImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album) {
		// Defaults to no rounding.
		this(activity, smugMug, view, album, false);
	}

	public GetAlbumImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, boolean rounded) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_view = view;
		m_rounded = rounded;
	}
	
    @Override
    protected Bitmap doInBackground(Object... params) {
    	try {
	    	try {
    			// first check to see if we have a random file stored to pick up
    			Bitmap bm;
	    		String ranId = (String)m_album.get("RANDOM");
    			// On later runs "RANDOM" holds the album id set below, so this returns the bitmap
    			// cached by an earlier run.
    			if (ranId != null && ((bm = m_smugMug.checkAlbumCache(ranId)) != null)) {
    				return bm;
    			}
    			SmugHighlight hl = (SmugHighlight)m_album.get("Highlight");
    			String albumId = (String)m_album.get("id");
    			if (hl != null) {
					String highlightURL = hl.getPath();
	    			SmugImage image = new SmugImage();
	    			image.put("id", "thumbnail");
	    			image.put("URL", highlightURL);
			    	bm = m_smugMug.getImage(m_activity, this, null, albumId, image, "thumbnail", highlightURL, true, 330);
	    			m_album.put("RANDOM", albumId);
    				m_smugMug.putAlbumCache(albumId, bm);
        			return bm;
    				
    			} else {
	    			// "RANDOM" can hold an album id here. For example, with "RANDOM" equal to
	    			// "123" and no cached bitmap, the cache check misses, "123" lacks
	    			// "thumbnail-Ti", and a fresh file name is fetched before decoding.
	    			String ranPath = (String)m_album.get("RANDOM");
	    			if (ranPath == null)
	    				ranPath = m_smugMug.getRandomThumbnailFilename(m_activity, albumId);
	    			if (ranPath != null) {
	    				bm = m_smugMug.checkAlbumCache(ranPath);
	    				if (bm == null) {
		    				if (ranPath.contains("thumbnail-Ti") == false)
		    					ranPath = m_smugMug.getRandomThumbnailFilename(m_activity, albumId);
		    				// decodeFile gives null for a missing or unreadable file, and the
		    				// method then returns null.
		    				bm = BitmapFactory.decodeFile(ranPath);
	    				}
	    				if (bm != null) {
	    	    			m_album.put("RANDOM", albumId);
	        				m_smugMug.putAlbumCache(albumId, bm);
	    	    			return bm;
	    				}
	    			}
    			}
    		}catch (OutOfMemoryError ex) {
    			ex.printStackTrace();
    			throw ex;
    		}
    	} catch (Throwable t) {
        	SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
	    }
    	
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
    	try {
	    	if (isCancelled() == false) {
	    		if (bm == null && m_exception != null) {
	    			// errors are not shown for album thumbnails
	    		} else if (isCancelled() == false) {
	    			if (bm != null && bm.isRecycled() == false)
	    				m_view.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_activity, bm, m_rounded));
	    			else
	    			{
		    			// Shown when no usable bitmap came back, including a recycled one.
		    			bm = BitmapFactory.decodeResource(m_activity.getResources(), R.drawable.ic_menu_gallery);
	    				m_view.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_activity, bm, m_rounded));
	    			}
	    		}
	    	}
    	} catch (Throwable t) {
        	// Display errors are only logged, so a failed thumbnail does not escape onPostExecute.
        	SmugMug.log("", t);
    	}
    }
}
