/*
 * Implements ApiHelper by forwarding each call to the Retrofit ApiService, filling in the app and
 * version ids from BuildConfig for both list requests.
 */
package com.evtezo.srilankaradio.data.api

import com.evtezo.srilankaradio.BuildConfig

class ApiHelperImpl(private val apiService: ApiService) : ApiHelper {

  override suspend fun getStations() = apiService.getStations(BuildConfig.api_app_id,BuildConfig.api_version_id)

  /**
   * The status calls pass only the station id, with no app or version id.
   */
  override suspend fun notifyBrokenStation(stationId: Int) = apiService.notifyBrokenStation(stationId)

  override suspend fun getNotWorkingStations() = apiService.getNotWorkingStations(BuildConfig.api_app_id,BuildConfig.api_version_id)

  override suspend fun updateWorkingStationStatus(stationId: Int) = apiService.updateWorkingStationStatus(stationId)
}
