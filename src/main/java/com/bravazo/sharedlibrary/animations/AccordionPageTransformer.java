package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Squeezes each page toward its outer edge, like an accordion fold.
 */
public class AccordionPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setPivotX(position < 0 ? 0 : page.getWidth());
		page.setScaleX(position < 0 ? 1f + position : 1f - position);
	}
}
