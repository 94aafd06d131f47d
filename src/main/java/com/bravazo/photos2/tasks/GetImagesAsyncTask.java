/*
 * Loads the image list for the activity's current album on a background thread and hands it to the
 * thumbnail grid. The source is picked from the album: contact images when a User entry exists,
 * search results for a search album, else the album's own images. The list is then filtered by the
 * hidden flag, the activity's rating filter and its keyword filter. A null result without an
 * exception means nothing survived, which onPostExecute answers by resetting the rating filter and
 * reopening the filter dialog.
 */
package com.bravazo.photos2.tasks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.Prefetcher;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.ThumbnailActivity;
import com.bravazo.photos2.adapters.ThumbnailListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class GetImagesAsyncTask extends AsyncTask<Object, Void, List<SmugImage>>
{
	/**
	 * Supplies the album, the SmugMug instance, the rating and tag filters and the grid that
	 * receives the result.
	 */
	private ThumbnailActivity 	m_activity = null;
	private boolean				m_refresh = false;
	private UserException		m_exception = null;
	private boolean				m_invalidate = false;
	
	public GetImagesAsyncTask(ThumbnailActivity activity, boolean refresh, boolean invalidate)
	{
		super();
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
	}

	@Override
	protected List<SmugImage> doInBackground(Object... arg0)
	{	
		List<SmugImage> images = null;
		
		try
		{
			SmugAlbum album = m_activity.getSmugAlbum();
			boolean search = album.isSearch();
			String user = (String)album.get("User");
			// Refreshing a plain album also reloads the album list (page 0, forced) before
			// fetching its images.
			if (m_refresh && user == null && !search)
			{
				m_activity.getSmugMug().getAlbums(m_activity, 0, true);
			}
	
			if (user != null)
			{
				String name = (String)album.get("username");
				// The last argument is true when the album has no username entry.
				images =  m_activity.getSmugMug().getContactImages(m_activity, album, m_refresh, name == null);
			}
			else if (search)
			{
				images =  m_activity.getSmugMug().search(m_activity, album, m_refresh);
			}
			else
			{
				images =  m_activity.getSmugMug().getImages(m_activity, album, 0, m_refresh, (String)album.get("URL"));
			}
							
			// Thumbnails are prefetched only on Wi-Fi and for lists of more than 15 images; 16
			// images queue prefetch from index 0, 15 do not.
			if (SDKHelper.isWIFI(m_activity) && images != null && images.size() > 15)
				Prefetcher.enqueue(m_activity, m_activity.getSmugMug(), album, images, "thumbnail", 0);
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			SmugMug.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		
		// Removals below then change only this copy, not the list SmugMug returned.
		if (images != null)
			images = new ArrayList<SmugImage>(images);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		// Defaults to true, so hidden photos are dropped unless the preference is turned off.
		boolean hidden = prefs.getBoolean("honorHiddenPhotos", true);
		if (hidden)
		{
			if (images != null)
			{
				// Iterating a second copy lets images.remove run inside the loop without a
				// ConcurrentModificationException.
				Iterator<SmugImage> iter = (new ArrayList<SmugImage>(images)).listIterator();
				while (iter.hasNext()) 
				{
					SmugImage image = iter.next();
					Object h = image.get("Hidden");
					if (h != null && ((Boolean)h).booleanValue())
						images.remove(image);
				}
			}
		}

		// When nothing is left after the hidden filter, the rating and tag filters are skipped.
		boolean empty = images == null || images.size() == 0;

		if (!empty)
		{
			int filter = m_activity.getRatingFilter();
			// A filter of 0 or less is off; with 3, an image whose stored rating is 2 is removed
			// and one rated 3 kept.
			if (filter > 0)
			{
				if (images != null)
				{
					Iterator<SmugImage> iter = (new ArrayList<SmugImage>(images)).listIterator();
					while (iter.hasNext()) 
					{
						SmugImage image = iter.next();
						int photoRating = m_activity.getRating((String)image.get("id"));
						if (photoRating < filter)
							images.remove(image);
					}
				}
			}
		
			String tagFilter = m_activity.getTagFilter();
			// An empty tag filter is off.
			if (tagFilter.length() > 0)
			{
				if (images != null)
				{
					Iterator<SmugImage> iter = (new ArrayList<SmugImage>(images)).listIterator();
					while (iter.hasNext()) 
					{
						SmugImage image = iter.next();
						String tags = (String)image.get("Keywords");
						// An image without keywords never passes a non-empty tag filter.
						if (tags == null || !matchFilter(tagFilter, tags))
							images.remove(image);
					}
				}
			}

			// An empty list becomes null so onPostExecute treats it as "nothing matched".
			if (images != null && images.size() == 0)
				images = null;
		}
		return images;
	}
	
	@Override
	protected void onPostExecute(List<SmugImage> result)
	{
		m_activity.stopProgress();
		
		// No images and no error: the filters removed everything or the source returned none, so
		// the rating filter is cleared and the filter dialog reopened.
		if (result == null && m_exception == null)
		{
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.resetRatingFilter();
			try
			{
				m_activity.showDialog(R.id.filter);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (result == null && m_exception != null)
		{
			// checkException gets the first chance to handle the error; otherwise an error dialog
			// closes the activity when dismissed.
			if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false))
			{
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							m_activity.finish();
						}
					});
			}
		}
		else
		{
			// With m_invalidate and an existing adapter the data is swapped in place; otherwise
			// populate sets up the grid from the list.
			if (m_invalidate && m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null)
			{
				((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).setImages(result);
				((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged(); 
			} 
			else
			{
				m_activity.populate(result);
			}
		}
	}
	
	/**
	 * Returns true only when every comma-separated filter term appears among the comma-separated
	 * tags, compared trimmed and lower-cased; filter "Beach, sun" matches tags "sun,beach,sea" but
	 * not "sun". A filter with no terms returns false.
	 */
	public static boolean matchFilter(String filter, String tags)
	{
		boolean result = false;
		Map<String,String> tagMap = new HashMap<String,String>();
		StringTokenizer st = new StringTokenizer(tags, ",");
		while (st.hasMoreElements())
		{
			String tag = st.nextToken();
			if (tag != null)
				tag = tag.trim().toLowerCase();
			// The map serves as a set: only the keys matter.
			tagMap.put(tag, null);
		}
		st = new StringTokenizer(filter.toLowerCase(), ",");
		while (st.hasMoreElements())
		{
			String tag = st.nextToken();
			if (tag != null)
				tag = tag.trim();
			if (!tagMap.containsKey(tag))
			{
				// The first missing term ends the check with false.
				result = false;
				break;
			}
			else
				result = true;
		}

		return result;
	}
}
