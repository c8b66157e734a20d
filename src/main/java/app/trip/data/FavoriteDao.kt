/*
 * Room access to the favorites table: read every row or one by its text id, bulk insert where a
 * clashing id replaces the old row, delete everything, and count rows.
 */
package app.trip.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ")
    suspend fun getAll(): List<FavoriteWrapper>

    @Query("SELECT * FROM favorites WHERE id = :id")
    suspend fun getById(id: String): FavoriteWrapper?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(item: List<FavoriteWrapper>):List<Long>

    @Query("DELETE FROM favorites")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM favorites")
    suspend fun count(): Int
}
