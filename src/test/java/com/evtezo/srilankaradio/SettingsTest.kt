/*
 * Tests the Settings tab: the favourites switch, speaker mode, the volume bar, and the sleep timer
 * with its dialog, countdown, notification and service. openSettings launches with the station
 * grid loaded and runs any setup that needs the Stations tab or stored preferences. It then moves
 * the pager to page 2 and returns that page's view once it exists. Checks read the app's
 * SharedPreferences through Koin, the AudioManager state and the host's timer controller, which
 * the host creates on a start and clears on a stop.
 */
package com.evtezo.srilankaradio

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.evtezo.srilankaradio.ui.view.FavoritesFragment
import com.evtezo.srilankaradio.ui.view.SettingsFragment
import com.evtezo.srilankaradio.ui.view.StationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest(), KoinComponent {
    /**
     * A getter, so that it reads from the current activity.
     */
    private val audio get() = host.main.get().getSystemService(AudioManager::class.java)

    private fun openSettings(onStations: () -> Unit = {}): View {
        host.launchWithStations()
        // Runs before page 2 is shown, so the Settings page reads any preference set here when it
        // is built.
        onStations()
        // Page 2 is the Settings tab, third after Stations and Favorites.
        host.main.get().findViewById<ViewPager>(R.id.pager).currentItem = 2
        host.waitUntil("the settings") { host.fragment(SettingsFragment::class.java)?.view != null }
        return host.fragment(SettingsFragment::class.java)!!.requireView()
    }

    /**
     * The set of heart visibilities across a grid's cells; a single element means every cell
     * agrees.
     */
    private fun hearts(tab: Class<out Fragment>) = host.grid(tab)!!.let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<View>(R.id.lottie_heart).visibility }.toSet()
    }

    @Test
    fun favouritesSwitchHidesAndShowsTheHeartsInBothGrids() {
        val settings = openSettings {
            // Favouriting one station gives the Favorites grid a cell to check.
            host.cell(StationsFragment::class.java, "Colombo FM").findViewById<View>(R.id.lottie_heart).performClick()
        }
        val switch = settings.findViewById<LottieAnimationView>(R.id.lottie_switch)
        // The switch starts on, with its animation at the last frame.
        host.waitUntil("the switch's on frame") { switch.progress == 1f }
        switch.performClick()
        host.waitUntil("hidden hearts") { hearts(StationsFragment::class.java) == setOf(View.INVISIBLE) && hearts(FavoritesFragment::class.java) == setOf(View.INVISIBLE) }
        assertFalse(get<SharedPreferences>().getBoolean("SHOW_FAVORITE", true))
        switch.performClick()
        host.waitUntil("shown hearts") { hearts(StationsFragment::class.java) == setOf(View.VISIBLE) && hearts(FavoritesFragment::class.java) == setOf(View.VISIBLE) }
    }

    @Test
    fun speakerModeSetsTheAudioRouteSavesItAndRereadsTheVolume() {
        val settings = openSettings()
        val speaker = settings.findViewById<LottieAnimationView>(R.id.lottie_speaker_mode)
        val bar = settings.findViewById<SeekBar>(R.id.seek_bar_volume)
        speaker.performClick()
        // Speaker mode takes the call route, communication mode with the speakerphone on, and is
        // saved as SPEAKER_MODE.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        assertTrue(get<SharedPreferences>().getBoolean("SPEAKER_MODE", false))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // Within 600 ms the page re-reads the music volume into the bar.
        host.run(600)
        assertEquals(2, bar.progress)
        speaker.performClick()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        assertFalse(get<SharedPreferences>().getBoolean("SPEAKER_MODE", true))
        // Leaving the tab within the half second destroys the page before the bar is re-read
        host.main.get().findViewById<ViewPager>(R.id.pager).currentItem = 0
        host.run(600)
        assertEquals(null, host.fragment(SettingsFragment::class.java))
    }

    @Test
    fun volumeBarSetsTheMusicVolumeAndFollowsChangesMadeElsewhere() {
        val settings = openSettings()
        // Two pause and resume rounds must still leave exactly one volume observer registered.
        repeat(2) { host.main.pause().resume() }
        assertEquals(1, shadowOf(host.app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).count { it is SettingsFragment.SettingsContentObserver })
        val bar = settings.findViewById<SeekBar>(R.id.seek_bar_volume)
        // The bar's range is the music stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.max)
        bar.progress = 4
        // Setting the bar's progress writes the music volume at once.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        // The change is announced on a URI under Settings.System's content URI, where the observer
        // is registered, as a volume change made elsewhere would be.
        host.app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        host.waitUntil("the bar to follow") { bar.progress == 9 }
    }

    @Test
    fun sleepTimerCountsDownNotifiesAndStopsPlaybackAtTheEnd() {
        val settings = openSettings {
            host.cell(StationsFragment::class.java, "Kandy Beats").performClick()
            // Playback starts on the Stations page so that the timer's end has something to stop.
            host.waitUntil("playback") { host.player.get().isRunning }
        }

        settings.findViewById<View>(R.id.text_view_time).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // A time of 0:00 starts no timer, and the countdown stays hidden.
        picker.updateTime(0, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.countdown_timer).visibility)

        settings.findViewById<View>(R.id.text_view_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(0, 1) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A time of 0:01, one minute, shows the countdown and swaps the time label for the stop
        // label.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.countdown_timer).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.text_view_time).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.text_view_stop_time).visibility)
        // The minutes and the absolute stop time are saved as MINUTES and TIMEOUT.
        assertEquals(1, get<SharedPreferences>().getInt("MINUTES", 0))
        assertTrue(get<SharedPreferences>().getLong("TIMEOUT", 0) > System.currentTimeMillis())
        host.run(1500)
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        // After 1.5 s of a 60 s timer fewer than 60 seconds are left, so the text starts with
        // 00:00:5.
        assertTrue(notifications.any { it.extras.getString("android.text")!!.startsWith("Sleeps in 00:00:5") })
        // The countdown's digit views, with separators dropped, begin 0,0,0,0,5: hours, minutes,
        // then the tens of seconds.
        assertEquals(listOf("0", "0", "0", "0", "5"), AppHost.texts(settings.findViewById(R.id.countdown_timer)).filter { it != ":" }.take(5))

        // Running past the minute ends the timer. That stops the player and hides the bar, and the
        // timer service stops, so the host drops its controller.
        host.run(60_000)
        host.waitUntil("the end of playback") { !host.player.get().isRunning && host.main.get().findViewById<View>(R.id.layout_player).visibility == View.INVISIBLE }
        assertEquals(View.GONE, settings.findViewById<View>(R.id.countdown_timer).visibility)
        assertEquals(null, host.timer)
    }

    @Test
    fun stopLabelCancelsTheTimerAndItsService() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.text_view_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(1, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The host starts the timer service on its next step.
        host.run(100)
        assertTrue(host.timer != null)
        // The stop label stops the service and brings back the time label showing the chosen time,
        // 1:05.
        settings.findViewById<View>(R.id.text_view_stop_time).performClick()
        host.run(100)
        assertEquals(null, host.timer)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.countdown_timer).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.text_view_time).visibility)
        assertEquals("1:05", settings.findViewById<TextView>(R.id.text_view_time).text)
        // The page is built anew when the user comes back to it
        val pager = host.main.get().findViewById<ViewPager>(R.id.pager)
        // Leaving for page 0 destroys the Settings page, and coming back builds a new view whose
        // countdown is hidden again.
        pager.currentItem = 0
        host.run(100)
        pager.currentItem = 2
        host.waitUntil("the new settings") { host.fragment(SettingsFragment::class.java)?.view.let { it != null && it !== settings } }
        assertEquals(View.GONE, host.fragment(SettingsFragment::class.java)!!.requireView().findViewById<View>(R.id.countdown_timer).visibility)
    }

    @Test
    fun reopenedSettingsShowARunningTimerButNotAPastOne() {
        // Set inside the setup, so the 90 s run from just before the page is built.
        var stopTime = 0L
        val settings = openSettings {
            stopTime = System.currentTimeMillis() + 90_000
            get<SharedPreferences>().edit().putLong("TIMEOUT", stopTime).apply()
        }
        // The app counts from the real clock, so each whole second the machine took takes one off
        val leastLeft = (stopTime - System.currentTimeMillis()) / 1000
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.countdown_timer).visibility)
        val digits = AppHost.texts(settings.findViewById(R.id.countdown_timer)).filter { it != ":" }.joinToString("")
        // The digits are hhmmss; e.g. 000128 reads 0*3600+1*60+28 = 88 s.
        val shown = digits.take(2).toInt() * 3600 + digits.substring(2, 4).toInt() * 60 + digits.substring(4).toInt()
        // The shown time lies between the whole seconds surely left and the full 90.
        assertTrue("$digits is not ${leastLeft}-90 s", digits.length == 6 && shown in leastLeft..90)
    }

    @Test
    fun aStopTimeInThePastShowsNoTimer() {
        // Set before launch, one second in the past.
        get<SharedPreferences>().edit().putLong("TIMEOUT", System.currentTimeMillis() - 1000).apply()
        val settings = openSettings()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.countdown_timer).visibility)
        // With no timer running, the time label shows instead.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.text_view_time).visibility)
    }
}
