/*
 * Keeps pages in place and turns each 180 degrees about its vertical axis per step. A page shows
 * only within half a step, until it turns edge-on at 90 degrees.
 */
package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Flips the page over about its vertical axis.
 */
public class FlipHorizontalTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(-position * page.getWidth());
		page.setCameraDistance(page.getWidth() * 20f);
		page.setRotationY(180f * position);
		page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
	}
}
