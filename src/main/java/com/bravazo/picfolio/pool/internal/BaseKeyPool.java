/*
 * Keeps up to 20 spare pooled objects in a queue, handing one back from get or building a new one
 * with the subclass's create when the queue is empty; keys offered past 20 are dropped.
 */
package com.bravazo.picfolio.pool.internal;

import java.util.Queue;

@SuppressWarnings("PMD.UseStringBufferForStringAppends")
abstract class BaseKeyPool<T extends Poolable>
{
	private static final int MAX_SIZE = 20;
	private final Queue<T> keyPool = Util.createQueue(MAX_SIZE);
	
	@SuppressWarnings({"unchecked", "PMD.UseVarargs"})
	protected T get()
	{
		T result = keyPool.poll();
		if (result == null)
			result = create();

		return result;
	}
	
	protected abstract T create();

	@SuppressWarnings("unchecked")
	public void offer(T key)
	{
		if (keyPool.size() < MAX_SIZE)
			keyPool.offer(key);
	}
}
