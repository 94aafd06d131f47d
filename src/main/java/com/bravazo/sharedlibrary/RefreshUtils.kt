/*
 * Decides per album whether a background or foreground refresh should run. It combines PhotoUtils
 * state, RemoteConfig flags and two timestamps kept in default shared preferences as
 * lastRefreshed<albumId> and lastBackground<albumId>. The doing* methods write those timestamps,
 * so callers record each refresh they start for the should* checks to read later.
 */
package com.bravazo.sharedlibrary

import android.preference.PreferenceManager
import android.content.Context

class RefreshUtils {

    companion object {
        /**
         * In milliseconds: a background refresh started within the last 10 seconds can suppress a
         * foreground one.
         */
        const val FRONT_THRESHOLD = 10000L
        @JvmStatic
        fun shouldBackgroundRefresh(context: Context, albumId: String, items: Int): Boolean {
            if (PhotoUtils.isLocalActive(context)) {
                return true
            }
            if (!RemoteConfig.bool("master_refresh_background_allow")) {
                return false
            }
            if (items < 0 && !RemoteConfig.bool("refresh_background_allow")) {
                return false
            }
            if (!PhotoUtils.isNetworkActive(context)) {
                if (items > RemoteConfig.number("refresh_max_items")) {
                    return false
                }
            }
            // The config value is in seconds. For example, 300 gives 300000 ms, so both the last
            // foreground and the last background refresh must be over five minutes old.
            val delay = RemoteConfig.number("refresh_background_default") * 1000

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val lastRefreshed = preferences.getLong("lastRefreshed$albumId", 0)
            val lastBackground = preferences.getLong("lastBackground$albumId", 0)
            val now = System.currentTimeMillis()

            // An album never refreshed in the foreground reads 0 here and never qualifies for a
            // background refresh.
            return if (lastRefreshed <= 0) {
                false
            } else now - lastRefreshed > delay &&
                    now - lastBackground > delay
        }
        @JvmStatic
        fun shouldForegroundRefresh(context: Context, albumId: String, items: Int): Boolean {
            if (PhotoUtils.isNetworkOrLocalActive(context)) {
                return true
            }
            if (!RemoteConfig.bool("master_refresh_background_allow")) {
                return true
            }
            if (items < 0 && !RemoteConfig.bool("refresh_background_allow")) {
                return true
            }
            // Unlike the background check, this item limit applies whatever the network state is.
            if (items > RemoteConfig.number("refresh_max_items")) {
                return true
            }
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val lastRefreshed = preferences.getLong("lastRefreshed$albumId", 0)
            val lastBackground = preferences.getLong("lastBackground$albumId", 0)
            val now = System.currentTimeMillis()

            // Skip the foreground refresh only when a background refresh started recently and is newer
            return when {
                // Example: with lastRefreshed 0 and lastBackground 4000 ms ago, the outer test
                // holds and neither inner test does, so the result is false. At 12000 ms ago the
                // outer test fails and the result is true.
                lastRefreshed != 0L || now - lastBackground <= FRONT_THRESHOLD -> when {
                    lastRefreshed > lastBackground || now - lastBackground > FRONT_THRESHOLD -> true
                    else -> false
                }
                else -> true
            }
        }

        @JvmStatic
        fun doingBackgroundRefresh(context: Context, albumId: String) {
            val now = System.currentTimeMillis()
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putLong("lastBackground$albumId", now)
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so the should* checks see the new stamp immediately.
            editor.apply()
        }

        @JvmStatic
        fun doingForegroundRefresh(context: Context, albumId: String) {
            val now = System.currentTimeMillis()
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putLong("lastRefreshed$albumId", now)
            editor.apply()
        }

        @JvmStatic
        fun hasRefreshedSince(context: Context, time: Long, albumId: String): Boolean {
            // The comparison is strictly greater. A missing stamp reads 0, so a never-refreshed
            // album returns false for any non-negative time.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("lastRefreshed$albumId", 0) > time
        }
    }
}
