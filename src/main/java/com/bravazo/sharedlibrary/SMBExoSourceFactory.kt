package com.bravazo.sharedlibrary

import android.content.Context

import androidx.media3.datasource.DataSource

/** Makes an SMBExoSource for each read of the video on the share. */
class SMBExoSourceFactory(private val context: Context, private val video: HashMap<String, Any>) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return SMBExoSource(context, video)
    }
}
