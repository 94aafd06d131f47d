/*
 * Supplies a fixed five-row rating list. Row 0 is a text entry using the clear-filter string with
 * its rating bar hidden. Rows 1 to 4 show read-only four-star bars counting down from four stars
 * to one.
 */
package com.bravazo.picfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.picfolio.R;

public class RatingListAdapter extends BaseAdapter {
    private Context m_parent   = null;

	public RatingListAdapter(Context parent) {
		m_parent = parent;
	}
	
	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new view is inflated on every call, and convertView is ignored. The rating is 5 -
	 * position, so row 1 shows 4 of 4 stars and row 4 shows 1. Each item and id is the position
	 * itself.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		if (position > 0) {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.ratingbar, null);
			
			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
			
			TextView tv = (TextView)view.findViewById(R.id.text);
			tv.setVisibility(View.GONE);
			
			ratingBar.setNumStars(4);
			ratingBar.setIsIndicator(true);
			ratingBar.setRating(5 - position);
			
			view.setId(position);
		} else {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.ratingbar, null);

			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
			ratingBar.setVisibility(View.GONE);
			
			TextView tv = (TextView)view.findViewById(R.id.text);
			tv.setText(R.string.menu_clearfilter);
		}
		
		return view;
	}
}
