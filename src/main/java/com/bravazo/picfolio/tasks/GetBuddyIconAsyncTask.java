/*
 * Sets a rounded-corner copy of a bitmap into an ImageView once the task finishes. doInBackground
 * returns null, and m_exception is never assigned in this class, so onPostExecute takes its else
 * branch and logs a null or recycled bitmap. The rounding path runs only for a non-null bitmap
 * that is not recycled.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {

    private Activity            m_activity;
    private String              m_thumbnail;
    private Bravazo            m_bravazo;
	private UserException		m_exception = null;
	private ImageView			m_view;
	private boolean				m_contact;

	public GetBuddyIconAsyncTask(Activity act, Bravazo sw, ImageView view, String thumbnail, boolean contact) {
		m_activity = act;
		m_bravazo = sw;
		m_view = view;
		m_thumbnail = thumbnail;
		m_contact = contact;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
	    return null;
	}
	
    @Override
	protected void onPostExecute(final Bitmap bitmap) {
        if (isCancelled()) {
            return;
        }
		if (bitmap == null && m_exception != null) {
            Bravazo.log("doPostExecute", m_exception);
			return;
		}
        if (!isCancelled()) {
            if (bitmap != null && !bitmap.isRecycled()) {
            	// This branch needs a non-null m_view, since it is used without a check.
            	Bitmap b = Bravazo.getRoundedCornerBitmap(m_activity, bitmap);
            	m_view.setImageBitmap(b);
            } else {
                Bravazo.log("doPostExecute is setting a null or recycled bitmap!!!");
            }
        }
	}
}
