package com.evtezo.srilankaradio.data.repository.database

import androidx.room.TypeConverter

/**
 * The app holds a favourite as "y"/"n", while StationsDao's queries keep the column as 1/0.
 */
class FavoriteFlagConverter {

    @TypeConverter
    fun toColumn(isFavorite: String): Int = if (isFavorite == "y") 1 else 0

    @TypeConverter
    fun fromColumn(value: Int): String = if (value == 1) "y" else "n"
}
