/*
 * Keeps a cached trip list and per-trip timing state for a tracking view, and reacts to trip and
 * auction updates once startTracking has registered it as an observer, which happens only while
 * the session reports a connection. Each trips update reloads the stored cache into cachedTrips,
 * restarts or stops the per-trip reporting coroutines in activeTtaJobs, records in tripWaitTimes
 * when each trip first had a driver, and then hands the incoming list to the view. getTripDistance
 * later reads that timestamp and the cached trip to derive a progress percentage. stopTracking
 * unregisters the observers and cancels every reporting coroutine.
 */
package com.priravik.priravik.feature.services.tracking

import android.content.Context
import android.os.SystemClock
import extensions.toOrderStatusList
import app.interactor.AuctionInteractor
import app.interactor.DeeplinkCallback
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TripRepository
import app.interactor.TripsListener
import app.location.LocationCenter
import app.maps.init.GeoUtils
import app.model.KeyValue
import app.model.ObjectWithType
import app.notification.ErrorMessageFactory
import app.notification.ErrorType
import app.notification.UiUtils
import app.order.OrderStatus
import app.trip.usecase.CanShowCancelOrderNotificationUseCase
import app.trip.usecase.GetRemainingTripInfoUseCase
import app.trip.usecase.RoutePointLocationUpdateListener
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import logging.Logger
import com.priravik.priravik.feature.core.AttachableContext
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.struct.SuccessMessageResponse
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives trips updates through TripsListener.onTripsLoaded and auction offer changes through
 * DeeplinkCallback.onDeeplinkResult; the TrackingController methods read and act on the cached
 * trips.
 */
internal class TrackingServicePresenterImpl(
    private val authInteractor: SessionRepository,
    private val tripsInteractor: TripRepository,
    private val auctionInteractor: AuctionInteractor,
    private val tariffsInteractor: TariffDataSource,
    private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val locationCenter: LocationCenter,
    private val getRemainingTripInfoUseCase: GetRemainingTripInfoUseCase,
    private val setRemainingTripInfoUseCase: RoutePointLocationUpdateListener,
    private val canShowCancelOrderNotificationUseCase: CanShowCancelOrderNotificationUseCase
) : Presenter<TrackingView>(),
    TripsListener,
    TrackingController,
    DeeplinkCallback {

    companion object {
        /**
         * Period in milliseconds of each reporting loop iteration, measured from the moment the
         * previous location request started.
         */
        private const val UPDATE_TIMEOUT = 20000L
        /**
         * Minimum distance moved, in meters as the log message states, before new remaining-trip
         * info is written.
         */
        private const val REQUIRED_DELTA_MOVE_DISTANCE = 16.66f
    }

    /**
     * Replaced wholesale by coroutines in scope and read through getTrips, so it is marked
     * volatile for visibility across threads.
     */
    @Volatile
    private var cachedTrips: List<OrderStatus>? = null
    /**
     * Trip id to the elapsedRealtime at which the trip was first seen with a driver; 0 means no
     * driver is set.
     */
    private val tripWaitTimes: MutableMap<Long, Long> = ConcurrentHashMap()
    /**
     * Trip id to its reporting coroutine; cancelled entries stay in the map until updateTta
     * replaces or removes them.
     */
    private val activeTtaJobs: MutableMap<Long, Job> = mutableMapOf()

    init {
        // Gives the inherited job a value before init(view, block) replaces it with the
        // cache-loading coroutine.
        job = Job()
    }

    /**
     * Keeps the first timestamp across updates: a driver seen at 50000 ms keeps 50000 on every
     * later update, and losing the driver resets it to 0, so a new assignment starts a new timer.
     */
    private fun updateWaitTimes(trips: List<OrderStatus>) {
        trips.forEach { trip ->
            tripWaitTimes[trip.tripId] = if (trip.isDriverSet) {
                tripWaitTimes[trip.tripId]?.takeIf { it > 0 } ?: SystemClock.elapsedRealtime()
            } else {
                0L
            }
        }
    }

    private fun updateTta(trips: List<OrderStatus>) {
        // Jobs of trips that are no longer listed as in progress stop reporting.
        val inProgressIds = trips.filter { it.isInProgress2 }.map { it.tripId }.toSet()
        // Cancels and drops jobs for trips that are not in progress in this list, including trips
        // missing from it altogether.
        activeTtaJobs.keys.filter { it !in inProgressIds }.forEach { activeTtaJobs.remove(it)?.cancel() }
        trips.forEach { trip ->
            if (trip.isInProgress2) {
                // An existing job is reused only while it is active, so entries cancelled by
                // stopTracking or already finished get a fresh coroutine.
                activeTtaJobs[trip.tripId]?.takeIf { it.isActive } ?: run {
                    // Periodically reports the remaining trip info while the user keeps moving
                    activeTtaJobs[trip.tripId] = scope.launch(context = Dispatchers.IO) {
                        if (!isActive) return@launch
                        var lastUpdateTime = SystemClock.elapsedRealtime()
                        // The location may be null; the write below then falls back to
                        // GeoUtils.defaultLocation().
                        var lastAskTimeLocation = locationCenter.requestLocation()
                        var remainingTripInfo = getRemainingTripInfoUseCase(trip.tripId)
                        while (true) {
                            // Priority sent with each write is one more than the first element of
                            // the stored remaining-trip info.
                            val priority = remainingTripInfo.first.toInt() + 1
                            val previousLocation = remainingTripInfo.second
                            val distance = GeoUtils.distanceBetween(previousLocation, lastAskTimeLocation)
                            Logger.debug(
                                "Moved %f meters from last update, should move at least %f meters",
                                distance,
                                REQUIRED_DELTA_MOVE_DISTANCE
                            )
                            // Nothing is written unless the distance from the stored location to
                            // the current one exceeds 16.66 m.
                            if (distance > REQUIRED_DELTA_MOVE_DISTANCE) {
                                setRemainingTripInfoUseCase(
                                    trip.tripId,
                                    priority,
                                    lastAskTimeLocation ?: GeoUtils.defaultLocation()
                                )
                            }
                            Logger.debug(
                                "Previous location: [%s], current location [%s]",
                                previousLocation.toString(),
                                lastAskTimeLocation.toString()
                            )
                            // Waits out the rest of the 20 s period, so time spent requesting
                            // location counts toward it; if 3000 ms went by the delay is 17000 ms,
                            // and a negative value returns at once.
                            delay(UPDATE_TIMEOUT - (SystemClock.elapsedRealtime() - lastUpdateTime))
                            if (!isActive) return@launch
                            lastUpdateTime = SystemClock.elapsedRealtime()
                            lastAskTimeLocation = locationCenter.requestLocation()
                            remainingTripInfo = getRemainingTripInfoUseCase(trip.tripId)
                        }
                    }
                    // Skips the completion check for a trip whose job was just launched.
                    return@forEach
                }
            }
            if (trip.isCompleted) {
                // Cancels and removes the job of a completed trip while it is still running.
                activeTtaJobs[trip.tripId]?.takeIf { it.isActive }?.let {
                    activeTtaJobs.remove(trip.tripId)?.cancel()
                }
            }
        }
    }

    override suspend fun isDriverWait(tripId: Long?): Boolean {
        // A null id, or a stored trip that is not an OrderStatus, counts as the driver not
        // waiting.
        if (tripId == null) return false
        val trip = tripsInteractor.getTrip(tripId)
        return (trip as? OrderStatus)?.isDriverArrived ?: false
    }

    override fun startTracking() {
        // Without a connection no observers are registered and no updates arrive.
        if (authInteractor.isConnected()) {
            tripsInteractor.addTripsUpdatesObserver(this)
            auctionInteractor.addListener(this)
        }
    }

    override fun stopTracking() {
        tripsInteractor.removeTripsUpdatesObserver(this)
        auctionInteractor.removeListener(this)
        // Jobs are cancelled but left in the map; updateTta relaunches them because they are no
        // longer active.
        activeTtaJobs.forEach { (_, job) -> job.cancel() }
    }

    override fun updateCachedTrips(trips: List<OrderStatus>?) {
        scope.launch {
            // A non-null list is saved first, so the reload that follows includes it; null only
            // refreshes the cache.
            if (trips != null) {
                tripsInteractor.saveTrips(trips, true, true)
            }
            cachedTrips = tripsInteractor.loadCachedTrips().toOrderStatusList()
        }
    }

    // The auction offers changed
    override fun onDeeplinkResult() {
        scope.launch(
            context = Dispatchers.Main +
                    CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
        ) {
            val trips = tripsInteractor.loadCachedTrips().toOrderStatusList()
            trips.forEach { trip ->
                if (trip.isAuctionInProgress) {
                    launchWhenViewActive {
                        onOffersLoaded(
                            trip.tripId, auctionInteractor.getOffers()
                        )
                    }
                }
            }
        }
    }

    override fun getTrackingState(): String? {
        // Returns null when there is no tracking data or session token; otherwise the
        // no-connection message built from remote config.
        return authInteractor.getTrackingData()?.sessionToken?.let {
            ErrorMessageFactory.getMessage(getStringFromRemoteConfigUseCase, it, ErrorType.NO_CONNECTION)
        }
    }

    override fun notify(tripId: Long, type: String) {
        // Fire-and-forget; failures are only printed.
        scope.launch(
            context = CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
        ) {
            tripsInteractor.logTripEvent(tripId, type)
        }
    }

    override suspend fun addWaitTime(tripId: Long): SuccessMessageResponse {
        // A null response is replaced by an empty SuccessMessageResponse so callers always get a
        // value.
        return withContext(Dispatchers.Main) { tripsInteractor.addWaitTime(tripId) ?: SuccessMessageResponse() }
    }

    override fun logTripEvent(tripId: Long, type: String) {
        tripsInteractor.notifyTripEvent(tripId, type)
    }

    override suspend fun isTripFinished(tripId: Long?): Boolean? {
        return canShowCancelOrderNotificationUseCase(tripId)
    }

    override suspend fun cancelTrip(tripId: Long, reason: KeyValue): SuccessMessageResponse {
        return withContext(Dispatchers.Main) {
            // The label comes from the cached trips and is null when the trip is not cached.
            val label: String? = findTripById(tripId)?.label
            tripsInteractor.cancelTrip(tripId, label, reason) ?: SuccessMessageResponse()
        }
    }

    override fun getTrips(): List<OrderStatus>? {
        // Returns a copy, so changes by callers do not touch the cache.
        return cachedTrips?.toMutableList()
    }

    override fun onTripsLoaded(trips: List<ObjectWithType>?) {
        scope.launch(
            context = Dispatchers.Main + CoroutineExceptionHandler { _, _ ->
                launchWithView(scope) {
                    onTripsFailed()
                }
            }
        ) {
            cachedTrips = tripsInteractor.loadCachedTrips().toOrderStatusList()
            if (trips != null) {
                // Shadows the field: the field holds the stored cache, while this local holds the
                // incoming list given to the view.
                val cachedTrips = trips.toOrderStatusList()
                updateTta(cachedTrips)
                updateWaitTimes(cachedTrips)
                launchWhenViewActive {
                    onTripsLoaded(cachedTrips)
                }
            } else {
                launchWhenViewActive {
                    onTripsFailed()
                }
            }
        }
    }

    override fun isTrackingActive(): Boolean {
        val networkState = authInteractor.getNetworkState()
        // Active only when a network state exists, it is not locked and the device is online.
        return networkState != null && !networkState.isLocked && UiUtils.isOnline()
    }

    override fun <V : AttachableContext> init(view: V?, block: Any?): Job {
        // Returns the cache-loading coroutine so callers can wait for cachedTrips to be filled.
        job = (scope.launch(Dispatchers.Main) {
            cachedTrips = tripsInteractor.loadCachedTrips().toOrderStatusList()
        })
        return job
    }

    override fun findTripById(id: Long?): OrderStatus? {
        // A null id matches nothing and yields null after scanning the copy.
        getTrips()?.forEach { trip ->
            if (id != null && trip.tripId == id) {
                return trip
            }
        }
        return null
    }

    override fun hasPendingTrips(): Boolean {
        // True only when the flag is exactly true; missing data gives false.
        return authInteractor.getTrackingData()?.isPendingTrips == true
    }

    override suspend fun confirmDriver(context: Context, tripId: Long): Boolean? {
        return withContext(Dispatchers.Main) { tripsInteractor.confirmDriver(tripId) }
    }

    override fun getTripDistance(tripId: Long?): Float? {
        val trip = findTripById(tripId)
        if (trip == null || !trip.isDriverSet) {
            return null
        }
        val category = tariffsInteractor.getCategory(trip.tariffs?.firstOrNull())?.code
        val eta = trip.timeSync?.effectiveTime ?: 0L
        // Progress is computed only for the CAR category with the remote flag on and a positive
        // distance and effective time.
        if (category != "CAR" ||
            !getBooleanFromRemoteConfigUseCase.getBoolean("enabledLiveActivityForActiveOrders", false) ||
            trip.distance <= 0 || eta <= 0
        ) {
            return null
        }
        val lastDistanceUpdate = tripWaitTimes[tripId] ?: 0L
        // With distance 5 and eta 2000 this is (5000 - 2000) / 1000 = 3.
        val distanceLeft = (1000L * trip.distance - eta) / 1000L
        // Share of the remaining part relative to the part covered since the driver was set
        val distanceCompleted =
            distanceLeft / ((distanceLeft + (if (lastDistanceUpdate > 0L) (SystemClock.elapsedRealtime() - lastDistanceUpdate) / 1000L else 0L)) / 100f)
        val distanceCompletedPercent = 100 - distanceCompleted
        // Continuing the example, 95.24 is returned; NaN, negative values and anything with
        // ceiling 100 or more, such as 99.2, give null.
        if (distanceCompletedPercent >= 0 && ceil(distanceCompletedPercent) < 100f) {
            return distanceCompletedPercent
        }
        return null
    }
}
