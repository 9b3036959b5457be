/*
 * Checks the station screens end to end: the first fetch and its cache, the offline view, the sync
 * after the server drops stations, search, favourite hearts, the DAO's favourite flag and answers
 * that are not success. Each test drives the app through host from AppTest and polls with
 * waitUntil, since loads and reloads finish after the calls that start them. The DAO, repository
 * and view model come from Koin through get(), so a test can read and change the rows the app
 * shows.
 */
package com.evtezo.srilankaradio

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.data.repository.MainRepository
import com.evtezo.srilankaradio.data.repository.database.StationsDao
import com.evtezo.srilankaradio.ui.view.FavoritesFragment
import com.evtezo.srilankaradio.ui.view.StationsFragment
import com.evtezo.srilankaradio.ui.viewmodel.MainViewModel
import com.evtezo.srilankaradio.utils.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Shadows.shadowOf
import radioapi.RadioApiStub
import java.io.File

class StationsTest : AppTest(), KoinComponent {
    /**
     * Compared as whole lists, so a grid must show these names in this order to match.
     */
    private val all = listOf("Colombo FM", "Kandy Beats", "Galle Waves", "Jaffna Talk", "Hill Country Radio",
        "Ocean News", "Night Owl", "Harbour Radio")

    /**
     * runBlocking holds the test thread until the DAO call gives its rows.
     */
    private fun dbStations() = runBlocking { get<StationsDao>().loadAllStations() }

    private fun launchWithStations() {
        host.launch()
        host.waitUntil("the station grid") { host.names(StationsFragment::class.java) == all }
    }

    private fun heart(tab: Class<out Fragment>, name: String) =
        host.cell(tab, name).findViewById<LottieAnimationView>(R.id.lottie_heart)

    @Test
    fun firstStartFetchesCachesAndShowsStationsWithLogosThenLoadsFromTheCache() {
        launchWithStations()
        assertEquals(all, dbStations().map { it.name })
        val logo = host.cell(StationsFragment::class.java, "Galle Waves")
            .findViewById<ImageView>(R.id.image_view_logo)
        host.waitUntil("a logo") { logo.drawable != null }
        assertEquals(View.GONE, host.main.get().findViewById<View>(R.id.progressBar).visibility)

        // The server now lists one station fewer, so an unchanged grid after the reload shows that
        // the reload came from the stored rows and not from a new fetch.
        host.admin("removeStation/1")
        get<MainViewModel>().reloadStations()
        host.run(500)
        assertEquals(all, host.names(StationsFragment::class.java))
    }

    @Test
    fun noNetworkAndNoCacheShowsTheNoInternetView() {
        // Set before launch so the app's first check already finds no active network.
        shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = host.launch()
        host.waitUntil("the no-internet view") { activity.findViewById<View>(R.id.lottie_no_internet).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun syncDeletesDroppedStationsAndDeactivatesDroppedFavourites() {
        launchWithStations()
        heart(StationsFragment::class.java, "Kandy Beats").performClick()
        heart(StationsFragment::class.java, "Ocean News").performClick()
        host.waitUntil("two favourites") { host.names(FavoritesFragment::class.java).size == 2 }
        // Of the two stations dropped, the favourite (Kandy Beats) stays in the table as inactive,
        // while Galle Waves leaves the grid.
        host.admin("removeStation/2")
        host.admin("removeStation/3")

        host.run(10_000)
        host.waitUntil("the sync") { "Galle Waves" !in host.names(StationsFragment::class.java) }
        assertEquals(all - "Galle Waves", host.names(StationsFragment::class.java))
        val stations = dbStations().associateBy { it.name }
        assertFalse(stations.getValue("Kandy Beats").isActive)
        assertEquals("y", stations.getValue("Kandy Beats").isFavorite)
        assertTrue(stations.getValue("Ocean News").isActive)
        assertEquals("y", stations.getValue("Ocean News").isFavorite)

        val kandy = host.cell(StationsFragment::class.java, "Kandy Beats")
        assertEquals(View.VISIBLE, kandy.findViewById<View>(R.id.image_view_error).visibility)
        // An inactive station keeps its cell, with the error mark shown and a half-faded logo.
        assertEquals(0.5f, kandy.findViewById<View>(R.id.image_view_logo).alpha)
        kandy.performClick()
        host.waitUntil("the offline alert") { "Kandy Beats is Offline" in host.screen() }
    }

    @Test
    fun searchNarrowsTheGridByNameInAnyCaseAndCancelClearsIt() {
        launchWithStations()
        heart(StationsFragment::class.java, "Colombo FM").performClick()
        heart(StationsFragment::class.java, "Jaffna Talk").performClick()
        // Both tabs hold Colombo FM, and the query "FM" leaves only it. In the favourites tab, for
        // example, Colombo FM and Jaffna Talk narrow to Colombo FM alone.
        for (tab in listOf(StationsFragment::class.java, FavoritesFragment::class.java)) {
            val view = host.fragment(tab)!!.requireView()
            val shown = host.names(tab)
            view.findViewById<SearchView>(R.id.search_bar).setQuery("FM", false)
            host.waitUntil("the filter") { host.names(tab) == listOf("Colombo FM") }
            view.findViewById<Button>(R.id.button_cancel).performClick()
            host.waitUntil("the whole list") { host.names(tab) == shown && shown.isNotEmpty() }
            assertFalse(view.findViewById<Button>(R.id.button_cancel).isEnabled)
        }
    }

    @Test
    fun heartsAddAndRemoveFavouritesInBothTabs() {
        launchWithStations()
        heart(StationsFragment::class.java, "Night Owl").performClick()
        host.waitUntil("the favourite") { host.names(FavoritesFragment::class.java) == listOf("Night Owl") }
        // The heart's animation progress is 1f when full and 0f when empty; the wait lets the
        // stations tab catch up.
        host.waitUntil("a full heart") { heart(StationsFragment::class.java, "Night Owl").progress == 1f }
        assertEquals(1f, heart(FavoritesFragment::class.java, "Night Owl").progress)

        heart(FavoritesFragment::class.java, "Night Owl").performClick()
        host.waitUntil("the cell to go") { host.names(FavoritesFragment::class.java).isEmpty() }
        host.waitUntil("the stations' reload") { heart(StationsFragment::class.java, "Night Owl").progress == 0f }
        assertTrue(dbStations().none { it.isFavorite == "y" })

        // A view model made just now has not loaded its favourites yet; a removal still goes through
        runBlocking { get<StationsDao>().addFavorite(7) }
        MainViewModel(get(), get()).addRemoveFavorite(Station(id = 7), reloadStations = false, reloadFavorites = true)
        // The database is polled rather than a grid because this view model was built here and no
        // screen holds it.
        host.waitUntil("the removal") { dbStations().none { it.isFavorite == "y" } }
    }

    @Test
    fun favouriteFlagIsStoredAsOneOrZeroAndReadBackAsYesOrNo() = runBlocking {
        launchWithStations()
        val dao = get<StationsDao>()
        dao.addFavorite(4)
        assertEquals("y", dao.getStation(4).isFavorite)
        assertEquals(listOf(4), dao.loadFavoriteStationIds())
        // A station inserted with isFavorite "y" counts as a favourite just like one set by
        // addFavorite, so the list holds 4 and 5.
        dao.insert(dao.getStation(5).apply { isFavorite = "y" })
        assertEquals(listOf(4, 5), dao.loadAllFavorites().map { it.id })
        dao.removeFavorite(4)
        assertEquals("n", dao.getStation(4).isFavorite)
    }

    @Test
    fun anAnswerThatIsNotSuccessGivesAnErrorAndStoresNothing() = runBlocking {
        // The copy differs only in appId. Unless the app asks with app id 8, the other stub's
        // api() answers success "false" with no items.
        val otherApp = File.createTempFile("stations", ".json").apply {
            writeText(File("stubs/stations.json").readText().replace("\"appId\": 7", "\"appId\": 8"))
        }
        val other = RadioApiStub(otherApp).start()
        // Points the app's HTTP at the other stub through its port, which the OS picks because
        // start() binds port 0.
        System.setProperty("http.proxyPort", other.port.toString())
        try {
            val repository = get<MainRepository>()
            assertEquals(Status.ERROR, repository.getStations().status)
            assertEquals(Status.ERROR, repository.fetchStations().status)
            assertTrue(dbStations().isEmpty())
        } finally {
            other.stop()
        }
    }
}
