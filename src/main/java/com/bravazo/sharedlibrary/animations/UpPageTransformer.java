/*
 * Cancels the sideways scroll and moves each page one height down per position step, so the next
 * page rises from below.
 */
package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slides the pages upward instead of sideways.
 */
public class UpPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setTranslationY(position * page.getHeight());
	}
}
