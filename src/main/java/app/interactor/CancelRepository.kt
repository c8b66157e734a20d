package app.interactor

/** Trips whose cancellation the user has already gone through on this device. */
interface CancelRepository {
    fun isCancelled(tripId: Long): Boolean
    fun setCancelled(tripId: Long)
    fun reset(tripId: Long)
}
