/*
 * Drives one launch of the app through AppHost and reports the main screen as text and as a
 * picture. Every lookup starts from the activity that launch() returns and comes after host.run,
 * so it sees the state reached by then. close() sits in finally so the host is shut even when a
 * lookup throws.
 */
package com.evtezo.srilankaradio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app in Robolectric, its host here, from the launcher's
 * intent with the radio API stand-in, lets it run for -Dstart.seconds (12 by default), prints what
 * the main screen shows and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val host = AppHost()
        try {
            val activity = host.launch()
            // start.seconds is in seconds and host.run takes milliseconds, so the default "12"
            // becomes 12000.
            host.run(System.getProperty("start.seconds", "12").toLong() * 1000)
            fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
            val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
            val pager = activity.findViewById<ViewPager>(R.id.pager)
            // findViewById gives the first match under the pager, whichever page that is; a null
            // grid prints as 0 stations.
            val grid = pager.findViewById<RecyclerView>(R.id.recycler_view)
            println("== main screen ==")
            println("tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() } +
                " (selected: ${tabs.getTabAt(tabs.selectedTabPosition)!!.text})")
            println("progress bar: ${shown(R.id.progressBar)}")
            println("no-internet view: ${shown(R.id.lottie_no_internet)}")
            println("station list: ${shown(R.id.pager)}, ${grid?.adapter?.itemCount ?: 0} stations")
            // Only the cells laid out as children are listed, which can be fewer than the count
            // printed above.
            grid?.let { (0 until it.childCount).forEach { i -> println("  " + AppHost.texts(it.getChildAt(i)).joinToString(" ")) } }
            println("player: ${shown(R.id.layout_player)} " + AppHost.texts(activity.findViewById(R.id.layout_player)))
            println("ad banner: ${shown(R.id.adView)}")
            val root = activity.window.decorView
            // createBitmap rejects a zero width or height, so the window must have been laid out
            // by now.
            val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
            val png = File("target/main-screen.png")
            png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        } finally {
            host.close()
        }
    }
}
