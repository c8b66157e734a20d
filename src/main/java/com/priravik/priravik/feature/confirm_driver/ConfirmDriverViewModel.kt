package com.priravik.priravik.feature.confirm_driver

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.TripRepository
import app.interactor.TripsListener
import app.model.ObjectWithType
import app.order.OrderStatus
import cache.MemoryCache
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class ConfirmDriverViewModel(
    private val tripsInteractor: TripRepository,
    private val memoryCache: MemoryCache,
    orderId: Long?,
    private val tripActionHandler: app.interactor.TripActionHandler,
) : BaseViewModel(), TripsListener {

    // The trip this screen is about
    private val tripId: Long? = orderId

    private val mutableOrder = MutableLiveData<ObjectWithType?>()
    private val mutableDone = MutableLiveData<Unit>()
    private val mutableError = MutableLiveData<Unit>()
    private val mutableTick = MutableLiveData<Unit>()
    private val mutableLoading = MutableLiveData<Boolean>()

    val order: LiveData<ObjectWithType?> = mutableOrder
    val done: LiveData<Unit> = mutableDone
    val error: LiveData<Unit> = mutableError
    val tick: LiveData<Unit> = mutableTick
    val loading: LiveData<Boolean> = mutableLoading

    private var notificationJob: Job? = null

    init {
        if (orderId != null) {
            launch {
                // The cached trip list is checked before loading the order
                var order = (memoryCache.get("Trips") as? List<ObjectWithType>)?.find { (it as? OrderStatus)?.id == orderId }

                if (order == null) {
                    // Loading is set to true only on a cache miss; getTrip is called only when
                    // getTripSummary returns null.
                    order = withContext(Dispatchers.IO) {
                        mutableLoading.postValue(true)
                        tripsInteractor.getTripSummary(orderId) ?: tripsInteractor.getTrip(orderId, true)
                    }
                }

                // Only an order that is not cancelled is published and starts update observing and
                // ticks; anything else, including null, reports an error.
                if (order != null && !order.isCancelled) {
                    mutableOrder.postValue(order)
                    mutableLoading.postValue(false)
                    // Registration happens after a valid order is published, so checkOrder has an
                    // id to re-fetch when updates arrive.
                    tripsInteractor.addTripsUpdatesObserver(this@ConfirmDriverViewModel)
                    startNotifications()
                } else {
                    mutableError.postValue(Unit)
                }
            }
        } else {
            // With no id, no coroutine is launched, so error is set at once with value.
            mutableError.value = Unit
        }
    }

    /**
     * Re-fetches the summary for the order currently held in mutableOrder. It posts error when
     * that order is not an OrderStatus, the summary is null, or the trip is now cancelled.
     */
    private fun checkOrder() {
        launch {
            val order = (mutableOrder.value as? OrderStatus)?.id?.let { tripsInteractor.getTripSummary(it) }
            if (order != null && !order.isCancelled) {
                mutableOrder.postValue(order)
            } else {
                mutableError.postValue(Unit)
            }
        }
    }

    fun refreshOrder() {
        checkOrder()
    }

    private fun startNotifications() {
        // At most one ticker runs: a second call while it is active does nothing, but a finished
        // or cancelled job is replaced.
        if (notificationJob == null || notificationJob?.isActive == false) {
            // Ticks every five seconds while the coroutine is active
            notificationJob = launch(Dispatchers.Default) {
                while (isActive) {
                    mutableTick.postValue(Unit)
                    // The first tick is posted at once, then one every 5 s (5000 ms) until the job
                    // is cancelled.
                    delay(TimeUnit.SECONDS.toMillis(5))
                }
            }
        }
    }

    private fun stopNotifications() {
        notificationJob?.cancel()
        // Clearing the field lets startNotifications launch a new ticker later.
        notificationJob = null
    }

    override fun onTripsLoaded(trips: List<ObjectWithType>?) {
        // The passed list is ignored; each update costs one getTripSummary call.
        checkOrder()
    }

    override fun onCleared() {
        super.onCleared()
        stopNotifications()
        tripsInteractor.removeTripsUpdatesObserver(this)
    }

    fun confirm(comment: String) {
        // setValue must run on the main thread, so confirm must be called from it.
        mutableLoading.value = true
        launch {
            try {
                // A null tripId goes straight to the catch block.
                val id = tripId ?: throw IllegalStateException()

                // "I am coming out" goes to the driver; once it is sent the screen closes.
                if (tripActionHandler.handleAction(app.interactor.TripAction.IamOutAction(id, comment))) {
                    mutableError.postValue(Unit)
                } else {
                    throw IllegalStateException()
                }
            } catch (e: Exception) {
                // On failure the order is reloaded and the failure is reported
                mutableLoading.postValue(false)
                // Keeps the current order when tripId is null or the summary comes back null.
                mutableOrder.postValue(tripId?.let { tripsInteractor.getTripSummary(it) } ?: mutableOrder.value)
                mutableDone.postValue(Unit)
            }
        }
    }
}
