package com.bravazo.photos2.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.bravazo.photos2.operations.SmugMug;

/**
 * An in-memory LRU cache of bitmaps, with its limit measured in bytes.
 */
public class ImageCache {
	public static final int MEMORY_CACHE_MAX_SIZE = 64 * 1024 * 1024;

	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache() {
		clear();
	}

	/**
	 * Builds a new, empty cache. The size is heap minus 64 MiB, or heap/8 when the heap is 64 MiB
	 * or less, and never more than 64 MiB. A 256 MiB heap gives 64 MiB; a 48 MiB heap gives 6 MiB.
	 */
	public void clear() {
		int memClass = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = memClass - MEMORY_CACHE_MAX_SIZE;
		if (cacheSize <= 0) {
			cacheSize = memClass / 8;
		}
		cacheSize = Math.min(MEMORY_CACHE_MAX_SIZE, cacheSize);

		SmugMug.log("Alex - Creating cache: " + cacheSize);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override 
        	protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
			    int size = 0;
				// getByteCount only exists from API 12. Older versions compute row bytes times
				// height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					size = bitmap.getByteCount();
				}
				else {
					size = bitmap.getRowBytes() * bitmap.getHeight();
				}
				return size;
			}
			
	        @Override
	        protected void entryRemoved(boolean evicted, String key,
	        		Bitmap oldValue, Bitmap newValue) {
	        }
		};
	}

	public void put(String id, Bitmap bm) {
		mMemoryCache.put(id, bm);
	}

	public Bitmap get(String id) {
		return mMemoryCache.get(id);
	}

	public void remove(String id) {
		mMemoryCache.remove(id);
	}

	/**
	 * Returns true only until the first eviction since this cache was built. clear() resets the
	 * count.
	 */
	public boolean hasRoomForPrefetch() {
		return mMemoryCache.evictionCount() == 0;
	}

	/**
	 * The id comes from the current cache instance, which each clear() replaces.
	 */
	public int getCacheId() {
		return mMemoryCache.hashCode();
	}

	public Bitmap decodeFile(String pathName) {
		return decodeFile(pathName, null);
	}

	/**
	 * Caller-supplied opts are modified in place: inSampleSize is raised to at least 1, and
	 * inMutable and the out* fields are set.
	 */
	public Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
		Bitmap r = get(pathName + "false");
		if (r == null) {
			if (opts == null) {
				opts = new BitmapFactory.Options();
			}
			// The bounds-only pass fills outWidth and outHeight without allocating pixels. The
			// reuse check needs these values before the real decode.
			opts.inJustDecodeBounds = true;
			if (opts.inSampleSize < 1) {
				opts.inSampleSize = 1;
			}
			BitmapFactory.decodeFile(pathName, opts);
			// This must be reset before the second decode, or no pixels are returned.
			opts.inJustDecodeBounds = false;
			addInBitmapOptions(opts);
			r = BitmapFactory.decodeFile(pathName, opts);			
			if (r != null) {
				put(pathName + "false", r);
			}
		}
		return r;
	}
	
    /**
     * inBitmap is applied only on API 11 and above, and only when a candidate is found.
     */
    private void addInBitmapOptions(BitmapFactory.Options options) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;
        
        // Try and find a bitmap to use for inBitmap
        Bitmap inBitmap = getBitmapFromReusableSet(options);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        if (inBitmap != null) {
	            options.inBitmap = inBitmap;
	        }
        }
    }
    
    /**
     * @param options BitmapFactory.Options with out* options populated
     * @return always null, no reusable bitmaps are kept
     */
    private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        return null;
    }
    
    /**
     * From API 19 a candidate fits if it has enough allocated bytes. For example, 4000x3000 at
     * inSampleSize 4 decodes to 1000x750, and ARGB_8888 at 4 bytes per pixel needs 3,000,000
     * bytes.
     */
    private static boolean canUseForInBitmap(
            Bitmap candidate, BitmapFactory.Options targetOptions) {
    	boolean r = true;
        if (Build.VERSION.SDK_INT >= 19) {
            // From Android 4.4 (KitKat) onward we can re-use if the byte size of
            // the new bitmap is smaller than the reusable bitmap candidate
            // allocation byte count.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            r = byteCount <= candidate.getAllocationByteCount();
        } else {
            // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
            r = candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
        }
        return r;
    }

    /**
     * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
    	int r = 2;
        if (config == Bitmap.Config.ARGB_8888) {
        	r = 4;
        } else if (config == Bitmap.Config.RGB_565) {
        	r = 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
        	r = 2;
        } else {
        	// ALPHA_8 and any other config
        	r = 1;
        }
        return r;
    }

}
