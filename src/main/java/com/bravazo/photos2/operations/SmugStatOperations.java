/*
 * Maps a statistics JSON object onto a SmugStatistics instance field by field.
 */
package com.bravazo.photos2.operations;

import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugStatistics;
import com.bravazo.photos2.exceptions.UserException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugStatOperations extends SmugBasicOperations
{

	public static JSONObject getStats(String apiKey, boolean album, String account, int month, int year) throws UserException
	{
		JSONObject stats = new JSONObject();
		return stats;
	}

	/**
	 * Copies the byte, hit and per-size counts that are present; absent keys leave the matching
	 * field as constructed. A value that cannot be read as an int raises a JSONException, which is
	 * logged and rethrown as a UserException carrying the JSON error text.
	 */
	public static SmugStatistics fromJSON(JSONObject o) throws UserException
	{
		try
		{
			SmugStatistics stats = new SmugStatistics();
			if (o.has("Bytes"))
				stats.m_bytes = o.getInt("Bytes");
			if (o.has("Hits"))
				stats.m_hits = o.getInt("Hits");
			if (o.has("Large"))
				stats.m_large = o.getInt("Large");
			if (o.has("Medium"))
				stats.m_medium = o.getInt("Medium");
			if (o.has("Original"))
				stats.m_original = o.getInt("Original");
			if (o.has("Small"))
				stats.m_small = o.getInt("Small");
			if (o.has("Video1280"))
				stats.m_video1280 = o.getInt("Video1280");
			if (o.has("Video1920"))
				stats.m_video1920 = o.getInt("Video1920");
			if (o.has("Video320"))
				stats.m_video320 = o.getInt("Video320");
			if (o.has("Video640"))
				stats.m_video640 = o.getInt("Video640");
			if (o.has("Video960"))
				stats.m_video960 = o.getInt("Video960");
			if (o.has("X2Large"))
				stats.m_X2Large = o.getInt("X2Large");
			if (o.has("X3Large"))
				stats.m_X3Large = o.getInt("X3Large");
			if (o.has("XLarge"))
				stats.m_XLarge = o.getInt("XLarge");
			return stats;
		}
		catch (JSONException e)
		{
			SmugMug.log("JSONException", e);
			throw(new UserException(R.string.error_json, e));
		}
	}
}
