/*
 * Holds the string names the app shares as compile-time constants in a companion object, so other
 * code reads them as Constants.NAME or imports them directly, as StorageUtil does with STORAGE.
 * Two of them name SharedPreferences files, a few are keys for stored values, and the rest are
 * action-style strings built from one common prefix plus a distinct suffix. Matching is by exact
 * text, so changing a value cuts off any stored data or listener that uses the old string.
 */
package com.evtezo.srilankaradio.utils

class Constants {
    companion object {

        //AUDIO_PLAYER
        const val STORAGE = "COM_EROX_RADIO_AUDIO_PLAYER_STORAGE"

        //APP_PREFERENCE
        const val APP_PREFERENCES = "COM_EROX_RADIO_APP_PREFERENCES"
        const val META_DATA_KEY = "META_DATA"
        /**
         * These keys are plain strings, and the preference file they are read from is chosen by
         * the caller, not here.
         */
        const val TIMER_OUT_IN_SECONDS = "TIMER_OUT_IN_SECONDS"
        const val SHOW_FAVORITE_KEY = "SHOW_FAVORITE"
        const val SPEAKER_MODE_KEY = "SPEAKER_MODE"

        //Player actions
        const val ACTION_PLAY: String = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PLAY"
        const val ACTION_PAUSE: String = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PAUSE"
        const val ACTION_STOP: String = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_STOP"
        const val ACTION_NEXT: String = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_NEXT"
        const val ACTION_PREVIOUS: String = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PREVIOUS"



        //--BROADCAST_MSG_LIST
        const val BROADCAST_PLAY_NEW_AUDIO = "com.evtezo.sigaporeradioBROADCAST_PLAY_NEW_AUDIO"
        const val BROADCAST_LOAD_START = "com.evtezo.sigaporeradioBROADCAST_LOAD_START"
        const val BROADCAST_LOADED = "com.evtezo.sigaporeradioBROADCAST_LOADED"
        const val BROADCAST_META_DATA = "com.evtezo.sigaporeradioBROADCAST_META_DATA"
        const val BROADCAST_BUFFERING = "com.evtezo.sigaporeradioBROADCAST_BUFFERING"
        const val BROADCAST_PAUSED = "com.evtezo.sigaporeradioBROADCAST_PAUSED"
        const val BROADCAST_RESUME = "com.evtezo.sigaporeradioBROADCAST_RESUME"
        const val BROADCAST_STOP_AUDIO = "com.evtezo.sigaporeradioBROADCAST_STOP_AUDIO"
        const val BROADCAST_FINISHED = "com.evtezo.sigaporeradioBROADCAST_FINISHED"
        const val BROADCAST_FINISHED_ON_ERROR = "com.evtezo.sigaporeradioBROADCAST_FINISHED_ON_ERROR"
        const val BROADCAST_SLEEP_TIME_REMOVE = "com.evtezo.sigaporeradioBROADCAST_SLEEP_TIME_REMOVE"
        const val BROADCAST_RELOAD_STATIONS = "com.evtezo.sigaporeradioBROADCAST_RELOAD_STATIONS"
        const val TIME_INFO = "com.evtezo.sigaporeradioCOM_EROX_RADIO_SLEEP_TIME"
    }
}
