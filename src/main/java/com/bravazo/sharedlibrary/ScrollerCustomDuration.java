/*
 * A Scroller whose startScroll replaces the caller's duration once a scroll factor of 1.1 or more
 * has been set through setScrollDurationFactor. It then uses a fixed 1800 ms when
 * SharedConstants.isTV reports a TV and 1200 ms otherwise; below 1.1 the requested duration is
 * kept.
 */
package com.bravazo.sharedlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {
	private Context mContext;
	private double mScrollFactor = 1;

	private int mDPI = 1;
	
	public ScrollerCustomDuration(Context context) {
		super(context);
		mContext = context;
	}

	public ScrollerCustomDuration(Context context, Interpolator interpolator) {
		super(context, interpolator);
		mContext = context;
	}
	
	@SuppressLint("NewApi")
	public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
		mContext = context;
	}

	/**
	 * Set the factor by which the duration will change
	 */
	public void setScrollDurationFactor(int dpi, double scrollFactor) {
		mScrollFactor = scrollFactor;
		mDPI = dpi;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The factor only picks between the caller's duration and the fixed ones; it never scales
		// a duration.
		if (mScrollFactor < 1.1)
			super.startScroll(startX, startY, dx, dy, duration);
		else {
			if (SharedConstants.isTV(mContext))
				super.startScroll(startX, startY, dx, dy, 1800);
			else
				super.startScroll(startX, startY, dx, dy, 1200);
		}
	}

}
