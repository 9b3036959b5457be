// Stand-in for the flip-timer library's CountDownClock (com.asp.fliptimerviewlibrary), which no
// registry here serves. Written from SettingsFragment's calls: it shows the time left as days,
// hours, minutes and seconds digits that tick each second, and tells its listener when the
// countdown is about to end (the last ten seconds) and when it has ended.
package com.asp.fliptimerviewlibrary

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

class CountDownClock @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface CountdownCallBack {
        fun countdownFinished()
        fun countdownAboutToFinish()
    }

    private var countdownListener: CountdownCallBack? = null
    private var timer: CountDownTimer? = null
    private val digits: List<CountDownDigit>

    init {
        LayoutInflater.from(context).inflate(R.layout.countdown_clock_view, this, true)
        digits = listOf(
            R.id.firstDigitDays, R.id.secondDigitDays, R.id.firstDigitHours, R.id.secondDigitHours,
            R.id.firstDigitMinute, R.id.secondDigitMinute, R.id.firstDigitSecond, R.id.secondDigitSecond
        ).map { findViewById<CountDownDigit>(it) }
    }

    fun setCountdownListener(countdownListener: CountdownCallBack) {
        this.countdownListener = countdownListener
    }

    fun startCountDown(timeToNextEvent: Long) {
        timer?.cancel()
        showTime(timeToNextEvent)
        timer = object : CountDownTimer(timeToNextEvent, 1000) {
            private var aboutToFinish = false

            override fun onTick(millisUntilFinished: Long) {
                showTime(millisUntilFinished)
                if (!aboutToFinish && millisUntilFinished <= 10_000) {
                    aboutToFinish = true
                    countdownListener?.countdownAboutToFinish()
                }
            }

            override fun onFinish() {
                showTime(0)
                countdownListener?.countdownFinished()
            }
        }.start()
    }

    fun resetCountdownTimer() {
        timer?.cancel()
        timer = null
        showTime(0)
    }

    private fun showTime(millis: Long) {
        val seconds = (millis + 999) / 1000
        val parts = longArrayOf(seconds / 86_400, seconds / 3_600 % 24, seconds / 60 % 60, seconds % 60)
        parts.forEachIndexed { i, value ->
            digits[2 * i].text = (value / 10 % 10).toString()
            digits[2 * i + 1].text = (value % 10).toString()
        }
    }
}
