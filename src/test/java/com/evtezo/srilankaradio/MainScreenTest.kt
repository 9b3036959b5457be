package com.evtezo.srilankaradio

import android.graphics.drawable.AnimationDrawable
import android.view.View
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {
    @Test
    fun opensWithThreeTabsAnimatedBackgroundProgressAndHiddenPlayer() {
        val activity = host.launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Stations", "Favorites", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue((activity.findViewById<View>(R.id.pager).parent as View).background is AnimationDrawable)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        val player = activity.findViewById<View>(R.id.layout_player)
        host.waitUntil("the player to be hidden") { player.visibility == View.INVISIBLE && player.layoutParams.height <= 2 }
    }
}
