/*
 * Makes blocking HTTP calls on one shared OkHttpClient. request builds and executes a call.
 * getResponse returns the open response to the caller, while getString, postForm and postJSON pass
 * it through bodyOf, which reads the body, closes the response and turns a non-2xx status into an
 * IOException.
 */
package com.bravazo.sharedlibrary

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class HttpUtils {
    companion object {
        const val GET = "GET"
        const val DELETE = "DELETE"

        /** Reports upload progress in percent. */
        interface HttpProgress {
            fun publishProgress(progress: Int)
        }

        /**
         * One client for all calls, so they share its connection pool. Connect timeout is 30
         * seconds, read and write 60 seconds each.
         */
        @JvmField
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        private fun request(url: String, headers: Map<String, String>, method: String, body: RequestBody?): Response {
            // OkHttp rejects a null body for POST and a body for GET, so each caller passes a body
            // that matches the method.
            val builder = Request.Builder().url(url).method(method, body)
            for ((name, value) in headers)
                // header replaces any earlier value of the same name, so with duplicates in the
                // map the last one wins.
                builder.header(name, value)
            // execute blocks the calling thread until the response headers arrive.
            return client.newCall(builder.build()).execute()
        }

        /** The caller closes the response. */
        @JvmStatic
        @JvmOverloads
        @Throws(IOException::class)
        fun getResponse(url: String, headers: Map<String, String>, method: String = GET): Response {
            return request(url, headers, method, null)
        }

        /** A status other than 2xx throws an IOException whose message is the status code, a space and the body. */
        @Throws(IOException::class)
        private fun bodyOf(response: Response): String {
            // use closes the response even when the status check throws.
            response.use {
                val text = it.body?.string() ?: ""
                if (!it.isSuccessful)
                    // For example, a 404 whose body reads "missing" throws IOException("404
                    // missing").
                    throw IOException("${it.code} $text")
                return text
            }
        }

        @JvmStatic
        @Throws(IOException::class, InterruptedException::class)
        fun getString(url: String, headers: Map<String, String>): String {
            // Checks and clears the thread's interrupt flag, so an interrupted task stops before
            // it sends the request.
            if (Thread.interrupted())
                throw InterruptedException()
            return bodyOf(getResponse(url, headers))
        }

        @JvmStatic
        @Throws(IOException::class)
        fun postForm(url: String, headers: Map<String, String>, params: String): String {
            // params is sent exactly as given, so it must already be URL-encoded.
            return bodyOf(request(url, headers, "POST", params.toRequestBody("application/x-www-form-urlencoded".toMediaType())))
        }

        @JvmStatic
        @Throws(IOException::class)
        fun postJSON(url: String, headers: Map<String, String>, json: String): String {
            return bodyOf(request(url, headers, "POST", json.toRequestBody("application/json; charset=utf-8".toMediaType())))
        }
    }
}
