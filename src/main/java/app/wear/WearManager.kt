package app.wear

import com.priravik.feature.wear.models.WearTrip

/** A link to a paired watch: the trips it shows and the actions it sends back. */
interface WearManager {
    fun updateTrips(trips: List<WearTrip>)

    /** Asks for what the watch link needs before it is used. */
    suspend fun requestPermissions()

    suspend fun addMessageListener(messageReceiver: WearMessageReceiver)

    suspend fun removeMessageListener(messageReceiver: WearMessageReceiver)
}
