/*
 * Backs an album list or grid. It keeps the full album array beside a filtered array that the rows
 * index, and filter() rebuilds the filtered array from titles and, optionally, descriptions. Each
 * row shows a cached bitmap when one exists; otherwise it starts a GetAlbumImageAsyncTask that is
 * tracked by the row view's hash, so a recycled row cancels its earlier load. In select mode,
 * m_selections records the positions that are selected. Every change writes the ids that are not
 * selected to preferences under "syncAlbums" plus the current user, and load() reads them back.
 */
package com.bravazo.photos2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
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

import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.SelectAlbumActivity;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugCategory;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.tasks.GetAlbumImageAsyncTask;
import com.bravazo.photos2.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Album List Adapter
 */
public class AlbumListAdapter extends BaseAdapter {
	private Activity m_parent = null;
	private SmugMug m_smugMug = null;
	/**
	 * The array the rows index. It may be a filtered subset of m_originalAlbums, and with no
	 * filter active both fields refer to the same array.
	 */
	private SmugAlbum[] m_albums = null;
	private SmugAlbum[] m_originalAlbums = null;
	/**
	 * Parses LastUpdated values such as "2020-03-01 14:05:00" as GMT. m_formatter then renders the
	 * parsed date as a medium date with a short time in the default locale.
	 */
	private SimpleDateFormat m_dateParser = null;
	private DateFormat m_formatter = null;
	private boolean m_select = false;
	/**
	 * Keys are positions in m_albums that count as selected, and values are always null, so only
	 * containsKey is meaningful. Positions are tied to the array that was shown when they were
	 * recorded.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
	private boolean m_chooser = false;
	/**
	 * The lower-cased text of the last applied filter, with "" meaning none. filter() compares
	 * against it, so a repeated call with the same text does nothing.
	 */
	private String m_filter = "";
	private int m_textColor = Color.WHITE;
	/**
	 * Maps a row view's hashCode to its pending image load. The task is held through a
	 * SoftReference, so get() may return null once the collector clears it, and callers check for
	 * that before cancelling.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	
	/**
	 * In select mode every album starts out selected. In plain list mode (neither select nor
	 * chooser), the text already in the activity's search field, if it has one, is applied at
	 * once.
	 */
	public AlbumListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] albums, boolean select, boolean chooser) {
		m_parent = parent;
		m_smugMug = smugMug;
		m_albums = albums;
		m_originalAlbums = albums;
		m_chooser = chooser;
		if (m_chooser)
			m_textColor = Color.GRAY;
		
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		m_select = select;
		if (m_select) {
			for (int i = 0; i < m_albums.length; ++i) {
				m_selections.put(i,  null);
			}
		}
		
		if (!select && !chooser) {
			EditText text = (EditText)parent.findViewById(R.id.searchField);
			if (text != null)
				filter(text.getText().toString());
		}
	}
	
	public AlbumListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] albums) {
		this(parent, smugMug, albums, false, false);
	}
	
	public SmugAlbum[] getAlbums() {
		return m_albums;
	}
	
	/**
	 * m_filter is cleared before the filter is reapplied; otherwise the equality check in filter()
	 * would skip it. For example, with "beach" active, the new array is filtered for "beach" again
	 * instead of being shown whole.
	 */
	public void setAlbums(SmugAlbum[] albums) {
		m_originalAlbums = albums;
		m_albums = albums;
		String filter = m_filter;
		m_filter = "";
		filter(filter);
		notifyDataSetChanged();
	}
	
	/**
	 * filter() - filter albums by album title and description
	 * 
	 * @param filter
	 */
	public void filter(String filter) {
		// Matches are case-insensitive substrings: "Beach" becomes "beach" and matches the title
		// "My Beach Trip". A description is searched only when the title does not match and the
		// showDescriptions preference is on. Input that is blank after trimming restores the
		// unfiltered array.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		
		filter = filter.toLowerCase();
		
		// The stored text is untrimmed, so "beach " and "beach" count as different filters, though
		// they match the same way only if titles contain the trailing space.
		if (!filter.equals(m_filter)) {
			if (filter.trim().equals("")) {
				m_filter = "";
				m_albums = m_originalAlbums;
			}
			else {
				m_filter = filter;
				List<SmugAlbum> filtered = new ArrayList<SmugAlbum>();
				for (SmugAlbum album : m_originalAlbums) {
					String title = (String)album.get("Title");
					String description = (String)album.get("Description");
					
					if (title != null && title.toLowerCase().contains(filter)) {
						filtered.add(album);
					}
					else if (description != null && prefs.getBoolean("showDescriptions", false) && description.toLowerCase().contains(filter)) {
						filtered.add(album);
					}
				}
				
				// The presized array receives the matches in their original order; an empty match
				// list gives a zero-length array and an empty list.
				m_albums = new SmugAlbum[filtered.size()];
				filtered.toArray(m_albums);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return m_albums.length;
	}

	@Override
	public Object getItem(int item) {
		return m_albums[item];
	}

	@Override
	public long getItemId(int item) {
		// The id comes from the album object's hashCode, not from its "id" entry.
		return m_albums[item].hashCode();
	}
	
	/**
	 * Binds a grid cell. Any load still pending for the recycled view is cancelled first, so an
	 * old album image cannot land in the reused cell. A view without R.id.caption is not reused; a
	 * fresh albumthumbnail layout is inflated instead.
	 */
	public View getThumbnailView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(convertView.hashCode());
			if (priorReference != null) {
				ICancelTask priorTask = priorReference.get();
				if (priorTask != null) {
					priorTask.cancel(false);
				}
			}
		}
		
		SmugAlbum album = m_albums[position];
		
		View row = null;
		if (convertView == null || convertView.findViewById(R.id.caption) == null)
		    row = ((LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.albumthumbnail, null);
		else
			row = convertView;

		row.setId(position);
	    ImageView image = (ImageView)row.findViewById(R.id.albumimage);
		// Casting the parent means this path works only under SelectAlbumActivity. The height is
		// three quarters of the column width, for example 200 gives 150.
		int size = ((SelectAlbumActivity)m_parent).getColumnWidth();
		FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(size, (int)(size * 0.75));
	    image.setLayoutParams(parm);		

	    // Clears the recycled image so the previous album's picture is not shown while the new one
	    // loads.
	    image.setImageBitmap(null);
	    
		TextView textView = (TextView)row.findViewById(R.id.caption);
	    textView.setTextColor(m_textColor);
	    textView.setText((String)m_albums[position].get("Title"));

		boolean set = false;
	    try {
	    	// "RANDOM" names the album's image in the SmugMug cache. A hit is shown at once with
	    	// no task, and any failure here just falls through to the async load.
	    	String filename = (String)album.get("RANDOM");
	    	if (filename != null) {
		    	Bitmap bm = m_smugMug.checkAlbumCache(filename);
		        if (bm != null) {
		        	set = true;
		        	image.setImageBitmap(bm);
		        }
	    	}
	    }
	    catch (Throwable e) {
	    	e.printStackTrace();
	    }
	    
	    if (!set) {
		    ICancelTask task = new GetAlbumImageAsyncTask(m_parent, m_smugMug, image, album);
			// put returns whatever task was registered for this row's hash; that task is cancelled
			// so that only the newest load can set this ImageView.
			SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(row.hashCode(), new SoftReference<ICancelTask>(task));
			if (priorReference != null) {
				ICancelTask priorTask = priorReference.get();
				if (priorTask != null) {
					priorTask.cancel(false);
				}
			}
		    task.execute();
	    }
	    
	    return(row);
	}

	/**
	 * Uses the thumbnail grid when the albumThumbnails preference is on and the adapter is neither
	 * selecting nor choosing. Everything is inside a catch-all, so an error is logged and whatever
	 * row has been bound so far is returned.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
			if (prefs.getBoolean("albumThumbnails", false) && !m_select && !m_chooser)
				return getThumbnailView(position, convertView, parent);
			
			System.currentTimeMillis();
			
			if (convertView != null) {
				SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(convertView.hashCode());
				if (priorReference != null) {
					ICancelTask priorTask = priorReference.get();
					if (priorTask != null) {
						priorTask.cancel(false);
					}
				}
			}
			
			SmugAlbum album = m_albums[position];
			
			// The reverse of the thumbnail check: a view that has a caption came from the grid
			// layout, so a new album row is inflated rather than reused.
			if (convertView == null || convertView.findViewById(R.id.caption) != null) {
			    LayoutInflater vi;
			    vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    row = vi.inflate(R.layout.album, null);
			}
			else
				row = convertView;

		    row.setId(position);
		    
		    ImageView image = (ImageView)row.findViewById(R.id.albumimage);
			image.setImageBitmap(null);
			
			CheckBox checked = (CheckBox)row.findViewById(R.id.check);
			
			if (!m_select)
				checked.setVisibility(View.GONE);
			else {
				// The checkbox only mirrors m_selections. It is neither clickable nor focusable,
				// so the selection changes through toggleSelection rather than through the box.
				checked.setChecked(m_selections.containsKey(position));
				checked.setClickable(false);
				checked.setFocusable(false);
			}
			
			// The size tier depends on whichever screen side reaches a threshold, and sizes are in
			// pixels. For example, 1440x2560 at 560 dpi reaches 2200 with dpi over 360, giving
			// 300x300, while 1080x1920 at 480 dpi reaches 1760, giving 280x280. Without the
			// preference the size is always 140 with narrower margins.
			if (prefs.getBoolean("largeThumbnails", false)) {
				WindowManager windowManager = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				DisplayMetrics dis = new DisplayMetrics();
				display.getMetrics(dis);

				if (dis.widthPixels >= 2200 || dis.heightPixels >= 2200) {
					int size = 200;
					if (dis.densityDpi > 360)
						size = 300;
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
					p.leftMargin = 15;
					p.rightMargin = 15;
					image.setLayoutParams(p);
				}
				else if (dis.widthPixels >= 1760 || dis.heightPixels >= 1760) {
					int size = 180;
					if (dis.densityDpi > 360)
						size = 280;
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
					p.leftMargin = 15;
					p.rightMargin = 15;
					image.setLayoutParams(p);
				}
				else if ((dis.widthPixels >= 1550 || dis.heightPixels >= 1550)) {
					int size = 172;
					if (dis.densityDpi > 360)
						size = 272;
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
					p.leftMargin = 15;
					p.rightMargin = 15;
					image.setLayoutParams(p);
				}
				else if ((dis.widthPixels >= 1180 || dis.heightPixels >= 1180)) {
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(160, 160);
					p.leftMargin = 15;
					p.rightMargin = 15;
					image.setLayoutParams(p);
				}
				else {
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(140, 140);
					p.leftMargin = 15;
					p.rightMargin = 15;
					image.setLayoutParams(p);
				}
			}
			else {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(140, 140);
				p.leftMargin = 10;
				p.rightMargin = 10;
				image.setLayoutParams(p);
			}
			
		    boolean set = false;
		    
		    String albumId = (String)album.get("id");
		    
		    try {
			    String filename = (String)album.get("RANDOM");
			    if (filename != null) {
			    	Bitmap bm = m_smugMug.checkAlbumCache(filename);
			        if (bm != null) {
			        	set = true;
			        	// Rounded corners default to on when the preference is unset, and the same
			        	// default is passed to the async task below.
			        	image.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_parent, bm, prefs.getBoolean("roundedCorners", true)));
			        }
			    }
		    }
		    catch (OutOfMemoryError e) {
		    	e.printStackTrace();
		    }
		    catch (Throwable t) {
		    	SmugMug.log("", t);
		    }
		    
		    if (!set) {
			    ICancelTask task = new GetAlbumImageAsyncTask(m_parent, m_smugMug, image, album, prefs.getBoolean("roundedCorners", true));
				SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(row.hashCode(), new SoftReference<ICancelTask>(task));
				if (priorReference != null) {
					ICancelTask priorTask = priorReference.get();
					if (priorTask != null) {
						priorTask.cancel(false);
					}
				}
			    task.execute();
		    }
		    else if ("POSTS".equals(albumId) && album.get("contact") != null) {
		    	image.setImageResource(R.drawable.ic_menu_gallery);
		    }
		    else if ("INSTANTUPLOADS".equals(albumId) && album.get("contact") != null) {
		    	image.setImageResource(R.drawable.ic_menu_gallery);
		    }
			
		    TextView category = (TextView)row.findViewById(R.id.category);
			// Only the chooser shows the category line, formatted like "Travel > Europe". An album
			// with no Category hides the line even if it has a SubCategory.
			if (m_chooser) {
		        category.setTextSize(10.5f);
		        category.setTextColor(Color.GRAY);
		        SmugCategory c = (SmugCategory)album.get("Category");
		        if (c != null) {
		        	String text = c.getName();
			        SmugCategory s = (SmugCategory)album.get("SubCategory");
			        if (s != null)
			        	text += " > "+s.getName();
			        category.setText(text);
			        category.setVisibility(View.VISIBLE);
		        }
		        else
		        	category.setVisibility(View.GONE);
			}
			else
				category.setVisibility(View.GONE);
			
			TextView textView = (TextView)row.findViewById(R.id.albumtext);
	        textView.setTextColor(m_textColor);
	        textView.setTextSize(16);
			textView.setText((String)m_albums[position].get("Title"));
			
			Integer imageCount = (Integer)album.get("ImageCount");
			String lastModified = (String)album.get("LastUpdated");
			String description = (String)album.get("Description");
			
			TextView descriptionView = (TextView)row.findViewById(R.id.description);
	        descriptionView.setTextColor(Color.GRAY);
	        descriptionView.setTextSize(12);
	        if (prefs.getBoolean("showDescriptions", false) && description != null && !description.trim().equals("")) {
		        descriptionView.setVisibility(View.VISIBLE);
		        descriptionView.setText(description);
	        }
	        else {
		        descriptionView.setVisibility(View.GONE);
	        }

	        TextView subTextView = (TextView)row.findViewById(R.id.albumsubtext);
	        subTextView.setTextColor(Color.GRAY);
	        subTextView.setTextSize(12);
			// A missing count or -1 hides the line, and exactly 1 uses the singular string. Any
			// other count, 0 included, replaces "#" in the plural string, for example 12 turns "#
			// photos" into "12 photos".
			if (imageCount == null || imageCount == -1) {
				subTextView.setVisibility(View.GONE);
			}
			else {
				subTextView.setVisibility(View.VISIBLE);
				if (imageCount == 1)
					subTextView.setText(R.string.photocount);
				else {
					subTextView.setVisibility(View.VISIBLE);
					String photo = m_parent.getResources().getString(R.string.photoscount);
					photo = photo.replace("#", ""+imageCount);
					subTextView.setText(photo);
				}
			}
			
	        TextView subTextView2 = (TextView)row.findViewById(R.id.albumsubtext2);
	        subTextView2.setTextColor(Color.GRAY);
	        subTextView2.setTextSize(12);
	        // A missing LastUpdated hides the line. A value that fails to parse is printed and
	        // also hides the line instead of showing raw text.
	        if (lastModified == null) {
	        	subTextView2.setText("");
	        	subTextView2.setVisibility(View.GONE);
			}
			else {
				subTextView2.setVisibility(View.VISIBLE);
				Date time;
				try {
					time = m_dateParser.parse(lastModified);
					subTextView2.setText(m_formatter.format(time));
				}
				catch (Throwable t) {
					t.printStackTrace();
					subTextView2.setVisibility(View.GONE);
				}
			}
		}
		catch (Throwable t) {
			SmugMug.log("", t);
		}
		
	    return(row);
	}
	
	/**
	 * selectAll() - select all the albums
	 */
	public void selectAll(boolean save) {
		for (int i = 0; i < m_albums.length; ++i) {
			m_selections.put(i,  null);
		}
		
		if (save) {
			saveDeselections();
		}
	}
	
	/**
	 * deselectAll() - deselect all the albums
	 */
	public void deselectAll() {
		// Persists every shown album as deselected.
		m_selections.clear();
		saveDeselections();
	}
	
	/**
	 * toggleSelection() - toggle the selection of a particular album
	 * 
	 * @param position
	 */
	public void toggleSelection(int position) {
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position,  null);
		
		saveDeselections();
	}
	
	/**
	 * loadDeselections() - load the album deselection hashmap
	 */
	public void loadDeselections() {
		// Starting from all selected means any album not named in the saved list, including one
		// added since, ends up selected.
		selectAll(false);
		load(m_parent, m_selections, m_albums);
	}
	
	/**
	 * load() - load the album deselections
	 * 
	 * @param context
	 * @param selections
	 * @param albums
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, SmugAlbum[] albums) {
		// The preference key is per user, with "" standing for the Default account when
		// currentUser is absent. Saved ids are mapped to their index in albums and those positions
		// are removed. For example, "a1,b2" over albums [a1, c3, b2] leaves only position 1
		// selected, and ids not present are ignored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
			user = "";
		String deselection = prefs.getString("syncAlbums" + user, "");
		if (deselection != null && deselection.length() > 0) {
			HashMap<String, Integer> albumMap = new HashMap<String, Integer>();
			int count = 0;
			for (SmugAlbum album : albums) {
				albumMap.put((String)album.get("id"), count++);
			}
			
			if (deselection.indexOf(',') == -1) {
				Integer position = albumMap.get(deselection);
				selections.remove(position);
			}
			else {
				StringTokenizer tokenizer = new StringTokenizer(deselection, ",");
				while (tokenizer.hasMoreTokens()) {
					String id = tokenizer.nextToken();
					Integer position = albumMap.get(id);
					if (position != null)
						selections.remove(position);
				}
			}
		}
	}
	
	/**
	 * saveDeselections() - save the album deselection hashmap
	 */
	public void saveDeselections() {
		// Joins the ids of unselected positions with commas; for example, three albums with only
		// position 1 selected give "id0,id2". When all are selected the saved string is empty,
		// which load() treats as nothing deselected.
		String albums = "";
		for (int i = 0; i < m_albums.length; ++i) {
			if (!m_selections.containsKey(i)) {
				String id = (String)m_albums[i].get("id");
				if (albums.length() == 0)
					albums = id;
				else
					albums += "," + id;
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String user = prefs.getString("currentUser", null);
		if (user == null)
			user = "";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("syncAlbums" + user, albums);
		SDKHelper.commit(editor);
	}
}
