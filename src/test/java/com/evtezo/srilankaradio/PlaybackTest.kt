/*
 * Drives playback through the station grid, the player bar and the media notification. Tapping a
 * station starts MediaPlayerService, fills the player bar and posts a notification whose pause and
 * stop actions the host routes to the media session. The network, the favourite heart, the play
 * button, noisy output, audio focus and phone calls are each checked against the service's
 * isRunning and the activity's isPlaying. launchAndPlay waits until the service runs and the
 * notification's title names the station.
 */
package com.evtezo.srilankaradio

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.evtezo.srilankaradio.data.repository.database.StationsDao
import com.evtezo.srilankaradio.ui.view.FavoritesFragment
import com.evtezo.srilankaradio.ui.view.StationsFragment
import com.evtezo.srilankaradio.utils.StorageUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class PlaybackTest : AppTest(), KoinComponent {
    /**
     * Getters, so that each use reads the current activity and service from the host.
     */
    private val activity get() = host.main.get()
    private val player get() = host.player.get()
    private val playerBar get() = activity.findViewById<View>(R.id.layout_player)

    /**
     * Null when nothing is posted, as after a stop from the notification.
     */
    private fun notification(): Notification? =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    /**
     * Sending this PendingIntent does what tapping the notification button does; it fails when no
     * action has that title.
     */
    private fun action(title: String) = notification()!!.actions.first { it.title == title }.actionIntent

    private fun launchAndPlay(name: String) {
        host.launchWithStations()
        host.cell(StationsFragment::class.java, name).performClick()
        // Both conditions are needed, so that a switch is not mistaken for the station that played
        // before.
        host.waitUntil("$name to play") { player.isRunning && notification()?.extras?.getString(Notification.EXTRA_TITLE) == name }
    }

    @Test
    fun tappingStationsPlaysThemInThePlayerBarAndTheNotification() {
        launchAndPlay("Colombo FM")
        assertEquals("Colombo FM", StorageUtil(host.app).loadAudio()!!.name)
        assertEquals(listOf("pause", "stop"), notification()!!.actions.map { it.title })
        val meta = activity.findViewById<TextView>(R.id.text_view_meta)
        host.waitUntil("the now-playing text") { meta.text.startsWith("Colombo FM, 260 Hz tone") }
        // The open bar is 70 dp tall, converted to pixels with the screen density, e.g. 105 px at
        // density 1.5.
        host.waitUntil("the bar to open") { playerBar.layoutParams.height == (70 * activity.resources.displayMetrics.density).toInt() }
        assertEquals("Colombo FM", activity.findViewById<TextView>(R.id.text_view_name).text)
        host.waitUntil("the logo") { activity.findViewById<ImageView>(R.id.image_view_player_logo).drawable != null }
        host.waitUntil("the loader to hide") { activity.findViewById<View>(R.id.lottie_loader).visibility == View.INVISIBLE }

        host.cell(StationsFragment::class.java, "Galle Waves").performClick()
        host.waitUntil("the switch") { notification()?.extras?.getString(Notification.EXTRA_TITLE) == "Galle Waves" && player.isRunning }
        host.waitUntil("the new now-playing text") { meta.text.startsWith("Galle Waves") }

        // Leaving the app lets go of the activity's own binding, and the station plays on
        host.main.pause().stop().destroy()
        // The activity's binding is now the one unbound connection.
        assertEquals(1, shadowOf(host.app).unboundServiceConnections.size)
        assertTrue(player.isRunning)
    }

    @Test
    fun withoutNetworkATapAlertsAndPlaysNothing() {
        host.launchWithStations()
        // Going offline only after the grid has loaded, so that the tap itself meets no network.
        shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        host.cell(StationsFragment::class.java, "Colombo FM").performClick()
        host.waitUntil("the alert") { "No Internet..." in host.screen() }
        assertTrue("Alert" in host.screen())
        assertFalse(player.isRunning)
        assertEquals(View.INVISIBLE, playerBar.visibility)
    }

    @Test
    fun playerBarAndNotificationActionsControlPlayback() {
        launchAndPlay("Jaffna Talk")
        // The pause action toggles: the second send resumes, and the titles stay pause and stop
        // while paused.
        action("pause").send()
        host.waitUntil("the pause") { !player.isRunning && !activity.isPlaying }
        assertEquals(listOf("pause", "stop"), notification()!!.actions.map { it.title })
        action("pause").send()
        host.waitUntil("the resume") { player.isRunning && activity.isPlaying }

        playerBar.findViewById<LottieAnimationView>(R.id.lottie_heart).performClick()
        // A favourite set from the bar shows up in the Favorites grid and fills the Stations
        // cell's heart, where progress 1 is the animation's end.
        host.waitUntil("the favourite in both tabs") {
            host.names(FavoritesFragment::class.java) == listOf("Jaffna Talk") &&
                host.cell(StationsFragment::class.java, "Jaffna Talk").findViewById<LottieAnimationView>(R.id.lottie_heart).progress == 1f
        }
        assertEquals("y", runBlocking { get<StationsDao>().getStation(4).isFavorite })

        val play = activity.findViewById<LottieAnimationView>(R.id.lottie_play)
        play.performClick()
        // The bar's play button stops playback outright and hides the bar, and a second tap starts
        // the station again.
        host.waitUntil("the stop") { !player.isRunning && playerBar.visibility == View.INVISIBLE }
        play.performClick()
        host.waitUntil("the station again") { player.isRunning && playerBar.visibility == View.VISIBLE }

        action("stop").send()
        host.waitUntil("the stop from the notification") { !player.isRunning && playerBar.visibility == View.INVISIBLE }
        assertEquals(null, notification())
    }

    @Test
    fun noisyOutputFocusLossAndCallsPauseAndFocusGainAndHangUpResume() {
        // Granted before launch, as the call-state checks below need it.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val telephony = shadowOf(host.app.getSystemService(TelephonyManager::class.java))
        // Android hands call-state listeners an empty number where it has none; Robolectric, null
        ReflectionHelpers.setField(telephony, "incomingPhoneNumber", "")
        launchAndPlay("Ocean News")
        host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        host.waitUntil("the pause on noise") { !player.isRunning && !activity.isPlaying }
        // Focus changes are delivered straight to the service, as AudioManager would deliver them.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        host.waitUntil("the resume on focus") { player.isRunning }
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        host.waitUntil("the pause on focus loss") { !player.isRunning }
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        host.waitUntil("the resume on focus gain") { player.isRunning }

        telephony.listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "")
        host.waitUntil("the pause on a call") { !player.isRunning }
        telephony.listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "")
        host.waitUntil("the resume after it") { player.isRunning }

        // A lasting loss stops playback. The pause action then first turns the activity's button
        // to play, and a second send plays again.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        host.waitUntil("the stop on a lasting focus loss") { !player.isRunning }
        action("pause").send()
        host.waitUntil("the play button") { !activity.isPlaying }
        action("pause").send()
        host.waitUntil("the play after it") { player.isRunning && activity.isPlaying }
    }
}
