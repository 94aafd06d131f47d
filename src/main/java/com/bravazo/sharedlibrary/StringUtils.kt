/*
 * Parses and formats text for media details: capture dates from file names, aperture, exposure
 * time, durations and file extensions. Each helper stands alone, and for inputs it cannot handle
 * it returns null, an empty string or its input instead of throwing.
 */
package com.bravazo.sharedlibrary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class StringUtils {
    companion object {
        /**
         * Matches a year, month and day, each optionally followed by a -, _ or . separator. An
         * optional time of hours, minutes and seconds may follow, with its own separators.
         */
        private val DATE_PATTERN = Regex("(\\d{4})[-_.]?(\\d{2})[-_.]?(\\d{2})(?:[-_ .T]?(\\d{2})[-_.:]?(\\d{2})[-_.:]?(\\d{2}))?")

        /** Reads a date such as IMG_20200131_142530.jpg or 2020-01-31 14.25.30.jpg from a file name. */
        @JvmStatic
        fun extractDateTimeFromFilename(filename: String): Date? {
            // Tries each match in turn and returns the first that forms a real date.
            for (m in DATE_PATTERN.findAll(filename)) {
                val g = m.groupValues
                // A match without a time becomes midnight: IMG_20200131_142530 gives
                // "20200131142530", and 20200131 alone gives "20200131000000".
                val text = g[1] + g[2] + g[3] + (if (g[4].isNotEmpty()) g[4] + g[5] + g[6] else "000000")
                val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                // Strict parsing rejects values such as month 13, and the exception sends the loop
                // on to the next match.
                format.isLenient = false
                // Reads the digits as GMT, so the result does not depend on the device's time
                // zone.
                format.timeZone = TimeZone.getTimeZone("GMT")
                try {
                    val date = format.parse(text) ?: continue
                    val year = g[1].toInt()
                    // Digit runs with a year outside 1900 to 2100 are skipped.
                    if (year in 1900..2100)
                        return date
                } catch (e: Exception) {
                }
            }
            return null
        }

        @JvmStatic
        fun formatAperature(aperture: String?): String? {
            val value = aperture?.toDoubleOrNull() ?: return null
            // For example, "2.8" gives "f/2.8". In locales with a decimal comma it gives "f/2,8".
            return "f/" + String.format(Locale.getDefault(), "%.1f", value)
        }

        /** 0.004 becomes "1/250", 2.5 becomes "2.5". */
        @JvmStatic
        fun formatExposureTimeAsFraction(exposure: Any?): String {
            // Non-numeric input comes back as its own text, and null as "".
            val value = exposure?.toString()?.toDoubleOrNull() ?: return exposure?.toString() ?: ""
            if (value <= 0.0)
                return value.toString()
            if (value >= 1.0)
                // Whole values drop their decimal, so 2.0 gives "2" with either a point or a comma
                // separator.
                return String.format(Locale.getDefault(), "%.1f", value).removeSuffix(".0").removeSuffix(",0")
            // Rounds the reciprocal: 0.3 gives 1/3.33, which prints as "1/3".
            return "1/" + Math.round(1.0 / value)
        }

        /** 75000 becomes "1:15", 3723000 becomes "1:02:03". */
        @JvmStatic
        fun formatMillisToTime(millis: Long): String {
            val hours = TimeUnit.MILLISECONDS.toHours(millis)
            // With 3,723,000 ms: 1 hour, 62 % 60 = 2 minutes, 3,723 % 60 = 3 seconds.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
            return if (hours > 0)
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            else
                String.format(Locale.US, "%d:%02d", minutes, seconds)
        }

        @JvmStatic
        fun getFileExtension(name: String?): String {
            if (name == null)
                return ""
            val dot = name.lastIndexOf('.')
            // "Photo.JPG" gives "jpg". A name ending in a dot, or with no dot, gives "".
            return if (dot >= 0 && dot < name.length - 1) name.substring(dot + 1).lowercase(Locale.ROOT) else ""
        }

        @JvmStatic
        fun removeFileExtension(name: String): String {
            val dot = name.lastIndexOf('.')
            // A leading dot does not count, so ".nomedia" is returned unchanged.
            return if (dot > 0) name.substring(0, dot) else name
        }
    }
}
