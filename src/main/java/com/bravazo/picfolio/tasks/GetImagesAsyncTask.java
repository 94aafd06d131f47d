/*
 * Loads the image list for the thumbnail screen's current album. It runs either as a normal load
 * that drives the progress and error UI, or as a silent background refresh that is compared
 * against the list already shown. The background step picks a contact, search or album source,
 * copies the result, then drops hidden images, images below the rating filter and images missing a
 * filter tag. onPostExecute sets the empty-folder message and then repopulates the screen or swaps
 * the data into the existing adapter.
 */
package com.bravazo.picfolio.tasks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.adapters.ListItemAdapter;
import com.bravazo.picfolio.adapters.ThumbnailListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class GetImagesAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>>
{
	private boolean m_refresh;
	/**
	 * When true and an adapter exists, results are pushed into that adapter instead of
	 * repopulating the screen.
	 */
	private boolean m_invalidate = false;
	private ThumbnailActivity m_activity;
	/**
	 * List currently shown; non-null only for a background refresh.
	 */
	private List<SnapImage> m_existing = null;
	private UserException m_exception = null;
	
	public GetImagesAsyncTask(ThumbnailActivity activity, boolean refresh, boolean invalidate)
	{
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
	}

	/**
	 * Background-refresh constructor: always refreshes and leaves invalidate false.
	 */
	public GetImagesAsyncTask(ThumbnailActivity activity, List<SnapImage> existing)
	{
		m_activity = activity;
		m_refresh = true;
		m_existing = existing;
		Bravazo.log("Doing background refresh...");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<SnapImage> doInBackground(Object... params)
	{
		List<SnapImage> retval = null;
		try
		{
			SnapAlbum album = m_activity.getSmugAlbum();
			boolean isSearch = album.isSearch();
			String user = (String)album.get("User");
			// The album list is reloaded first only for an explicit foreground refresh of a
			// non-local, non-search album.
			if (!PhotoUtils.isLocal(album.m_data) && m_refresh && m_existing == null && !isSearch)
				m_activity.getBravazo().getAlbums(m_activity, 0, true, true, false, false, LocalTabHelper.TYPE_SERVICE);
			if (user != null)
			{
				String guest = (String)album.get("username");
				retval = m_activity.getBravazo().getContactImages(m_activity, album, m_refresh, guest == null);
			}
			else if (isSearch)
			{
				retval = m_activity.getBravazo().search(m_activity, album, m_refresh);
			}
			else
			{
				retval = m_activity.getBravazo().getImages(m_activity, album, 0, m_refresh, (String)album.get("URL"));
			}
			
		}
		catch (UserException e)
		{
			m_exception = e;
			
		}
		catch (Throwable tr)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", tr);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(tr);
		}
		// Copied so the filters below remove items from a list this task owns.
		if (retval != null)
			retval = new ArrayList<SnapImage>(retval);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		// Hidden images are dropped unless the preference is turned off; it defaults to on.
		if (prefs.getBoolean("honorHiddenPhotos", true))
		{
			if (retval != null)
			{
				// Iterates over a snapshot while removing from retval, so the list being walked is
				// never modified.
				ListIterator<SnapImage> i = new ArrayList<SnapImage>(retval).listIterator();
				while (i.hasNext())
				{
					SnapImage image = i.next();
					Object hidden = image.get("Hidden");
					if (hidden != null)
					{
						if ((Boolean)hidden == true)
						{
							retval.remove(image);
						}
					}
				}
			}
		}
		// Rating and tag filters apply only to a non-empty list, so a list emptied by the hidden
		// filter alone is returned empty rather than null.
		if (retval != null && retval.size() != 0)
		{
			// A rating filter of 0 or less disables rating filtering.
			int ratingFilter = m_activity.getRatingFilter();
			if (ratingFilter > 0)
			{
				if (retval != null)
				{
					ListIterator<SnapImage> i = new ArrayList<SnapImage>(retval).listIterator();
					while (i.hasNext())
					{
						SnapImage image = i.next();
						if (m_activity.getRating((String)image.get("id")) < ratingFilter)
							retval.remove(image);
					}
				}
			}
			
			String tagFilter = m_activity.getTagFilter();
			if (tagFilter.length() > 0)
			{
				if (retval != null)
				{
					ListIterator<SnapImage> i = new ArrayList<SnapImage>(retval).listIterator();
					while (i.hasNext())
					{
						SnapImage image = i.next();
						String keywords = (String)image.get("Keywords");
						if (keywords == null || !matchFilter(tagFilter, keywords))
							retval.remove(image);
					}
				}
			}
			// A list emptied by the rating or tag filters becomes null. With no error set,
			// onPostExecute treats that as no match: it shows the no-rating message, resets the
			// rating filter and reopens the filter dialog.
			if (retval != null && retval.size() == 0)
				retval = null;
		}
		return retval;
	}
	
	/**
	 * Returns true only when the filter has at least one tag and every tag, trimmed and compared
	 * case-insensitively, is among the comma-separated keywords. For keywords "Beach, Sunset" the
	 * set is {beach, sunset}, so the filter "sunset,BEACH" matches and "beach,dog" fails at dog. A
	 * filter of "," yields no tokens, so it returns false.
	 */
	public static boolean matchFilter(String tagFilter, String keywords)
	{
		boolean retval = false;
		Map<String,Integer> map = new HashMap<String,Integer>();
		StringTokenizer tok = new StringTokenizer(keywords, ",");
		while (tok.hasMoreElements())
		{
			String keyword = tok.nextToken();
			if (keyword != null)	
				keyword = keyword.trim().toLowerCase();
			map.put(keyword, null);
		}
		tok = new StringTokenizer(tagFilter.toLowerCase(), ",");
		while (tok.hasMoreElements())
		{
			String tag = tok.nextToken();
			if (tag != null)
				tag = tag.trim();
			if (!map.containsKey(tag))
				return false;
			retval = true;
		}
		return retval;
	}

	@Override
	protected void onPostExecute(List<SnapImage> result)
	{
		// A background refresh that succeeded updates only the empty-folder view and the adapter,
		// without touching progress or showing errors.
		if (result != null && m_exception == null && m_existing != null)	// background refresh
		{
			try
			{
				Bravazo.log("Finishing background refresh...");
				if (result.size() > 0)
					m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
				else
				{
					m_activity.findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
					String message = m_activity.getResources().getString(R.string.photosempty);
					if (m_activity.getSmugAlbum() != null && "RECENT".equals(m_activity.getSmugAlbum().get("id")))
						message = m_activity.getResources().getString(R.string.empty_starting_folder_root);
			    	if (m_activity.getSmugAlbum() != null && m_activity.getSmugAlbum().isImported())
			    	{
			    		// For an imported album the message ends in a clickable link whose span
			    		// covers exactly the link text after the prefix and starts the import.
			    		String prefix = m_activity.getResources().getString(com.bravazo.photos2.R.string.no_photos_imported) + "\n\n";
			    		String link = m_activity.getResources().getString(com.bravazo.photos2.R.string.import_google_photos);
			    		SpannableString spanString = new SpannableString(prefix + link);
			    		spanString.setSpan(new ClickableSpan()
			    		{
							
							@Override
							public void onClick(View widget)
							{
								m_activity.startGooglePhotosImport();
								
							}
						}, prefix.length(), prefix.length() + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			    		((TextView)m_activity.findViewById(R.id.emptyfolder)).setText(spanString);
			    		((TextView)m_activity.findViewById(R.id.emptyfolder)).setMovementMethod(LinkMovementMethod.getInstance());
			    	}
			    	else
			    		((TextView)m_activity.findViewById(R.id.emptyfolder)).setText(message);
				}
				// Is there really an update?
				boolean differs = true;
				// Lists of equal size are compared element by element in order; any change in size
				// counts as an update.
				if (result.size() == m_existing.size())
				{
					differs = false;
					for (int i = 0, count = result.size(); i < count; i++)
					{
						SnapImage first = result.get(i);
						SnapImage second = m_existing.get(i);
						if (!first.equals(second))
						{
							differs = true;
							break;
						}
					}
				}
				if (differs)
				{
					// The activity may have closed while loading; in that case the adapter is left
					// alone.
					if (m_activity.isFinishing() || m_activity.isDestroyed())
						return;
					Bravazo.log("Background refresh found differences...");
					if (m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null)
					{
						if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter)
						{
							SnapImage[] items = new SnapImage[result.size()];
							result.toArray(items);
							((ListItemAdapter)m_activity.getGridView().getAdapter()).setImages(items);
							((ListItemAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
						}
						else
						{
							((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).setImages(result);
							((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
						}
					}
				}
			}
			catch (Throwable e)
			{
				Bravazo.log("", e);
			}
			return;
		}
		// A background refresh that failed or came back null only logs, leaving the screen as it
		// was.
		if (this.m_existing != null)
		{
			if (this.m_exception != null)
				Bravazo.log("", m_exception);
			return;
		}
		// From here on this is a foreground load, so progress is stopped before any result or
		// error is shown.
		m_activity.stopProgress();
		if (result == null && m_exception == null)
		{
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.resetRatingFilter();
            try
            {
			    m_activity.showDialog(R.id.filter);
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
			return;
		}
		
		if (result == null && m_exception != null)
		{
			// A readable message is shown first if there is one. Otherwise, unless checkException
			// handles the error, an error dialog is shown whose OK button closes the activity.
			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null)
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.photos2.R.string.unable_to_load_photos, message));
			else if (!Constants.checkException(m_exception, m_activity, m_activity.getBravazo(), false))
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
			return;
		}
		
		if (result.size() > 0)
			m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
		else
			m_activity.findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
			
		// The screen is rebuilt unless invalidation was requested and an adapter already exists,
		// in which case only the adapter's data is replaced.
		if (!m_invalidate || m_activity.getGridView() == null || m_activity.getGridView().getAdapter() == null)
		{
			m_activity.populate(result);
		}
		else 
		{
			if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter)
			{
				SnapImage[] items = new SnapImage[result.size()];
				result.toArray(items);
				((ListItemAdapter)m_activity.getGridView().getAdapter()).setImages(items);
				((ListItemAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
			}
			else
			{
				((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).setImages(result);
				((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
			}
		}
	}
}
