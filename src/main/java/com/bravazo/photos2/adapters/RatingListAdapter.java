/*
 * Provides the five rows of a rating filter list. Row 0 shows the clear-filter text and hides the
 * stars. Rows 1 to 4 show read-only four-star bars rated 5 − position, which gives 4, 3, 2 and 1
 * stars. Each call inflates a new row, and the item and id of a row are both its position.
 */
package com.bravazo.photos2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.photos2.R;

public class RatingListAdapter extends BaseAdapter {
    private Context m_parent = null;
    
    public RatingListAdapter(Context parent)
    {
    	m_parent = parent;
	}

    public int getCount() {
        return 5;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
    	View view1 = null;
    	// For example, position 1 gives a rating of 4 and position 4 gives a rating of 1; the
    	// row's view id is set to its position.
    	if (position > 0)
    	{
    		LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		view1 = (View)vi.inflate(R.layout.ratingbar, null);
    		RatingBar rating = (RatingBar)view1.findViewById(R.id.ratingbar);
    		view1.findViewById(R.id.text).setVisibility(View.GONE);
    		rating.setNumStars(4);
		    rating.setIsIndicator(true);
    		rating.setRating(5-position);
    		view1.setId(position);
    	}
    	else
    	{
    		LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		view1 = vi.inflate(R.layout.ratingbar, null);
    		RatingBar rating = (RatingBar)view1.findViewById(R.id.ratingbar);
    		rating.setVisibility(View.GONE);
    		((TextView)view1.findViewById(R.id.text)).setText(R.string.menu_clearfilter);
    	}
    	return view1;
    }
}
