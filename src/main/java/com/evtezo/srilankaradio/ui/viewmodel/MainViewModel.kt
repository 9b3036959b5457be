/*
 * Keeps radio station state for the UI as LiveData. The station and favorites lists come from
 * MainRepository inside viewModelScope coroutines and are published with postValue, so observers
 * receive them on the main thread after the call returns. Loading starts when the view model is
 * built, and both fetchStations and reloadStations refresh stations before favorites. Favorite
 * toggles write through the repository and can optionally re-read either list. The current station
 * and the UI-update station are separate streams, so later station edits reach the UI only when
 * they match the selected station.
 */
package com.evtezo.srilankaradio.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evtezo.srilankaradio.data.api.NetworkHelper
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.data.repository.MainRepository
import com.evtezo.srilankaradio.utils.Resource

import kotlinx.coroutines.launch

class MainViewModel(private val mainRepository: MainRepository, private val networkHelper: NetworkHelper) : ViewModel() {

    private val _currentStation = MutableLiveData<Station?>()
    private val _updateUIStation = MutableLiveData<Station?>()
    private val _stations = MutableLiveData<Resource<List<Station>?>>()
    private val _favorites = MutableLiveData<Resource<List<Station>?>>()
    private val _alertMessage = MutableLiveData<String>()

    val currentStation: LiveData<Station?>
        get() = _currentStation

    val updateUIStation: LiveData<Station?>
        get() = _updateUIStation

    val stations: LiveData<Resource<List<Station>?>>
        get() = _stations

    init {
        loadStations()
    }

    val favorites: LiveData<Resource<List<Station>?>>
        get() = _favorites

    val alertMessage: LiveData<String>
        get() = _alertMessage

    fun loadStations() {
        viewModelScope.launch {
            // A loading state with null data is posted before the repository call so observers can
            // show progress. fetchStations and reloadStations skip this step.
            _stations.postValue(Resource.loading(null))
            val data = mainRepository.getStations()
            _stations.postValue(data)
            // Favorites are read only after the stations result has been posted, within the same
            // coroutine.
            val fav = mainRepository.getFavorites()
            _favorites.postValue(fav)
        }
    }

    fun fetchStations() {
        viewModelScope.launch {
            val data = mainRepository.fetchStations()
            _stations.postValue(data)
            val fav = mainRepository.getFavorites()
            _favorites.postValue(fav)
        }
    }

    fun reloadStations() {
        viewModelScope.launch {
            val data = mainRepository.getStations()
            _stations.postValue(data)
            val fav = mainRepository.getFavorites()
            _favorites.postValue(fav)
        }
    }

    fun addRemoveFavorite(station: Station, reloadStations: Boolean, reloadFavorites: Boolean) {
        // The flag is compared with the string "y". Any other value takes the remove path.
        if ("y" == station.isFavorite) {
            addFavorite(station, reloadStations, reloadFavorites)
        } else {
            removeFavorite(station, reloadStations, reloadFavorites)
            // Drop the station from the current favorites list right away
            val data = ArrayList(favorites.value?.data ?: listOf())
            data.remove(station)
            _favorites.postValue(Resource.success(data))
        }
    }

    private fun addFavorite(station: Station, reloadStations: Boolean, reloadFavorites: Boolean) {
        viewModelScope.launch {
            mainRepository.addFavorite(station)
            // The flags let callers skip re-reading a list that their screen does not show.
            if (reloadStations) {
                val data = mainRepository.getStations()
                _stations.postValue(data)
            }
            if (reloadFavorites) {
                val fav = mainRepository.getFavorites()
                _favorites.postValue(fav)
            }
        }
    }

    private fun removeFavorite(station: Station, reloadStations: Boolean, reloadFavorites: Boolean) {
        viewModelScope.launch {
            mainRepository.removeFavorite(station)
            if (reloadStations) {
                val data = mainRepository.getStations()
                _stations.postValue(data)
            }
            if (reloadFavorites) {
                val fav = mainRepository.getFavorites()
                _favorites.postValue(fav)
            }
        }
    }

    fun setCurrentStation(station: Station?) {
        // Both streams are set, so choosing a station also refreshes anything observing
        // updateUIStation.
        _currentStation.postValue(station)
        _updateUIStation.postValue(station)
    }

    fun updateStationUI(station: Station?) {
        val st = currentStation.value
        // Null ids on both sides count as a match. For example, with no current station, passing
        // null posts null.
        if (st?.id == station?.id) {
            _updateUIStation.postValue(station)
        }
    }
    /**
     * Because postValue is used, several rapid calls may deliver only the last message.
     */
    fun showAlert(message: String) { _alertMessage.postValue(message)}

}
