/*
 * Base for the gallery and thumbnail adapters. getView builds or reuses one FrameLayout per
 * SmugImage and then starts a task that loads the image into it. Inside each frame sit an
 * ImageView (tagged with a ViewHolder), a status TextView, and extras that depend on the adapter's
 * runtime type. GalleryListAdapter pages get a ZoomImageView, a progress bar and a
 * GetImageAsyncTask. Other adapters are treated as ThumbnailListAdapter under a ThumbnailActivity:
 * they get a rating bar and a check mark, and they use a cached bitmap before falling back to
 * ThumbGetImageAsyncTask. Under a ThumbnailActivity, tasks are tracked per reused view so that
 * reusing a view cancels its earlier load.
 */
package com.bravazo.photos2.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.ThumbnailActivity;
import com.bravazo.photos2.ViewHolder;
import com.bravazo.photos2.ZoomImageView;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.tasks.GetImageAsyncTask;
import com.bravazo.photos2.tasks.ICancelTask;
import com.bravazo.photos2.tasks.ThumbGetImageAsyncTask;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class SharedImageAdapter extends BaseAdapter
{
	protected Activity  		m_parent = null;
    private List<SmugImage>		m_images = null;
    /**
     * The key is the frame view's hashCode. A SoftReference does not keep the task alive, so get()
     * can return null and every read checks for it.
     */
    private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
    /**
     * Type string passed to every load task; GalleryListAdapter passes "image".
     */
    private String				m_type = null;
	private SmugMug 			m_smugMug = null;
	private SmugAlbum   		m_album = null;

	public SharedImageAdapter(Activity parent, SmugMug smugMug, SmugAlbum album, List<SmugImage> images, String type) {
		m_parent = parent;
		m_images = images;
		m_album = album;
		m_type = type;
		m_smugMug = smugMug;
	}

	public void setImages(List<SmugImage> images) {
		m_images = images;
	}
	
	public List<SmugImage> getImages()
	{
		return m_images;
	}

	public void setAlbum(SmugAlbum album)
	{
		m_album = album;
	}

    public abstract View addVideoControl(SmugImage image);
    public abstract void applyStyles(View view);
    public abstract int getRating(String id);
    public abstract ViewGroup.LayoutParams getLayoutParams();
	
    public int getCount() {
        return m_images.size();
    }

    public Object getItem(int position) {
        return m_images.get(position);
    }

    public long getItemId(int position) {
        // The id comes from the image object's hashCode, not from its position.
        return m_images.get(position).hashCode();
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        if (view != null)
        {
	    	if (m_parent instanceof ThumbnailActivity)
	    	{
	    		if (view.getId() == position)
	    			return view;
	    		// A reused thumbnail view is about to show a different image, so its earlier load
	    		// is taken out of the map and cancelled with cancel(false).
	    		SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(view.hashCode());
	    		if (priorReference != null)
	    		{
	    			ICancelTask priorTask = priorReference.get();
	    			if (priorTask != null)
	    			{
	    				priorTask.cancel(false);
	    			}
	    		}
	    	}
        }
		SmugImage image = m_images.get(position);
	    String format = (String)image.get("Format");
    	ImageView imageView = null;
    	FrameLayout f;
        // Builds a new view: the ImageView holds a new ViewHolder, and a centred monospace
        // TextView on black is the loading overlay.
        if (view == null)
        {
        	if (this instanceof GalleryListAdapter)
        		imageView = new ZoomImageView(m_parent);
        	else
        		imageView = new ImageView(m_parent);
			ViewHolder tag = new ViewHolder();
			imageView.setTag(tag);
        	
            // Styles are applied to the ImageView, not to the surrounding frame.
            applyStyles(imageView);
                
    		final TextView text = new TextView(m_parent);
    		text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    		text.setGravity(Gravity.CENTER);
    		if (this instanceof GalleryListAdapter)
        		text.setText("");
    		else
        		text.setText("");
    		text.setTextSize(9);
    		text.setTypeface(Typeface.MONOSPACE);
    		text.setBackgroundColor(Color.BLACK);
	        tag.m_textView = text;

        	if (this instanceof GalleryListAdapter)
        	{
        		// A gallery page gets a larger overlay text size (14) and a 50 dp spinner centred
        		// on top; the spinner is kept in the ViewHolder so it can be hidden later.
        		f = new FrameLayout(m_parent);
        		f.setLayoutParams(getLayoutParams());
        		f.addView(imageView);
        		text.setTextSize(14);
        		f.addView(text);

                ProgressBar progressBar = new ProgressBar(m_parent);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(m_parent, 50), SDKHelper.scaleToDPI(m_parent, 50));
				layoutParams.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(layoutParams);
				tag.mProgress = progressBar;

				f.addView(progressBar);
        	}
        	else
        	{
        		f = new FrameLayout(m_parent);
        		f.setPadding(0, 0, 0, 0);
                f.setLayoutParams(getLayoutParams());
        		f.addView(imageView);
            	f.addView(text);
                // The thumbnail ImageView is sized to the subclass's layout params.
                int imageWidth = getLayoutParams().width;
                int imageHeight = getLayoutParams().height;
                imageView.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
                    
                // A rating bar is created only for a rating above 0, and it is added hidden; it is
                // shown only when a cached bitmap is displayed.
                int rating = getRating((String)image.get("id"));
	    		if (rating > 0)
	    		{
	    			RatingBar ratingBar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
	    			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	    			ratingBar.setLayoutParams(layout);
	    			ratingBar.setNumStars(4);
	    			ratingBar.setStepSize(1.0f);
	    			ratingBar.setRating(rating);
	    			f.addView(ratingBar);
	    			ratingBar.setVisibility(View.GONE);
			        tag.m_ratingBar = ratingBar;
	    		}
        		
				ImageView check = new ImageView(m_parent);
                int size = SDKHelper.scaleToDPI(m_parent, 36);
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
				check.setLayoutParams(layout);
				check.setBackgroundColor(m_parent.getResources().getColor(R.color.CustomTransparentBackground));
		        tag.m_checkBox = check;
				
        		f.addView(check);
        		
				// In multiselect mode the check mark is visible: it shows the checked drawable for
				// selected positions and is blank otherwise.
				if ( ((ThumbnailActivity)m_parent).isMultiselect())
				{
					check.setVisibility(View.VISIBLE);
					if ( ((ThumbnailActivity)m_parent).isSelected(position))
						check.setImageResource(R.drawable.btn_check_buttonless_on);
					else
						check.setImageDrawable(null);
				}
				else
					check.setVisibility(View.GONE);
        	}
	        
        	// For an MP4 image, the subclass's video control is added hidden and stored both as
        	// the text's tag and in the ViewHolder.
        	if ("MP4".equals(format))
        	{
        		View video = addVideoControl(image);
        		((FrameLayout)f).addView(video);
	    		video.setVisibility(View.GONE);
	    		text.setTag(video);
		        tag.m_video = video;
        	}
        	
    		imageView.setVisibility(View.GONE);
            view = f;
            // The frame → ImageView → ViewHolder tag chain set here is what the reuse branch below
            // and GalleryListAdapter.playVideo read.
            view.setTag(imageView);
        }
        else
        {
        	// A reused view is reset to its loading state: overlays are visible, the old bitmap is
        	// cleared and the image and video are hidden. A video control is added only if this
        	// image is MP4 and the view has none yet.
        	imageView = (ImageView)view.getTag();
			ViewHolder tag = (ViewHolder)imageView.getTag();
    		TextView text = tag.m_textView;
    		text.setVisibility(View.VISIBLE);
    		text.setText("");
            View progress = tag.mProgress;
            if (progress != null)
				progress.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(null);
    		imageView.setVisibility(View.GONE);
        	View video = tag.m_video;
        	if (video != null)
	    		video.setVisibility(View.GONE);
        	else if (video == null && "MP4".equals(format))
        	{
        		video = addVideoControl(image);
        		((ViewGroup)imageView.getParent()).addView(video);
        		text.setTag(video);
		        tag.m_video = video;
	    		video.setVisibility(View.GONE);
        	}
        	

        	// The rating bar is created on demand for a rating above 0 and updated otherwise, but
        	// in every case it stays hidden until a bitmap is shown.
        	int rating = getRating((String)image.get("id"));
			RatingBar ratingBar = tag.m_ratingBar;
			if (ratingBar == null && rating > 0) {
				ratingBar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
    			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
    			ratingBar.setLayoutParams(layout);
    			ratingBar.setNumStars(4);
    			ratingBar.setStepSize(1.0f);
    			ratingBar.setRating(rating);
    			((ViewGroup)imageView.getParent()).addView(ratingBar);
		        tag.m_ratingBar = ratingBar;
			}
	        if (ratingBar != null && rating == 0)
	        {
				ratingBar.setRating(0);
				ratingBar.setVisibility(View.GONE);
	        }
	        if (ratingBar != null && rating > 0)
	        {
				ratingBar.setRating(rating);
				ratingBar.setVisibility(View.GONE);
	        }
	        ImageView check = tag.m_checkBox;
	        if (check != null)
	        {
				if ( ((ThumbnailActivity)m_parent).isMultiselect())
				{
					check.setVisibility(View.VISIBLE);
					if ( ((ThumbnailActivity)m_parent).isSelected(position))
						check.setImageResource(R.drawable.btn_check_buttonless_on);
					else
						check.setImageDrawable(null);
				}
				else
					check.setVisibility(View.GONE);
	        }
        }
        // The ImageView's id records the position it now shows.
        imageView.setId(position);
        
        imageView.setVisibility(View.GONE);
		// In a slideshow, the image is shown at once and the loading overlays are hidden.
		if (m_parent instanceof GalleryActivity && ((GalleryActivity)m_parent).isSlideshow())
		{
			imageView.setVisibility(View.VISIBLE);

			ViewHolder tag = (ViewHolder)imageView.getTag();
			TextView text = tag.m_textView;
			text.setVisibility(View.GONE);
			
	        View progress = tag.mProgress;
	        if (progress != null)
				progress.setVisibility(View.GONE);
		}

		boolean set = false;
        ICancelTask task = null;
        if (this instanceof GalleryListAdapter)
        {
        	// When the pager uses a SlideshowGalleryPagerAdapter, the album comes from that
        	// adapter for this position; otherwise the adapter's own album is used.
        	SmugAlbum album = m_album;
        	if ( ((GalleryActivity)m_parent).getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter)
        		album = ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_parent).getGallery().getAdapter()).getAlbumForPosition(position);
        	task = new GetImageAsyncTask(m_parent, m_smugMug, imageView, album, image, m_type);
        }
        else
        {
        	String name = image.getFileName("thumbnail");
        	PreferenceManager.getDefaultSharedPreferences(m_parent);
        	String location = SDKHelper.getDataDirectoryProperty(m_parent);
        	// The cache key is <data dir><storage location>.<album id>/.<image id>/<thumbnail
        	// name> followed by the text "false". For example, ".../x.jpg" becomes
        	// ".../x.jpgfalse".
        	File directories = new File(location + SDKHelper.getStorageLocation(m_parent) + "." + m_album.get("id") + "/." + image.get("id") + "/");
        	File file = new File(directories, name);
			Bitmap bm = m_smugMug.checkCache(file.getAbsolutePath() + false);
			// On a cache hit, the bitmap is shown right away and no task is created. The MP4
			// control and a rating bar with a rating above 0 become visible.
			if (bm != null )
			{
				set = true;
				imageView.setImageBitmap(bm);
				ViewHolder tag = (ViewHolder)imageView.getTag();
				tag.m_textView.setVisibility(View.GONE);
				View progress = tag.mProgress;
				if (progress != null)
					progress.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				String format1 = (String)image.get("Format");
				if ("MP4".equals(format1))
					tag.m_video.setVisibility(View.VISIBLE);
				else if (tag.m_video != null)
					tag.m_video.setVisibility(View.GONE);
				if (tag.m_ratingBar != null && tag.m_ratingBar.getRating() > 0)
					tag.m_ratingBar.setVisibility(View.VISIBLE);
			}
			if (!set)
				task = new ThumbGetImageAsyncTask(m_parent, m_smugMug, imageView, m_album, image, m_type, ((ThumbnailListAdapter)this).getSize());
        }

    	if (m_parent instanceof ThumbnailActivity)
    	{
			// The new task is recorded under this view, and it can be null after a cache hit. Any
			// task that was still recorded for the same view is cancelled.
			SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
			if (priorReference != null)
			{
				ICancelTask priorTask = priorReference.get();
				if (priorTask != null)
				{
					priorTask.cancel(false);
				}
			}
    	}

        if (task != null)
        {
        	try
        	{
        		// Failures to start the task are logged and swallowed, so getView still returns
        		// the view.
        		task.execute();
        	}
        	catch (Throwable t)
        	{
        		SmugMug.log("exception on task.execute", t);
        	}
        }
        
		return view;
	}

	/**
	 * Cancels every tracked task that is still reachable, then empties the map; entries whose task
	 * has already been collected are skipped.
	 */
	public void cancel()
	{
		Iterator<SoftReference<ICancelTask>> tasks = m_viewTaskMap.values().iterator();
		while (tasks.hasNext())
		{
			SoftReference<ICancelTask> reference = tasks.next();
			if (reference != null)
			{
				ICancelTask task = reference.get();
				if (task != null)
					task.cancel(false);
			}
		}
		m_viewTaskMap.clear();
	}
}
