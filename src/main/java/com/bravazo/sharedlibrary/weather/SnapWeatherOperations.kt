/*
 * Fetches weather and place data over HTTP on new background threads and hands results to views
 * through a main-thread Handler. All OpenWeather calls go through get, which adds the caller's
 * query parameters and then appid, and all replies decode through one shared lenient Json.
 * loadDefaultLocation finds the device's place through the MaxMind city lookup and an OpenWeather
 * reverse lookup, then stores a name and coordinates in the default shared preferences.
 * updateCurrentWeather and updateWeatherForecasts read those coordinates, and query 0,0 until they
 * are stored. Failures are logged, and only updateLocations still updates its views after one.
 */
package com.bravazo.sharedlibrary.weather

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.bravazo.sharedlibrary.HttpUtils
import com.bravazo.sharedlibrary.IStopProgress
import com.bravazo.sharedlibrary.Logger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Weather for the slideshow overlay and the weather location (OpenWeather, MaxMind GeoIP). */
class SnapWeatherOperations {
    companion object {
        private const val OPENWEATHER_KEY = "YOUR_OPENWEATHER_KEY"
        private const val MAXMIND_ACCOUNT = "YOUR_MAXMIND_ACCOUNT_ID"
        private const val MAXMIND_KEY = "YOUR_MAXMIND_LICENSE_KEY"
        private const val OPENWEATHER = "https://api.openweathermap.org"
        private const val MAXMIND_CITY = "https://geoip.maxmind.com/geoip/v2.1/city/me"

        /**
         * Unknown keys are skipped, so replies decode into classes that declare only the fields
         * they need.
         */
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Views may only be touched on the main thread, so every worker thread posts its view
         * updates through this handler.
         */
        private val main = Handler(Looper.getMainLooper())

        /**
         * addQueryParameter encodes each value, so a place name with spaces or commas can be
         * passed as it is; the request carries no extra headers.
         */
        private fun get(path: String, vararg params: Pair<String, String>): String {
            val url = (OPENWEATHER + path).toHttpUrl().newBuilder()
            for ((name, value) in params)
                url.addQueryParameter(name, value)
            url.addQueryParameter("appid", OPENWEATHER_KEY)
            return HttpUtils.getString(url.build().toString(), HashMap())
        }

        @JvmStatic
        fun cityName(geo: Geolocation): String {
            // Empty parts are dropped before joining: name "Paris", state "" and country "FR" give
            // "Paris, FR", with no doubled comma.
            return listOf(geo.name, geo.state, geo.country).filter { it.isNotEmpty() }.joinToString(", ")
        }

        /** Looks up the places named like location and lists them; the screen's progress stops after. */
        @JvmStatic
        fun updateLocations(location: String, listView: ListView, activity: IStopProgress) {
            // The lookup runs off the main thread; the list and the progress are updated only on
            // the post below.
            Thread {
                var places: List<Geolocation> = emptyList()
                try {
                    places = json.decodeFromString<List<Geolocation>>(get("/geo/1.0/direct", "q" to location, "limit" to "10"))
                } catch (t: Throwable) {
                    Logger.log(t)
                }
                // The post runs even when the request or decoding failed, so the list then shows
                // empty and the progress still stops.
                main.post {
                    // ArrayAdapter shows each item's toString, which Geolocation routes through
                    // cityName.
                    listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_1, places)
                    listView.visibility = View.VISIBLE
                    activity.stopProgress()
                }
            }.start()
        }

        /** Stores the device's place, found from its IP address, as the weather location. */
        @JvmStatic
        fun loadDefaultLocation(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // Preferences are fetched on the caller's thread from the application context; only
            // the two requests and the write run on this thread.
            Thread {
                try {
                    val headers = mapOf("Authorization" to Credentials.basic(MAXMIND_ACCOUNT, MAXMIND_KEY))
                    val location = json.decodeFromString<MaxMindGeolocation>(HttpUtils.getString(MAXMIND_CITY, headers)).location
                    // With limit 1, at most one place comes back for the coordinates.
                    val places = json.decodeFromString<List<Geolocation>>(get("/geo/1.0/reverse",
                        "lat" to location.latitude.toString(), "lon" to location.longitude.toString(), "limit" to "1"))
                    // With no place found, the name falls back to the raw coordinates, as in
                    // "48.85, 2.35".
                    val name = if (places.isNotEmpty()) cityName(places[0]) else "${location.latitude}, ${location.longitude}"
                    // These three keys are the ones the two weather methods read; apply writes
                    // them without blocking this thread.
                    prefs.edit()
                        .putString("weatherLocation", name)
                        .putFloat("weatherLat", location.latitude.toFloat())
                        .putFloat("weatherLon", location.longitude.toFloat())
                        .apply()
                } catch (t: Throwable) {
                    Logger.log(t)
                }
            }.start()
        }

        /** OpenWeather condition id to a symbol: thunder, drizzle, rain, snow, mist, clear, clouds. */
        private fun icon(id: Int): String = when (id / 100) {
            // Integer division picks the group, so 211 gives 2 and 521 gives 5; 800 and 803 both
            // give 8 and reach the else branch, where only exactly 800 gets the clear symbol.
            2 -> "\u26C8"
            3, 5 -> "\u2614"
            6 -> "\u2744"
            7 -> "\u2601"
            else -> if (id == 800) "\u2600" else "\u26C5"
        }

        /**
         * Math.round on a Float rounds halves up, so 21.5 gives 22 and -0.5 gives 0.
         */
        private fun degrees(temp: Float): String = Math.round(temp).toString() + "\u00B0"

        /**
         * units is passed through to OpenWeather unchanged, so it decides the scale of the
         * temperature shown.
         */
        @JvmStatic
        fun updateCurrentWeather(units: String, iconView: TextView, tempView: TextView) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(tempView.context)
            // Both coordinates default to 0 until loadDefaultLocation or another writer has stored
            // them.
            val lat = prefs.getFloat("weatherLat", 0f)
            val lon = prefs.getFloat("weatherLon", 0f)
            Thread {
                try {
                    val current = json.decodeFromString<CurrentWeather>(get("/data/2.5/weather",
                        "lat" to lat.toString(), "lon" to lon.toString(), "units" to units))
                    main.post {
                        // A reply with no condition leaves the icon blank rather than failing on
                        // index 0.
                        iconView.text = if (current.weather.isNotEmpty()) icon(current.weather[0].id) else ""
                        tempView.text = degrees(current.main.temp)
                    }
                } catch (t: Throwable) {
                    // On failure nothing is posted, so both views keep their earlier text.
                    Logger.log(t)
                }
            }.start()
        }

        /** Fills one row per day from tomorrow on: weekday, symbol and high/low. */
        @JvmStatic
        fun updateWeatherForecasts(units: String, days: Array<TextView>, icons: Array<TextView>, temps: Array<TextView>) {
            // days must hold at least one view, since its context is used to read the preferences.
            val prefs = PreferenceManager.getDefaultSharedPreferences(days[0].context)
            val lat = prefs.getFloat("weatherLat", 0f)
            val lon = prefs.getFloat("weatherLon", 0f)
            val highLow = prefs.getBoolean("weatherHighAndLow", true)
            Thread {
                try {
                    // A reply with no "list" fails on the non-null assertion; the catch below only
                    // logs it.
                    val list = json.parseToJsonElement(get("/data/2.5/forecast",
                        "lat" to lat.toString(), "lon" to lon.toString(), "units" to units)).jsonObject["list"]!!.jsonArray
                    // The key uses the device's default time zone, so entries group by local
                    // calendar day, and today's key matches the one below.
                    val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
                    val today = dayFormat.format(Date())
                    // LinkedHashMap keeps days in the order of their first entry in the reply.
                    val byDay = LinkedHashMap<String, MutableList<Pair<Float, Int>>>()
                    for (entry in list) {
                        val o = entry.jsonObject
                        // dt counts seconds, and Date wants milliseconds.
                        val day = dayFormat.format(Date(o["dt"]!!.jsonPrimitive.long * 1000))
                        // Skipping today's entries makes tomorrow the first row.
                        if (day == today)
                            continue
                        val temp = o["main"]!!.jsonObject["temp"]!!.jsonPrimitive.float
                        val id = o["weather"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.int
                        byDay.getOrPut(day) { ArrayList() }.add(temp to id)
                    }
                    val nameFormat = SimpleDateFormat("EEE", Locale.getDefault())
                    // At most one row per view: a reply covering five days with three views gives
                    // three rows.
                    val rows = byDay.entries.take(days.size).map { (day, values) ->
                        val high = values.maxOf { it.first }
                        val low = values.minOf { it.first }
                        // the condition at midday stands for the day
                        val id = values[values.size / 2].second
                        // With highLow on, a day whose entries range from 13.2 to 24.6 shows 25
                        // and 13 joined by a slash; with it off, only 25.
                        Triple(nameFormat.format(dayFormat.parse(day)!!), icon(id), if (highLow) degrees(high) + "/" + degrees(low) else degrees(high))
                    }
                    // Rows fill views from index 0, so icons and temps must be at least as long as
                    // the row count, and views past the last row keep their text.
                    main.post {
                        for ((i, row) in rows.withIndex()) {
                            days[i].text = row.first
                            icons[i].text = row.second
                            temps[i].text = row.third
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure, including a malformed entry, leaves every row as it was.
                    Logger.log(t)
                }
            }.start()
        }
    }
}
