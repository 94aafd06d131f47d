package com.bravazo.picfolio.pool.internal;

import android.graphics.Bitmap;

/**
 * An interface for a pool that allows users to reuse {@link Bitmap} objects.
 */
public interface BitmapPool
{
  /**
   * Returns the maximum size of the pool in bytes.
   */
  int getMaxSize();

  /**
   * Sets the percentage to multiply the {@link BitmapPool} size by. Useful to limit memory on
   * lower memory devices.
   *
   * @param sizeMultiplier The percentage of the pool size (must be between 0 and 1).
   */
  void setSizeMultiplier(float sizeMultiplier);

  /**
   * Adds the given Bitmap to the pool and potentially evicts old Bitmaps if the maximum pool size
   * is reached.
   *
   * @param bitmap The Bitmap to add to the pool.
   */
  void put(Bitmap bitmap);

  /**
   * Equivalent to {@link #getDirty(int, int, Bitmap.Config)} but guarantees that the bitmap will
   * be completely cleared before it is returned.
   *
   * @param width  The desired width of the Bitmap.
   * @param height The desired height of the Bitmap.
   * @param config The desired {@link android.graphics.Bitmap.Config} for the returned Bitmap.
   *
   * @return The reusable or newly allocated Bitmap.
   *
   * @see #getDirty(int, int, Bitmap.Config)
   */
  Bitmap get(int width, int height, Bitmap.Config config);

  /**
   * Returns an existing mutable {@link Bitmap} of the requested or greater dimensions from the pool
   * if one is available, or a new {@link Bitmap} that must be cleared prior to use with
   * {@link Bitmap#eraseColor(int)} or some Canvas drawing function.
   *
   * @param width  The desired width of the Bitmap.
   * @param height The desired height of the Bitmap.
   * @param config The desired {@link android.graphics.Bitmap.Config} for the returned Bitmap.
   *
   * @return The reusable or newly allocated Bitmap.
   *
   * @see #get(int, int, Bitmap.Config)
   */
  Bitmap getDirty(int width, int height, Bitmap.Config config);

  /**
   * Clears the pool of any current Bitmaps.
   */
  void clearMemory();

  /**
   * Intelligently reduces the amount of memory in the pool.
   *
   * @param level trim level
   */
  void trimMemory(int level);
}
