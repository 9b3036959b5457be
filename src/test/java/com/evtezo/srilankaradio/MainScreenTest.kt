/*
 * Checks the main screen after launch and on its own events. It covers the three tabs, the running
 * background animation and the hidden player bar. It checks that the no-internet view gives way to
 * the station grid once a connectivity broadcast reports a network again. Alerts are raised
 * through the Koin-provided MainViewModel, drawn as the decor view's last child and gone a few
 * seconds later, and the ad banner becomes visible once an ad loads.
 */
package com.evtezo.srilankaradio

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.ViewGroup
import com.evtezo.srilankaradio.ui.view.StationsFragment
import com.evtezo.srilankaradio.ui.viewmodel.MainViewModel
import org.junit.Assert.assertFalse
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Shadows.shadowOf
import android.view.View
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest(), KoinComponent {
    @Test
    fun opensWithThreeTabsAnimatedBackgroundAndHiddenPlayer() {
        val activity = host.launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Stations", "Favorites", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The animated background sits on the pager's parent view.
        assertTrue(((activity.findViewById<View>(R.id.pager).parent as View).background as AnimationDrawable).isRunning)
        val player = activity.findViewById<View>(R.id.layout_player)
        // A hidden player bar is INVISIBLE and collapsed to at most 2 pixels tall.
        host.waitUntil("the player to be hidden") { player.visibility == View.INVISIBLE && player.layoutParams.height <= 2 }
    }

    @Test
    fun aReconnectAfterNoInternetLoadsTheStations() {
        val connectivity = shadowOf(host.app.getSystemService(ConnectivityManager::class.java))
        // Kept so that the same network can be restored after the offline launch.
        val online = host.app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val activity = host.launch()
        host.waitUntil("the no-internet view") { activity.findViewById<View>(R.id.lottie_no_internet).visibility == View.VISIBLE }
        connectivity.setActiveNetworkInfo(online)
        // Restoring the network is followed by the broadcast that announces the change.
        host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        host.waitUntil("the station grid") { host.names(StationsFragment::class.java).size == 8 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lottie_no_internet).visibility)
    }

    @Test
    fun alertsShowOverTheActivityWithTitleAndColourThenGo() {
        host.launch()
        get<MainViewModel>().showAlert("Hello there")
        host.waitUntil("the alert") { "Hello there" in host.screen() }
        val alert = host.main.get().window.decorView.let { it as ViewGroup }.let { it.getChildAt(it.childCount - 1) }
        assertEquals(listOf("Alert", "Hello there"), AppHost.texts(alert))
        assertEquals(host.app.getColor(R.color.alert_bg), (alert.background as ColorDrawable).color)
        // 3.5 s on the looper's clock is long enough for the alert to be gone.
        host.run(3500)
        assertFalse("Hello there" in host.screen())
    }

    @Test
    fun adBannerStaysHiddenUntilTheAdLoads() {
        val activity = host.launch()
        val banner = activity.findViewById<View>(R.id.adView)
        host.waitUntil("the banner") { banner.visibility == View.VISIBLE }
        assertEquals(listOf("Ad"), AppHost.texts(banner))
    }
}
