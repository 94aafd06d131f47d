package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns the pages as the inner faces of a cube, shrinking them at the fold.
 */
public class CubeZoomPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setCameraDistance(page.getWidth() * 20f);
		float scale = 1f - Math.abs(position) * 0.3f;
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setPivotX(position < 0 ? page.getWidth() : 0);
		page.setPivotY(page.getHeight() * 0.5f);
		page.setRotationY(-90f * position);
	}
}
