/*
 * Declares the contract for a store of trips that sits between callers and the trip data. It
 * covers caching trips locally, per-trip actions that return server-style responses, detail
 * loading, and registering `TripsListener` observers. Nearly every operation is a `suspend`
 * function, so it must be called from a coroutine. The non-suspending members are `getTripIds`,
 * `notifyTripEvent`, the observer methods, `prepareRoute`, `getTripCount`, `isSynced` and
 * `getCurrentTripId`. Each method with a body is an alias that forwards to another member, so an
 * implementation only has to supply the abstract methods.
 */
package app.interactor

import app.model.Template
import app.model.MetaHolder
import app.model.KeyValue
import app.model.Tariff
import app.model.Option
import app.model.ObjectWithType
import app.model.TrackOrder
import app.order.OrderStatus
import app.order.TripChanges
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.SuccessMessageResponse

interface TripRepository {

    suspend fun clearTrips()
    /**
     * `trips` may be null. By default, existing entries are not updated and observers are
     * notified.
     */
    suspend fun saveTrips(trips: List<ObjectWithType>?, updateExisting: Boolean = false, notify: Boolean = true)
    suspend fun hasTrips(includePreliminary: Boolean): Boolean
    suspend fun hasPendingChanges(): Boolean
    suspend fun loadCachedTrips(): List<ObjectWithType>

    suspend fun addFavorite(favorite: Template?): OrderStatus?
    suspend fun cancelTrip(tripId: Long, statusCode: String?, reason: KeyValue?): SuccessMessageResponse?
    suspend fun logTripEvent(tripId: Long, type: String)
    suspend fun updateTrip(tripId: Long, tripParams: MetaHolder): SuccessMessageResponse?
    suspend fun getTrips(force: Boolean = false, notify: Boolean = true, ignoreWebSocketConnected: Boolean = false): List<ObjectWithType>
    suspend fun requestContact(tripId: Long, contactType: String, callType: String): SuccessMessageResponse?
    suspend fun callTo(tripId: Long, contactType: String, callType: String): SuccessMessageResponse? =
        requestContact(tripId, contactType, callType)
    suspend fun clearCache(): Unit
    fun getTripIds(): List<Long>
    suspend fun deleteCompletedTrips()
    suspend fun reviewTrip(tripId: Long, like: Boolean, keys: Set<String>? = null, comment: String? = null): SuccessMessageResponse?
    suspend fun deleteTrip(tripId: Long): Boolean
    suspend fun confirmTrip(tripId: Long): SuccessMessageResponse?
    fun notifyTripEvent(tripId: Long, type: String)
    suspend fun isTripFavorite(tripId: Long): Boolean
    suspend fun completeTrip(tripId: Long): SuccessMessageResponse?
    suspend fun addWaitTime(tripId: Long): SuccessMessageResponse?
    suspend fun applyChanges(lastChanges: TripChanges?)
    suspend fun editTrip(tripId: Long, tripParams: MetaHolder): SuccessMessageResponse?
    fun addTripsUpdatesObserver(listener: TripsListener, forceUpdates: Boolean = true)
    suspend fun updateServices(tripId: Long, services: List<Option>?): SuccessMessageResponse?
    suspend fun sendReceipt(tripId: Long, email: String): EmailResponse?
    fun removeTripsUpdatesObserver(listener: TripsListener)
    fun prepareRoute(trip: OrderStatus?, selectedTariffs: List<Tariff>? = null, resize: Boolean = false)
    /**
     * `modify` is an optional `TrackOrder` to `TrackOrder` function and is null by default.
     */
    suspend fun getTripDetails(tripId: Long, modify: ((TrackOrder) -> TrackOrder)? = null): TrackOrder?
    suspend fun confirmDriver(tripId: Long): Boolean
    suspend fun saveTripDetails(tripId: Long?, details: TrackOrder?)
    fun getTripCount(): Int?
    suspend fun getTrip(tripId: Long, force: Boolean = false): ObjectWithType?
    suspend fun loadTripDetails(tripId: Long?): TrackOrder?
    suspend fun getTripSummary(tripId: Long): ObjectWithType?
    suspend fun proposePrice(tripId: Long, price: Double): SuccessMessageResponse?
    fun isSynced(): Boolean
    fun getCurrentTripId(): Long?

    suspend fun getTripByFavorite(favorite: Template?): OrderStatus? = addFavorite(favorite)
    /**
     * Same forwarding as `callTo`; all three contact methods end up in `requestContact`.
     */
    suspend fun callToDriver(tripId: Long, contactType: String, callType: String): SuccessMessageResponse? =
        requestContact(tripId, contactType, callType)
    /**
     * Alias for `deleteTrip` that passes its `Boolean` result through.
     */
    suspend fun removeTrip(tripId: Long): Boolean = deleteTrip(tripId)
    /**
     * Always passes `force = true`, whereas a plain `getTrip(id)` defaults to `false`.
     */
    suspend fun loadTrip(tripId: Long): ObjectWithType? = getTrip(tripId, true)
    /**
     * Passes the caller's `force` through, so `refreshOrder(id, false)` behaves exactly like
     * `getTrip(id)`.
     */
    suspend fun refreshOrder(tripId: Long, force: Boolean): ObjectWithType? = getTrip(tripId, force)
    /**
     * `forceUpdates` defaults to `true` here, just as it does on `addTripsUpdatesObserver`.
     */
    fun addListener(listener: TripsListener, forceUpdates: Boolean = true) = addTripsUpdatesObserver(listener, forceUpdates)
    fun removeListener(listener: TripsListener) = removeTripsUpdatesObserver(listener)
}
