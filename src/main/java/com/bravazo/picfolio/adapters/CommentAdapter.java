/*
 * Binds each comment in the array to a row built from R.layout.comment, showing user, a
 * reformatted date, HTML-rendered text and an optional thumbnail. Rows are recycled, so getView
 * resets every field on each call and tracks the icon-loading task started for each row view in a
 * map keyed by the view's hashCode. When a row is reused or rebound, the task recorded for it is
 * cancelled before a new one is started.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.bravazo.picfolio.CommentsActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapComment;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CommentAdapter extends BaseAdapter {
	private CommentsActivity	m_parent = null;
	private Object[]				m_comments = null;
	private Bravazo			m_picasa = null;
	private DateFormat			m_formatter = null;
	private SimpleDateFormat	m_dateParser = null;
	/**
	 * Soft references mean a task may already be gone when looked up, so every lookup checks get()
	 * for null before cancelling.
	 */
	private HashMap<Integer,SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer,SoftReference<ICancelTask>>();

	// Constructor
	public CommentAdapter(CommentsActivity parent, Bravazo picasa, Object[] comments) {
		m_parent = parent;
		m_comments = comments;
		m_picasa = picasa;
		// Incoming comment dates must match this pattern. A date that doesn't parse is logged and
		// the date field is left empty.
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		m_formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
	}

 	public int getCount() {
        return m_comments.length;
    }

	public Object getItem(int position) {
        return m_comments[position];
    }

    @Override
    public long getItemId(int position) {
    	// The id comes from the item's hashCode, not its position.
    	return m_comments[position].hashCode();
    }

	public View getView(int position, View convertView, ViewGroup parent) 
    {
    	SnapComment comment = (SnapComment)m_comments[position];
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.comment, null);
		}
		else {
	    	// A recycled row may still have a load running for another comment; it is cancelled
	    	// and unregistered before the row is rebound.
	    	SoftReference<ICancelTask> oldRef = m_viewTaskMap.remove(convertView.hashCode());
	    	if (oldRef != null) {
	    		ICancelTask oldTask = oldRef.get();
	    		if (oldTask != null)
	    			oldTask.cancel(false);
	    	}
		}
		// The view id is set to the row's position on every bind, so it always matches the comment
		// currently shown.
		convertView.setId(position);
		TextView tmpTV = (TextView)convertView.findViewById(R.id.user);
		tmpTV.setTextColor(Color.WHITE);
		TextView dateTV = (TextView)convertView.findViewById(R.id.date);
		dateTV.setTextColor(Color.WHITE);
		TextView commentTV = (TextView)convertView.findViewById(R.id.comment);
		
		tmpTV.setText(comment.m_user);
		if (comment.m_date != null) {		// IMPORTANT: if we dont set the date field, it will retain the old date because we dont empty the view textfields if they aren't selected, we reuse them.
			try {
				// The stored pattern is parsed first, then printed in the device's short date
				// style.
				Date date = m_dateParser.parse(comment.m_date);
				String dateStr = m_formatter.format(date);
				dateTV.setText(dateStr);
			}
			catch (Throwable e) {
				e.printStackTrace();
				dateTV.setText("");
			}
			dateTV.setVisibility(View.VISIBLE);
		}
		else
			dateTV.setVisibility(View.GONE);
		String s = comment.m_text;
		if (s != null) {
			// Html.fromHtml treats raw newlines as whitespace, so each one becomes <br/> to keep
			// the comment's line breaks.
			String fixed = s.replaceAll("\n", "<br/>");
			// Every img tag gets a zero-size drawable, so embedded images take no space and
			// nothing is fetched for them.
			commentTV.setText(Html.fromHtml(fixed, new ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					Drawable ret = new ColorDrawable(android.R.color.black);
					ret.setBounds(0, 0, 0, 0);
					return ret;
				}}, null), BufferType.SPANNABLE);
			// Links are made tappable only when Constants.AMAZON_TV is false.
			if (!Constants.AMAZON_TV)
				commentTV.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
			commentTV.setText("");
		ImageView imgV = (ImageView)convertView.findViewById(R.id.image);
		// The bitmap is cleared before the visibility decision so a reused row never shows the
		// previous comment's picture.
		imgV.setImageBitmap(null);
		if (comment.m_thumbnail == null)
			imgV.setVisibility(View.GONE);
		else {
			imgV.setVisibility(View.VISIBLE);
			ICancelTask task = new GetBuddyIconAsyncTask(m_parent, m_picasa, imgV, comment.m_thumbnail, false);
	    	// put returns any task still registered for this view; cancelling it leaves only the
	    	// newest load tied to the row.
	    	SoftReference<ICancelTask> oldRef = m_viewTaskMap.put(convertView.hashCode(), new SoftReference<ICancelTask>(task));
	    	if (oldRef != null) {
	    		ICancelTask oldTask = oldRef.get();
	    		if (oldTask != null)
	    			oldTask.cancel(false);
	    	}
	    	task.execute();
		}
		return convertView;
	}
}
