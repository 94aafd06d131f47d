/*
 * Creates an ArrayDeque queue with the given initial capacity.
 */
package com.bravazo.picfolio.pool.internal;

import java.util.ArrayDeque;
import java.util.Queue;

final class Util
{
	private Util()
	{
	}

	static <T> Queue<T> createQueue(int size)
	{
		return new ArrayDeque<T>(size);
	}
}
