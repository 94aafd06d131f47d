/*
 * Adapter that shows a list of albums or images either as grid thumbnails or as detailed list
 * rows, and also tracks which rows are selected. Filtering always rebuilds the visible array from
 * the full array that was last supplied, and notifies the view of the change. Every view that
 * starts a background image load is recorded by its hash so that the task can be cancelled when
 * the view is recycled or when cancel() runs. Selections are a set of positions in the visible
 * array. They are saved to preferences as the deselected ids for syncing, or as the selected ids
 * per tab for slideshows.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapCategory;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.MigrationAsyncTask;
import com.bravazo.picfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.picfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.TimeZone;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class AlbumListAdapter extends BaseAdapter
{
	private Activity		m_parent = null;
	private Bravazo				m_bravazo = null;
	/**
	 * The array that positions refer to; after a filter it is a new array holding the matching
	 * subset of m_originalAlbums.
	 */
	private SnapImage[]			m_albums = null;
	/**
	 * The full, unfiltered list; every filter pass starts from this array, so clearing the filter
	 * restores it.
	 */
	private SnapImage[]			m_originalAlbums = null;
	private boolean				m_select = false;
	private SimpleDateFormat	m_dateParser = null;
	private SimpleDateFormat	m_dateParserDot = null;
	private DateFormat			m_formatter = null;
	private boolean				m_chooser = false;
	/**
	 * The last applied filter, lowercased; an empty string means no filter is active, and filter()
	 * returns early when called with the same value.
	 */
	private String				m_filter = "";
	/**
	 * When non-null, getView shows a migration size estimate under each row and slideshowSave
	 * stores nothing.
	 */
	public MigrationAsyncTask mMigrationTask = null;
	
	/**
	 * Maps a row view's hashCode to the image task bound to it; the tasks are held softly, so an
	 * entry can come back empty once its task has been reclaimed.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<>();

	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums)
	{
		this(parent, bravazo, albums, false, false);
	}

	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums, boolean selection, boolean chooser)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_albums = albums;
		m_originalAlbums = m_albums;
		m_chooser = chooser;
		// Two UTC timestamp parsers, one without and one with milliseconds; getView picks one by
		// whether the string contains a '.'.
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_dateParserDot = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		m_dateParserDot.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		m_select = selection;
		// m_selections is initialised where it is declared, which happens before this body runs,
		// so it is ready here; every position starts out selected.
		if (m_select) {
			// Select all albums by default
			for (int i = 0; i < m_albums.length; i++) {
					m_selections.put(Integer.valueOf(i), null);
			}
		}
		
		// The filter is taken from the search field only in plain browsing mode, and only if the
		// parent activity's layout has that field.
		if (!m_select && !m_chooser) {
			EditText search = (EditText)parent.findViewById(R.id.searchField);
			if (search != null)
				filter(search.getText().toString());
		}
	}
	
	public SnapImage[] getAlbums()
	{
		return(m_albums);
	}
	
	/**
	 * m_filter is cleared first because filter() ignores a value equal to the current one; for
	 * example, with "cat" active, the new data is filtered by "cat" again rather than left
	 * unfiltered.
	 */
	public void setAlbums(SnapImage[] albums)
	{
		m_originalAlbums = albums;
		m_albums = m_originalAlbums;
		String oldFilter = m_filter;
		m_filter = "";
		filter(oldFilter);
	}
	
	/**
	 * The match is a lowercase substring search on the title, or on the description when the
	 * showDescriptions preference is on. A filter that is blank after trimming, such as "  ",
	 * clears filtering.
	 */
	public void filter(String filter)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		filter = filter.toLowerCase();
		if (!filter.equals(m_filter)) {
			if (filter.trim().equals("")) {
				m_filter = "";
				m_albums = m_originalAlbums;
			} else {
				m_filter = filter;
				List<SnapImage> filteredAlbums = new ArrayList<SnapImage>();
				for (SnapImage image : m_originalAlbums) {
					String title = (String) image.get("title");
					String desc = (String)image.get("Description");
					if (title != null && title.toLowerCase().contains(filter))
						filteredAlbums.add(image);
					else if (desc != null && prefs.getBoolean("showDescriptions", false) && desc.toLowerCase().contains(filter))
						filteredAlbums.add(image);
				}
				m_albums = new SnapImage[filteredAlbums.size()];
				filteredAlbums.toArray(m_albums);
			}
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() 
	{
		return(m_albums.length);
	}

	@Override
	public Object getItem(int position) 
	{
		return(m_albums[position]);
	}

	/**
	 * The id comes from the SnapImage's hashCode, so it is only as stable and distinct as that
	 * hashCode.
	 */
	@Override
	public long getItemId(int position) 
	{
		SnapImage image = m_albums[position];
		
		return(image.hashCode());
	}

	/**
	 * Builds a grid cell of fixed aspect ratio, with the title shown only for albums and a video
	 * badge for items whose type is "video".
	 */
	public View getThumbnailView(int position, View convertView, ViewGroup parent) {

			// A recycled view may still own a pending load for its old position; that load is
			// cancelled so it cannot paint a stale image into the reused view.
			if (convertView != null) {
		    	SoftReference<ICancelTask> task = m_viewTaskMap.remove(convertView.hashCode());
		    	if (task != null) {
		    		ICancelTask cancelTask = task.get();
		    		if (cancelTask != null) {
						cancelTask.cancel(true);
					}
				}
			}

			SnapImage data = m_albums[position];
			View v;

			// Both row layouts are reused through the same convertView slot, and only the
			// thumbnail layout has R.id.caption, so a list-row view is replaced by a freshly
			// inflated thumbnail layout.
			if (convertView == null || convertView.findViewById(R.id.caption) == null) {
				LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.albumthumbnail, null);
			} else
				v = convertView;

			v.setId(position);
			ImageView img = (ImageView) v.findViewById(R.id.albumimage);
			// Thumbnail mode needs the parent to be a SelectAlbumActivity. The height is three
			// quarters of the column width, so a 200 px column gives a 200×150 image.
			int width = ((SelectAlbumActivity) m_parent).getColumnWidth();
			int height = (int) (width * .75);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			img.setLayoutParams(params);
			// Clearing the bitmap keeps a recycled cell from briefly showing the previous item
			// while its new image loads.
			img.setImageBitmap(null);

			TextView tv = (TextView) v.findViewById(R.id.caption);

			tv.setTextColor(m_parent.getResources().getColor(R.color.thumbnail_text_color));


			if (data instanceof SnapAlbum || data.isAlbum()) {
				tv.setText((String) data.get("title"));
			} else {
				tv.setText("");
			}


			ImageView videoImg = v.findViewById(R.id.video);

			Object type = data.get("type");
			boolean isVideo = "video".equals(type);
			if (isVideo) {
				videoImg.setVisibility(View.VISIBLE);
			} else {
				videoImg.setVisibility(View.GONE);
			}

			boolean ok = false;


			// An in-memory cached bitmap, keyed by the item's RANDOM value, avoids a background
			// load; any failure is only printed and falls through to a load.
			try {
				String random = (String) data.get("RANDOM");
				if (random != null) {
					Bitmap cache = m_bravazo.checkAlbumCache(random);

					if (cache != null) {
						ok = true;
						img.setImageBitmap(cache);
					}
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}

			// Albums load a cover through GetAlbumImageAsyncTask. Single images load a thumbnail
			// against a throwaway album whose id is the starting location, and network paths use
			// the SMB variant.
			if (ok == false) {
				ICancelTask task = null;

				if (data instanceof SnapAlbum)
					task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, img, (SnapAlbum) data);
				else if (data.isAlbum())
					task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, img, data.toAlbum());
				else {
					String startingLocation = SDKHelper.getSessionString(m_parent, "startingLocation", "root");
					if (!LocalTabHelper.isServicePhotos(m_parent))
						startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");

					SnapAlbum album = new SnapAlbum();
					album.put("id", startingLocation);

					if (PhotoUtils.isNetwork(data.m_data)) {
						task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, img, album, data, "thumbnail", 0, false);
					} else {
						task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, img, album, data, "thumbnail", 0, false);
					}
				}

			// The task is registered before it runs so that cancel() and later recycling can reach
			// it; a task already registered for this view is cancelled.
			SoftReference<ICancelTask> oldTask = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
			if (oldTask != null) {
				ICancelTask cancelTask = oldTask.get();
				if (cancelTask != null) {
					cancelTask.cancel(true);
				}
			}

			task.execute();
		}

			return (v);

	}

	/**
	 * List rows come in two layouts: grid thumbnails for plain browsing when the thumbnail setting
	 * is on, and detailed rows for selection and chooser modes.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);

			if (LocalTabHelper.isThumbnails(m_parent) && !m_select && !m_chooser) {
				return getThumbnailView(position, convertView, parent);
			}

			long start = System.currentTimeMillis();

			if (convertView != null) {
		    	SoftReference<ICancelTask> task = m_viewTaskMap.remove(convertView.hashCode());
		    	if (task != null) {
		    		ICancelTask cancelTask = task.get();
		    		if (cancelTask != null) {
		    			cancelTask.cancel(true);
						}
				}
		    }

			SnapImage data = m_albums[position];
			
			// First check if this layout is in use, since scrolling shares it
			if (convertView == null || convertView.findViewById(R.id.caption) != null) {
				LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.album, null);
			}
			
			v.setId(position);
			ImageView img = (ImageView)v.findViewById(R.id.albumimage);
			img.setImageBitmap(null);
			
			CheckBox cb = (CheckBox)v.findViewById(R.id.check);
			// The checkbox only shows state from m_selections; making it non-clickable and
			// non-focusable lets the row itself receive the tap.
			if (!m_select)
				cb.setVisibility(View.GONE);
			else {
				cb.setChecked(m_selections.containsKey(Integer.valueOf(position)));
				cb.setClickable(false);
				cb.setFocusable(false);
			}
			// With large thumbnails on, the square size steps with the larger screen dimension and
			// rises when density is above 360 dpi. A 1920×1080 screen at 420 dpi falls into the
			// 1760 band and gets 280 px, or 180 px at 320 dpi.
			if (prefs.getBoolean("largeThumbnails", false)) {
				WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				if (metrics.widthPixels >= 2200 || metrics.heightPixels >= 2200) {
					int res = 200;
					if (metrics.densityDpi > 360)
						res = 300;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(res, res);
					params.leftMargin = 15;
					params.rightMargin = 15;
					img.setLayoutParams(params);
				} else if (metrics.widthPixels >= 1760 || metrics.heightPixels >= 1760) {
					int res = 180;
					if (metrics.densityDpi > 360)
						res = 280;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(res, res);
					params.leftMargin = 15;
					params.rightMargin = 15;
					img.setLayoutParams(params);
				} else if (metrics.widthPixels >= 1550 || metrics.heightPixels >= 1550) {
					int res = 172;
					if (metrics.densityDpi > 360)
						res = 272;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(res, res);
					params.leftMargin = 15;
					params.rightMargin = 15;
					img.setLayoutParams(params);
				} else if (metrics.widthPixels >= 1180 || metrics.heightPixels >= 1180) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(160, 160);
					params.leftMargin = 15;
					params.rightMargin = 15;
					img.setLayoutParams(params);
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(140, 140);
					params.leftMargin = 15;
					params.rightMargin = 15;
					img.setLayoutParams(params);
				}
			} else {
				// Without large thumbnails, every screen uses a 140 px square with narrower
				// margins.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(140, 140);
				params.leftMargin = 10;
				params.rightMargin = 10;
				img.setLayoutParams(params);
			}
			
			boolean ok = false;
			// The album id is read here because it also selects the special-folder icons below and
			// the migration size estimate.
			String folder = (String)data.get("id");
			try {
				String random = (String)data.get("RANDOM");
				if (random != null) {
					Bitmap cache = m_bravazo.checkAlbumCache(random);

					if (cache != null) {
						ok = true;
						// A cached bitmap is shown through the rounded-corner helper; rounded
						// corners are on unless the preference turns them off.
						img.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, cache, prefs.getBoolean("roundedCorners", true)));
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Throwable e) {
				Bravazo.log("", e);
			}

			// Load selection and registration mirror getThumbnailView: the same task types, the
			// same cancellation of a previous task for this view, and registration before execute.
			if (ok == false) {
				ICancelTask task = null;
					
				if (data instanceof SnapAlbum)
					task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, img, (SnapAlbum)data);
				else if (data.isAlbum())
					task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, img, data.toAlbum());
				else {
					String startingLocation = SDKHelper.getSessionString(m_parent, "startingLocation", "root");
					if (!LocalTabHelper.isServicePhotos(m_parent)) {
						startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
					}
					SnapAlbum album = new SnapAlbum();
					album.put("id", startingLocation);
						
					if (PhotoUtils.isNetwork(data.m_data))
						task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, img, album, data, "thumbnail", 0, false);
					else
						task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, img, album, data, "thumbnail", 0, false);
				}
		    	
 				SoftReference<ICancelTask> oldTask = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
				if (oldTask != null) {
					ICancelTask cancelTask = oldTask.get();
					if (cancelTask != null) {
						cancelTask.cancel(true);
					}
				}

				task.execute();
			} else {
				// Only when a cached image was found, the POSTS and INSTANTUPLOADS folders show
				// the gallery icon instead if the item has a contact value.
				if ("POSTS".equals(folder))
					if (data.get("contact") != null)
						img.setImageResource(R.drawable.ic_menu_gallery);
				if ("INSTANTUPLOADS".equals(folder))
					if (data.get("contact") != null)
						img.setImageResource(R.drawable.ic_menu_gallery);
			}
			
			// The category line appears only in chooser mode, as "Category" or "Category >
			// SubCategory", and is hidden when there is no category.
			TextView categoryView = (TextView)v.findViewById(R.id.category);
			if (m_chooser) {
				categoryView.setTextSize(10.5f);
				categoryView.setTextColor(Color.GRAY);
				SnapCategory category = (SnapCategory)data.get("Category");
				if (category != null) {
					String text = category.getName();
					
					SnapCategory subCategory = (SnapCategory)data.get("SubCategory");
					if (subCategory != null)
						text += " > " + subCategory.getName();
					categoryView.setText(text);
					categoryView.setVisibility(View.VISIBLE);
				} else
					categoryView.setVisibility(View.GONE);
			} else
				categoryView.setVisibility(View.GONE);
				
			TextView tv = (TextView)v.findViewById(R.id.albumtext);

			tv.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
			tv.setTextSize(16);

			tv.setText((String)m_albums[position].get("title"));
			Integer count = (Integer)data.get("mediaItemsCount");
			String dateTakenStr = (String)data.get("date_taken");
			String description = (String)data.get("Description");

			TextView descView = (TextView)v.findViewById(R.id.description);
			descView.setTextColor(Color.GRAY);
			descView.setTextSize(12);
			// The description appears only if the preference is on and the text is not blank after
			// trimming.
			if (prefs.getBoolean("showDescriptions", false) && description != null && !description.trim().equals("")) {
				descView.setVisibility(View.VISIBLE);
				descView.setText(description);
			} else
				descView.setVisibility(View.GONE);

				tv = (TextView) v.findViewById(R.id.albumsubtext);
			tv.setTextColor(Color.GRAY);
			tv.setTextSize(12);
			// The subtext shows either the migration task's size estimate for this folder, in
			// larger text, or the item's byte size when it is positive; otherwise it is hidden.
			if (mMigrationTask != null) {
				String sz = m_parent.getResources().getString(com.bravazo.photos2.R.string.migrate_album_estimate, SystemUtils.convertBytesToReadableSizeNoDecimals(mMigrationTask.calculateAlbumSize(folder)));
				tv.setText(sz);
				tv.setVisibility(View.VISIBLE);
				tv.setTextSize(16);
			} else {
				Long size = (Long) data.get("size");
				if (size != null && size > 0) {
					tv.setText(SystemUtils.convertBytesToReadableSize(size));
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			}

				tv = (TextView)v.findViewById(R.id.albumsubtext2);
			tv.setTextColor(Color.GRAY);
			tv.setTextSize(12);
			
			// The date line prefers the date_taken string. Without it, a positive date_long in
			// milliseconds is formatted instead, and otherwise the line is hidden.
			if (dateTakenStr == null) {
				Long date_long = (Long)data.get("date_long");
				
				if (date_long != null && date_long > 0) {
					Date dateTaken = new Date(date_long);
					String dateStr = m_formatter.format(dateTaken);
					
					tv.setText(dateStr);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setText("");
					tv.setVisibility(View.GONE);
					}
			} else {
				tv.setVisibility(View.VISIBLE);
				try {
				if (dateTakenStr.contains(".")) {
					Date dateTaken = m_dateParserDot.parse(dateTakenStr);
						String dateStr = m_formatter.format(dateTaken);
						tv.setText(dateStr);
				} else {
						Date dateTaken = m_dateParser.parse(dateTakenStr);
						String dateStr = m_formatter.format(dateTaken);
						
						tv.setText(dateStr);
					}
				} catch (Throwable t) {
					t.printStackTrace();
					tv.setVisibility(View.GONE);
				}
			}

			} catch (Throwable t) {
			// Any failure in binding is logged, and whatever view was reached is still returned,
			// so the row may be only partly filled in.
			Bravazo.log("", t);
		}
		return(v);
	}
		
	/**
	 * Used as a set of positions in m_albums: only the keys matter, and every value stored is
	 * null.
	 */
	public HashMap<Integer, Integer>	m_selections = new HashMap<Integer, Integer>();

	/**
	 * For sync selection; when save is true, the now-empty deselection list is written straight
	 * away.
	 */
	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_albums.length; i++) {
			m_selections.put(Integer.valueOf(i), null);
		}
		if (save)
			saveDeselections();
	}
	
	/**
	 * Clearing and then saving stores every id as deselected.
	 */
	public void deselectAll()
	{
		m_selections.clear();
		saveDeselections();
	}
	
	/**
	 * Each toggle is saved immediately, so the stored preference always matches the current
	 * selection.
	 */
	public void toggleSelection(int index)
	{
		if (m_selections.containsKey(Integer.valueOf(index))) {
			m_selections.remove(Integer.valueOf(index));
		} else {
			m_selections.put(Integer.valueOf(index), null);
		}
		saveDeselections();
	}
	
	/**
	 * Stored deselections are subtracted from an all-selected start, so albums that are not in the
	 * stored list stay selected.
	 */
	public void loadDeselections()
	{
		selectAll(false);
		load(m_parent, m_selections, m_albums);
	}

	/**
	 * Reads the comma-separated deselected ids stored under "syncAlbums" plus the current user,
	 * maps each id to its index, and removes that index. With albums [a,b,c] and the stored value
	 * "a,c", indexes 0 and 2 are removed and only 1 stays selected. Ids not in the array are
	 * skipped.
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, SnapImage[] albums)
	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String currentUser = prefs.getString("currentUser", null);
			String user =  "";
			if (currentUser != null)
				user = currentUser;
			String desel = prefs.getString("syncAlbums" + user, "");
			if (desel != null && desel.length() > 0) {
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				int i=0;
				for (SnapImage image : albums) {
					map.put((String)image.get("id"), Integer.valueOf(i));
					i++;
				}
				if (desel.indexOf(',') == -1) {
					Integer idx = map.get(desel);
					selections.remove(idx);
				} else {
					StringTokenizer tok = new StringTokenizer(desel, ",");
					while (tok.hasMoreTokens()) {
						String curid = tok.nextToken();
						Integer idx = map.get(curid);
						if (idx != null)
							selections.remove(idx);
					}
				}
			}
	}
	
	/**
	 * Joins the ids of all unselected positions with commas, for example "a,c" when only position
	 * 1 is selected. The key is per user, matching load().
	 */
	public void saveDeselections()
	{
		String deselectedList = "";
		
		for (int i = 0; i < m_albums.length; i++) {
			if (!m_selections.containsKey(Integer.valueOf(i))) {
				String id = (String)m_albums[i].get("id");
				if (deselectedList.length() == 0)
					deselectedList = id;
				else
					deselectedList += ("," + id);
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String currentUser = prefs.getString("currentUser", null);
		String suffix =  "";
		if (currentUser != null)
			suffix = currentUser;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("syncAlbums" + suffix, deselectedList);
		SDKHelper.commit(editor);
	}

	/**
	 * Slideshow selections are stored the other way round from sync ones: as selected ids, under a
	 * key chosen by the active tab.
	 */
	public void slideshowSelectAll(boolean save)
	{
		for (int i = 0; i < m_albums.length; i++) {
			m_selections.put(Integer.valueOf(i), null);
		}
		if (save)
			slideshowSave();
	}

	public void slideshowDeselectAll(boolean save)
	{
		m_selections.clear();
		if (save)
			slideshowSave();
	}

	public void slideshowToggleSelection(int index)
	{
		if (m_selections.containsKey(Integer.valueOf(index))) {
			m_selections.remove(Integer.valueOf(index));
		} else {
			m_selections.put(Integer.valueOf(index), null);
		}
		slideshowSave();
	}

	/**
	 * Starts from nothing selected, then adds the stored ids for the active tab.
	 */
	public void slideshowLoad()
	{
		slideshowDeselectAll(false);
		slideshowLoad(m_parent, m_selections, m_albums, LocalTabHelper.activeTab(m_parent));
	}

	/**
	 * The key is LocalTabHelper's variable for this tab plus the current user; each stored id
	 * found in the array adds its index to the selections.
	 */
	public static void slideshowLoad(Context context, HashMap<Integer, Integer> selections, SnapImage[] albums, int tab)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		String user =  "";
		if (currentUser != null)
			user = currentUser;
		String desel = prefs.getString(LocalTabHelper.selectedAlbumVariable(context, tab) + user, "");
		if (desel != null && desel.length() > 0) {
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			int i=0;
			for (SnapImage image : albums) {
				map.put((String)image.get("id"), Integer.valueOf(i));
				i++;
			}
			if (desel.indexOf(',') == -1) {
				Integer idx = map.get(desel);
				selections.put(idx, null);
			} else {
				StringTokenizer tok = new StringTokenizer(desel, ",");
				while (tok.hasMoreTokens()) {
					String curid = tok.nextToken();
					Integer idx = map.get(curid);
					if (idx != null)
						selections.put(idx, null);
				}
			}
		}
	}

	/**
	 * Does nothing while a migration task is attached; otherwise it joins the ids of selected
	 * positions and stores them under the active tab's key.
	 */
	public void slideshowSave()
	{
		if (mMigrationTask != null)
			return;

		String deselectedList = "";

		for (int i = 0; i < m_albums.length; i++) {
			if (m_selections.containsKey(Integer.valueOf(i))) {
				String id = (String)m_albums[i].get("id");
				if (deselectedList.length() == 0)
					deselectedList = id;
				else
					deselectedList += ("," + id);
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String currentUser = prefs.getString("currentUser", null);
		String suffix =  "";
		if (currentUser != null)
			suffix = currentUser;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LocalTabHelper.selectedAlbumVariable(m_parent, LocalTabHelper.activeTab(m_parent)) + suffix, deselectedList);
		SDKHelper.commit(editor);
	}

	/**
	 * Cancels every background load that has not yet been reclaimed, then forgets all view-to-task
	 * entries.
	 */
	public void cancel() {
    	for (SoftReference<ICancelTask> task : m_viewTaskMap.values()) {
    		if (task != null) {
    			ICancelTask cancelTask = task.get();
				if (cancelTask != null) {
					cancelTask.cancel(true);
				}
			}
		}
    	m_viewTaskMap.clear();
	}
}
