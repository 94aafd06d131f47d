/*
 * Cancels the sideways scroll so pages stay in place, and fades each with distance: alpha 0.5 at
 * ±0.5 and 0 from ±1.
 */
package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Crossfades the pages in place.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
	}
}
