/*
 * Backs a list of image and folder rows. It holds the full SnapImage array and a filtered copy,
 * and draws each row with a thumbnail, title, size or file count, and date. filter narrows the
 * copy by a lowercase substring match, and setImages swaps in new data while reapplying the
 * current filter. getView sizes newly inflated rows from the screen metrics and starts a
 * cancellable thumbnail load for each non-folder item. It records that load against the row view,
 * so a recycled row cancels its earlier load, and cancel stops every load still tracked.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.ViewHolder;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ListItemAdapter extends BaseAdapter {
	private static final long		MB							= 1024*1024;
	
	private Activity				m_parent					= null;
	private Bravazo				m_smugMug					= null;
	private SnapAlbum				m_album						= null;
	/**
	 * Full, unfiltered image set that every filter starts from, while m_images holds what the list
	 * shows; positions passed to getItem and getView index into m_images.
	 */
	private SnapImage[]				m_originalImages			= null;
	private SnapImage[]				m_images					= null;
	/**
	 * Parse date_taken strings as UTC; m_dateParserDot handles the variant with milliseconds and
	 * is picked in getView when the string contains a dot.
	 */
	private SimpleDateFormat		m_dateParser				= null;
	private SimpleDateFormat		m_dateParserDot				= null;
	/**
	 * Formats parsed dates as a medium-length date in the default locale and time zone.
	 */
	private DateFormat				m_formatter					= null;
	private boolean					m_select					= false;
	/**
	 * In select mode, filled with every index of the initial image array, each mapped to null.
	 */
	private HashMap<Integer,Integer>	m_selections				= new HashMap<Integer,Integer>();
	/**
	 * Current filter text, always lowercase; empty means no filter is applied.
	 */
	private String					m_filter					= "";

	/**
	 * Soft references to thumbnail loads, keyed by the hashCode of the row view that started them,
	 * so a reused row can find and cancel its earlier load.
	 */
	private HashMap<Integer,SoftReference<ICancelTask>>	m_viewTaskMap		= new HashMap<Integer, SoftReference<ICancelTask>>();
	
	/**
	 * noText skips the search field. Otherwise, outside select mode, the current text of
	 * R.id.searchField, if the parent has that view, becomes the initial filter.
	 */
	public ListItemAdapter(Activity parent, Bravazo smugMug, SnapAlbum album, SnapImage[] images, boolean select, boolean noText) {
		m_parent = parent;
		m_smugMug = smugMug;
		m_album = album;
		m_images = images;
		m_originalImages = images;
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_dateParserDot = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		m_dateParserDot.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
		m_select = select;
		if (m_select)
			for (int x = 0; x < m_images.length; ++x)
				m_selections.put(x, null);
		
		if (!m_select && !noText) {
			EditText  searchText = (EditText) m_parent.findViewById(R.id.searchField);
			if (searchText != null)
				filter(searchText.getText().toString());
		}
	}
	
	public ListItemAdapter(Activity parent, Bravazo smugMug, SnapAlbum album, SnapImage[] images) {
		this (parent, smugMug, album, images, false, false);
	}
	
	public SnapAlbum getAlbum() {
		return m_album;
	}
	
	public SnapImage[] getImages() {
		return m_images;
	}
	
	/**
	 * m_filter is cleared before reapplying it because filter returns early when the text equals
	 * the current filter; without that step the new array would show unfiltered while m_filter
	 * still claims a filter.
	 */
	public void setImages(SnapImage[] images) {
		m_originalImages = images;
		m_images = images;
		String filter = m_filter;
		m_filter = "";
		filter(filter);
	}
	
	public String getFilter() {
		return m_filter;
	}
	
	/**
	 * Lowercases the text and returns without notifying when it equals the current filter. Blank
	 * or whitespace-only text restores the full array. Example: with filter "beach", calling
	 * filter("Beach") changes nothing and fires no notifyDataSetChanged.
	 */
	public void filter(String text) {
		text = text.toLowerCase();
		
		if (!text.equals(m_filter)) {
			if (text.trim().equals("")) {
				m_filter = "";
				m_images = m_originalImages;
			} else {
				m_filter = text;
				List<SnapImage> filteredList = filter(Arrays.asList(m_originalImages), m_filter);
				
				m_images = new SnapImage[filteredList.size()];
				filteredList.toArray(m_images);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps each image whose name, description or date_taken contains text. Only the field side is
	 * lowercased, so text must already be lowercase. The continue statements add an image once
	 * even when several fields match, and missing fields are skipped.
	 */
	public static List<SnapImage> filter(List<SnapImage> images, String text) {
		ArrayList<SnapImage> list = new ArrayList<SnapImage>();
		
		for (SnapImage image : images) {
			String name = (String)image.get("name");
			if (name != null && name.toLowerCase().contains(text)) {
				list.add(image);
				continue;
			}
			String description = (String)image.get("description");
			if (description != null && description.toLowerCase().contains(text)) {
				list.add(image);
				continue;
			}
			String taken = (String)image.get("date_taken");
			if (taken != null && taken.toLowerCase().contains(text)) {
				list.add(image);
				continue;
			}
		}
		return list;
	}

	@Override
	public int getCount() {
		return m_images.length;
	}

	@Override
	public Object getItem(int position) {
		return m_images[position];
	}

	/**
	 * The id is the image object's hashCode, not its position, so it does not change when
	 * filtering shifts positions.
	 */
	@Override
	public long getItemId(int position) {
		return m_images[position].hashCode();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A non-null convertView is being reused for another position, so any load it started is
		// removed from the map and cancelled; this keeps a late bitmap from landing in the wrong
		// row.
		if (convertView != null) {
			SoftReference<ICancelTask> ref = m_viewTaskMap.remove(convertView.hashCode());
			if (ref != null) {
				ICancelTask task = ref.get();
				if (task != null) {
					task.cancel(true);
				}
			}
		}
		
		SnapImage image = m_images[position];

		View view = convertView;
		// Sizes are set only when a row is first inflated, and recycled rows keep theirs. If
		// either screen side is at least 1600 px, the thumbnail is 300 px with a 200 px subnail
		// above 360 dpi, otherwise 200 px with a 120 px subnail. If both sides are under 1180 px
		// it is 134 px, otherwise 160 px. Example: a 1080x1920 screen at 420 dpi gets 300 and 200.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listitem, null);
			
        	WindowManager wm = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE);
        	
        	DisplayMetrics dm = new DisplayMetrics();
        	wm.getDefaultDisplay().getMetrics(dm);
        	
        	int widthPx = dm.widthPixels;
        	ImageView imageView = (ImageView) view.findViewById(R.id.image);
        	int subnailSize = 120;
        	if (widthPx >= 1600 || dm.heightPixels >= 1600) {
        		int size;
        		
        		if (dm.densityDpi > 360) {
	        		size = 300;
	        		subnailSize = 200;
        		} else {
	        		size = 200;
        		}
        		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        		layoutParams.leftMargin = 20;
        		layoutParams.rightMargin = 20;
        	  	view.findViewById(R.id.imageLayout).setLayoutParams(layoutParams);
        	  	imageView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        	} else if (dm.widthPixels < 1180 && dm.heightPixels < 1180) {
	    	  	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(134, 134);
	    		layoutParams.leftMargin = 10;
	    		layoutParams.rightMargin = 10;
	    	  	view.findViewById(R.id.imageLayout).setLayoutParams(layoutParams);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(134, 134));
        	} else {
	    	  	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 160);
	    		layoutParams.leftMargin = 15;
	    		layoutParams.rightMargin = 15;
	    	  	view.findViewById(R.id.imageLayout).setLayoutParams(layoutParams);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(160, 160));
        	}

    	  	ImageView subnail = (ImageView) view.findViewById(R.id.subnail);
			FrameLayout.LayoutParams subnailParams = (FrameLayout.LayoutParams) subnail.getLayoutParams();    			
			subnailParams.width = subnailSize;
			subnailParams.height = subnailSize;
			subnail.setLayoutParams(subnailParams);
		}
		view.setId(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		// Clears any bitmap left from the row's previous position before a new one is set or
		// loaded.
		imageView.setImageBitmap(null);
		
		// Folders get a static folder icon plus an optional small overlay image (the subnail);
		// every other type loads its thumbnail asynchronously.
		if (((String)m_images[position].get("type")).equals("folder")) {
			ImageView subnail = (ImageView) view.findViewById(R.id.subnail);
			imageView.setImageResource(R.drawable.folder);
			boolean show = false;
			if ("folderup".equals(image.get("id"))) {
				subnail.setImageResource(R.drawable.folderup);
				show = true;
			}
			// once a thumbnail bitmap is loaded the subnail is shown, even if rounding it fails
			try {
				String objid = (String) m_images[position].get("id");
				// With a primary image, that image's thumbnail file path is used. If that path is
				// null, or there is no primary, a random thumbnail from the folder viewed as an
				// album is used instead. Each path is looked up in the in-memory cache first and
				// decoded from the file on a miss.
				if ((String)m_images[position].get("primary") != null) {
					Bitmap bitmap;
					String url = m_smugMug.getImageFileURL(m_parent, objid, m_images[position], "thumbnail");
					if (url != null) {
						bitmap = m_smugMug.checkCache(url);
						
						if (bitmap == null) {
							bitmap = BitmapFactory.decodeFile(url);
						}
						if (bitmap != null) {
							m_smugMug.putCache(url, bitmap);
							show = true;
							subnail.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, bitmap));
						}
					} else {
						url = m_smugMug.getRandomThumbnailFilename(m_parent, m_images[position].toAlbum());
						if (url != null) {
							bitmap = m_smugMug.checkCache(url);
							if (bitmap == null) {
								bitmap = BitmapFactory.decodeFile(url);
							}
							if (bitmap != null) {
								m_smugMug.putCache(url, bitmap);
								show = true;
								subnail.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, bitmap));
							}
						}
					}
				} else {
					String url = m_smugMug.getRandomThumbnailFilename(m_parent, m_images[position].toAlbum());
					if (url != null) {
						Bitmap bitmap = m_smugMug.checkCache(url);
						
						if (bitmap == null) {
							bitmap = BitmapFactory.decodeFile(url);
						}
						if (bitmap != null) {
							m_smugMug.putCache(url, bitmap);
							show = true;
							subnail.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, bitmap));
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			if (show) {
				subnail.setVisibility(View.VISIBLE);
			} else {
				subnail.setVisibility(View.GONE);
			}
		} else {
			View subnail = view.findViewById(R.id.subnail);
			subnail.setVisibility(View.GONE);

			ICancelTask task = null;
			// Network-backed items use the SMB loader and others the local loader; both load the
			// "thumbnail" size into imageView.
			if (PhotoUtils.isNetwork(image.m_data)) {
				task = new SMBThumbGetImageAsyncTask(m_parent, m_smugMug, imageView, m_album, image, "thumbnail", 0, true);
			} else {
				task = new ThumbGetImageAsyncTask(m_parent, m_smugMug, imageView, m_album, image, "thumbnail", 0, true);
			}
			// Registers the new load under this row view. If another load was still registered for
			// the same view, it is cancelled before the new one starts, so each row runs one load
			// at a time.
			SoftReference<ICancelTask> ref = m_viewTaskMap.put(view.hashCode(), new SoftReference<>(task));
			if (ref != null) {
				ICancelTask oldTask = ref.get();
				if (oldTask != null) {
					oldTask.cancel(true);
				}
			}
			task.execute();
		}
		ImageView check = (ImageView) view.findViewById(R.id.check);
		// The checkmark appears only when the parent is a ThumbnailActivity in multiselect mode,
		// and only on selected positions.
		if (m_parent instanceof ThumbnailActivity && ((ThumbnailActivity)m_parent).isMultiselect()) {
			if (((ThumbnailActivity)m_parent).isSelected(position)) {
				check.setVisibility(View.VISIBLE);
				check.setImageResource(R.drawable.ic_checkmark);
			} else {
				check.setVisibility(View.GONE);
				check.setImageDrawable(null);
			}
		} else {
			check.setVisibility(View.GONE);
		}
		// The title falls back to the description when the name is null or blank, and the folderup
		// row always gets a fixed label.
		String albumName = (String) m_images[position].get("name");
		if (albumName == null || albumName.trim().equals("")) {
			albumName = (String) m_images[position].get("description");
		}
		if ("folderup".equals(image.get("id"))) {
			albumName = "Back to parent folder";
		}
		
    	int colorID = R.color.list_text_color; 
    	TextView tv = (TextView)view.findViewById(R.id.albumtext);
    	tv.setTextColor(m_parent.getResources().getColor(colorID));
        tv.setTextSize(15);
        tv.setText(albumName);
		
		// A fresh holder is attached to the image view, and the image view to the row. Callers
		// therefore reach the holder through the row's getTag() and then getTag() on that image
		// view.
		ViewHolder holder = new ViewHolder();
		imageView.setTag(holder);
		holder.m_checkBox = check;

		
		view.setTag(imageView);

		View videoView = view.findViewById(R.id.video);
		// If the row has no ImageView with id R.id.video, one is built: a centered play icon sized
		// by SDKHelper.scaleToDPI from 48, added to imageLayout. Giving it that id lets a recycled
		// row find it next time, so it is added once per row. In both cases it is visible only for
		// type "video".
		if (videoView instanceof ImageView) {
			holder.m_video = (ImageView) videoView;
			if ("video".equals(image.get("type"))) {
				holder.m_video.setVisibility(View.VISIBLE);
			} else {
				holder.m_video.setVisibility(View.GONE);
			}
		} else {
			int size = SDKHelper.scaleToDPI(m_parent, 48);
			videoView = new ImageView(m_parent);
			videoView.setId(R.id.video);
			
			((ImageView)videoView).setAdjustViewBounds(true);
			
			((ImageView)videoView).setMaxHeight(size);
			((ImageView)videoView).setMaxWidth(size);
			videoView.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));			
			((ImageView)videoView).setImageResource(R.drawable.ic_play_circle);
			
			FrameLayout subLayout = (FrameLayout) view.findViewById(R.id.imageLayout);
			subLayout.addView(videoView);

			holder.m_video = (ImageView) videoView;
			if ("video".equals(image.get("type"))) {
				holder.m_video.setVisibility(View.VISIBLE);
			} else {
				holder.m_video.setVisibility(View.GONE);
			}
		}

    	tv = (TextView)view.findViewById(R.id.albumsubtext);
    	tv.setTextColor(Color.GRAY);
        tv.setTextSize(13);
        Long bytes = (Long)image.get("size");
        Integer count = (Integer)image.get("count");
        // A positive byte size is shown only when there is no count. Otherwise a positive count
        // wins, and with neither the line is hidden. Example: count 3 with size 2048 shows "3
        // files".
        if (bytes != null && bytes > 0 && count == null) {
        	String size = SystemUtils.convertBytesToReadableSize(bytes);
	        tv.setText(size);
	        tv.setVisibility(View.VISIBLE);
        } else {
        	if (count != null && count > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(count + " files");
        	} else {
                tv.setVisibility(View.GONE);
              }
        }

        tv = (TextView)view.findViewById(R.id.albumsubtext2);
    	tv.setTextColor(Color.GRAY);
        tv.setTextSize(13);
        String dateTaken = (String) m_images[position].get("date_taken");
        // Without a date_taken string, the sort order preference picks which date to show. The
        // per-album key (preference name plus album id) is read first, then the tab-wide key, with
        // 5 as the default. Order 1 shows date_taken_long and any other order date_long; a missing
        // or non-positive value hides the line.
        if (dateTaken == null) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        	String prefName = LocalTabHelper.sortThumbnailsVariable(m_parent, LocalTabHelper.activeTab(m_parent));
    		int order = prefs.getInt(prefName + m_album.get("id"), -1);
    		if (order == -1)
    			order = prefs.getInt(prefName, 5);

    		Date date = null;
    		
    		if (order == 1) {
    			Long longDate = (Long) m_images[position].get("date_taken_long");
    			if (longDate != null && longDate > 0)
    				date = new Date(longDate);
    		} else {
    			Long longDate = (Long) m_images[position].get("date_long");
    			if (longDate != null && longDate > 0)
    				date = new Date(longDate);
    		}

    		if (date != null) {
                tv.setText(m_formatter.format(date));
                tv.setVisibility(View.VISIBLE);
    		} else {
    			tv.setText("");
                tv.setVisibility(View.GONE);
    		}
        } else {
    		tv.setVisibility(View.VISIBLE);
    		Date date = null;
    		
        	try {
        		// Strings containing a dot use the millisecond pattern. Both patterns parse as
        		// UTC, and a parse failure hides the line.
        		if (dateTaken.contains(".")) {
        			date = m_dateParserDot.parse(dateTaken);
        			tv.setText(m_formatter.format(date));
        		} else {
        			date = m_dateParser.parse(dateTaken);
        			tv.setText(m_formatter.format(date));
        		}
			} catch (Throwable e) {
				e.printStackTrace();
				tv.setVisibility(View.GONE);
			}
        }
        return view;
	}

	/**
	 * Cancels every load whose soft reference is still live, then empties the map, so no earlier
	 * load stays tracked.
	 */
	public void cancel() {
		for (SoftReference<ICancelTask> ref : m_viewTaskMap.values()) {
			if (ref != null) {
				ICancelTask task = ref.get();
				if (task != null) {
					task.cancel(true);
				}
			}
		}
		m_viewTaskMap.clear();
	}


	
}
