/*
 * Moshi adapter that copies a Station field by field into a fresh instance, both when reading and
 * when writing.
 */
package com.evtezo.srilankaradio.data.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class StationMoshiAdapter {

  @FromJson
  fun stationFromJson(json: Station): Station {
    // isActive is not copied, so the result keeps its default of true whatever the input held.
    val result = Station()
    result.id = json.id
    result.name = json.name
    result.url = json.url
    result.image = json.image
    result.type = json.type
    result.recordable = json.recordable
    result.isFavorite = json.isFavorite
    return result
  }

  @ToJson
  fun stationToJson(station: Station): Station {
    // Writing also skips isActive, so the output carries the default true.
    val result = Station()
    result.id = station.id
    result.name = station.name
    result.url = station.url
    result.image = station.image
    result.type = station.type
    result.recordable = station.recordable
    result.isFavorite = station.isFavorite
    return result
  }
}
