/*
 * Keeps pooled bitmaps in one stack per exact width, height and config. It hands out the newest
 * bitmap of a size and evicts the oldest bitmap of the least recently used size. Lookup keys come
 * from a KeyPool and go back to it through offer(): a key used only for lookup returns at once,
 * and a key stored in the map returns when its group is removed.
 */
package com.bravazo.picfolio.pool.internal;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reuses bitmaps of exactly the same width, height and config. Groups are kept in access order,
 * so removeLast takes from the least recently used size.
 */
class AttributeStrategy implements LruPoolStrategy
{
	private final KeyPool keyPool = new KeyPool();
	/**
	 * Access order is set: every put or get lookup moves that size to the end, so iteration starts
	 * at the least recently used size.
	 */
	private final LinkedHashMap<Key, ArrayDeque<Bitmap>> groups = new LinkedHashMap<Key, ArrayDeque<Bitmap>>(16, 0.75f, true);

	@Override
	public void put(Bitmap bitmap)
	{
		Key key = keyPool.get(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		ArrayDeque<Bitmap> group = groups.get(key);
		if (group == null)
		{
			group = new ArrayDeque<Bitmap>();
			groups.put(key, group);
		}
		else
			key.offer();
		// push adds at the head, so get hands out the newest bitmap and removeLast takes the
		// oldest one in a group.
		group.push(bitmap);
	}

	@Override
	public Bitmap get(int width, int height, Bitmap.Config config)
	{
		Key key = keyPool.get(width, height, config);
		ArrayDeque<Bitmap> group = groups.get(key);
		// The key is never stored here; an emptied group stays in the map until removeLast passes
		// over it.
		key.offer();
		return group == null ? null : group.poll();
	}

	@Override
	public Bitmap removeLast()
	{
		Iterator<Map.Entry<Key, ArrayDeque<Bitmap>>> it = groups.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Key, ArrayDeque<Bitmap>> entry = it.next();
			Bitmap bitmap = entry.getValue().pollLast();
			if (entry.getValue().isEmpty())
			{
				// Empty groups, including ones drained by get, are dropped here and their stored
				// key is returned to the pool.
				it.remove();
				entry.getKey().offer();
			}
			if (bitmap != null)
				return bitmap;
		}
		return null;
	}

	@Override
	public String logBitmap(int width, int height, Bitmap.Config config)
	{
		return "[" + width + "x" + height + "], " + config;
	}

	@Override
	public String logBitmap(Bitmap bitmap)
	{
		return logBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	}

	@Override
	public int getSize(Bitmap bitmap)
	{
		return bitmap.getAllocationByteCount();
	}

	class KeyPool extends BaseKeyPool<Key>
	{
		Key get(int width, int height, Bitmap.Config config)
		{
			Key key = get();
			key.width = width;
			key.height = height;
			key.config = config;
			return key;
		}

		@Override
		protected Key create()
		{
			return new Key(this);
		}
	}

	static class Key implements Poolable
	{
		private final KeyPool pool;
		int width;
		int height;
		Bitmap.Config config;

		Key(KeyPool pool)
		{
			this.pool = pool;
		}

		@Override
		public void offer()
		{
			pool.offer(this);
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Key))
				return false;
			Key other = (Key) o;
			// Configs are enum values, so comparing references is enough.
			return width == other.width && height == other.height && config == other.config;
		}

		@Override
		public int hashCode()
		{
			int result = width;
			result = 31 * result + height;
			return 31 * result + (config != null ? config.hashCode() : 0);
		}
	}
}
