/*
 * Room access to stored menu clicks.
 */
package app.trip.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MenuClickDao {
    /**
     * IS lets a null cityId match rows whose city_id is null.
     */
    @Query("SELECT * FROM menu_clicks WHERE city_id IS :cityId")
    suspend fun getByCity(cityId: Int?): List<MenuClickEntity>

    @Insert
    suspend fun insert(item: MenuClickEntity): Long

    @Query("DELETE FROM menu_clicks")
    suspend fun deleteAll(): Int
}
