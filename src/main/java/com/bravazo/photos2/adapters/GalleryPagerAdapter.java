/*
 * Feeds the activity's ViewPager with pages built by an inner GalleryListAdapter. Each page is
 * created by that adapter's getView without a view to reuse, added to the container, and
 * registered with the activity's gallery under its position. Destroying a page unregisters it
 * there before it is removed. setPrimaryItem keeps track of the page currently shown.
 */
package com.bravazo.photos2.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.data.SmugImage;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter
{
	GalleryActivity		mParent = null;
	GalleryListAdapter 	mListAdapter = null;
	View				mCurrentView = null;

	public GalleryPagerAdapter(GalleryActivity parent, List<SmugImage> images)
    {
		mParent = parent;
		mListAdapter = new GalleryListAdapter(parent, images);
	}

    public void setParent(GalleryActivity parent)
    {
    	mParent = parent;
    	mListAdapter.setParent(parent);
    }

	@Override
	public int getCount()
	{
		return mListAdapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// A null convertView makes getView build a new FrameLayout page each time.
		View view = mListAdapter.getView(position, null, container);
		container.addView(view);
		
		mParent.getGallery().setViewForPosition(view, position);
		
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		mParent.getGallery().setViewForPosition(null, position);

		((View)object).setTag(Integer.valueOf(-1));
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object o)
	{
		// Pages are the very objects returned by instantiateItem, so an identity check is enough.
		return view == o;
	}

	public GalleryListAdapter getListAdapter()
	{
		return mListAdapter;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		mCurrentView = (View)object;
	}

	public View getCurrentView()
	{
		return mCurrentView;
	}
}
