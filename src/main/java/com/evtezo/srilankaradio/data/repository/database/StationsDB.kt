/*
 * Room database for the Station table; getInstance builds it once from the application context and
 * caches it in instance, and stationsDao gives access to all queries.
 */
package com.evtezo.srilankaradio.data.repository.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evtezo.srilankaradio.data.model.Station

@Database(entities = [Station::class], version = 10)
abstract class StationsDB : RoomDatabase() {

    abstract fun stationsDao(): StationsDao

    companion object {
        @Volatile
        private var instance: StationsDB? = null

        fun getInstance(context: Context): StationsDB {
            if (instance == null) {
                instance =
                    Room.databaseBuilder(context.applicationContext, StationsDB::class.java, "stations.db")
                        .build()
            }
            // The assertion holds because the branch above assigns instance whenever it was null.
            return instance!!
        }
    }
}
