/*
 * Pools mutable bitmaps for reuse under a byte budget. put hands a bitmap to the strategy and adds
 * its size to currentSize, get and getDirty take a matching one out and subtract its size, and
 * trimToSize evicts through strategy.removeLast until currentSize fits. When nothing matches, get
 * and getDirty create a new bitmap. Pool state changes only inside synchronized methods.
 */
package com.bravazo.picfolio.pool.internal;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A BitmapPool that keeps bitmaps up to a byte limit and evicts the least recently used ones.
 */
public class LruBitmapPool implements BitmapPool
{
	private static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;

	/**
	 * currentSize is the sum of strategy.getSize over the bitmaps held here, so each put, take and
	 * eviction must adjust it by the same measure.
	 */
	private final LruPoolStrategy strategy = new AttributeStrategy();
	private final int initialMaxSize;
	private int maxSize;
	private int currentSize;

	public LruBitmapPool(int maxSize)
	{
		this.initialMaxSize = maxSize;
		this.maxSize = maxSize;
	}

	@Override
	public int getMaxSize()
	{
		return maxSize;
	}

	@Override
	public synchronized void setSizeMultiplier(float sizeMultiplier)
	{
		// Rescales from the constructor value, not the current one, so repeated calls do not
		// compound: 8,000,000 × 0.5 gives 4,000,000.
		maxSize = Math.round(initialMaxSize * sizeMultiplier);
		trimToSize(maxSize);
	}

	/**
	 * Bitmaps the pool cannot reuse (recycled, immutable or larger than the pool) are recycled.
	 */
	@Override
	public synchronized void put(Bitmap bitmap)
	{
		if (bitmap == null)
			return;
		if (bitmap.isRecycled() || !bitmap.isMutable() || strategy.getSize(bitmap) > maxSize)
		{
			bitmap.recycle();
			return;
		}
		strategy.put(bitmap);
		// Adding first and trimming after can evict older bitmaps to make room for this one.
		currentSize += strategy.getSize(bitmap);
		trimToSize(maxSize);
	}

	@Override
	public Bitmap get(int width, int height, Bitmap.Config config)
	{
		Bitmap result = getDirtyOrNull(width, height, config);
		if (result != null)
		{
			// A reused bitmap still holds its old pixels, so get clears them, while getDirty
			// leaves that to the caller.
			result.eraseColor(Color.TRANSPARENT);
			return result;
		}
		return Bitmap.createBitmap(width, height, config != null ? config : DEFAULT_CONFIG);
	}

	@Override
	public Bitmap getDirty(int width, int height, Bitmap.Config config)
	{
		Bitmap result = getDirtyOrNull(width, height, config);
		if (result != null)
			return result;
		return Bitmap.createBitmap(width, height, config != null ? config : DEFAULT_CONFIG);
	}

	private synchronized Bitmap getDirtyOrNull(int width, int height, Bitmap.Config config)
	{
		// A null config is matched and created as ARGB_8888 in every path.
		Bitmap result = strategy.get(width, height, config != null ? config : DEFAULT_CONFIG);
		if (result != null)
		{
			currentSize -= strategy.getSize(result);
			result.setHasAlpha(true);
		}
		return result;
	}

	@Override
	public void clearMemory()
	{
		trimToSize(0);
	}

	@Override
	public void trimMemory(int level)
	{
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
			clearMemory();
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
			trimToSize(maxSize / 2);
	}

	private synchronized void trimToSize(int size)
	{
		while (currentSize > size)
		{
			Bitmap removed = strategy.removeLast();
			if (removed == null)
			{
				// If the strategy is empty while the count is still above the target, the count is
				// reset to zero so the loop cannot spin.
				currentSize = 0;
				return;
			}
			currentSize -= strategy.getSize(removed);
			removed.recycle();
		}
	}
}
