/*
 * Two playback states, playing or paused, with no separate stopped state.
 */
package com.evtezo.srilankaradio.utils

enum class PlaybackStatus {
    PLAYING, PAUSED
}
