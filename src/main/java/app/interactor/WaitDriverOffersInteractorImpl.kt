/*
 * Decides whether a trip qualifies for a wait-for-driver offer and delivers that offer after a
 * delay. checkTrip accepts only an entered trip with no driver whose first matching tariff maps to
 * the category coded "CAR". observeTripEvents caches one replaying shared flow per trip and offer
 * type, and a background coroutine fills it. It emits null when the offer, the trip or the check
 * fails, and otherwise emits the offer once its interval since the trip timestamp has passed.
 * Failed lookups drop the cache entry so that a later call retries.
 */
package app.interactor

import app.model.WaitDriverOffer
import app.order.OrderStatus
import app.repository.RemoteOfferRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class WaitDriverOffersInteractorImpl(
        private val tariffsInteractor: TariffsInteractor,
        private val tripsInteractor: TripsInteractor,
        private val offersRepository: RemoteOfferRepository
) : WaitDriverOffersInteractor {

    /**
     * SupervisorJob keeps one failed lookup from cancelling the others that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by the trip id followed by the type value, e.g. trip 42 with value "x" gives "42x".
     */
    private val offerFlows = ConcurrentHashMap<String, MutableSharedFlow<WaitDriverOffer?>>()

    override suspend fun checkTrip(tripId: Long?): Boolean {
        if (tripId == null) return false

        val trip = tripsInteractor.getTripSummary(tripId) as? OrderStatus ?: return false
        val categories = tariffsInteractor.getCategoriesAsync()
        // Only the first tariff left after filtering decides the class; if none is left, classId
        // stays null.
        val tariff = tariffsInteractor.filterTariffs(categories, trip.tariffs).firstOrNull()
        val classId = tariff?.getClassId()

        if (!trip.isEntered()) return false
        if (!trip.driver.isNullOrBlank()) return false
        val category = tariffsInteractor.getCategory(classId)
        return category?.code == "CAR"
    }

    override fun observeTripEvents(tripId: Long, type: WaitDriverOffer.WaitDriverOfferType): Flow<WaitDriverOffer?> {
        val key = "$tripId${type.value}"
        return offerFlows.getOrPut(key) {
            // replay = 1 lets a collector that arrives after the emit still receive the result,
            // and DROP_OLDEST keeps emit from suspending.
            val flow = MutableSharedFlow<WaitDriverOffer?>(
                    replay = 1,
                    onBufferOverflow = BufferOverflow.DROP_OLDEST
            )
            // The lookup runs only when the key is first requested. Later calls reuse the cached
            // flow unless the lookup ended with null, in which case the next call checks again.
            scope.launch {
                try {
                val offer = offersRepository.findOfferByType(type)
                val tripSummary = tripsInteractor.getTripSummary(tripId)
                if (offer == null || tripSummary == null) {
                    // remove(key, flow) deletes the entry only if it still maps to this flow, so a
                    // newer flow for the same key is left untouched.
                    offerFlows.remove(key, flow)
                    flow.emit(null)
                    return@launch
                }
                if (!checkTrip(tripId)) {
                    offerFlows.remove(key, flow)
                    flow.emit(null)
                    return@launch
                }
                // Wait out what is left of the offer's interval counted from the trip timestamp
                val now = System.currentTimeMillis() / 1000
                val tripAge = now - tripSummary.timestamp
                val offerInterval = offer.timeInterval?.toIntOrNull() ?: 0
                // Example: interval "300" and a trip 120 s old give (300 - 120) * 1000 = 180000
                // ms. A non-numeric interval counts as 0, and a passed deadline gives a
                // non-positive delay that returns at once.
                val waitTime = (offerInterval - tripAge) * 1000L
                delay(waitTime)
                flow.emit(offer)
                } catch (e: Exception) {
                    // Cancellation is rethrown so that cancelling the scope stops the coroutine
                    // instead of emitting null.
                    if (e is CancellationException) throw e
                    offerFlows.remove(key, flow)
                    flow.emit(null)
                }
            }
            flow
        }.asSharedFlow()
    }

    override suspend fun checkEvent(tripId: Long, type: WaitDriverOffer.WaitDriverOfferType): Boolean {
        // The result depends only on whether the repository holds an offer of this type.
        return offersRepository.findOfferByType(type) != null
    }
}
