package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The leaving page slides away while the next rises from below, growing and fading in.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		if (position <= 0) {
			page.setAlpha(1f);
			page.setTranslationX(0);
			page.setScaleX(1f);
			page.setScaleY(1f);
		} else {
			float scale = 0.75f + 0.25f * (1f - position);
			page.setAlpha(1f - position);
			page.setTranslationX(-position * page.getWidth());
			page.setPivotX(page.getWidth() * 0.5f);
			page.setPivotY(page.getHeight() * 0.5f);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
