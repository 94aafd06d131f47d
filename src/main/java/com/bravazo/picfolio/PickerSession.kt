/*
 * Parses a picker session JSON object into an immutable record, converting second-based duration
 * strings to milliseconds. A session whose media items are already set comes back with an empty
 * URL and zero timings.
 */
package com.bravazo.picfolio

import org.json.JSONObject

data class PickerSession(val id: String, val url: String, val pollInterval: Long, val timeoutIn: Long, val finished: Boolean)
{
    companion object
    {
        // Converts a duration such as "1.5s" to milliseconds
        @JvmStatic
        fun fractionOfSecondsToMillis(timeString: String): Long {
            return ((timeString.removeSuffix("s").toDouble() * 1000).toLong())
        }
        @JvmStatic
        fun create(json: JSONObject): PickerSession {
            val id = json.getString("id")
            val finished = json.getBoolean("mediaItemsSet")

            // Only an unfinished session needs pickerUri and pollingConfig, so those keys are read
            // only after this check.
            if(finished)
            {
                return PickerSession(id, "", 0, 0, finished)
            }
            val url = json.getString("pickerUri")

            val pollingConfig = json.getJSONObject("pollingConfig")

            val pollInterval = fractionOfSecondsToMillis(pollingConfig.getString("pollInterval"))
            val timeoutIn = fractionOfSecondsToMillis(pollingConfig.getString("timeoutIn"))

            return PickerSession(id, url, pollInterval, timeoutIn, finished)
        }
    }
}
