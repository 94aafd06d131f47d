/*
 * Single no-argument callback asking the implementer to refresh.
 */
package com.bravazo.photos2;

public interface IRefresh
	{
	public void refresh();
	}
