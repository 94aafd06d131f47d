/*
 * Keeps a shared set of ExoPlayers, one disk cache for videos, and one pending preload, all in
 * companion state. initPool fills the player list, nextExoPlayer rotates through it, and
 * releaseExoPlayer stops pooled players but releases any outside the list. startPreload builds a
 * MediaSource ahead of playback and may write the first bytes into the cache. getPreload then
 * hands that source out once. Preload state is read and written under the companion's lock.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.preference.PreferenceManager

import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import java.io.File

/** A small pool of ExoPlayers, the video cache and the preload of the next video. */
class ExoUtils {
    companion object {
        /**
         * With two players, nextExoPlayer alternates between them, so the next video can be
         * prepared while the other player is still in use.
         */
        private const val POOL_SIZE = 2
        /**
         * 256 × 1024 × 1024 = 268,435,456 bytes. Above this, the evictor drops the least recently
         * used cached data.
         */
        private const val CACHE_SIZE = 256L * 1024 * 1024
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes are written to the cache for each preload.
         */
        private const val PRELOAD_BYTES = 2L * 1024 * 1024

        @JvmStatic var sExoPlayers = ArrayList<ExoPlayer>()
        @JvmStatic var sCache: SimpleCache? = null
            set(value) {
                // Replacing the cache with a different instance, or with null, releases the old
                // one. A failure is only logged, so the new value is still stored.
                if (field != null && field !== value) {
                    try {
                        field!!.release()
                    } catch (t: Throwable) {
                        Logger.log(t)
                    }
                }
                field = value
            }
        /** The id and url of the video last preloaded. */
        @JvmStatic var PRELOAD_IMAGE: String? = null
        @JvmStatic var PRELOAD_URL: String? = null

        /**
         * The application context is kept so that nextExoPlayer can rebuild an emptied pool
         * without a caller-supplied context.
         */
        private var sContext: Context? = null
        /**
         * An explicitly chosen player. When null, currentExoPlayer falls back to the player at
         * sNext.
         */
        private var sCurrent: ExoPlayer? = null
        private var sNext = 0
        private var sPreload: MediaSource? = null
        private var sPreloadThread: Thread? = null
        private var sLastImage: String? = null
        private var sLastPreload: MediaSource? = null
        /**
         * -1 means not read yet, 0 means the query failed, and a positive value is the frame size.
         */
        private var sMaxFrameSize = -1

        @JvmStatic
        fun initPool(context: Context) {
            sContext = context.applicationContext
            val fallback = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("decoder_fallback", false)
            // The decoder_fallback setting, off by default, allows a renderer to fall back to
            // another decoder when the first one fails to initialise.
            val factory = DefaultRenderersFactory(context.applicationContext).setEnableDecoderFallback(fallback)
            // Only tops the list up to POOL_SIZE. Players that already exist keep the factory they
            // were built with, which is why reinitPool releases them first.
            while (sExoPlayers.size < POOL_SIZE)
                sExoPlayers.add(ExoPlayer.Builder(context.applicationContext, factory).build())
        }

        /** Fills the pool if it is empty, e.g. after reinitPool released it. */
        @JvmStatic
        fun directInitPool(context: Context) {
            if (sExoPlayers.isEmpty())
                initPool(context)
        }

        /** Builds the pool anew so a changed decoder setting takes effect. */
        @JvmStatic
        fun reinitPool(context: Context) {
            for (player in sExoPlayers) {
                try {
                    player.release()
                } catch (t: Throwable) {
                    Logger.log(t)
                }
            }
            sExoPlayers.clear()
            // Both are reset so that neither currentExoPlayer nor the rotation can return a
            // released player.
            sCurrent = null
            sNext = 0
            initPool(context)
        }

        @JvmStatic
        fun nextExoPlayer(): ExoPlayer? {
            if (sExoPlayers.isEmpty())
                // If initPool has never run, sContext is null, the pool stays empty and the method
                // returns null.
                sContext?.let { initPool(it) }
            if (sExoPlayers.isEmpty())
                return null
            // Starting from 0 with two players, the first call returns index 1, the next index 0,
            // and so on.
            sNext = (sNext + 1) % sExoPlayers.size
            return sExoPlayers[sNext]
        }

        @JvmStatic
        fun makeCurrentExoPlayer(player: ExoPlayer?) {
            sCurrent = player
        }

        @JvmStatic
        fun currentExoPlayer(): ExoPlayer {
            // Needs either a player set through makeCurrentExoPlayer or a filled pool, since the
            // list index is read directly.
            return sCurrent ?: sExoPlayers[sNext]
        }

        /** A pooled player is stopped and kept for the next video; any other one is released. */
        @JvmStatic
        fun releaseExoPlayer(context: Context, player: ExoPlayer) {
            player.stop()
            // The media items are cleared so that a pooled player starts the next video empty.
            player.clearMediaItems()
            if (!sExoPlayers.contains(player))
                player.release()
            if (sCurrent === player)
                sCurrent = null
        }

        @JvmStatic
        fun cache(context: Context): SimpleCache {
            // The lock makes concurrent callers share one instance, because SimpleCache permits
            // only one instance per directory at a time.
            synchronized(this) {
                if (sCache == null) {
                    val dir = File(context.applicationContext.cacheDir, "video")
                    sCache = SimpleCache(dir, LeastRecentlyUsedCacheEvictor(CACHE_SIZE), StandaloneDatabaseProvider(context.applicationContext))
                }
                return sCache!!
            }
        }

        @JvmStatic
        fun mediaSource(context: Context, factory: DataSource.Factory, url: String): MediaSource {
            return ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        }

        @JvmStatic
        fun localMediaSource(context: Context, url: String): MediaSource {
            return mediaSource(context, DefaultDataSource.Factory(context.applicationContext), url)
        }

        private fun cacheFactory(context: Context, factory: DataSource.Factory): CacheDataSource.Factory {
            return CacheDataSource.Factory().setCache(cache(context)).setUpstreamDataSourceFactory(factory)
        }

        @JvmStatic
        fun cachedMediaSource(context: Context, factory: DataSource.Factory, url: String, key: String): MediaSource {
            // Cache entries are keyed by key rather than by the URL, so the same video fetched
            // through a different URL still hits the cache.
            val item = MediaItem.Builder().setUri(Uri.parse(url)).setCustomCacheKey(key).build()
            return ProgressiveMediaSource.Factory(cacheFactory(context, factory)).createMediaSource(item)
        }

        /**
         * Makes the source for the video of image id ready for VideoActivity. A cached http video
         * has its first bytes written to the cache on a background thread.
         */
        @JvmStatic
        @JvmOverloads
        fun startPreload(context: Context, id: String, url: String, key: String?, factory: DataSource.Factory? = null) {
            // Without a factory the URL is read through DefaultDataSource. With a factory and a
            // key the source goes through the cache, and with a factory but no key it reads
            // uncached.
            val source = when {
                factory == null -> localMediaSource(context, url)
                key != null -> cachedMediaSource(context, factory, url, key)
                else -> mediaSource(context, factory, url)
            }
            synchronized(this) {
                // A new preload interrupts the previous writer thread before replacing the id, URL
                // and source.
                sPreloadThread?.interrupt()
                sPreloadThread = null
                PRELOAD_IMAGE = id
                PRELOAD_URL = url
                sPreload = source
            }
            // Only cached sources get a writer thread. It copies the first PRELOAD_BYTES of the
            // video into the cache and logs any failure or stop instead of throwing it.
            if (factory != null && key != null) {
                val dataSource = cacheFactory(context, factory).createDataSource()
                val spec = DataSpec.Builder().setUri(Uri.parse(url)).setKey(key).setLength(PRELOAD_BYTES).build()
                val thread = Thread {
                    try {
                        CacheWriter(dataSource, spec, null, null).cache()
                    } catch (t: Throwable) {
                        Logger.log("Video preload stopped: $t")
                    }
                }
                synchronized(this) { sPreloadThread = thread }
                thread.start()
            }
        }

        @JvmStatic
        fun isPreloadHappening(id: String?): Boolean {
            synchronized(this) {
                // True while either the current or the saved preload for id has not yet been taken
                // by getPreload.
                return id != null && ((id == PRELOAD_IMAGE && sPreload != null) || (id == sLastImage && sLastPreload != null))
            }
        }

        /** Hands the preloaded source of image id over once; null when none was made for it. */
        @JvmStatic
        fun getPreload(id: String?): MediaSource? {
            synchronized(this) {
                // The current preload is checked before the saved one, and whichever is returned
                // is cleared.
                if (id != null && id == PRELOAD_IMAGE && sPreload != null) {
                    val source = sPreload
                    sPreload = null
                    return source
                }
                if (id != null && id == sLastImage && sLastPreload != null) {
                    val source = sLastPreload
                    sLastPreload = null
                    sLastImage = null
                    return source
                }
                return null
            }
        }

        /** Keeps the current preload while the next one starts, e.g. when the user swipes back. */
        @JvmStatic
        fun saveLastPreload() {
            synchronized(this) {
                // Copies only a preload that has not been taken, so the previous video's source
                // survives the next startPreload.
                if (sPreload != null) {
                    sLastImage = PRELOAD_IMAGE
                    sLastPreload = sPreload
                }
            }
        }

        @JvmStatic
        fun clearPreloads() {
            synchronized(this) {
                sPreloadThread?.interrupt()
                sPreloadThread = null
                sPreload = null
                sLastPreload = null
                sLastImage = null
                PRELOAD_IMAGE = null
                PRELOAD_URL = null
            }
        }

        /** Reads once the largest H.264 frame the device decodes, for diagnosticMessage. */
        @JvmStatic
        fun loadCapabilities() {
            if (sMaxFrameSize >= 0)
                return
            sMaxFrameSize = try {
                // A failure stores 0, so the query is not retried on later calls.
                MediaCodecUtil.maxH264DecodableFrameSize()
            } catch (t: Throwable) {
                0
            }
        }

        @JvmStatic
        fun dimensions(player: ExoPlayer?): Point {
            // A null player gives a 0x0 point.
            val size = player?.videoSize ?: return Point(0, 0)
            return Point(size.width, size.height)
        }

        /** The no-capabilities message with the video's format and the device's largest frame. */
        @JvmStatic
        fun diagnosticMessage(context: Context, e: ExoPlaybackException): String {
            var message = context.getString(R.string.video_playback_nocapabilities)
            // Only renderer errors carry the format that failed, so other error types get the
            // plain message.
            val format = if (e.type == ExoPlaybackException.TYPE_RENDERER) e.rendererFormat else null
            if (format != null) {
                // For example, a 3840x2160 stream at 59.94 fps and 20,000,000 bps appends
                // "video/avc 3840x2160 59 fps 20000 kbps".
                message += "\n\n" + (format.sampleMimeType ?: "") + " " + format.width + "x" + format.height
                if (format.frameRate > 0)
                    message += " " + format.frameRate.toInt() + " fps"
                if (format.bitrate > 0)
                    message += " " + (format.bitrate / 1000) + " kbps"
            }
            loadCapabilities()
            if (sMaxFrameSize > 0)
                message += "\n" + "max " + sMaxFrameSize + " px"
            return message
        }
    }
}
