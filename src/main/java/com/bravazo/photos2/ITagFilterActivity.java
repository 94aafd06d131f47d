/*
 * Gets and sets a tag filter string kept by an activity.
 */
package com.bravazo.photos2;

public interface ITagFilterActivity
	{
	String getTagFilter();
	void setTagFilter(String tagFilter);
	}
