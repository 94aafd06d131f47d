package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The next page slides in over the current one, which stays in place and dims.
 */
public class SlideTrayTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		if (position < 0) {
			page.setTranslationX(-position * page.getWidth());
			page.setAlpha(1f + position * 0.5f);
			page.setTranslationZ(0);
		} else {
			page.setTranslationX(0);
			page.setAlpha(1f);
			page.setTranslationZ(1f);
		}
	}
}
