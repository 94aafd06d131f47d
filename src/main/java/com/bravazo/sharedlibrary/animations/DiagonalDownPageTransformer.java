package com.bravazo.sharedlibrary.animations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves the pages diagonally, the next page coming in from the top right.
 */
public class DiagonalDownPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationY(-position * page.getHeight());
	}
}
