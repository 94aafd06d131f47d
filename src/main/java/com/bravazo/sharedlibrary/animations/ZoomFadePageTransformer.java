package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The leaving page shrinks and fades out while the next grows in.
 */
public class ZoomFadePageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight() * 0.5f);
		float scale = 1f - Math.abs(position);
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(scale);
	}
}
