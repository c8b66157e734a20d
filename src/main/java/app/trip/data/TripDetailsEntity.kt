package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Joint trip details (JointTripItem) kept as JSON under the trip id. */
@Entity(tableName = "joint_trip_details")
data class TripDetailsEntity(
    @PrimaryKey
    val id: String = "",
    @ColumnInfo(name = "detailsJson")
    val detailsJson: String? = null
)
