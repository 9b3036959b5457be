/*
 * Manages a settings screen that stores three choices in SharedPreferences and applies them:
 * whether favorites are shown, speakerphone routing through AudioManager, and a sleep timer. The
 * timer runs both as a flip-clock countdown on screen and as CountdownTimerService, which is
 * started with the duration in seconds. Its absolute stop time is saved so that a rebuilt view
 * resumes the clock with whatever time is left. A seek bar writes the music-stream volume, and a
 * ContentObserver on system settings pushes outside volume changes back into it. setupUI runs from
 * onCreateView, so stored values are read again each time the view is created.
 */
package com.evtezo.srilankaradio.ui.view

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.asp.fliptimerviewlibrary.CountDownClock
import com.asp.fliptimerviewlibrary.CountDownDigit
import com.evtezo.srilankaradio.R
import com.evtezo.srilankaradio.data.service.CountdownTimerService
import com.evtezo.srilankaradio.databinding.FragmentSettingsBinding
import com.evtezo.srilankaradio.ui.viewmodel.MainViewModel

import java.util.Calendar

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.KoinComponent
import org.koin.core.inject

class SettingsFragment : Fragment(), KoinComponent {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * This throws if used before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!
    private var settingsContentObserver: SettingsContentObserver? = null

    private val mainViewModel: MainViewModel by sharedViewModel()
    private val preferences: SharedPreferences by inject()

    /**
     * HOURS and MINUTES hold the last chosen duration; TIMEOUT holds the absolute stop time in
     * epoch milliseconds.
     */
    private val HOURS_KEY = "HOURS"
    private val MINUTES_KEY = "MINUTES"
    private val TIMEOUT_KEY = "TIMEOUT"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        setupUI()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The hardware volume keys then change the same stream that the seek bar controls.
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
        // The observer of an earlier resume is let go before a new one is registered
        settingsContentObserver?.let { context?.contentResolver?.unregisterContentObserver(it) }
        // Handler() takes the looper of the calling thread, which is the main thread in onResume,
        // so onChange can update the seek bar directly.
        settingsContentObserver = SettingsContentObserver(requireContext(), Handler())
        // Passing true also reports changes under descendant URIs of system settings, not only the
        // root URI.
        context?.contentResolver?.registerContentObserver(
            Settings.System.CONTENT_URI, true,
            settingsContentObserver!!
        )
    }

    private fun setupUI() {
        // The countdown clock has no use for days, so hide that group
        (binding.countdownTimer.findViewById<CountDownDigit>(R.id.firstDigitDays)
            .parent as View).visibility = View.GONE

        // Setting progress directly, with no animation, puts the toggle on its end frame (1 is on,
        // 0 is off) to match the stored value, which defaults to shown.
        if (preferences.getBoolean("SHOW_FAVORITE", true)) {
            binding.lottieSwitch.progress = 1f
        } else {
            binding.lottieSwitch.progress = 0f
        }

        val speakerMode = preferences.getBoolean("SPEAKER_MODE", false)
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The stored speaker setting is applied to the audio route again each time the view is
        // created, not only when it is toggled.
        if (speakerMode) {
            binding.lottieSpeakerMode.progress = 1f
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else {
            binding.lottieSpeakerMode.progress = 0f
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        audioManager.isSpeakerphoneOn = speakerMode

        binding.lottieSwitch.setOnClickListener {
            val show = preferences.getBoolean("SHOW_FAVORITE", true)
            // The toggle animates toward the new state: backward to off if favorites were shown,
            // forward otherwise. The opposite value is then stored, and the station list is
            // reloaded to reflect it.
            if (show) {
                binding.lottieSwitch.speed = -1f
                binding.lottieSwitch.playAnimation()
            } else {
                binding.lottieSwitch.speed = 1f
                binding.lottieSwitch.playAnimation()
            }
            preferences.edit().putBoolean("SHOW_FAVORITE", !show).apply()
            mainViewModel.reloadStations()
        }

        binding.lottieSpeakerMode.setOnClickListener {
            // This holds the new state, the opposite of the stored one.
            val speaker = !preferences.getBoolean("SPEAKER_MODE", false)
            val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (speaker) {
                binding.lottieSpeakerMode.speed = 1f
                binding.lottieSpeakerMode.playAnimation()
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            } else {
                binding.lottieSpeakerMode.speed = -1f
                binding.lottieSpeakerMode.playAnimation()
                audioManager.mode = AudioManager.MODE_NORMAL
            }
            preferences.edit().putBoolean("SPEAKER_MODE", speaker).apply()
            audioManager.isSpeakerphoneOn = speaker
            // Refresh the volume bar once the audio route has switched, if the screen is still there
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) setupCurrentVolume()
            }, 500)
        }

        // These three text views inside the countdown clock are recoloured white; their ids are
        // used as they stand.
        binding.countdownTimer.findViewById<TextView>(R.id.ddd)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        binding.countdownTimer.findViewById<TextView>(R.id.ds)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        binding.countdownTimer.findViewById<TextView>(R.id.sssk)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

        // 0 means no timer was saved, or it was stopped. A saved stop time already in the past
        // gives a non-positive remainder, so the idle UI stays.
        val savedTimestamp = preferences.getLong(TIMEOUT_KEY, 0)
        if (savedTimestamp > 0) {
            // For example, a saved stop time 1,200,000 ms ahead of now resumes the clock at 20
            // minutes.
            val timeleftInMillis = savedTimestamp - Calendar.getInstance().timeInMillis
            if (timeleftInMillis > 0) {
                setupTimerUI(timeleftInMillis)
            }
        }

        binding.countdownTimer.setCountdownListener(object :
            CountDownClock.CountdownCallBack {
            // Only the on-screen state is reset here; the saved stop time is now in the past, so
            // it will not be restored.
            override fun countdownFinished() {
                stopTimer()
            }

            override fun countdownAboutToFinish() {

            }

        })

        val defaultHours = preferences.getInt(HOURS_KEY, 0)
        val defaultMinutes = preferences.getInt(MINUTES_KEY, 30)
        // The minutes are zero-padded but the hours are not, so 1 h 5 min shows as "1:05". With
        // nothing stored, the label shows "0:30".
        val minute = if (defaultMinutes < 10) "0$defaultMinutes" else "$defaultMinutes"
        binding.textViewTime.text = "$defaultHours:$minute"

        binding.textViewTime.setOnClickListener {
            val defaultHours = preferences.getInt(HOURS_KEY, 0)
            val defaultMinutes = preferences.getInt(MINUTES_KEY, 30)
            // The picker opens at the last chosen duration in 24-hour mode, and its hour and
            // minute are read as a duration, not a time of day.
            val timePickerDialog = TimePickerDialog(
                context,
                TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                    if (hour > 0 || minute > 0) {
                        val minute = if (minute < 10) "0$minute" else "$minute"
                        binding.textViewTime.text = "$hour:$minute"
                        // The padded string is parsed back to an int. For example, 1:05 gives 3600
                        // + 300 = 3900 s, which is 3,900,000 ms.
                        val timerOutInSeconds = hour * 60 * 60 + minute.toInt() * 60
                        val timeoutInMillis = (timerOutInSeconds * 1000).toLong()
                        setupTimerUI(timeoutInMillis)
                        // The service receives seconds, while the clock receives milliseconds.
                        startService(timerOutInSeconds)
                        preferences.edit().putInt(HOURS_KEY, hour).apply()
                        preferences.edit().putInt(MINUTES_KEY, minute.toInt()).apply()
                        // Remember when the timer runs out so it can be restored later
                        val now = Calendar.getInstance()
                        // Storing now plus the duration lets a later build work out the remainder,
                        // as setupUI does above.
                        val stopTime = now.timeInMillis + timeoutInMillis
                        preferences.edit().putLong(TIMEOUT_KEY, stopTime).apply()
                    }
                }, defaultHours, defaultMinutes, true
            )
            timePickerDialog.setTitle("Select Time")
            timePickerDialog.show()
        }

        binding.textViewStopTime.setOnClickListener {
            // This resets the clock and stops the background service.
            stopTimer()
            stopService()
            // A stopped timer is not shown again when the screen is rebuilt
            preferences.edit().remove(TIMEOUT_KEY).apply()
        }

        setupCurrentVolume()
        binding.seekBarVolume.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This runs for programmatic progress changes as well, since fromUser is not
                // checked. Updates from the observer or from setupCurrentVolume therefore also
                // write that same volume back.
                val am = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The system volume panel appears while dragging.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    private fun setupCurrentVolume() {
        // This fills the bar with the music stream's current volume and its device-specific
        // maximum.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        binding.seekBarVolume.progress = now
        binding.seekBarVolume.max = max
    }

    /**
     * This shows the running clock and the stop button and hides the duration label; stopTimer
     * does the reverse.
     */
    private fun setupTimerUI(timeleft: Long) {
        binding.countdownTimer.startCountDown(timeleft)
        binding.countdownTimer.visibility = View.VISIBLE
        binding.textViewTime.visibility = View.GONE
        binding.textViewStopTime.visibility =
            View.VISIBLE
    }

    private fun startService(timerOutInSeconds: Int) {
        // The duration is passed in seconds under the TIMER_OUT_IN_SECONDS extra.
        val intent = Intent(activity, CountdownTimerService::class.java)
        intent.putExtra("TIMER_OUT_IN_SECONDS", timerOutInSeconds)
        activity?.startService(intent)
    }

    private fun stopService() {
        val intent = Intent(activity, CountdownTimerService::class.java)
        // The service is stopped by component name, so no extras are needed.
        activity?.stopService(intent)
    }

    private fun stopTimer() {
        binding.countdownTimer.resetCountdownTimer()
        binding.countdownTimer.visibility =
            View.GONE
        binding.textViewTime.visibility = View.VISIBLE
        binding.textViewStopTime.visibility =
            View.GONE
    }

    override fun onDestroy() {
        // There is no observer when the fragment was never resumed
        settingsContentObserver?.let { context?.contentResolver?.unregisterContentObserver(it) }
        super.onDestroy()
    }

    // Keeps the volume bar in sync when the system volume changes
    inner class SettingsContentObserver : ContentObserver {
        var context: Context
        var previousVolume: Int = 0

        /**
         * The volume at construction time is recorded in previousVolume.
         */
        constructor(c: Context, handler: Handler?) : super(handler) {
            context = c
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        }


        override fun deliverSelfNotifications(): Boolean {
            return super.deliverSelfNotifications()
        }

        /**
         * Any system settings change lands here, not only volume. The bar is simply reset to the
         * current music volume, and any exception is printed instead of crashing.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            try {
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                binding.seekBarVolume.setProgress(currentVolume)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
