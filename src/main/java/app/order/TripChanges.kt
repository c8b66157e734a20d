package app.order

import com.google.gson.annotations.SerializedName

/** When the server last changed the client's trips (ms), so later polls can ask for newer ones. */
data class TripChanges(
    @field:SerializedName("Timestamp") val timestamp: Long? = null
)
