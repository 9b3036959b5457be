package com.evtezo.srilankaradio

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The host's audio device, registered in robolectric.properties. Robolectric's AudioTrack takes a
 * track's data at once and reports it all played; Android's plays it in time. Here a playing
 * track's head moves with SystemClock, the clock that the app and ExoPlayer read and the host's main
 * looper steps, up to what was written, and a write takes no more than the track's buffer holds
 * ahead of the head.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var head = 0L
    private var clock = 0L
    private var playing = false

    /** The frames written since the last flush, which Robolectric's own head counts as played. */
    private val written get() = super.getPlaybackHeadPosition().toLong()

    /** Plays the frames that the clock has moved on since the last look, as far as they were written. */
    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (playing) head = minOf(written, head + (now - clock) * track.sampleRate / 1000)
        clock = now
    }

    @Implementation
    @Synchronized
    override fun native_write_native_bytes(audioData: ByteBuffer, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        advance()
        val frameSize = track.format.frameSizeInBytes
        val frames = minOf(sizeInBytes / frameSize.toLong(), track.bufferSizeInFrames - (written - head))
        if (frames <= 0) return 0
        return super.native_write_native_bytes(audioData, offsetInBytes, (frames * frameSize).toInt(), format, isBlocking)
    }

    @Implementation
    @Synchronized
    override fun getPlaybackHeadPosition(): Int {
        advance()
        return head.toInt()
    }

    @Implementation
    @Synchronized
    override fun play() {
        advance()
        super.play()
        playing = true
    }

    @Implementation
    @Synchronized
    fun native_pause() {
        advance()
        playing = false
    }

    @Implementation
    @Synchronized
    override fun flush() {
        super.flush()
        head = 0
    }
}
