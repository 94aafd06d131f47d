/*
 * Marks an object that can hand itself back to its pool through offer.
 */
package com.bravazo.picfolio.pool.internal;

interface Poolable
{
	void offer();
}
