package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The leaving page swings down from its top left corner like a door off its hinge.
 */
public class HingePageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setPivotX(0);
		page.setPivotY(0);
		if (position < 0) {
			page.setRotation(90f * -position);
			page.setAlpha(1f + position);
		} else {
			page.setRotation(0);
			page.setAlpha(1f - position);
		}
	}
}
