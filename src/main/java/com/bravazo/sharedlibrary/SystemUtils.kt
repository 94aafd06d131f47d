/*
 * Static Android helpers for hiding the keyboard, checking memory and network state, reading
 * display size and density, compressing strings, formatting byte sizes, checking the device clock
 * against a server Date header, and searching stack-trace text. The methods share no state beyond
 * the KB, MB and GB constants used by the size converters. Each display method reads fresh
 * DisplayMetrics from the WindowManager on every call.
 */
package com.bravazo.sharedlibrary

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import javax.net.ssl.SSLHandshakeException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Suppress("MemberVisibilityCanBePrivate")
class SystemUtils {
    companion object {
        @JvmStatic
        fun closeKeyboard(view: View) {
            val imm: InputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }

        @JvmStatic
        fun isSystemLowMemory(context: Context): Boolean {
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            return memoryInfo.lowMemory
        }

        @JvmStatic
        fun isConnected(context: Context): Boolean {
            val connectivityManager: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
            // With no active network, the method returns false rather than failing.
            return networkInfo != null && networkInfo.isConnected
        }

        @JvmStatic
        fun isWIFI(context: Context): Boolean {
            val connectivityManager: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
            // Ethernet counts the same as Wi-Fi here, while a mobile network or no network returns
            // false.
            return networkInfo != null && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_ETHERNET)
        }

        @JvmStatic
        fun scaleToDPI(context: Context, size: Int): Int {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            val dpi: Int = metrics.densityDpi
            // 160 dpi is the baseline density. At 480 dpi the factor is 3.0, so size 10 becomes
            // 30, and toInt drops any fraction.
            val factor: Float = dpi / 160f

            return (size * factor).toInt()
        }

        @JvmStatic
        fun compressString(inputString: String): ByteArray {
            val outputStream = ByteArrayOutputStream()
            try {
                // use closes the deflater, which finishes the compressed stream and writes it into
                // outputStream before it is read. The text is encoded as UTF-8, Kotlin's default.
                DeflaterOutputStream(outputStream).use { deflater -> deflater.write(inputString.toByteArray()) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return outputStream.toByteArray()
        }

        @JvmStatic
        fun decompressString(compressedData: ByteArray): String {
            val outputStream = ByteArrayOutputStream()
            val inputStream = ByteArrayInputStream(compressedData)

            try {
                // Reads in 1 KB chunks until read returns -1. Corrupt input raises an IOException,
                // which is printed, and whatever was inflated so far is returned.
                InflaterInputStream(inputStream).use { inflater ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    while ((inflater.read(buffer).also { bytesRead = it }) != -1) outputStream.write(buffer, 0, bytesRead)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // String(ByteArray) decodes with the platform default charset, while compressString
            // always encodes as UTF-8.
            return String(outputStream.toByteArray())
        }

        private const val KB: Long = 1024
        private const val MB = KB * 1024
        private const val GB = MB * 1024

        @JvmStatic
        fun checkTime(): Boolean {
            try {
                // Sends a request with no extra headers and compares the response's Date header
                // with the device clock.
                HttpUtils.getResponse("https://google.com/", HashMap()).apply {
                    try {
                    if (code == 200) {
                        val dateString = header("Date")
                        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                        // A missing Date header throws through !!, and the outer catch then lets
                        // the check count as passed.
                        val serverDate = dateFormat.parse(dateString!!)
                        val deviceTime = System.currentTimeMillis()
                        // Example: a device clock 24 h off gives 86,400,000 ms, which is over the
                        // limit, so the method returns false. A clock 2 h off gives 7,200,000 ms,
                        // which passes.
                        val timeDifference = abs(deviceTime - serverDate.time)

                        // more than 23 hours apart from the server
                        if (timeDifference > 82800000L)
                            return false.apply {
                                Logger.log("Sam - time is incorrect")
                            }
                        else
                            close()
                    } else {
                        close()
                    }
                    } finally {
                        close()
                    }
                }
            } catch (_: SSLHandshakeException) {
                // Only a failed TLS handshake counts as a wrong clock. Any other Throwable is
                // swallowed, and the method returns true.
                return false
            } catch (_: Throwable) {
            }
            return true
        }

        @JvmStatic
        fun getFormattedDateTime(): String {
            val calendar = Calendar.getInstance()
            // Uses the device's default locale and time zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return simpleDateFormat.format(calendar.time)
        }

        /**
         * Converts a byte value to a human-readable size (KB, MB, or GB).
         * Uses 1024-based units.
         *
         * @param bytes The size in bytes.
         * @return A formatted string representing the size in the appropriate unit.
         */
        @JvmStatic
        fun convertBytesToReadableSize(bytes: Long): String {
            // Example: 1536 bytes is below MB and prints "1.50 KB". String.format uses the default
            // locale, so the decimal separator can vary.
            if (bytes < KB) {
                return "$bytes Bytes"
            }
            if (bytes < MB) {
                return String.format("%.2f KB", bytes / KB.toDouble())
            }
            if (bytes < GB) {
                return String.format("%.2f MB", bytes / MB.toDouble())
            }
            return String.format("%.2f GB", bytes / GB.toDouble())
        }

        @JvmStatic
        fun convertBytesToReadableSizeNoDecimals(bytes: Long): String {
            // Uses the same thresholds as above but truncates instead of rounding: 1536 bytes
            // gives "1 KB", and 1,572,864 bytes gives "1 MB".
            if (bytes < KB) {
                return "$bytes bytes"
            }
            if (bytes < MB) {
                return String.format("%d KB", (bytes / KB.toDouble()).toLong())
            }
            if (bytes < GB) {
                return String.format("%d MB", (bytes / MB.toDouble()).toLong())
            }
            return String.format("%d GB", (bytes / GB.toDouble()).toLong())
        }

        @JvmStatic
        fun getDirSize(dir: File): Long {
            var size: Long = 0

            // listFiles returns null for a non-directory or an unreadable directory, which adds 0.
            // Subdirectories are summed by recursion.
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    size += getDirSize(file)
                } else if (file.isFile) {
                    size += file.length()
                }
            }

            return size
        }

        @JvmStatic
        fun maxDislaySize(context: Context): Int {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            // Gives the longer screen side in pixels, whatever the orientation.
            return max(metrics.widthPixels, metrics.heightPixels)
        }

        @JvmStatic
        fun minDislaySize(context: Context): Int {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            // Gives the shorter screen side in pixels, whatever the orientation.
            return min(metrics.widthPixels, metrics.heightPixels)
        }

        @JvmStatic
        fun minDpiDisplaySize(context: Context): Int {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            // When the density is unknown or below the 160 dpi baseline, pixels are divided by 300
            // instead.
            if (metrics.densityDpi == 0 || metrics.densityDpi < DisplayMetrics.DENSITY_DEFAULT)
                return min(
                    metrics.widthPixels / 300,
                    metrics.heightPixels / 300
                )
            // The density ratio uses integer division, so 420 dpi gives 2 and 480 dpi gives 3.
            // Example: 1080x2400 at 480 dpi gives min(360, 800) = 360.
            return min(
                metrics.widthPixels / (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT),
                metrics.heightPixels / (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)
            )
        }

        @JvmStatic
        fun metrics(context: Context): DisplayMetrics {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            return metrics
        }

        @JvmStatic
        fun exceptionContains(t: Throwable, substring: String): Boolean {
            // The whole printed trace, including any chained causes, is searched
            // case-insensitively. A match in any frame or cause message returns true.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            t.printStackTrace(pw)
            val stackTrace = sw.toString()
            return stackTrace.lowercase(Locale.ROOT).contains(substring.lowercase(Locale.ROOT))
        }

        @JvmStatic
        fun inspectException(context: Context, t: Throwable): String? {
            // Convert stack trace to string
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            t.printStackTrace(pw)
            val stackTrace = sw.toString()
            stackTrace.lowercase(Locale.ROOT)

            return null
        }
    }
}
