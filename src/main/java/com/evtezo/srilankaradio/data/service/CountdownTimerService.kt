/*
 * Runs a sleep timer as a foreground service. Each start command builds a countdown from the
 * TIMER_OUT_IN_SECONDS extra, then posts a low-importance notification and promotes the service
 * with it. Every second the timer sends the remaining time as HH:MM:SS in a local broadcast and
 * rewrites the notification text through the shared notificationManager and notificationBuilder
 * fields. When the countdown ends it sends a system-wide remove broadcast and stops the service,
 * and onDestroy cancels the timer and sends "Stopped" locally.
 */
package com.evtezo.srilankaradio.data.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evtezo.srilankaradio.R
import com.evtezo.srilankaradio.ui.view.MainActivity

import java.util.concurrent.TimeUnit

class CountdownTimerService : Service() {

    var notificationManager: NotificationManager? = null
    private var timer: CounterClass? = null
    private val NOTIFICATION_ID = 103
    var notificationBuilder: NotificationCompat.Builder? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Seconds become milliseconds, for example 90 gives a 90000 ms countdown ticking every
        // 1000 ms.
        val timerValue = intent.getIntExtra("TIMER_OUT_IN_SECONDS", -1)
        timer = CounterClass((timerValue * 1000).toLong(), 1000)
        timer?.start()

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "_channel_02",
                "notification", NotificationManager.IMPORTANCE_LOW
            )
            channel.enableLights(true)

            // A null sound keeps the channel silent, so the per-second notification updates make
            // no noise.
            channel.setSound(null, null)
            notificationManager?.createNotificationChannel(channel)
        }

        val resultIntent = Intent(this, MainActivity::class.java)
        // From Android 12 a PendingIntent must state its mutability, so this branch passes
        // FLAG_MUTABLE, while older versions take FLAG_UPDATE_CURRENT.
        val resultPendingIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0, resultIntent,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        notificationBuilder = NotificationCompat.Builder(this, "_channel_02")
            .setSmallIcon(R.mipmap.ic_timer)
            .setContentText("Counter down service")
            .setContentIntent(resultPendingIntent)

        val notification = notificationBuilder!!.build()
        notificationManager?.notify(NOTIFICATION_ID, notification)
        // Using the same NOTIFICATION_ID ties this notification to the service, so the notify
        // calls in onTick update it in place.
        startForeground(NOTIFICATION_ID, notification)

        // If the system kills the service it is not recreated, so the timer does not restart on
        // its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
        // The local "Stopped" broadcast tells listeners the timer has ended, whether it ran out or
        // was stopped early.
        val i = Intent("com.evtezo.sigaporeradioCOM_EROX_RADIO_SLEEP_TIME")
        i.putExtra("VALUE", "Stopped")
        LocalBroadcastManager.getInstance(this).sendBroadcast(i)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    inner class CounterClass(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // Each field subtracts the larger units already counted; 3725000 ms gives 1 hour, 62 -
            // 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "01:02:05".
            val sec = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))

            val intent = Intent("com.evtezo.sigaporeradioCOM_EROX_RADIO_SLEEP_TIME")
            intent.putExtra("VALUE", sec)
            LocalBroadcastManager.getInstance(this@CountdownTimerService).sendBroadcast(intent)

            notificationBuilder?.setContentText("Sleeps in $sec")
            val notification = notificationBuilder?.build()
            notificationManager?.notify(NOTIFICATION_ID, notification!!)
        }

        override fun onFinish() {
            // This goes through Context.sendBroadcast rather than LocalBroadcastManager, so only
            // receivers registered with the system get it.
            val i = Intent("com.evtezo.sigaporeradioBROADCAST_SLEEP_TIME_REMOVE")
            sendBroadcast(i)
            // Stopping the service triggers onDestroy, which also sends the local "Stopped"
            // broadcast.
            stopSelf()
        }
    }
}
