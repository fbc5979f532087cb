/*
 * Wraps one player that is created with the object. The URL and the media source are set
 * separately, and play hands the current source to the player.
 */
package com.melderia.libs.client.stream

import android.content.Context

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource

/**
 * Plays the audio source of the current stream through the player.
 */
class Stream(context: Context) {
    private val player = ExoPlayerFactory.newSimpleInstance(context)
    private var audioSource: MediaSource? = null

    var url: String? = null
        private set

    fun setStreamUrl(url: String) {
        this.url = url
    }

    fun setAudioSource(source: MediaSource?) {
        audioSource = source
    }

    fun addListener(listener: Player.EventListener) = player.addListener(listener)

    fun play() {
        // prepare runs on every play, so the source set last is loaded again before playback
        // starts.
        player.prepare(audioSource)
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun stop() {
        player.stop()
    }
}
