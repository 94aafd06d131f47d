/*
 * Builds one list row per UploadData entry, showing a thumbnail, a cancel button, caption,
 * keywords, size and an upload status. The adapter keeps the caller's list by reference, so
 * entries added, removed or changed there show up after notifyDataSetChanged. Thumbnails are
 * decoded once per URI, given rounded corners, and kept behind soft references, so the garbage
 * collector can drop them under memory pressure and a later getView decodes them again. Each row
 * view is tagged with its entry, and handleStatus only touches a view whose tag still equals that
 * entry. getView also registers a listener with the parent that redraws the whole list whenever an
 * entry reports a change.
 */
package com.bravazo.photos2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.UploadListener;
import com.bravazo.photos2.UploadingActivity;
import com.bravazo.photos2.data.UploadData;
import com.bravazo.photos2.operations.SmugMug;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadingListAdapter extends BaseAdapter {
	// Base activity
	private UploadingActivity m_parent = null;
	/**
	 * Uses the default locale's number format; the constructor limits it to two decimals so sizes
	 * read like "1.5 KB".
	 */
	private NumberFormat m_formatter = DecimalFormat.getInstance();
	
	// Data (changeable)
	private List<UploadData> m_uploadData = null;

	// Image handling (small handling)
	private Map<Integer, SoftReference<View>> m_viewMap = new HashMap<Integer, SoftReference<View>>();
	/**
	 * Holds decoded, rounded thumbnails keyed by source URI. A cleared reference only means the
	 * next getView for that image decodes it again.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();
	/**
	 * Bytes per kilobyte, used to turn the entry's byte count into the size text.
	 */
	private static final long KB = 1024;

	// Constructors
	public UploadingListAdapter(UploadingActivity parent, List<UploadData> uploadData) {
		super();
		
		m_parent = parent;
		m_uploadData = uploadData;
		m_formatter.setMaximumFractionDigits(2);
	}

	@Override
	public int getCount() {
		return m_uploadData.size();
	}

	public Object getItem(int item) {
		return m_uploadData.get(item);
	}

	@Override
	public long getItemId(int item) {
		return m_uploadData.get(item).hashCode();
	}

	@Override @SuppressLint("InflateParams")
	public View getView(int position, View vin, ViewGroup parent) {
		View view = vin;
		final UploadData data = m_uploadData.get(position);
		// Removes the entry tag from whichever view last rendered this position. A view that has
		// since been recycled to another row then no longer passes the tag check in handleStatus;
		// if it is this same view, the tag is set again just below.
		SoftReference<View> oldView = m_viewMap.get(position);
		if (oldView != null && oldView.get() != null)
			oldView.get().setTag(null);

		if (view == null) {
			LayoutInflater vi = (LayoutInflater)m_parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.uploadingitem, null);
		}

		// Do this in case of recycling
		view.setId(position);
		// handleStatus compares against this tag before it updates any status widget.
		view.setTag(data);
		m_viewMap.put(position, new SoftReference<View>(view));
		
		ImageView image = (ImageView)view.findViewById(R.id.image);
		
		Uri url = Uri.parse(data.m_url);
		
		{
			Bitmap bm = null;
			
			// A missing map entry and a reference the collector has cleared both leave bm null,
			// and either one falls through to decoding.
			SoftReference<Bitmap> bref = m_bitmaps.get(url);
			
			if (bref != null)
				bm = bref.get();
			
			if (bm != null)
				image.setImageBitmap(bm);
			else {
				try {
				    // Media store video URIs are loaded by the numeric id in their last path
				    // segment. A non-numeric segment makes Long.valueOf throw, and the catch below
				    // then leaves the image empty.
				    if (url.toString().indexOf("/video/media/") != -1) {
					bm = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(url.getLastPathSegment()));
					
					// When no video thumbnail comes back, the plain video icon is shown instead.
					if (bm != null) {
					    // Draws into a new mutable ARGB bitmap of the thumbnail's size so the icon
					    // can be laid over the frame.
					    Bitmap bmTemp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
					    Canvas canvas = new Canvas(bmTemp);
					    Bitmap b1 = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
					    // The icon is 36 px square, centred on both axes. For example, a 96x72
					    // thumbnail puts it at (30,18) to (66,54).
					    int iconSize = bm.getWidth() / 2 - 18;
					    int iconTop = bm.getHeight() / 2 - 18;
					    // The thumbnail is drawn first so that the icon lands on top of it.
					    canvas.drawBitmap(bm, 0, 0, null);
					    // The destination rectangle scales the icon to 36 by 36, whatever size the
					    // resource has.
					    canvas.drawBitmap(b1, null, new Rect(iconSize, iconTop, iconSize + 36, iconTop + 36), new Paint());
					    bm = bmTemp;
					}
					else
					    bm = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
				    }
				    else {
			                WindowManager wm = (WindowManager)m_parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
        				DisplayMetrics metrics = new DisplayMetrics();
        				wm.getDefaultDisplay().getMetrics(metrics);
				        // A size of 100 scaled for screen density bounds both the width and the
				        // height of the decoded image.
				        int size = SDKHelper.scaleToDPI(m_parent.getActivity(), 100);
				        
					// media store images are loaded by id, anything else through a file descriptor
					if (url.toString().startsWith("content:/") && url.toString().contains("images/media"))
					    bm = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(url.getLastPathSegment()), size, size, false);
					else {
					        String filePath = SDKHelper.getRealPathFromURI(m_parent.getActivity(), url);
					
						ParcelFileDescriptor pfd = m_parent.getActivity().getContentResolver().openFileDescriptor(url, "r");
						try {
							bm = UploadPreparingListAdapter.loadResizedBitmap(pfd.getFileDescriptor(), size, size, false, filePath);
						}
						finally {
							// Closing in finally releases the descriptor even when decoding
							// throws.
							pfd.close();
						}
					}		        				    
				    }
				}
				catch (Throwable t) {
					// Failures are only logged. bm keeps whatever it held at that point, which is
					// null if nothing had been decoded yet.
					t.printStackTrace();
				}
				if (bm != null) {
					try {
						// Corners are rounded before caching, so a cache hit above can be shown as
						// it is.
						bm = SmugMug.getRoundedCornerBitmap(m_parent.getActivity(), bm, true);
					
						// Only successful decodes are cached, so an image that failed is tried
						// again on each getView.
						m_bitmaps.put(url, new SoftReference<Bitmap>(bm));
						
						image.setImageBitmap(bm);
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				else {
					try {
						// Clears the image so a recycled view does not keep showing the previous
						// entry's thumbnail.
						image.setImageBitmap(null);
						}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}

		// Cancel
		final ImageButton button = (ImageButton)view.findViewById(R.id.cancelitem);
		button.setImageResource(android.R.drawable.ic_delete);
		// A fresh listener is set on every getView, which keeps the button bound to the entry this
		// view now shows.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_parent.cancel(data);
			}
		});
		
		TextView caption = (TextView)view.findViewById(R.id.caption);
		caption.setTextSize(12);
		TextView keywords = (TextView)view.findViewById(R.id.keywords);
		keywords.setTextSize(12);

		TextView size = (TextView)view.findViewById(R.id.size);
		size.setTextSize(11);
		
		// The tag was set to data above, so this call always updates the status widgets.
		handleStatus(view, data, false);
		
		// Registered on every getView. The callback posts to the UI thread because
		// notifyDataSetChanged must run there, whatever thread reports the change.
		m_parent.setStatusListener(data, new UploadListener() {
			@Override
			public void changed(UploadData data) {
				m_parent.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		});
		if (data != null) {
		if (data.m_caption != null)
			caption.setText(data.m_caption);
		else
			caption.setText("No Caption");
		if (data.m_keywords != null)
			keywords.setText(data.m_keywords);
		else
			keywords.setText("No Keywords");
		
		// Sizes are stored in bytes and shown in kilobytes. For example, 1536 bytes gives 1536 /
		// 1024 = 1.5, shown as "1.5 KB"; a size of zero or less leaves the text empty.
		if (data.m_size > 0)
			size.setText(m_formatter.format(data.m_size / (float)KB) + " KB");
		else
			size.setText("");
		}
		return view;
	}
	
	/**
	 * Sets the status text, progress bar, cancel button and check mark for the entry's state, and
	 * also writes back into the entry. Complete and failed set progress to 100; uploading points
	 * m_activity at the parent; complete, failed and stopped clear it.
	 */
	public void handleStatus(View view, UploadData data, boolean refresh) {
		// UploadData.equals compares URLs, so a null tag or a view that now shows another entry is
		// left untouched.
		if (data.equals(view.getTag())) {
			ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
			ImageButton button = (ImageButton)view.findViewById(R.id.cancelitem);
			TextView gallery = (TextView)view.findViewById(R.id.gallery);
			ImageView image = (ImageView)view.findViewById(R.id.check);
			gallery.setTextSize(12.5f);
			
			// m_status is a long and is compared with the int state constants after widening.
			if (data.m_status == UploadData.STATE_COMPLETE) {
				button.setVisibility(View.GONE);
				gallery.setText("Upload complete");
				progress.setVisibility(View.GONE);
				data.m_progress = 100;
				data.m_activity = null;
				image.setImageResource(R.drawable.btn_check_buttonless_on);
				image.setVisibility(View.VISIBLE);
			}
			else if (data.m_status == UploadData.STATE_FAILED) {
				button.setVisibility(View.GONE);
				gallery.setText("Failed");
				data.m_progress = 100;
				data.m_activity = null;
				progress.setVisibility(View.GONE);
				image.setVisibility(View.GONE);
			}
			else if (data.m_status == UploadData.STATE_NEW) {
				// Only the new state and unknown states keep the cancel button visible.
				button.setVisibility(View.VISIBLE);
				gallery.setText("Waiting to upload");
				progress.setVisibility(View.GONE);
				image.setVisibility(View.GONE);
			}
			else if (data.m_status == UploadData.STATE_UPLOADING) {
				button.setVisibility(View.GONE);
				gallery.setText("Uploading...");
				data.m_activity = m_parent;
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(data.m_progress);
				image.setVisibility(View.GONE);
			}
			else if (data.m_status == UploadData.STATE_STOP) {
				button.setVisibility(View.GONE);
				gallery.setText("Stopping upload...");
				progress.setVisibility(View.GONE);
				data.m_activity = null;
				image.setVisibility(View.GONE);
			}
			else {
				button.setVisibility(View.VISIBLE);
				gallery.setText("Unknown...");
				progress.setVisibility(View.GONE);
				image.setVisibility(View.GONE);
			}
		}
	}
}
