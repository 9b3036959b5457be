/*
 * Lets Moshi read and write ArrayList<Station> by converting to and from a plain List, which Moshi
 * handles itself.
 */
package com.evtezo.srilankaradio.data.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class StationListMoshiAdapter {

  @ToJson
  fun arrayListToJson(list: ArrayList<Station>):List<Station>  = list


  @FromJson
  fun arrayListFromJson(list: List<Station>):ArrayList<Station> = ArrayList(list)
}
