/*
 * Single-method contract for anything that can be told to refresh.
 */
package com.bravazo.picfolio;

public interface IRefresh {
	public void refresh();
}
