package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Spins each page about its centre like a clock hand while it crossfades in place.
 */
public class ClockSpinPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight() * 0.5f);
		page.setRotation(360f * position);
		page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
	}
}
