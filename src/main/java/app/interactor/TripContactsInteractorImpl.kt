/*
 * Keeps in memory, in a synchronized set, the ids of trips tied to a support contact.
 */
package app.interactor

import java.util.Collections

class TripContactsInteractorImpl : TripContactsInteractor {

    private val boundTrips: MutableSet<Long> = Collections.synchronizedSet(LinkedHashSet())

    override fun confirmTrip(tripId: Long) {
        boundTrips.add(tripId)
    }

    /**
     * A null id is never bound.
     */
    override fun isBound(tripId: Long?): Boolean = tripId != null && boundTrips.contains(tripId)

    /**
     * Unbinding a null id, or an id that is not bound, changes nothing.
     */
    override fun unbind(tripId: Long?) {
        tripId?.let { boundTrips.remove(it) }
    }
}
