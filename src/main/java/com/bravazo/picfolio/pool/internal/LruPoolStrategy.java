package com.bravazo.picfolio.pool.internal;

import android.graphics.Bitmap;

/**
 * A class that uses a strategy to try and choose a reasonable policy for maximizing the efficiency
 * of reusing {@link android.graphics.Bitmap}s (by reducing allocations) while also minimizing
 * memory usage.
 *
 */
interface LruPoolStrategy
{
	/**
	 * Adds the bitmap to the pool and releases one or more other bitmaps if the pool is full.
	 *
	 * @param bitmap The bitmap to add to the pool.
	 */
	void put(Bitmap bitmap);

	/**
	 * Removes and returns a bitmap from the pool that matches the given
	 * dimensions and config if one is available or null if one is not.
	 *
	 * <p> Bitmaps returned by this method are not guaranteed to be erased
	 * before being returned. </p>
	 *
	 * @param width  The width of the bitmap.
	 * @param height The height of the bitmap.
	 * @param config The config of the bitmap.
	 * @return A bitmap matching the given dimensions and config or null.
	 */
	Bitmap get(int width, int height, Bitmap.Config config);

	/**
	 * Removes and returns the last bitmap in the pool, or {@code null} if the pool is empty.
	 */
	Bitmap removeLast();

	/**
	 * Returns a loggable String representation for the bitmap.
	 *
	 * @param width  The width of the bitmap.
	 * @param height The height of the bitmap.
	 * @param config The config of the bitmap.
	 */
	String logBitmap(int width, int height, Bitmap.Config config);

	/**
	 * Returns a loggable String representation of the bitmap.
	 *
	 * @param bitmap The bitmap.
	 */
	String logBitmap(Bitmap bitmap);

	/**
	 * Returns the size the strategy attributes to the given bitmap; implementations decide how it
	 * is measured.
	 */
	int getSize(Bitmap bitmap);
}
