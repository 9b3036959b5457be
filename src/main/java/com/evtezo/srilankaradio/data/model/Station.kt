/*
 * A single radio station, used both as a Room table row and as a Moshi JSON object with short
 * keys, whose equality and hashing use only the id.
 */
package com.evtezo.srilankaradio.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.evtezo.srilankaradio.data.repository.database.FavoriteFlagConverter
import com.squareup.moshi.Json

/**
 * isFavorite is stored through FavoriteFlagConverter in an INTEGER column. isActive has no Json
 * name, so Moshi uses the property name for it.
 */
@Entity
data class Station(
  @PrimaryKey @Json(name = "id") var id: Int = 0,
  @Json(name = "n") var name: String = "",
  @Json(name = "i") var image: String = "",
  @Json(name = "u") var url: String = "",
  @Json(name = "t") var type: String = "aac",
  @Json(name = "r") var recordable: String = "n",
  @field:TypeConverters(FavoriteFlagConverter::class) @ColumnInfo(typeAffinity = ColumnInfo.INTEGER)
  var isFavorite: String = "n",
  var isActive: Boolean = true
){
  // Stations are identified by id only
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Station

    // All other fields are ignored, so two stations with the same id but different names compare
    // equal.
    if (id != other.id) return false

    return true
  }

  override fun hashCode(): Int {
    // Matches equals, since equal ids give equal hashes; for example, id 42 hashes to 42.
    return id
  }

}
