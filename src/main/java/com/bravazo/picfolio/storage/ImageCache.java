/*
 * Caches decoded bitmaps in memory by string key, bounded by total bitmap bytes and evicting the
 * least recently used first. clear rebuilds the cache with a size worked out from the heap limit,
 * which drops every entry. decodeFile reads an image from disk through the cache, keyed by its
 * path plus "false".
 */
package com.bravazo.picfolio.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.bravazo.picfolio.Application;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.operations.Bravazo;

public class ImageCache
{
	private LruCache<String, Bitmap> mMemoryCache;

	public static final int MEMORY_CACHE_MAX_SIZE = 48 * 1024 * 1024;
	public static final int TV_MEMORY_CACHE_MAX_SIZE = 32 * 1024 * 1024;

	public ImageCache()
	{
		clear();
	}

	public void zero()
	{
		clear(true);
	}

	public void clear()
	{
		clear(false);
	}

	/**
	 * Size is the heap limit minus 128 MiB, or an eighth of the heap if that is not positive,
	 * capped at 48 MiB, and at 32 MiB on TV. Example: a 256 MiB heap gives 128 MiB, which is
	 * capped to 48 MiB; a 96 MiB heap gives a negative value, so 12 MiB.
	 */
	public void clear(boolean zero)
	{
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory - (128 * 1024 * 1024);
		if (cacheSize <= 0)
			cacheSize = maxMemory / 8;
		cacheSize = Math.min(MEMORY_CACHE_MAX_SIZE, cacheSize);

		if (Application.sInstance != null && Application.sInstance.getApplicationContext() != null && SDKHelper.isTV(Application.sInstance.getApplicationContext()))
			cacheSize = Math.min(TV_MEMORY_CACHE_MAX_SIZE, cacheSize);

		// Zero mode allows only 1024 bytes, so nearly every bitmap put is evicted straight away.
		if (zero)
			cacheSize = 1024;

		Bravazo.log("Creating cache: " + cacheSize + " maxMemory: " + maxMemory);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Weighs each entry by the bitmap's allocated bytes, matching the byte-based
				// maximum size.
				return (bitmap.getAllocationByteCount());
			}
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
			{

			}
		};
	}

	public void put(String key, Bitmap bitmap)
	{
		// A null bitmap removes the key; bitmaps 600 pixels wide or more are not cached, and any
		// older entry under that key stays.
		if (bitmap == null)
			mMemoryCache.remove(key);
		else if (bitmap.getWidth() < 600)
			mMemoryCache.put(key, bitmap);
	}
	public Bitmap get(String key)
	{
		Bitmap rv = mMemoryCache.get(key);
		return rv;
	}

	public void remove(String key)
	{
		mMemoryCache.remove(key);
	}

	public boolean hasRoomForPrefetch()
	{
		// True until this cache instance first evicts; clear resets it by building a new cache.
		return (mMemoryCache.evictionCount() == 0);
	}

	public int getCacheId()
	{
		// Comes from the current cache object, which each clear replaces.
		return mMemoryCache.hashCode();
	}

	public Bitmap decodeFile(String file)
	{
		return decodeFile(file, null);
	}
	public Bitmap decodeFile(String file, BitmapFactory.Options options)
	{
		Bitmap rv = get(file + "false");
		if (rv == null)
		{
			BitmapFactory.Options lBitmapOptions = options;
			if (lBitmapOptions == null)
				lBitmapOptions = new BitmapFactory.Options();
			// The first pass reads only the image size into outWidth and outHeight, and
			// inSampleSize is raised to at least 1; a caller's options object is changed in place.
			lBitmapOptions.inJustDecodeBounds = true;
			if (lBitmapOptions.inSampleSize < 1)
				lBitmapOptions.inSampleSize = 1;
			BitmapFactory.decodeFile(file, lBitmapOptions);
			lBitmapOptions.inJustDecodeBounds = false;

			// The second pass decodes the pixels as a mutable bitmap; the result, or null if
			// decoding fails, then goes through put.
			addInBitmapOptions(lBitmapOptions);
			rv = BitmapFactory.decodeFile(file, lBitmapOptions);
			put(file + "false", rv);
		}
		return rv;
	}

	private void addInBitmapOptions(BitmapFactory.Options options)
	{
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;
		// Try and find a bitmap to use for inBitmap
		Bitmap inBitmap = getBitmapFromReusableSet(options);
		if (inBitmap != null)
		{
			options.inBitmap = inBitmap;
		}
	}

	// No reusable bitmaps are kept, so there is never one to hand out.
	private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
		Bitmap bitmap = null;

		return bitmap;
	}

	private static boolean canUseForInBitmap(
		Bitmap candidate, BitmapFactory.Options targetOptions) {

		// The candidate can be reused if the byte size of the new bitmap is
		// no larger than the candidate's allocation byte count.
		int width = targetOptions.outWidth / targetOptions.inSampleSize;
		int height = targetOptions.outHeight / targetOptions.inSampleSize;
		int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
		return byteCount <= candidate.getAllocationByteCount();
	}

	/**
	* A helper function to return the byte usage per pixel of a bitmap based on its configuration.
	*/
	private static int getBytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ARGB_8888) {
			return 4;
		} else if (config == Bitmap.Config.RGB_565) {
			return 2;
		} else if (config == Bitmap.Config.ARGB_4444) {
			return 2;
		} else if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		// Configs not listed above count as one byte per pixel.
		return 1;
	}
}
