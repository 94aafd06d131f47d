/*
 * Converts a statistics JSON object into a `SnapStatistics`, copying the byte, hit and per-size
 * counts for the keys that are present.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapStatistics;
import com.bravazo.picfolio.exceptions.UserException;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapStatOperations extends SnapBasicOperations {
    public static JSONObject getStats(String key, boolean largest, String detailsServer, int color, int max) throws UserException {
        return new JSONObject();
    }

    /**
     * Missing keys leave the field at its default. A value `getInt` cannot read as an int throws
     * `JSONException`, which becomes a `UserException` carrying error_json.
     */
    public static SnapStatistics fromJSON(JSONObject json) throws UserException {
        try {
            SnapStatistics data = new SnapStatistics();
            // "Bytes" is read with `getInt`, so the byte count is held as an int like the other
            // counts.
            if (json.has("Bytes"))
                data.m_bytes = json.getInt("Bytes");
            if (json.has("Hits"))
                data.m_hits = json.getInt("Hits");
            if (json.has("Large"))
                data.m_large = json.getInt("Large");
            if (json.has("Medium"))
                data.m_medium = json.getInt("Medium");
            if (json.has("Original"))
                data.m_original = json.getInt("Original");
            if (json.has("Small"))
                data.m_small = json.getInt("Small");
            if (json.has("Video1280"))
                data.m_video1280 = json.getInt("Video1280");
            if (json.has("Video1920"))
                data.m_video1920 = json.getInt("Video1920");
            if (json.has("Video320"))
                data.m_video320 = json.getInt("Video320");
            if (json.has("Video640"))
                data.m_video640 = json.getInt("Video640");
            if (json.has("Video960"))
                data.m_video960 = json.getInt("Video960");
            if (json.has("X2Large"))
                data.m_X2Large = json.getInt("X2Large");
            if (json.has("X3Large"))
                data.m_X3Large = json.getInt("X3Large");
            if (json.has("XLarge"))
                data.m_XLarge = json.getInt("XLarge");
            return data;
        } catch (JSONException e) {
            Bravazo.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }
}
