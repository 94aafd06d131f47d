/*
 * Contract for an activity that stores and returns a tag filter string.
 */
package com.bravazo.picfolio;

public interface ITagFilterActivity {
	public void setTagFilter(String tag);
	public String getTagFilter();
}
