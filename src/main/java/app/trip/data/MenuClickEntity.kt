/*
 * Stores one menu click's type, time and city. An id of 0 lets Room generate the key on insert.
 */
package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "menu_clicks")
data class MenuClickEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "type")
    val type: String? = null,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long? = null,
    @ColumnInfo(name = "city_id")
    val cityId: Int? = null
)
