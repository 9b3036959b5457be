/*
 * Keeps a local station table in step with a remote station list and serves station and favorite
 * data from it. fetchStations goes to the network and merges the reply into the table, keeping
 * local favorite flags and deactivating, rather than deleting, favorites the API stopped sending.
 * getStations reads the table first and calls the API only when it is empty. Both return a
 * Resource, so callers receive failures as values. The favorite methods act only on the table, by
 * station id.
 */
package com.evtezo.srilankaradio.data.repository

import com.evtezo.srilankaradio.data.api.ApiHelper
import com.evtezo.srilankaradio.data.api.NetworkHelper
import com.evtezo.srilankaradio.data.model.RootResponse
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.data.repository.database.StationsDao
import com.evtezo.srilankaradio.utils.Resource

class MainRepository(
    private val apiHelper: ApiHelper,
    private val stationsDao: StationsDao,
    private val networkHelper: NetworkHelper
) {

    /**
     * Returns the table as reloaded after the merge, not the list the API sent.
     */
    suspend fun fetchStations(): Resource<List<Station>> {
        if (!networkHelper.isNetworkConnected()) {
            return Resource.error("", null)
        }

        val response = apiHelper.getStations()

        if (!response.isSuccessful) {
            return Resource.error("", null)
        } else {
            val rootResponse: RootResponse? = response.body()
            // A null body, or a success value other than the exact string "true", falls through to
            // the final error return.
            if (rootResponse?.success == "true") {
                val stations = rootResponse.items ?: return Resource.error("", null)

                val favoriteIds = stationsDao.loadFavoriteStationIds()
                val existingStationIds: MutableList<Int> = stationsDao.loadAllStationIds()


                // Each delivered station that exists locally is struck from existingStationIds,
                // and also from favoriteIds when its local flag is "y". After the loop, both lists
                // hold only ids the API no longer sends.
                for (station in stations) {
                    // Keep the local favorite flag for stations that are still delivered by the API
                    val localStation = stationsDao.getStation(station.id)
                    if (localStation != null){
                        station.isFavorite = localStation.isFavorite
                        existingStationIds.remove(station.id)
                        if (localStation.isFavorite == "y"){
                            favoriteIds.remove(station.id)
                        }
                    }

                    stationsDao.insert(station)


                }

                // Stations no longer delivered are deleted, unless they are favorites, which are deactivated instead
                val stationIdsForDelete: List<Int> = existingStationIds - favoriteIds
                // Example: with local ids [1,2,3] and favorites [2,3], and the API sending 1 and
                // 3, existing ends as [2] and favorites as [2]. Nothing is deleted, and station 2
                // is deactivated.
                stationsDao.deleteStations(stationIdsForDelete.toMutableList())
                stationsDao.deactivateStations(favoriteIds)

                return Resource.success(stationsDao.loadAllStations())

            }
        }

        return Resource.error("", null)

    }

    /**
     * Works cache-first: any stored row is returned without a network call, so this never
     * refreshes a non-empty table.
     */
    suspend fun getStations(): Resource<List<Station>> {
        val stations = stationsDao.loadAllStations()
        if (stations.isNotEmpty()) {
            return Resource.success(stations)
        } else {
            if (!networkHelper.isNetworkConnected()) {
                return Resource.noInternetError("No internet connection", null)
            }

            val response = apiHelper.getStations()

            if (!response.isSuccessful) {
                return Resource.error("${response.errorBody()}", null)
            } else {
                val rootResponse: RootResponse? = response.body()
                if (rootResponse?.success == "true") {
                    val list = rootResponse.items ?: return Resource.error("Something went wrong", null)
                    stationsDao.insertAll(list)
                    // Returns the API list it just inserted rather than reloading it from the
                    // table.
                    return Resource.success(list)
                }
            }

        }
        return Resource.error("Something went wrong", null)
    }


    suspend fun getFavorites(): Resource<List<Station>> {
        val stations = stationsDao.loadAllFavorites()

        return Resource.success(stations)
    }

    suspend fun addFavorite(station: Station) {
        stationsDao.addFavorite(station.id)
    }

    suspend fun removeFavorite(station: Station) {
        stationsDao.removeFavorite(station.id)
    }
}
