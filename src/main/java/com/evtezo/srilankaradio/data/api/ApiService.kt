/*
 * Retrofit interface for the station backend: every endpoint is a GET whose path segments are
 * filled from the parameters, and each reply is parsed into RootResponse.
 */
package com.evtezo.srilankaradio.data.api

import com.evtezo.srilankaradio.data.model.RootResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiService {

  @GET("applications/getStations/{appId}/{versionId}")
  suspend fun getStations(@Path("appId") appId : Int,@Path("versionId") versionId : Int):Response<RootResponse>


  /**
   * The report is a GET, so the station id travels only in the path and no body is sent.
   */
  @GET("applications/reportBrokenLinks/{stationId}")
  suspend fun notifyBrokenStation(@Path("stationId") stationId : Int):Response<RootResponse>


  @GET("applications/getNotWorkingStations/{appId}/{versionId}")
  suspend fun getNotWorkingStations(@Path("appId") appId : Int,@Path("versionId") versionId : Int):Response<RootResponse>


  @GET("applications/updateWorkingStationStatus/{stationId}")
  suspend fun updateWorkingStationStatus(@Path("stationId") stationId : Int):Response<RootResponse>
}
