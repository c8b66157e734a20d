package app.interactor

import app.debug.DebugFlags
import app.model.Trip
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TripsInteractorImpl {
    /**
     * When trackOnlyActive is false, the server is not queried and the trip summary is returned
     * directly.
     */
    suspend fun getTripCoroutine(trackOnlyActive: Boolean, tripId: Long): Trip? {
        if (!trackOnlyActive) {
            return getTripSummary(tripId)
        }
        // Network state is read before the request; a trip is deleted locally only if that state
        // was not false, including when it was unknown.
        val networkState = this.networkManager.getNetworkState()
        val tripResponse = this.serverApi.getArchivedOrders(getActiveOrderIdForStatus())
        if (tripResponse == null || !tripResponse.success) {
            return null
        }
        applyChanges(tripResponse.changes)
        // Orders are searched before courierTrips, and the last entry with a matching id wins.
        val lastOrNull = tripResponse.orders?.lastOrNull { it.id == tripId }
            ?: tripResponse.courierTrips?.lastOrNull { it.id == tripId }
        if (lastOrNull != null) {
            putTrips(listOf(lastOrNull), true)
            tryToChangeTripHelper(lastOrNull)
            return lastOrNull
        }
        if (networkState != false) {
            deleteTripFromRepositoryHelper(tripId)
        }
        return null
    }
    suspend fun sendNotification(text: String, tripId: Long) {
        this.serverApi.sendTripEvent(tripId, text)
    }
    /**
     * Discards every exception it receives; the caller supplies the context key.
     */
    class IgnoreExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
    }
    class QuietExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
    }
    // Refreshes the trips and, while updates are running, schedules the next refresh; a failure also reschedules it.
    inner class TripsUpdatesRunnable : Runnable {
        override fun run() {
            // The handler swallows the failure and, if updates are still running, reschedules the
            // refresh so polling survives errors.
            GlobalScope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, _ ->
                if (this@TripsInteractorImpl.updatesRunning) {
                    // The pending job is cancelled first so at most one delayed refresh is queued.
                    this@TripsInteractorImpl.updatesJob?.cancel()
                    this@TripsInteractorImpl.updatesJob = GlobalScope.launch {
                        // ReplayDelaySetting is in seconds; the default 10 gives delay(10 * 1000)
                        // = 10000 ms.
                        delay((this@TripsInteractorImpl.debugManager.get(DebugFlags.ReplayDelaySetting) ?: 10L) * 1000)
                        run()
                    }
                }
            }) {
                this@TripsInteractorImpl.getTrips(true)
                if (this@TripsInteractorImpl.updatesRunning) {
                    this@TripsInteractorImpl.updatesJob?.cancel()
                    this@TripsInteractorImpl.updatesJob = launch(Dispatchers.Default) {
                        delay((this@TripsInteractorImpl.debugManager.get(DebugFlags.ReplayDelaySetting) ?: 10L) * 1000)
                        run()
                    }
                }
            }
        }
    }
}
