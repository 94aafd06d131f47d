/*
 * Routes each log line or exception to Logcat, to Crashlytics on non-debug builds and, when the
 * debug flags allow, into a shared in-memory buffer capped near LOG_SIZE characters. send()
 * uploads that buffer as form fields over HTTP and then starts a new buffer. The logging methods
 * swallow every Throwable, so a logging failure never reaches the caller.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody

class Logger {
    companion object {
        /**
         * Character cap of 81920 (80 * 1024), which equals the five 16384-char chunks that send()
         * can upload.
         */
        private const val LOG_SIZE = 80 * 1024
        /**
         * Shared by every log overload and by send(). It is replaced rather than cleared, and Java
         * callers see it as a plain static field.
         */
        @JvmField
        var logBuilder = StringBuilder()

        @JvmStatic
        fun log(logline: String) {
            try {
                if (!SharedConstants.DEBUG_BUILD) {
                    FirebaseCrashlytics.getInstance().log(logline)
                }
                if (SharedConstants.DEBUG) {
                    if (SharedConstants.DEBUG_EMAIL) {
                        // The check runs before the append, so the buffer can pass LOG_SIZE by one
                        // entry. Once over the cap, all earlier buffered text is dropped, not
                        // trimmed.
                        if (logBuilder.length > LOG_SIZE) {
                            logBuilder = StringBuilder()
                        }
                        Log.i(SharedConstants.LOG_TAG, logline)
                        logBuilder.append("${Date()} $logline\n")
                    } else {
                        Log.i(SharedConstants.LOG_TAG, logline)
                    }
                }
            } catch (t: Throwable) {
            }
        }

        @JvmStatic
        fun log(t: Throwable) {
            log(null, t)
        }

        @JvmStatic
        fun log(logline: String?, t: Throwable) {
            try {
                // Both branches write to Logcat. Only the debug branch also buffers the entry, and
                // it skips the DEBUG_EMAIL check that plain lines need.
                if (SharedConstants.DEBUG) {
                    if (logBuilder.length > LOG_SIZE) {
                        logBuilder = StringBuilder()
                    }
                    Log.e(SharedConstants.LOG_TAG, logline, t)
                    val sw = StringWriter()
                    t.printStackTrace(PrintWriter(sw))
                    // The string template buffers a null logline as the text "null".
                    logBuilder.append("${Date()} $logline\n$sw\n")
                } else {
                    Log.e(SharedConstants.LOG_TAG, logline, t)
                }
                if (!SharedConstants.DEBUG_BUILD) {
                    // Crashlytics receives the message only when it has text, but the exception is
                    // recorded either way.
                    if (!logline.isNullOrEmpty()) {
                        FirebaseCrashlytics.getInstance().log(logline)
                    }
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            } catch (t: Throwable) {
            }
        }

    @JvmStatic
        fun send(context: Context) {
            try {
                val logs = logBuilder.toString()

                val userId = PreferenceManager.getDefaultSharedPreferences(context).getString("crashlyticsUserId", null)
                val device = "${Build.DEVICE} ${Build.MODEL}"
                log("User: $userId Device: $device")

                // Split the log into up to five form fields of at most 16384 chars each
                var entry1 = logs
                var entry2: String? = null
                if (entry1.length > 16384) {
                    entry2 = entry1.substring(16384)
                    entry1 = entry1.substring(0, 16384)
                }
                var entry3: String? = null
                // Elvis binds tighter than >, so a null chunk counts as length 0 and stops the
                // split. Example: a 40000-char buffer becomes chunks of 16384, 16384 and 7232, and
                // the last two fields stay empty.
                if (entry2?.length ?: 0 > 16384) {
                    entry3 = entry2?.substring(16384)
                    entry2 = entry2?.substring(0, 16384)
                }
                var entry4: String? = null
                if (entry3?.length ?: 0 > 16384) {
                    entry4 = entry3?.substring(16384)
                    entry3 = entry3?.substring(0, 16384)
                }
                var entry5: String? = null
                if (entry4?.length ?: 0 > 16384) {
                    entry5 = entry4?.substring(16384)
                    entry4 = entry4?.substring(0, 16384)
                }
                // Anything past 5 * 16384 = 81920 characters is cut off here.
                if (entry5?.length ?: 0 > 16384) {
                    entry5 = entry5?.substring(0, 16384)
                }
                val requestBody: RequestBody = FormBody.Builder()
                        .add("entry.901310429",entry1)
                        .add("entry.1338578296", entry2 ?: "")
                        .add("entry.1995830535", entry3 ?: "")
                        .add("entry.1177675991", entry4 ?: "")
                        .add("entry.1613191488", entry5 ?: "")
                        .add("fvv", "1")
                        .build()
                val request: Request = Request.Builder()
                        .url("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/formResponse")
                        .post(requestBody)
                        .build()
                // execute() blocks until the server answers, so send() has to be called off the
                // main thread.
                val response = HttpUtils.client.newCall(request).execute()
                log("send logs status: ${response.code} ${response.message}")
                // The buffer is reset after a response with any status code. A thrown failure
                // skips this line and keeps the buffer.
                logBuilder = StringBuilder()
                response.close()
            } catch (t: Throwable) {
                log("Exception happend during send logs", t)
            }
        }

    }
}
