/*
 * Loads one album's cover thumbnail off the UI thread and shows it in an optional ImageView. The
 * constructor clears the view and paints a placeholder colour. doInBackground tries the album
 * cache first, then a local thumbnail file, then the first image listed for a local album, or else
 * the album's cover URL, and stores the result in the shared album cache under the album id.
 * onPostExecute puts the bitmap in the view, or falls back to a folder icon for local albums.
 * Failures are recorded in m_exception, and onPostExecute then leaves the view untouched.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.ImageView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapHighlight;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.List;

import org.json.JSONArray;

public class GetAlbumImageAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap> {
    /**
     * Replaced in doInBackground by the recent-year album when the id is RECENT, so onPostExecute
     * works on that album.
     */
    private SnapAlbum           m_album;
    private Activity            m_activity;

    private Bravazo            m_bravazo;
	private UserException		m_exception = null;
	private ImageView			m_view;
    private boolean             m_rounded;

	/**
	 * With a null view nothing is touched here, which is how GetAlbumImagesAsyncTask uses this
	 * class only to fill the cache.
	 */
	public GetAlbumImageAsyncTask(Activity act, Bravazo sw, ImageView view, SnapAlbum album, boolean rounded) {
		m_activity = act;
		m_bravazo = sw;
		m_album = album;
		m_view = view;
		m_rounded = rounded;
        if (m_view != null) {
            m_view.setImageBitmap(null);
            // placeholder colour while the thumbnail loads
            if (SDKHelper.isTV(act)) {
                // Picks one of three fixed colours from the view's hash code. A negative hash code
                // gives a negative remainder in Java, so no case matches and the view keeps the
                // cleared image.
                switch (m_view.hashCode() % 3) {
                    case 0:
                        m_view.setImageDrawable(new ColorDrawable(0xff000000));
                        break;
                    case 1:
                        m_view.setImageDrawable(new ColorDrawable(0xff131313));
                        break;
                    case 2:
                        m_view.setImageDrawable(new ColorDrawable(0xff1f1f1f));
                        break;

                }
            } else {
                // Same selection as the TV branch, with a different set of colours.
                switch (m_view.hashCode() % 3) {
                    case 0:
                        m_view.setImageDrawable(new ColorDrawable(0xff000000));
                        break;
                    case 1:
                        m_view.setImageDrawable(new ColorDrawable(0xff0d0d0d));
                        break;
                    case 2:
                        m_view.setImageDrawable(new ColorDrawable(0xff0a0a0a));
                        break;

                }
            }
        }
	}
	
	public GetAlbumImageAsyncTask(Activity act, Bravazo sw, ImageView view, SnapAlbum album) { 
		this(act, sw, view, album, false);
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
            try {
                // RANDOM holds the cache key written after a successful load (the album id), so a
                // repeat call returns the cached bitmap without any I/O.
                String random = (String) m_album.get("RANDOM");
                if (random != null) {
                    Bitmap bitmap = m_bravazo.checkAlbumCache(random);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                SnapHighlight thumb = (SnapHighlight) m_album.get("coverPhotoBaseUrl");
                String key = (String) m_album.get("id");
                // For the RECENT album, a positive newest_year session value swaps in that year's
                // album and its id, which becomes the cache key. thumb was already read from the
                // original album.
                if ("RECENT".equals(key)) {
                    long year = SDKHelper.getSessionLong(m_activity, "newest_year");
                    if (year > 0) {
                        m_album = SnapAlbumOperations.getRecentYear(m_activity, (int) year);
                        key = (String) m_album.get("id");
                    }
                }
                // With no cover URL, a local file is tried first: the RANDOM value, or else a
                // random thumbnail filename from the service.
                if (thumb == null) {
                    String filename = (String) m_album.get("RANDOM");
                    if (filename == null)
                        filename = m_bravazo.getRandomThumbnailFilename(m_activity, m_album);
                    if (filename != null) {
                        Bitmap bitmap = m_bravazo.checkAlbumCache(filename);
                        // On a cache miss the bitmap is decoded from disk. A name without
                        // thumbnail-Ti is replaced by a fresh random thumbnail filename before
                        // decoding.
                        if (bitmap == null)
                            bitmap = BitmapFactory.decodeFile(!filename.contains("thumbnail-Ti") ? m_bravazo.getRandomThumbnailFilename(m_activity, m_album) : filename);
                        if (bitmap != null) {
                            // Storing the id under RANDOM makes the first cache check above hit
                            // next time.
                            m_album.put("RANDOM", key);
                            m_bravazo.putAlbumCache(key, bitmap);
                            return bitmap;
                        }
                    }
                    // For a local album with no usable file, the first listed image's thumbnail is
                    // loaded through the service. An empty listing falls through to return null
                    // with no exception, and onPostExecute turns that into the folder icon.
                    if (PhotoUtils.isLocal(m_album.m_data)) {
                        JSONArray images = SnapImageOperations.getImages(m_activity, m_bravazo, m_bravazo.getAccount(), m_album, null, new JSONArray(), 0, true);

                        if (images != null && images.length() > 0) {
                            List<SnapImage> list = SnapImageOperations.fromJSON(m_activity, m_album, images, false);
                            Bitmap bm = m_bravazo.getImage(m_activity, this, null, key, list.get(0), "thumbnail", "", true);
                            m_album.put("RANDOM", key);
                            m_bravazo.putAlbumCache(key, bm);
                            return bm;
                        }
                    }
                } else {
                    // Appends a size suffix to the cover base URL: the smaller one on phones, the
                    // larger one on TVs and tablets.
                    String imageURL = thumb.getPath();
                    if (!SDKHelper.isTV(m_activity) && !SDKHelper.isTablet(m_activity))
                        imageURL += "=w200-h200-no";
                    else
                        imageURL += "=w320-h320-no";


                    SnapImage tb = thumb.getImage();
                    Bitmap bm = m_bravazo.getImage(m_activity, this, null, key, tb, "thumbnail", imageURL, true);
                    m_album.put("RANDOM", key);
                    m_bravazo.putAlbumCache(key, bm);
                    return bm;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                throw e;
            }
		} catch (Throwable e) {
            // Errors whose message contains interrupted are not logged, but they are still
            // recorded.
            if (!SystemUtils.exceptionContains(e, "interrupted"))
                Bravazo.log("Exception during GetAlbumImageAsyncTask", e);
			if (e instanceof UserException) {
				m_exception = (UserException)e;
			} else {
				// Any non-user error becomes a generic unexpected-error UserException, with the
				// original as its cause.
				m_exception = new UserException(R.string.error_unexpected);
				m_exception.initCause(e);
			}
		}
		return null;
	}
	
    @Override
	protected void onPostExecute(final Bitmap bitmap) {
		try {
	        if (isCancelled()) {
	            return;
	        }
			// A recorded failure leaves the view showing its placeholder.
			if (bitmap == null && m_exception != null) {
	            return;
			}
	        if (!isCancelled()) {
	            if (bitmap != null && !bitmap.isRecycled()) {
	                Bitmap b = bitmap;
                    // On Android O and later, when the remote resize_thumbnails flag is on, the
                    // bitmap is scaled to the view's larger side. A view that is not yet laid out
                    // reports size 0, so no resizing happens.
                    if (m_view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && RemoteConfig.bool("resize_thumbnails")) {
                        int dimension = Math.max(m_view.getWidth(), m_view.getHeight());
                        if (dimension > 0) {
                            b = BitmapUtils.resizeBitmap(b, dimension);
                        }
                    }
                    if (m_view != null)
                        m_view.setImageBitmap(b);
	            } else {
                    // A null result with no error on a local album shows the folder icon and
                    // stores FOLDER in the session under the album id plus RANDOM.
                    if (m_album != null && PhotoUtils.isLocal(m_album.m_data)) {
                        if (m_view != null)
                            m_view.setImageResource(R.drawable.folder);
                        SDKHelper.setSessionString(m_activity, (String) m_album.get("id") + "RANDOM", "FOLDER");
                    }
	            }
	        }
		} catch (Throwable e) {
            // Any error while updating the view is logged and does not propagate out of the
            // callback.
            Bravazo.log("", e);
		}
	}
}
