/*
 * Returns the uid of the cached trip with the given id if it is an OrderStatus, else an empty
 * string.
 */
package app.trip.usecase

import cache.MemoryCache
import app.model.ObjectWithType
import app.order.OrderStatus

class TripNameLookup(
    private val memoryRepository: MemoryCache
) : (Long?) -> String {

    override fun invoke(tripId: Long?): String {
        // Only the first trip whose id matches is considered.
        return (memoryRepository.get("Trips") as? List<ObjectWithType>)?.let { trips ->
            trips.find { it.id == tripId }?.let { trip -> runCatching { trip as? OrderStatus }.getOrNull() }?.uid
        } ?: ""
    }
}
