/*
 * Saves the current station as Gson JSON and its list index as an int in the private
 * SharedPreferences file named by STORAGE. Each method fetches the preferences again before use,
 * so the methods can be called in any order, and writes go through apply, so they finish
 * asynchronously.
 */
package com.evtezo.srilankaradio.utils

import android.content.Context
import android.content.SharedPreferences
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.utils.Constants.Companion.STORAGE
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StorageUtil(private val context: Context) {
    //Used to store station in shared preferences
    fun storeAudio(station: Station?) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        val gson = Gson()
        val json = gson.toJson(station)
        preferences?.edit()?.putString("station", json)?.apply()
    }

    fun loadAudio(): Station? {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        val json = preferences?.getString("station", null)
        val gson = Gson()
        // If no station was stored, json is null and Gson returns null instead of throwing.
        return gson.fromJson<Station>(json, object : TypeToken<Station?>() {}.type)
    }

    fun storeAudioIndex(index: Int) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        preferences?.edit()?.putInt("audioIndex", index)?.apply()
    }

    fun loadAudioIndex(): Int {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        return preferences?.getInt("audioIndex", -1)!!//return -1 if no data found
    }

    fun clearCachedAudioPlaylist() {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        // Removes every key in the file, so loadAudio then returns null and loadAudioIndex returns
        // -1.
        preferences?.edit()?.clear()?.apply()
    }

    private var preferences: SharedPreferences? = null
}
