package com.evtezo.srilankaradio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evtezo.srilankaradio.data.repository.database.StationsDB
import com.evtezo.srilankaradio.data.service.CountdownTimerService
import com.evtezo.srilankaradio.data.service.MediaPlayerService
import com.evtezo.srilankaradio.ui.view.MainActivity
import com.evtezo.srilankaradio.ui.view.SplashScreenActivity
import com.evtezo.srilankaradio.ui.view.StationsFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.net.URL
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import radioapi.RadioApiStub
import java.time.Duration

/**
 * Plays Android's part around the app under Robolectric: the radio API stand-in behind the JVM's
 * HTTP proxy setting, the launcher, the services that the app starts, binds and stops, and the
 * main looper's clock, with which its audio device (HostAudioTrack) plays.
 */
class AppHost {
    val api = RadioApiStub().start()
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var main: ActivityController<MainActivity>
    val player: ServiceController<MediaPlayerService> = Robolectric.buildService(MediaPlayerService::class.java)
    var timer: ServiceController<CountdownTimerService>? = null
    private var bindings = 0
    private var joinedController: MediaController? = null

    init {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", api.port.toString())
        // The database is a process-wide singleton; each run starts with a fresh one
        StationsDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the app as the launcher does: SplashScreenActivity, then the activity it opens. */
    fun launch(): MainActivity {
        player.create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlayerService::class.java), player.get().onBind(Intent())
        )
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launcher).setup()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        return main.get()
    }

    /** Starts the app and waits for the stand-in's eight stations in the Stations grid. */
    fun launchWithStations() {
        launch()
        waitUntil("the station grid") { names(StationsFragment::class.java).size == 8 }
    }

    /** Calls the stand-in's admin path, such as removeStation/3. */
    fun admin(call: String) = URL("http://127.0.0.1:${api.port}/admin/$call").readText()

    fun <T : Fragment> fragment(type: Class<T>): T? =
        main.get().supportFragmentManager.fragments.filterIsInstance(type).firstOrNull()

    fun grid(type: Class<out Fragment>): RecyclerView? = fragment(type)?.view?.findViewById(R.id.recycler_view)

    /** The station names that a tab's grid shows. */
    fun names(type: Class<out Fragment>): List<String> =
        grid(type)?.let { grid -> (0 until grid.childCount).flatMap { texts(grid.getChildAt(it)) } } ?: emptyList()

    /** The cell of the grid that shows that station's name. */
    fun cell(type: Class<out Fragment>, name: String): View =
        grid(type)!!.let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) }.first { name in texts(it) } }

    /** The texts on the screen, alerts included. */
    fun screen() = texts(main.get().window.decorView)

    /** Lets the app run for that long on the main looper's clock. */
    fun run(millis: Long) {
        repeat((millis / STEP).toInt()) { step() }
    }

    /** Runs the app until the condition holds, failing after that many seconds. */
    fun waitUntil(what: String, seconds: Int = 40, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) fail("timed out waiting for $what; the screen shows " + (if (::main.isInitialized) screen() else emptyList()))
            step()
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        Thread.sleep(2)
        val shadowApp = shadowOf(app)
        // Robolectric lists each bindService among the started services too
        var newBindings = shadowApp.boundServiceConnections.size + shadowApp.unboundServiceConnections.size - bindings
        bindings += newBindings
        generateSequence { shadowApp.nextStartedService }.toList().reversed().forEach { intent ->
            when (intent.component?.className) {
                MediaPlayerService::class.java.name ->
                    if (newBindings-- <= 0) {
                        player.withIntent(intent).startCommand(0, 1)
                        joinMediaSession()
                    }
                CountdownTimerService::class.java.name ->
                    (timer ?: Robolectric.buildService(CountdownTimerService::class.java).create().also { timer = it })
                        .withIntent(intent).startCommand(0, 1)
            }
        }
        generateSequence { shadowApp.nextStoppedService }.forEach { intent ->
            if (intent.component?.className == CountdownTimerService::class.java.name) stopTimer()
        }
        if (timer?.let { shadowOf(it.get()).isStoppedBySelf } == true) stopTimer()
    }

    /**
     * Android's media session service hands a controller's transport controls to the session's
     * callback. Robolectric has no such service, so the host joins the player's two ends.
     */
    private fun joinMediaSession() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        val session = field(MediaPlayerService::class.java, "mediaSession").get(player.get()) as MediaSessionCompat
        val controller = session.controller.mediaController as MediaController
        if (controller === joinedController) return
        joinedController = controller
        val binder = field(MediaController::class.java, "mSessionBinder")
        val handler = field(MediaSession::class.java, "mCallback").get(session.mediaSession)
        val callback = field(handler.javaClass, "mCallback").get(handler) as MediaSession.Callback
        binder.set(controller, Proxy.newProxyInstance(binder.type.classLoader, arrayOf(binder.type)) { _, method, _ ->
            when (method.name) {
                "play" -> callback.onPlay()
                "pause" -> callback.onPause()
                "stop" -> callback.onStop()
            }
            null
        })
    }

    private fun stopTimer() {
        timer?.destroy()
        timer = null
    }

    fun close() {
        try {
            if (::main.isInitialized) {
                if (!main.get().isDestroyed) main.pause().stop().destroy()
                player.destroy()
            }
            stopTimer()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            stopKoin()
            Glide.tearDown()
            api.stop()
        }
    }

    companion object {
        const val STEP = 10L

        /** The visible TextViews' texts under a view, in layout order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

/** Each test runs the app in its own host, closed after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: AppHost

    @Before
    fun startHost() {
        host = AppHost()
    }

    @After
    fun closeHost() = host.close()
}
