package com.bravazo.picfolio;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * The views of one grid or gallery cell, kept as the tag of its image view.
 */
public class ViewHolder {
	public TextView		m_textView;
	public TextView		m_folderView;
	public RatingBar	m_ratingBar;
	public ImageView	m_checkBox;
	public View			m_video;
	public WebView		m_webView;
	public ImageView	mImageBackground;
	public View			mProgress;
	public View			mScrim;
}
