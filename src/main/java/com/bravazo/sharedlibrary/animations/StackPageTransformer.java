package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The next page slides in on top of the current one, which stays put beneath it.
 */
public class StackPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(position < 0 ? -position * page.getWidth() : 0);
		page.setTranslationZ(position < 0 ? 0 : 1f);
	}
}
