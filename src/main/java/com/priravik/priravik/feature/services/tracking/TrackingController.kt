package com.priravik.priravik.feature.services.tracking

import android.content.Context
import app.model.KeyValue
import app.order.OrderStatus
import com.priravik.priravik.feature.core.AttachableContext
import com.priravik.priravik.struct.SuccessMessageResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * What the tracking service asks of its presenter: following the active trips while the app is in
 * the background, and the trip actions offered from the tracking notification.
 */
interface TrackingController {

    /** Attaches the service (held weakly) and the scope the presenter's work runs in. */
    fun attach(view: TrackingView, scope1: CoroutineScope)

    /** Loads the cached trips; the returned job completes when they are in. */
    fun <V : AttachableContext> init(view: V?, block: Any?): Job

    /** Starts following trip and auction updates (only while signed in). */
    fun startTracking()

    fun stopTracking()

    /** True while the account is online and not locked. */
    fun isTrackingActive(): Boolean

    /** Stores [trips] (when given) and reloads the cache. */
    fun updateCachedTrips(trips: List<OrderStatus>?)

    /** A copy of the cached trips. */
    fun getTrips(): List<OrderStatus>?

    fun findTripById(id: Long?): OrderStatus?

    fun hasPendingTrips(): Boolean

    /** The notification text while the connection is lost, or null. */
    fun getTrackingState(): String?

    /** The share of the driver's way to the pickup already covered (0..99), or null. */
    fun getTripDistance(tripId: Long?): Float?

    fun notify(tripId: Long, type: String)

    fun logTripEvent(tripId: Long, type: String)

    suspend fun addWaitTime(tripId: Long): SuccessMessageResponse

    suspend fun cancelTrip(tripId: Long, reason: KeyValue): SuccessMessageResponse

    suspend fun isTripFinished(tripId: Long?): Boolean?

    suspend fun isDriverWait(tripId: Long?): Boolean

    suspend fun confirmDriver(context: Context, tripId: Long): Boolean?
}
