/*
 * Shows radio stations in a grid with a search bar that filters them, using a view model shared
 * with the host activity. onCreateView inflates the binding, then setupUI creates the adapter,
 * click handlers and grid, then setupObserver feeds each successful station load into that
 * adapter. setupUI must run first, because renderList and the query callbacks use the adapter it
 * assigns. Taps on rows and favorite icons are passed to the shared view model.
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
import androidx.lifecycle.Observer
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

class StationsFragment : Fragment(), KoinComponent,
    SearchView.OnQueryTextListener {

    /**
     * Throws if read before onCreateView assigns _binding or after onDestroyView clears it, so
     * every view access must come while the view exists.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentStationBinding? = null
    /**
     * Assigned only in setupUI, so renderList and the search callbacks must not run before it.
     */
    private lateinit var adapter: MainAdapter
    /**
     * Scoped to the activity by Koin, so other fragments in the same activity share this instance
     * and its station list.
     */
    private val mainViewModel: MainViewModel by sharedViewModel()

    private val networkHelper: NetworkHelper by inject()
    private val preferences: SharedPreferences by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStationBinding.inflate(inflater, container, false)
        setupUI()
        setupObserver()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding here stops it holding the
        // destroyed view hierarchy.
        _binding = null
    }

    fun setupUI() {
        val searchEditText = binding.searchBar.findViewById<EditText>(R.id.search_src_text)
        searchEditText.setHintTextColor(Color.LTGRAY)
        searchEditText.setTextColor(Color.WHITE)
        binding.buttonCancel.isEnabled = false
        binding.searchBar.setOnQueryTextListener(this)
        adapter = MainAdapter(arrayListOf())
        binding.recyclerView.adapter = adapter

        // Checked in order: with no network the alert is "No Internet...", with network but an
        // inactive station the alert names that station, and only otherwise does the station
        // become current.
        adapter.onItemClick = {
            if (networkHelper.isNetworkConnected()) {
                if (it.isActive) {
                    mainViewModel.setCurrentStation(it)
                } else {
                    mainViewModel.showAlert("${it.name} is Offline")
                }
            } else {
                mainViewModel.showAlert("No Internet...")
            }
        }
        // Reloads only the favorites list, then asks the view model to refresh this station's
        // display.
        adapter.onFavoriteClick = {
            mainViewModel.addRemoveFavorite(it, reloadStations = false, reloadFavorites = true)
            mainViewModel.updateStationUI(it)
        }

        binding.buttonCancel.setOnClickListener {
            // Setting empty text makes SearchView call onQueryTextChange, which disables this
            // button and clears the filter.
            binding.searchBar.setQuery("", false)
            binding.searchBar.clearFocus()
        }

        val metrics = DisplayMetrics()
        // API 30+ reads the activity display's real metrics, while older versions use the default
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requireActivity().display!!.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        }
        val mDensity = resources.displayMetrics.density
        val mWidthPixels = metrics.widthPixels

        // One grid column per 100dp of screen width
        val dpWidth = mWidthPixels / mDensity / 100

        // Example: 1080 px wide at density 2.625 gives 411.4 dp, so 4.11 rounds to 4 columns.
        val columnNumber = dpWidth.roundToInt()

        val mLayoutManager =
            GridLayoutManager(requireContext(), columnNumber)
        binding.recyclerView.setLayoutManager(mLayoutManager)
        val itemDecoration =
            ItemOffsetDecoration(requireContext(), R.dimen.item_offset)
        binding.recyclerView.addItemDecoration(itemDecoration)

    }

    private fun setupObserver() {
        // Tied to the view lifecycle, so the observer stops with the view and is registered again
        // on the next onCreateView. Only SUCCESS with non-null data changes the list.
        mainViewModel.stations.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.ERROR -> {

                }
                Status.SUCCESS -> {
                    it.data?.let { stations -> renderList(stations) }
                }
                Status.LOADING -> null
            }
        })
    }

    private fun renderList(stations: List<Station>) {
        // Defaults to true when the key was never saved. It is set on the adapter before the data
        // is added, and then every row is redrawn.
        val isFilterChecked = preferences.getBoolean("SHOW_FAVORITE", true)
        adapter.apply {
            showFavorite = isFilterChecked
            addData(stations)
            notifyDataSetChanged()
        }

    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        adapter.filter.filter(query)
        // Returning false leaves SearchView to run its default submit handling as well.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Enabled only for non-empty text, and null counts as empty.
        binding.buttonCancel.isEnabled = newText != null && newText.length > 0
        adapter.filter.filter(newText)
        return false
    }
}
