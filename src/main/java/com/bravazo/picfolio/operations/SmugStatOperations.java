/*
 * Copies the counters of a statistics JSON object into a SmugStatistics, one optional key per
 * field. getStats builds the object that fromJSON reads; it returns an empty JSONObject for every
 * argument, so fromJSON on its result sets no counters.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SmugStatistics;
import com.bravazo.picfolio.exceptions.UserException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugStatOperations extends SmugBasicOperations
{
   public static JSONObject getStats(String type, boolean text, String pathFilter, int page, int count) throws UserException
   {
       JSONObject jsonobj = new JSONObject();
       
       return jsonobj;
   }

    /**
     * Reads the statistics counters present in the JSON object.
     */
    public static SmugStatistics fromJSON(JSONObject jsonobj) throws UserException
    {
        try {
            SmugStatistics stats = new SmugStatistics();
            
            // An absent key leaves its field as SmugStatistics initializes it. A key whose value
            // getInt cannot convert to int throws, which aborts the whole read.
            if (jsonobj.has("Bytes")) {
                stats.m_bytes = jsonobj.getInt("Bytes");
            }
            if (jsonobj.has("Hits")) {
                stats.m_hits = jsonobj.getInt("Hits");
            }
            if (jsonobj.has("Large")) {
                stats.m_large = jsonobj.getInt("Large");
            }
            if (jsonobj.has("Medium")) {
                stats.m_medium = jsonobj.getInt("Medium");
            }
            if (jsonobj.has("Original")) {
                stats.m_original = jsonobj.getInt("Original");
            }
            if (jsonobj.has("Small")) {
                stats.m_small = jsonobj.getInt("Small");
            }
            if (jsonobj.has("Video1280")) {
                stats.m_video1280 = jsonobj.getInt("Video1280");
            }
            if (jsonobj.has("Video1920")) {
                stats.m_video1920 = jsonobj.getInt("Video1920");
            }
            if (jsonobj.has("Video320")) {
                stats.m_video320 = jsonobj.getInt("Video320");
            }
            if (jsonobj.has("Video640")) {
                stats.m_video640 = jsonobj.getInt("Video640");
            }
            if (jsonobj.has("Video960")) {
                stats.m_video960 = jsonobj.getInt("Video960");
            }
            if (jsonobj.has("X2Large")) {
                stats.m_X2Large = jsonobj.getInt("X2Large");
            }
            if (jsonobj.has("X3Large")) {
                stats.m_X3Large = jsonobj.getInt("X3Large");
            }
            if (jsonobj.has("XLarge")) {
                stats.m_XLarge = jsonobj.getInt("XLarge");
            }
            return stats;
        }
        catch (JSONException e) {
            // The JSONException is logged and wrapped as a UserException with error_json, keeping
            // the original as the cause.
            SmugMug.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }
}
