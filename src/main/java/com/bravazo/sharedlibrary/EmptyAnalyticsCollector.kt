/*
 * Supplies a media3 analytics collector whose every callback and lifecycle method does nothing.
 * Listeners passed to it are not kept, so no analytics event ever reaches them, and release has
 * nothing to free.
 */
package com.bravazo.sharedlibrary

import android.os.Looper

import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.MediaSource

/**
 * Holds no state. Every override has an empty body, so a single instance behaves the same no
 * matter how often or in what order the player calls it.
 */
class EmptyAnalyticsCollector : AnalyticsCollector {

    /**
     * The listener is dropped, not stored. removeListener therefore also has nothing to remove.
     */
    override fun addListener(listener: AnalyticsListener) {}

    override fun notifySeekStarted() {}

    override fun onAudioCodecError(audioCodecError: Exception) {}

    override fun onAudioDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

    override fun onAudioDecoderReleased(decoderName: String) {}

    override fun onAudioDisabled(counters: DecoderCounters) {}

    override fun onAudioEnabled(counters: DecoderCounters) {}

    override fun onAudioInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {}

    override fun onAudioPositionAdvancing(playoutStartSystemTimeMs: Long) {}

    override fun onAudioSinkError(audioSinkError: Exception) {}

    override fun onAudioTrackInitialized(audioTrackConfig: AudioSink.AudioTrackConfig) {}

    override fun onAudioTrackReleased(audioTrackConfig: AudioSink.AudioTrackConfig) {}

    override fun onAudioUnderrun(bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {}

    override fun onBandwidthSample(elapsedMs: Int, bytesTransferred: Long, bitrateEstimate: Long) {}

    override fun onDroppedFrames(count: Int, elapsedMs: Long) {}

    /**
     * First-frame and other playback callbacks are accepted and discarded, so no timing or error
     * information is recorded here.
     */
    override fun onRenderedFirstFrame(output: Any, renderTimeMs: Long) {}

    override fun onVideoCodecError(videoCodecError: Exception) {}

    override fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

    override fun onVideoDecoderReleased(decoderName: String) {}

    override fun onVideoDisabled(counters: DecoderCounters) {}

    override fun onVideoEnabled(counters: DecoderCounters) {}

    override fun onVideoFrameProcessingOffset(totalProcessingOffsetUs: Long, frameCount: Int) {}

    override fun onVideoInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {}

    override fun release() {}

    override fun removeListener(listener: AnalyticsListener) {}

    /**
     * Neither the player nor the looper is retained, so this collector never observes player
     * state. updateMediaPeriodQueueInfo likewise ignores the queue it receives.
     */
    override fun setPlayer(player: Player, looper: Looper) {}

    override fun updateMediaPeriodQueueInfo(queue: List<MediaSource.MediaPeriodId>, readingPeriod: MediaSource.MediaPeriodId?) {}

}
