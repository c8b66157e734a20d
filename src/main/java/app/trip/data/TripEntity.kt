package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Progress of a tracked trip: how many reports were sent and where the last one was made. */
@Entity(tableName = "trip_progress")
data class TripEntity(
    @PrimaryKey
    @ColumnInfo(name = "trip_id")
    val tripId: Long = 0,
    @ColumnInfo(name = "cycles")
    val cycles: Int = 0,
    @ColumnInfo(name = "latitude")
    val latitude: Double? = null,
    @ColumnInfo(name = "longitude")
    val longitude: Double? = null,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long = 0
)
