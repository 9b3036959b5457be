/*
 * Declares the Room queries over the Station table. Reads return every station, stations matched
 * by name, favorites, one station by id, or id lists. Writes insert rows, flip the isFavorite and
 * isActive flags, or delete or deactivate stations given as a list of ids.
 */
package com.evtezo.srilankaradio.data.repository.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evtezo.srilankaradio.data.model.Station

@Dao
interface StationsDao {

    @Query("SELECT * FROM Station")
    suspend fun loadAllStations(): MutableList<Station>

    /**
     * The name is wrapped in % wildcards so it matches anywhere in the name; SQLite LIKE ignores
     * ASCII case, so "fm" matches "Sun FM".
     */
    @Query("SELECT * FROM Station WHERE name LIKE '%' || :name || '%'")
    suspend fun loadStations(name:String): MutableList<Station>

    @Query("SELECT * FROM Station WHERE  isFavorite = 1")
    suspend fun loadAllFavorites(): MutableList<Station>

    @Query("SELECT * FROM Station WHERE  id = :id")
    suspend fun getStation(id: Int): Station

    @Query("SELECT Id FROM Station")
    suspend fun loadAllStationIds(): MutableList<Int>

    @Query("SELECT Id FROM Station WHERE  isFavorite = 1")
    suspend fun loadFavoriteStationIds(): MutableList<Int>

    /**
     * Without a conflict strategy Room aborts, so a duplicate primary key fails the whole call,
     * unlike insert below, which replaces the existing row.
     */
    @Insert
    suspend fun insertAll(stations: MutableList<Station>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(station: Station)

    /**
     * Making a station a favorite also sets it active again, undoing an earlier
     * deactivateStations.
     */
    @Query("UPDATE Station SET isFavorite = 1, isActive = 1 WHERE id = :stationId")
    suspend fun addFavorite(stationId: Int)

    @Query("UPDATE Station SET isFavorite = 0 WHERE id = :stationId")
    suspend fun removeFavorite(stationId: Int)

    /**
     * Room expands the list into one bound parameter per id.
     */
    @Query("DELETE FROM Station WHERE id IN (:stationIds)")
    suspend fun deleteStations(stationIds: MutableList<Int>)

    @Query("UPDATE Station SET isActive = 0 WHERE id IN (:stationIds)")
    suspend fun deactivateStations(stationIds: MutableList<Int>)
}
