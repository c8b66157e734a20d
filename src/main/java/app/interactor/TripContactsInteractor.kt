package app.interactor

/**
 * Trips the user has tied to a support contact (a feedback ticket about that trip).
 */
interface TripContactsInteractor {
    fun confirmTrip(tripId: Long)
    fun isBound(tripId: Long?): Boolean
    fun unbind(tripId: Long?)
    fun hasFeedback(tripId: Long?): Boolean = isBound(tripId)
    fun clearContacts(tripId: Long?) = unbind(tripId)
}
