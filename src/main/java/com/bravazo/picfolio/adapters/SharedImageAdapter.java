/*
 * Supplies the views for a list of SnapImage items, either full-screen gallery pages or thumbnail
 * grid cells, and starts the background task that loads each bitmap. The shown list m_images is a
 * filtered view of m_originalImages: filter narrows it by a lowercase search string, and setImages
 * and filterVideos replace both lists and can drop videos. getView builds or recycles a
 * FrameLayout whose tag is the picture ImageView, whose own tag is the ViewHolder. It then fills
 * the picture from the bitmap cache or picks a network or local load task. Under a
 * ThumbnailActivity each task is recorded against its view, so recycling or cancel() can stop it.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.ViewHolder;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.picfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.picfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class SharedImageAdapter extends BaseAdapter
{
	protected Activity m_parent = null;
	private List<SnapImage> m_images = null;
	/**
	 * Unfiltered source list. filter() always derives m_images from it, so a filter never narrows
	 * an already filtered list.
	 */
	private List<SnapImage> m_originalImages;
	private String m_type;
	private SnapAlbum m_album;
	private Bravazo m_bravazo;
	/**
	 * Pending load tasks keyed by the outer view's hashCode. Soft references let a task be
	 * collected, after which it can no longer be cancelled, so every lookup checks get() for null.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	/**
	 * Current search text, lowercased but not trimmed. An empty string means no filter.
	 */
	private String m_filter = "";

	public SharedImageAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, List<SnapImage> images,  String type)
	{
		m_parent = parent;
		m_images = images;
		m_originalImages = images;
		m_album = album;
		m_type = type;
		m_bravazo = bravazo;
		// Applies any text already in the search field, so a rebuilt adapter matches what the user
		// typed. In multiselect the field is ignored and the full list is shown.
		if (parent instanceof ThumbnailActivity && !(((ThumbnailActivity)parent).isMultiselect()))
		{
			EditText text = (EditText)parent.findViewById(R.id.searchField);
			if (text != null)
				filter(text.getText().toString());
		}
	}
	
	public void filterVideos()
	{
		// Remembers the current list so the fallback below can restore it.
		List<SnapImage> shown = m_images;
		setImages(m_originalImages, true);
		if (!m_filter.equals(""))
		{
			m_images = ListItemAdapter.filter(m_originalImages, m_filter);
			// A search that matched only videos keeps them, as setImages keeps an all-video list.
			if (m_images.isEmpty())
				m_images = shown;
		}
	}

	public void setImages(List<SnapImage> images)
	{
		setImages(images, false);
	}

	/**
	 * Replaces both the shown and the source list. Any active filter is dropped from m_images,
	 * while m_filter keeps its old text, so calling filter() with the same text afterwards does
	 * nothing.
	 */
	public void setImages(List<SnapImage> images, boolean filterVideos)
	{
		if (filterVideos)
		{
			List<SnapImage> filteredImages = new ArrayList<SnapImage>();
			for (SnapImage image : images)
			{
				// Compares against the constant so items with no "type" entry are kept as
				// non-videos.
				if (!"video".equals(image.get("type")))
				{
					filteredImages.add(image);
				}
			}
			// If every item is a video, the unfiltered list is used instead of an empty one. For
			// example, three videos and no photos leave all three in place.
			if (filteredImages.size() > 0)
			{
				images = filteredImages;
			}
		}
		m_images = images;
		m_originalImages = images;
	}

	public List<SnapImage> getImages()
	{
		return m_images;
	}
	
	public void setAlbum(SnapAlbum album)
	{
		m_album = album;
	}

	public String getFilter() { return m_filter; }
	public void filter(String filter)
	{
		// Lowercasing before the comparison means "Cat" and "cat" count as the same filter and
		// cause no refresh.
		filter = filter.toLowerCase();
		if (!filter.equals(m_filter))
		{
			// Whitespace-only text such as "  " clears the filter and restores the source list.
			if (filter.trim().equals(""))
			{
				m_filter = "";
				m_images = m_originalImages;
			}
			else
			{
				m_filter = filter;
				m_images = ListItemAdapter.filter(m_originalImages, filter);
			}
			// Called only when the filter text actually changed.
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		return m_images.size();
	}
	@Override
	public Object getItem(int position)
	{
		return m_images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		SnapImage image = m_images.get(position);
		// The id is the item's hashCode, so it is only as stable and distinct as
		// SnapImage.hashCode makes it.
		return image.hashCode();
	}

	public abstract int getRating(String id);
	public abstract ViewGroup.LayoutParams getLayoutParams();
	public abstract View addVideoControl(SnapImage image);
	public abstract void buildImageView(View image);
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		
		// Thumbnail views are recycled only under a ThumbnailActivity. A recycled view whose id
		// already equals this position is returned untouched. Otherwise the task still loading
		// into it is cancelled, so a late result cannot overwrite the new item.
		if (convertView != null && m_parent instanceof ThumbnailActivity)
		{
			if (convertView.getId() != position)
			{
				SoftReference<ICancelTask> ICancelRef = m_viewTaskMap.remove(convertView.hashCode());
				if (ICancelRef != null)
				{
					ICancelTask task = ICancelRef.get();
					if (task != null)
						task.cancel(true);
				}
			}
			else
				return convertView;
		}

		List<SnapImage> images = m_images;
		SnapImage image = images.get(position);
		String type = (String)image.get("type");
		final ImageView picture;
		final TextView v;
		// New view path. The code below relies on a GalleryListAdapter having a GalleryActivity
		// parent, and on every other subclass having a ThumbnailActivity parent.
		if (convertView == null)
		{
			if (SharedImageAdapter.this instanceof GalleryListAdapter)
				view = new ZoomImageView(m_parent, ((GalleryActivity)m_parent).isSlideshow(), SDKHelper.isTV(m_parent));
			else
				view = new ImageView(m_parent);
			picture = (ImageView)view;
			ViewHolder holder = new ViewHolder();
			// At this point view is still the bare ImageView, so the holder becomes the picture's
			// tag. The outer frame is tagged with the picture at the end of this branch.
			view.setTag(holder);
			v = new TextView(m_parent);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			int inset = SDKHelper.scaleToDPI(m_parent, 20);
			lp.leftMargin = inset;
			lp.rightMargin = inset;
			v.setLayoutParams(lp);
			v.setGravity(Gravity.CENTER);
			if (this instanceof GalleryListAdapter)
			{
				v.setText("");
			}
			else
			{
				v.setText("");
			}
			v.setTextSize(9);
			v.setTypeface(Typeface.MONOSPACE);
			holder.m_textView = v;

			if (this instanceof GalleryListAdapter)
			{
				FrameLayout frame = new FrameLayout(m_parent);
				frame.setLayoutParams(getLayoutParams());
				frame.addView(picture);
				v.setTextSize(14);
				frame.addView(v);
				
				ProgressBar progress = new ProgressBar(m_parent);
				progress.setIndeterminateDrawable(new CircularProgressDrawable.Builder(m_parent)
                .color(m_parent.getResources().getColor(R.color.accent))
                .sweepSpeed(1f)
                .strokeWidth(SDKHelper.scaleToDPI(m_parent, 4))
                .style(CircularProgressDrawable.STYLE_ROUNDED)
                .build());
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(m_parent, 50),SDKHelper.scaleToDPI(m_parent, 50));
				lp1.gravity = Gravity.CENTER;
				progress.setLayoutParams(lp1);
				holder.mProgress = progress;
				frame.addView(progress);
				view = frame;
			}
			else
			{
				FrameLayout frame = new FrameLayout(m_parent);
				frame.setPadding(0, 0, 0, 0);
				frame.setLayoutParams(getLayoutParams());
				frame.addView(picture);
				frame.addView(v);
				// Gives the picture the exact cell size from getLayoutParams, which the overlays
				// added afterwards are stacked on top of.
				picture.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
				
				View scrim = new View(m_parent);
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, SDKHelper.scaleToDPI(m_parent, 32));
				lp1.gravity = Gravity.BOTTOM;
				scrim.setBackgroundResource(R.drawable.album_scrim);
				scrim.setLayoutParams(lp1);
				frame.addView(scrim);
				holder.mScrim = scrim;
				
				// The folder label is created only for folder items. Recycled views gain one
				// later, in the folder handling further down, if they lack it.
				if ("folder".equals(image.get("type")))
				{
					FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					TextView text = new TextView(m_parent);
					text.setLayoutParams(pl);
					text.setTextColor(Color.WHITE);
					frame.addView(text);
					holder.m_folderView = text;
				}
				
				// A rating bar is added only when the item has a positive rating, and it starts
				// hidden. It is shown once a cached thumbnail is displayed.
				int rating = getRating((String)image.get("id"));
				if (rating > 0)
				{
					RatingBar rb = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
					rb.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
					rb.setNumStars(4);
					rb.setStepSize(1);
					rb.setRating(rating);
					frame.addView(rb);
					rb.setVisibility(View.GONE);
					holder.m_ratingBar = rb;
				}
				
				ImageView checkbox = new ImageView(m_parent);
				int size = SDKHelper.scaleToDPI(m_parent, 36);
				checkbox.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				checkbox.setScaleType(ScaleType.CENTER);
				checkbox.setBackgroundColor(m_parent.getResources().getColor(R.color.accent_transparent));
				holder.m_checkBox = checkbox;
				frame.addView(checkbox);
				// The checkbox overlay shows the checkmark only for selected positions while
				// multiselect is on. Otherwise it stays hidden.
				if (((ThumbnailActivity)m_parent).isMultiselect())
				{
					checkbox.setVisibility(View.VISIBLE);
					if (((ThumbnailActivity)m_parent).isSelected(position))
					{
						checkbox.setImageResource(R.drawable.ic_checkmark);
						checkbox.setVisibility(View.VISIBLE);
					}
					else
					{
						checkbox.setImageDrawable(null);
						checkbox.setVisibility(View.GONE);
					}
				}
				else
					checkbox.setVisibility(View.GONE);


				view = frame;
			}
			
			// Video items get an overlay from the subclass. It stays hidden until the bitmap is
			// shown from the cache.
			if ("video".equals(type))
			{
				View rectView = addVideoControl(image);
				((FrameLayout)view).addView(rectView);
				rectView.setVisibility(View.GONE);
				
				v.setTag(rectView);
				holder.m_video = rectView;
			}
			
			buildImageView(picture);
			view.setTag(picture);
		}
		else
		{
			view = convertView;
			// Recycled path, relying on the frame and holder tags set when the view was built. The
			// text, bitmap and overlays are reset so nothing from the previous item shows through.
			picture = (ImageView)view.getTag();
			ViewHolder holder = (ViewHolder)picture.getTag();
			TextView text = holder.m_textView;
			text.setVisibility(View.GONE);
			text.setText("");
			if (holder.mProgress != null)
				holder.mProgress.setVisibility(View.VISIBLE);
			picture.setImageBitmap(null);
			
			// An existing video overlay is hidden here. A view first built for a non-video gets
			// one lazily when it is reused for a video.
			if (holder.m_video != null)
			{
				holder.m_video.setVisibility(View.GONE);
			}
			else if (holder.m_video == null && "video".equals(type))
			{
				View rectView = addVideoControl(image);
				((ViewGroup)picture.getParent()).addView(rectView);
				
				text.setTag(rectView);
				holder.m_video = rectView;
				rectView.setVisibility(View.GONE);
			}
			
			int rating = getRating((String)image.get("id"));
			RatingBar rb = holder.m_ratingBar;
			// The rating bar is created lazily, the same way as the video overlay. A rating of 0
			// hides it.
			if (rb == null && rating > 0)
			{
				rb = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
				rb.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
				rb.setNumStars(4);
				rb.setStepSize(1);
				rb.setRating(rating);
				((ViewGroup)picture.getParent()).addView(rb);
				holder.m_ratingBar = rb;
			}
			if (rb != null && rating == 0)
			{
				rb.setRating(0);
				rb.setVisibility(View.GONE);
			}
			// Positive ratings are updated but kept hidden, matching the new-view path. The
			// cache-hit branch below decides visibility.
			if (rb != null && rating > 0)
			{
				rb.setRating(rating);
				rb.setVisibility(View.GONE);
			}
			
			ImageView checkbox = holder.m_checkBox;
			if (checkbox != null)
			{
				if (((ThumbnailActivity)m_parent).isMultiselect())
				{
					checkbox.setVisibility(View.VISIBLE);
					if (((ThumbnailActivity)m_parent).isSelected(position))
					{
						checkbox.setImageResource(R.drawable.ic_checkmark);
						checkbox.setVisibility(View.VISIBLE);
					}
					else
					{
						checkbox.setImageDrawable(null);
						checkbox.setVisibility(View.GONE);
					}
				}
				else
					checkbox.setVisibility(View.GONE);
			}
		}
		
		// Stores the position on the picture so the recycle check at the top can compare ids.
		picture.setId(position);
		ICancelTask task = null;
		// Slideshow pages hide the loading text and spinner at once.
		if (m_parent instanceof GalleryActivity && ((GalleryActivity)m_parent).isSlideshow())
		{
			picture.setVisibility(View.VISIBLE);
			ViewHolder holder = (ViewHolder)picture.getTag();
			TextView text = holder.m_textView;
			text.setVisibility(View.GONE);
			if (holder.mProgress != null)
				holder.mProgress.setVisibility(View.GONE);
		}
		if ("folder".equals(image.get("type")))
		{
			ViewHolder holder = (ViewHolder)picture.getTag();
			TextView text = holder.m_textView;
			text.setVisibility(View.GONE);
			if (holder.mProgress != null)
				holder.mProgress.setVisibility(View.GONE);
			if (holder.m_folderView != null)
			{
				holder.m_folderView.setVisibility(View.VISIBLE);
			}
			else
			{
				FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				TextView newText = new TextView(m_parent);
				newText.setLayoutParams(pl);
				newText.setTextColor(Color.WHITE);
				((ViewGroup)picture.getParent()).addView(newText);
				holder.m_folderView = newText;
			}
			String val = (String)image.get("name");
			// Names longer than 22 characters are cut to 20 plus "...". For example, a
			// 25-character name becomes 23 characters, while a 22-character name is kept whole.
			// Folder items must carry a name.
			if (val.length() > 22)
				val = val.substring(0, 20) + "...";
			holder.m_folderView.setText(val);
			holder.m_folderView.setTextSize(12);
			holder.m_folderView.setPadding(2, 2, 2, 2);
			holder.m_folderView.setMaxLines(1);
			holder.m_folderView.setEllipsize(TextUtils.TruncateAt.END);
			if (holder.mScrim != null)
				holder.mScrim.setVisibility(View.VISIBLE);
		}
		else
		{
			ViewHolder holder = (ViewHolder)picture.getTag();
			if (holder.m_folderView != null)
			{
				holder.m_folderView.setVisibility(View.GONE);
			}
			if (holder.mScrim != null)
				holder.mScrim.setVisibility(View.GONE);
		}
		if (this instanceof GalleryListAdapter)
		{
			SnapAlbum album = m_album;
			// In a slideshow pager the album can differ per page, so it is looked up by position
			// instead of using m_album.
			if ((((GalleryActivity)m_parent).getGallery().getAdapter()) instanceof SlideshowGalleryPagerAdapter)
			{
				album = ((SlideshowGalleryPagerAdapter)(((GalleryActivity)m_parent).getGallery().getAdapter())).getAlbumForPosition(position);
			}

			// Items that PhotoUtils.isNetwork reports as network use the SMB task, and all others
			// the local task.
			if (PhotoUtils.isNetwork(image.m_data))
			{
				task = new SMBGetImageAsyncTask(m_parent, m_bravazo, picture, album, image, m_type);
			}
  			else
			{
				task = new GetImageAsyncTask(m_parent, m_bravazo, picture, album, image, m_type);
			}
		}
		else
		{
			// Rebuilds the on-disk thumbnail path from the data directory, storage location, album
			// id and image id. It is used only as a cache key here.
			String filename = image.getFileName("thumbnail");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
			String dataDir = SDKHelper.getDataDirectoryProperty(m_parent);
			File dir = new File(dataDir + SDKHelper.getStorageLocation(m_parent, m_album.isImported()) + "."  + m_album.get("id") + "/." + (String)image.get("id") + "/");
			File thumbFile = new File(dir, PhotoUtils.conformFilename(filename, image.m_data, true));
			Bitmap bitmap = null;
			boolean found = false;
			// The cache key is the path with String.valueOf(false) appended, that is "false", so
			// it must match how the thumbnail tasks store their results.
			bitmap = m_bravazo.checkCache(thumbFile.getAbsolutePath() + String.valueOf(false));
			if (bitmap != null)
			{
				picture.setImageBitmap(bitmap);
				ViewHolder holder = (ViewHolder)picture.getTag();
				TextView text = holder.m_textView;
				text.setVisibility(View.GONE);
				if (holder.mProgress != null)
					holder.mProgress.setVisibility(View.GONE);
				picture.setVisibility(View.VISIBLE);
				// holder.m_video is non-null for videos, because both view paths above attach an
				// overlay whenever the item type is "video".
				if ("video".equals((String)image.get("type")))
				{
					holder.m_video.setVisibility(View.VISIBLE);
				}
				else if (holder.m_video != null)
				{
					holder.m_video.setVisibility(View.GONE);
				}
				if (holder.m_ratingBar != null && holder.m_ratingBar.getRating() > 0)
				{
					holder.m_ratingBar.setVisibility(View.VISIBLE);
				}
				found = true;
			}
			if (!found)
			{
				ViewHolder holder = (ViewHolder)picture.getTag();
				TextView text = holder.m_textView;
				text.setVisibility(View.GONE);
				if (holder.mProgress != null)
					holder.mProgress.setVisibility(View.GONE);
				if (PhotoUtils.isNetwork(image.m_data))
				{
					// The cast requires every non-gallery subclass to be a ThumbnailListAdapter.
					// getSize() sets the thumbnail size requested.
					task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, picture, m_album, image, m_type, ((ThumbnailListAdapter)this).getSize(), false);
				}
				else
				{
					task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, picture, m_album, image, m_type, ((ThumbnailListAdapter)this).getSize(), false);
				}
			}
		}
		if (m_parent instanceof ThumbnailActivity)
		{
			// set as soon as a cached folder thumbnail is available, so a failure while showing it starts no download
			boolean found = false;
			
			// For folders, the thumbnail task chosen above is replaced. Either the album task runs
			// or, when a bitmap was found, no task runs.
			if ("folder".equals(image.get("type")))
			{
				try
				{
					String id = (String)image.get("id");
					String primary = (String)image.get("primary");
					// The folder's primary image file is tried first. Without one, or when its
					// file name is null, a random thumbnail from the folder's album is used
					// instead.
					if (primary != null)
					{
						String filename = m_bravazo.getImageFileURL(m_parent, id, image, "thumbnail");
						if (filename != null)
						{
							Bitmap bitmap = m_bravazo.checkCache(filename);
							if (bitmap == null)
								bitmap = BitmapFactory.decodeFile(filename);
							if (bitmap != null)
							{
								m_bravazo.putCache(filename, bitmap);
								found = true;
								picture.setImageBitmap(bitmap);
								ViewHolder holder = (ViewHolder)picture.getTag();
								TextView text = holder.m_textView;
								text.setVisibility(View.GONE);
								if (holder.mProgress != null)
									holder.mProgress.setVisibility(View.GONE);
								picture.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							filename = m_bravazo.getRandomThumbnailFilename(m_parent, image.toAlbum());
							if (filename != null)
							{
								Bitmap bitmap = m_bravazo.checkCache(filename);
								if (bitmap == null)
									bitmap = BitmapFactory.decodeFile(filename);
								if (bitmap != null)
								{
									m_bravazo.putCache(filename, bitmap);
									found = true;
									picture.setImageBitmap(bitmap);
									ViewHolder holder = (ViewHolder)picture.getTag();
									TextView text = holder.m_textView;
									text.setVisibility(View.GONE);
									if (holder.mProgress != null)
										holder.mProgress.setVisibility(View.GONE);
									picture.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					else
					{
						String filename = m_bravazo.getRandomThumbnailFilename(m_parent, image.toAlbum());
						if (filename != null)
						{
							Bitmap bitmap = m_bravazo.checkCache(filename);
							if (bitmap == null)
								bitmap = BitmapFactory.decodeFile(filename);
							if (bitmap != null)
							{
								m_bravazo.putCache(filename, bitmap);
								found = true;
								picture.setImageBitmap(bitmap);
								ViewHolder holder = (ViewHolder)picture.getTag();
								TextView text = holder.m_textView;
								text.setVisibility(View.GONE);
								if (holder.mProgress != null)
									holder.mProgress.setVisibility(View.GONE);
								picture.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				if (!found)
				{
					// The temporary album shares the folder item's m_data, so the album task loads
					// the folder's cover image.
					SnapAlbum tmpAlbum = new SnapAlbum();
					tmpAlbum.m_data = image.m_data;
					task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, picture, tmpAlbum);
					// Registering under the view's key cancels any task the same view was already
					// running. The folder placeholder is shown until the album task replaces it.
					SoftReference<ICancelTask> ICancelRef = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
					if (ICancelRef != null)
					{
						ICancelTask oldTask = ICancelRef.get();
						if (oldTask != null)
							oldTask.cancel(true);
					}
					picture.setImageResource(R.drawable.folder);
					ViewHolder holder = (ViewHolder)picture.getTag();
					TextView text = holder.m_textView;
					text.setVisibility(View.GONE);
					if (holder.mProgress != null)
						holder.mProgress.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}
				else
					task = null;
			}
			else
			{
				// A cache hit leaves task null. Storing a null reference still replaces and
				// cancels whatever this view was loading before.
				SoftReference<ICancelTask> ICancelRef = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
				if (ICancelRef != null)
				{
					ICancelTask oldTask = ICancelRef.get();
					if (oldTask != null)
						oldTask.cancel(true);
				}
			}
		}
		if (task != null)
		{
			try
			{
				// Failures when starting the task are logged and not rethrown, so the view is
				// still returned.
				task.execute();
			}
			catch (Throwable e)
			{
				Bravazo.log("exception on task.execute", e);
			}
		}
		
		return view;
	}

	public void cancel()
	{
        SoftReference<ICancelTask> ICancelRef;
        ICancelTask task;
		// Cancels every task that is still reachable, then empties the map. Tasks started outside
		// a ThumbnailActivity were never recorded here and are not affected.
		for (Iterator<SoftReference<ICancelTask>> it = m_viewTaskMap.values().iterator(); it.hasNext();)
		{
			ICancelRef = it.next();
			if (ICancelRef != null)
			{
				task = ICancelRef.get();
				if (task != null)
					task.cancel(true);
			}
		}
		m_viewTaskMap.clear();
	}
	
}
