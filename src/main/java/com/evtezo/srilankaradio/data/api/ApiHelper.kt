/*
 * Declares the suspending network calls that fetch stations and report or clear broken-station
 * status, each returning the raw Retrofit response.
 */
package com.evtezo.srilankaradio.data.api

import com.evtezo.srilankaradio.data.model.RootResponse
import retrofit2.Response

interface ApiHelper {

  suspend fun getStations() : Response<RootResponse>

  suspend fun notifyBrokenStation(stationId:Int) : Response<RootResponse>

  suspend fun getNotWorkingStations(): Response<RootResponse>

  suspend fun updateWorkingStationStatus(stationId : Int): Response<RootResponse>
}
