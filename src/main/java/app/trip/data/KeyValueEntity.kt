package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Single values kept by key: settings, onboarding states, counters. */
@Entity(tableName = "key_values")
data class KeyValueEntity(
    @PrimaryKey
    val key: String = "",
    @ColumnInfo(name = "value")
    val value: String? = null
)
