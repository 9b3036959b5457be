/*
 * Shows favorite stations in a grid with a search bar. onCreateView inflates the binding, then
 * setupUI wires the search, adapter callbacks, cancel button and grid, and then setupObserver
 * renders each SUCCESS value of the shared view model's favorites. A row tap plays the station
 * only when the network is up and the station is active, and otherwise it shows an alert through
 * the view model. Typing filters the adapter by name as the user types.
 */
package com.evtezo.srilankaradio.ui.view

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.evtezo.srilankaradio.R
import com.evtezo.srilankaradio.data.api.NetworkHelper
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.databinding.FragmentStationBinding
import com.evtezo.srilankaradio.ui.adapter.MainAdapter
import com.evtezo.srilankaradio.ui.viewmodel.MainViewModel
import com.evtezo.srilankaradio.utils.ItemOffsetDecoration
import com.evtezo.srilankaradio.utils.Status
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.KoinComponent
import kotlin.math.roundToInt

class FavoritesFragment : Fragment(), KoinComponent, SearchView.OnQueryTextListener {

    private var _binding: FragmentStationBinding? = null
    /**
     * Non-null only from onCreateView until onDestroyView. Access outside that throws.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: MainAdapter
    private val mainViewModel: MainViewModel by sharedViewModel()
    private val networkHelper: NetworkHelper by inject()
    private val preferences: SharedPreferences by inject()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentStationBinding.inflate(inflater, container, false)

        setupUI()
        setupObserver()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun setupUI() {
        // search_src_text is the SearchView's inner text field; it is looked up so its hint and
        // text colors can be set for the dark bar.
        val editText = binding.searchBar.findViewById<EditText>(R.id.search_src_text)
        editText.setHintTextColor(Color.LTGRAY)
        editText.setTextColor(Color.WHITE)
        // Cancel starts disabled; onQueryTextChange enables it only while the query is non-empty.
        binding.buttonCancel.isEnabled = false

        binding.searchBar.setOnQueryTextListener(this)

        // A fresh empty adapter is made on each onCreateView, so a recreated view stays empty
        // until the observer delivers favorites.
        adapter = MainAdapter(arrayListOf())
        binding.recyclerView.adapter = adapter
        // Network is checked before activity, so with no connection the alert is "No Internet..."
        // even for an offline station.
        adapter.onItemClick = { station ->
            if (networkHelper.isNetworkConnected()) {
                if (station.isActive) {
                    mainViewModel.setCurrentStation(station)
                } else {
                    mainViewModel.showAlert("${station.name} is Offline")
                }
            } else {
                mainViewModel.showAlert("No Internet...")
            }
        }
        // The adapter has already flipped isFavorite when this runs, so "n" here means the station
        // was just removed.
        adapter.onFavoriteClick = { station ->
            if (station.isFavorite == "n") {
                // removed from favorites
            } else {
                // added to favorites
            }
            mainViewModel.addRemoveFavorite(station, true, false)
            mainViewModel.updateStationUI(station)
        }

        binding.buttonCancel.setOnClickListener {
            // Setting an empty query still fires onQueryTextChange, which disables cancel and
            // clears the filter; clearFocus drops the keyboard focus.
            binding.searchBar.setQuery("", false)
            binding.searchBar.clearFocus()
        }

        val displayMetrics = DisplayMetrics()
        // API 30 and later read the activity's Display; older versions use the window manager's
        // default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requireActivity().display!!.getRealMetrics(displayMetrics)
        } else {
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        // Width in dp over 100, rounded, gives the column count: 1080 px at density 2.75 is about
        // 392.7 dp, and 3.93 rounds to 4 columns.
        val dpWidth = displayMetrics.widthPixels / resources.displayMetrics.density
        val columnsNum = (dpWidth / 100).roundToInt()

        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), columnsNum)
        val itemDecoration = ItemOffsetDecoration(requireContext(), R.dimen.item_offset)
        binding.recyclerView.addItemDecoration(itemDecoration)
    }

    private fun setupObserver() {
        // Observing with viewLifecycleOwner stops updates after onDestroyView, when binding is
        // null. Other statuses are ignored, so the last list stays on screen.
        mainViewModel.favorites.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { stations -> renderList(stations) }
                }
                else -> {}
            }
        }
    }


    private fun renderList(stations: List<Station>) {
        // Read before addData so the rebind that follows uses the current preference, which
        // defaults to true.
        adapter.showFavorite = preferences.getBoolean("SHOW_FAVORITE", true)
        adapter.addData(stations)
        adapter.notifyDataSetChanged()
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        adapter.filter.filter(query)
        // Returning false leaves the SearchView's default submit handling in place.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // The filter runs on every change; a null or empty text gives back the full list.
        binding.buttonCancel.isEnabled = newText != null && newText.isNotEmpty()
        adapter.filter.filter(newText)
        return false
    }

}
