/*
 * Builds the full-screen gallery pages on top of SharedImageAdapter and plays the videos inside
 * them. The shared getView calls back into addVideoControl, applyStyles and getLayoutParams to
 * build each page. Clicking a video button starts a PlayVideoTask, which is given this adapter and
 * the clicked view. playVideo takes a view and a URL and either hands the stream to the activity's
 * cast path or puts a VideoView into the selected page. m_videoRequestActive is the state shared
 * across these steps, and it drops clicks while a request is still pending.
 */
package com.bravazo.photos2.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravazo.photos2.CastActivity;
import com.bravazo.photos2.CastMediaPlayer;
import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.ViewHolder;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.tasks.PlayVideoTask;

import java.util.List;

public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener
{

	/**
	 * View id given to the cast icon ImageView that playVideo adds to the selected page.
	 */
	public final static int CAST_ICON = 27837;
	
	/**
	 * Set to true in onClick and set back to false in the cast branch of playVideo or in the
	 * VideoView prepared and error listeners; while it is true, further clicks on a video button
	 * do nothing.
	 */
	public boolean				m_videoRequestActive = false;
    
    /**
     * Screen size in pixels, filled on the first getLayoutParams call while either value is still
     * zero.
     */
    private int					m_width = 0;
    private int					m_height = 0;
    /**
     * Resource id read from the mygallery styleable (0 if it is missing); applyStyles uses it as
     * the view background.
     */
    int	m_galleryItemBackground = 0;
    
    public GalleryListAdapter(GalleryActivity parent, List<SmugImage> images)
    {
		super(parent, parent.getSmugMug(), parent.getSmugAlbum(), images, "image");
		m_parent = parent;
		
		// Reads the first attribute of the styleable; recycle hands the TypedArray back to the
		// framework and must come after the read.
		TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}
    /**
     * Same setup as the first constructor, except that the base adapter gets a null album.
     */
    public GalleryListAdapter(GalleryActivity parent, List<SmugImage> images, boolean slideshow)
    {
		super(parent, parent.getSmugMug(), null, images, "image");
		m_parent = parent;
		
		TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}
    
    /**
     * Casts the base class's Activity field; both constructors and setParent store a
     * GalleryActivity there.
     */
    public GalleryActivity getParent()
    {
    	return (GalleryActivity)m_parent;
    }

    public void setParent(GalleryActivity parent)
    {
    	m_parent = parent;
    }

    /**
     * Builds a transparent square button that is 180 dp wide, converted to pixels as 180 ×
     * densityDpi / 160. For example, at 320 dpi this is 360 px. The button is centred in the
     * page's FrameLayout, its tag holds the image's Video320URL value, and its clicks go to
     * onClick.
     */
    @Override
    public View addVideoControl(SmugImage image)
    {
	    ImageButton video = new ImageButton(m_parent);
	    video.setId(R.id.button);
	    WindowManager windowManager = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE); 
  		DisplayMetrics dis = new DisplayMetrics();
  		windowManager.getDefaultDisplay().getMetrics(dis);
  		int width = (int) (180 * (dis.densityDpi / 160f));
	    video.setLayoutParams(new FrameLayout.LayoutParams(width, width, Gravity.CENTER));
        video.setBackgroundColor(Color.TRANSPARENT);
        video.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    video.setOnClickListener(this);
	    video.setTag(image.get("Video320URL"));
	    return video;    
    }

	@Override
	public void applyStyles(View view)
	{
		view.setOnTouchListener(this);
        // Any failure while applying the styled background is swallowed, and the next line
        // replaces it with solid black in any case.
        try { view.setBackgroundResource(m_galleryItemBackground); } catch (Throwable t) {}
        view.setBackgroundColor(m_parent.getResources().getColor(android.R.color.black));
        view.setFadingEdgeLength(0);
        view.setPadding(0, 0, 0, 0);
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams()
	{
		// The width and height are cached only once, while the returned params always fill the
		// parent, so each page fills its container.
		if (m_width == 0 || m_height == 0)
		{
		    WindowManager windowManager = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE); 
	  		DisplayMetrics dis = new DisplayMetrics();
	  		windowManager.getDefaultDisplay().getMetrics(dis);
	  		m_width = dis.widthPixels;
	  		m_height = dis.heightPixels;
		}
		return new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
	}

	@Override
	public int getRating(String id) {
		return getParent().getRating(id);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false leaves the touch unconsumed, so the view and its parents still handle
		// it.
		return false;
	}

	
	
	@Override
	public void onClick(View view)
	{
	    if (!m_videoRequestActive)
	    {
	    	m_videoRequestActive = true;
	        // Plays the gallery's currently selected item, not the item the button was created
	        // for.
	        SmugImage image = (SmugImage)getParent().getGallery().getSelectedItem();
		    (new PlayVideoTask(getParent(), this, view, image)).execute();
	    }

	}
	
	public void playVideo(final View view, final String url)
	{
		// The page's tag is its ImageView, and that ImageView's tag is the ViewHolder; both are
		// set in SharedImageAdapter.getView.
		FrameLayout f = (FrameLayout)getParent().getGallery().getSelectedView();
		f.setBackgroundColor(getParent().getResources().getColor(android.R.color.background_dark));
		View imageView = (ImageView)f.getTag();
        // Hides the button, the still image and any web view, so the video takes the whole page;
        // the completion listener shows them again.
        view.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        final ViewHolder tag = (ViewHolder)imageView.getTag();
        if (tag.m_webView != null)
        	tag.m_webView.setVisibility(View.GONE);
		MediaController mediaController = new android.widget.MediaController(m_parent);
        mediaController.setClickable(false);

        // This local variable shadows the field with a typed reference, and the key listener below
        // captures it.
        GalleryActivity m_parent = (GalleryActivity)this.m_parent;
        if (m_parent.isCasting())
        {
			int position = 0;
        	// 844 is the id the local-playback branch gives its VideoView. If one is found, its
        	// current position is carried over so casting resumes from there, and the local player
        	// is stopped and removed.
        	View v = f.findViewById(844);
        	if (v != null && v instanceof VideoView)
        	{
        		position = ((VideoView)v).getCurrentPosition();
	        	((VideoView)v).stopPlayback();
	        	((VideoView)v).setMediaController((MediaController)null);
	        	f.removeView(v);
        	}
        	SmugImage image = (SmugImage)((GalleryActivity)m_parent).getGallery().getSelectedItem();
        	mediaController.setMediaPlayer(new CastMediaPlayer((GalleryActivity)m_parent));
            mediaController.setAnchorView(f);
            mediaController.setOnKeyListener(new View.OnKeyListener() 
			{
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					// Volume keys go to the activity's onKeyDown; every other key returns false so
					// the controller handles it itself.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
					{
						return m_parent.onKeyDown(keyCode, event);
					}
					else
						return false;
				}
			});
            ImageView castIcon = new ImageView(m_parent);
            castIcon.setId(CAST_ICON);
            castIcon.setImageResource(R.drawable.casticon);
            ((ViewGroup)imageView.getParent()).addView(castIcon);
            ((ViewGroup)imageView.getParent()).setBackgroundColor(m_parent.getResources().getColor(android.R.color.black));
	        castIcon.setTag(mediaController);
	        // A timeout of Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the
	        // controller stays on screen until something hides it.
	        mediaController.show(Integer.MAX_VALUE);
        	((GalleryActivity)m_parent).castVideo(mediaController, CastActivity.cleanURL(url), ((GalleryActivity)m_parent).getSmugAlbum(), image, position);
        	// Casting has no local prepare callback, so the request flag is cleared here.
        	m_videoRequestActive = false;
        }
        else
        {
			// For local playback, the status text and the spinner stay visible while the stream
			// buffers. They are brought to the front after the VideoView is added, because
			// FrameLayout draws later children on top.
			final TextView text = ((ViewHolder)((View)f.getTag()).getTag()).m_textView;
			text.setText("");
			text.setVisibility(View.VISIBLE);
	        final View progress = ((ViewHolder)((View)f.getTag()).getTag()).mProgress;
	        if (progress != null)
	        	progress.setVisibility(View.VISIBLE);
	        final VideoView video = new VideoView(m_parent);
	        video.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
	        video.setVideoURI(Uri.parse(url));
	        video.setMediaController(mediaController);
	        video.setKeepScreenOn(true);
	        // This id is what the cast branch looks up to find and stop a running local player.
	        video.setId(844);
	        video.setTag(mediaController);
	        f.addView(video);
	        text.bringToFront();
	        if (progress != null)
	        	progress.bringToFront();
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getParent());
	        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{	
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					m_videoRequestActive = false;
					text.setVisibility(View.GONE);
			        if (progress != null)
			        	progress.setVisibility(View.GONE);
					// In a slideshow, the video is muted unless the muteVideos preference is false
					// (the default is true); the controller is also hidden once playback can
					// begin.
					if (getParent() != null && getParent().isSlideshow() && prefs.getBoolean("muteVideos", true))
						mp.setVolume(0, 0);
					mediaController.hide();
				}
			});
	        video.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{	
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// A video that fails before onPrepared frees the button for the next request.
					m_videoRequestActive = false;
					// In a slideshow, an error counts as the video being finished, and returning
					// true stops VideoView from showing its own error dialog; outside a slideshow,
					// returning false lets that dialog appear.
					if (getParent() != null && getParent().isSlideshow())
					{
						getParent().videoCompleted();
						return true;
					}
					else
						return false;
				}
			});
        	video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        	{
        		@Override
        		public void onCompletion(MediaPlayer mediaPlayer)
        		{
        			// Undoes the hiding done at the start: the VideoView is removed and the
        			// button, image and web view are shown again before the activity is told the
        			// video completed.
        			f.removeView(video);
        			text.setVisibility(View.GONE);
        	        if (progress != null)
        	        	progress.setVisibility(View.GONE);
        			view.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    if (tag.m_webView != null)
                    	tag.m_webView.setVisibility(View.VISIBLE);
        			if (getParent() != null)
        				getParent().videoCompleted();
        		}
        	});
	        // VideoView records the start request and begins playback once the stream is prepared.
	        video.start();
        }
	}
}
