package com.bravazo.picfolio.pool;

import android.graphics.Bitmap;

import com.bravazo.picfolio.pool.internal.BitmapPool;
import com.bravazo.picfolio.pool.internal.LruBitmapPool;

/**
 * Static front over one LruBitmapPool. Until initialize is called (and after shutDown) puts
 * recycle the bitmap and gets allocate a new one.
 */
public class GlideBitmapPool
{
	private static BitmapPool sPool = null;

	public static synchronized void initialize(int maxSize)
	{
		if (sPool != null)
			sPool.clearMemory();
		sPool = new LruBitmapPool(maxSize);
	}

	public static synchronized void putBitmap(Bitmap bitmap)
	{
		if (sPool != null)
			sPool.put(bitmap);
		else if (bitmap != null)
			bitmap.recycle();
	}

	/**
	 * A bitmap of exactly this size and config whose pixels are undefined.
	 */
	public static synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config)
	{
		if (sPool != null)
			return sPool.getDirty(width, height, config);
		return Bitmap.createBitmap(width, height, config);
	}

	public static synchronized void shutDown()
	{
		if (sPool != null)
		{
			sPool.clearMemory();
			sPool = null;
		}
	}
}
