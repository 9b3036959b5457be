// Stand-in for com.treebo.internetavailabilitychecker, which no registry here serves.
package com.treebo.internetavailabilitychecker

interface InternetConnectivityListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}
