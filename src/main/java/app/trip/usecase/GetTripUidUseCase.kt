package app.trip.usecase

import app.order.OrderStatus
import cache.MemoryCache
import javax.inject.Inject

/** The analytics uid of a trip, read from the trips kept in memory ("Trips"). */
class GetTripUidUseCase @Inject constructor(
    private val memoryCache: MemoryCache
) {
    operator fun invoke(tripId: Long?): String {
        if (tripId == null) return ""
        val trips = memoryCache.get("Trips") as? List<*> ?: return ""
        return trips.filterIsInstance<OrderStatus>().firstOrNull { it.id == tripId }?.uid.orEmpty()
    }
}
