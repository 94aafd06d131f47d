package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fans the pages out about their bottom corner, like turning cards.
 */
public class FanTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setPivotX(position < 0 ? 0 : page.getWidth());
		page.setPivotY(page.getHeight());
		page.setTranslationX(-position * page.getWidth());
		page.setRotation(90f * position);
	}
}
