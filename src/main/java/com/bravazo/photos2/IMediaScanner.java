/*
 * Callback taking a file name for an implementer to scan.
 */
package com.bravazo.photos2;

public interface IMediaScanner
	{
	void scan(String fileName);
	}
