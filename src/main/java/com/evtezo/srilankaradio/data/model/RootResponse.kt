/*
 * Envelope for every API reply, with defaults that give empty values when a field is absent.
 */
package com.evtezo.srilankaradio.data.model

import com.squareup.moshi.Json

data class RootResponse(
  @Json(name="success") val success:String = "",
  @Json(name="message") val message:String = "",
  @Json(name="items") val items: ArrayList<Station> = ArrayList()
)
