/*
 * Callback that is given one file name to scan.
 */
package com.bravazo.picfolio;

public interface IMediaScanner {
	void scan(String filename);
}
