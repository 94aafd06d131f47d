package com.bravazo.picfolio.pool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes into a bitmap taken from GlideBitmapPool, so pages of the gallery reuse each other's
 * memory.
 */
public class GlideBitmapFactory
{
	public static Bitmap decodeFile(String pathName)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inJustDecodeBounds = false;
		options.inMutable = true;
		options.inSampleSize = 1;
		options.inBitmap = GlideBitmapPool.getBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
		try
		{
			return BitmapFactory.decodeFile(pathName, options);
		}
		catch (IllegalArgumentException e)
		{
			// The pooled bitmap did not fit this image: give it back and decode without it.
			GlideBitmapPool.putBitmap(options.inBitmap);
			options.inBitmap = null;
			return BitmapFactory.decodeFile(pathName, options);
		}
	}
}
