/*
 * Answers whether the device is online by asking the connectivity service, through the Context it
 * was built with, for its active network.
 */
package com.evtezo.srilankaradio.data.api

import android.content.Context
import android.net.ConnectivityManager

class NetworkHelper(private val context: Context) {

    /**
     * True while the device has an active, connected network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network at all counts as offline.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
