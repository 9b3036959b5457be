// Stand-in for com.treebo.internetavailabilitychecker, which no registry here serves. Written from
// MainActivity's calls: it watches the device's connectivity broadcasts and tells its listeners
// each time the connection comes or goes.
package com.treebo.internetavailabilitychecker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

class InternetAvailabilityChecker private constructor(private val context: Context) {

    private val listeners = mutableListOf<InternetConnectivityListener>()
    private var connected = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isConnected = isConnected()
            if (isConnected != connected) {
                connected = isConnected
                listeners.toList().forEach { it.onInternetConnectivityChanged(isConnected) }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun addInternetConnectivityListener(listener: InternetConnectivityListener) {
        if (listeners.isEmpty()) {
            connected = isConnected()
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        listeners.add(listener)
    }

    fun removeInternetConnectivityChangeListener(listener: InternetConnectivityListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(receiver)
        }
    }

    companion object {
        private var instance: InternetAvailabilityChecker? = null

        @JvmStatic
        fun init(context: Context): InternetAvailabilityChecker {
            val appContext = context.applicationContext
            if (instance?.context !== appContext) {
                instance = InternetAvailabilityChecker(appContext)
            }
            return instance!!
        }

        @JvmStatic
        fun getInstance(): InternetAvailabilityChecker =
            instance ?: throw IllegalStateException("InternetAvailabilityChecker.init(context) comes first")
    }
}
