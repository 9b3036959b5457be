/*
 * Tests how the app handles stations whose streams fail. A failing stream is alerted and reported
 * to the API, and its station leaves the grid at the next sync. Stations that the link fixer later
 * marks as working come back at a following sync. The helper reads the host API's application
 * paths directly.
 */
package com.evtezo.srilankaradio

import android.view.View
import com.evtezo.srilankaradio.ui.view.StationsFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL

class BrokenStreamTest : AppTest() {
    private fun api(call: String) = URL("http://127.0.0.1:${host.api.port}/radio_app/radio_app/applications/$call").readText()

    @Test
    fun aFailingStreamIsReportedHidesThePlayerAlertsAndLeavesTheGridAtTheNextSync() {
        host.launchWithStations()
        host.cell(StationsFragment::class.java, "Night Owl").performClick()
        host.waitUntil("the alert") { "Station not working" in host.screen() }
        // The 7 and 3 are BuildConfig's api_app_id and api_version_id, so this reads the list the
        // app reports into.
        host.waitUntil("the report") { "Night Owl" in api("getNotWorkingStations/7/3") }
        host.waitUntil("the player to hide") { host.main.get().findViewById<View>(R.id.layout_player).visibility == View.INVISIBLE }
        host.waitUntil("the sync") { "Night Owl" !in host.names(StationsFragment::class.java) }
        assertFalse(host.player.get().isRunning)
    }

    @Test
    fun theLinkFixerMarksStationsWhoseLinkAnswersAsWorkingAndTheGridGetsThemBack() {
        host.launchWithStations()
        api("reportBrokenLinks/7")
        api("reportBrokenLinks/8")
        // Two stations reported broken leave the eight-station grid with six.
        host.waitUntil("the sync to drop them", 60) { host.names(StationsFragment::class.java).size == 6 }
        host.waitUntil("the fixer and the sync after it", 90) { "Night Owl" in host.names(StationsFragment::class.java) }
        val broken = api("getNotWorkingStations/7/3")
        assertTrue("Harbour Radio" in broken)
        assertFalse("Night Owl" in broken)
        assertFalse("Harbour Radio" in host.names(StationsFragment::class.java))
    }
}
