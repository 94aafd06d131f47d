/*
 * Contract for work that reports and clears a cancelled flag.
 */
package com.bravazo.picfolio;

public interface ICancellable {
	public boolean isCancelled();
	public void resetCancel();
	
}
