package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A courier (shared intercity) trip kept as JSON. */
@Entity(tableName = "orders")
data class OrderEntity(
    @PrimaryKey
    val id: String = "",
    @ColumnInfo(name = "orderJson")
    val orderJson: String? = null
)
