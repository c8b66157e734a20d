/*
 * Holds the trips list screen state as LiveData: a progress flag, an empty flag, and a pair of
 * trip items with the account location cityId. At construction, if connected, it shows the cached
 * "Trips" list from memoryCache. When there is no cached list, it marks the list empty and starts
 * a delayed load; when not connected, it publishes an empty list. Later lists arrive through
 * onTripsLoaded, either as the TripsListener registered by refreshTrips or from updateTrips, and
 * unsubscribe removes that listener. Trip clicks and copies send analytics, and a copied common
 * trip is also repeated through orderInteractor.
 */
package com.priravik.priravik.feature.main.trips

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.OrderAnalytics
import cache.MemoryCache
import app.ext.AnalyticsLogger
import app.interactor.OrderController
import app.interactor.PaymentMethodRepository
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TripRepository
import app.interactor.TripsListener
import app.model.ObjectWithType
import app.model.Tariff
import app.model.TripType
import app.notification.UiUtils
import app.order.OrderStatus
import app.payment.PaymentMethod
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.CourierTrip
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TripsViewModel(
    private val authInteractor: SessionRepository,
    private val paymentsInteractor: PaymentMethodRepository,
    private val tariffsInteractor: TariffDataSource,
    private val tripsInteractor: TripRepository,
    private val orderInteractor: OrderController,
    private val tripsAnalytics: OrderAnalytics,
    private val memoryCache: MemoryCache
) : BaseViewModel(), TripsListener {

    private val progressData = MutableLiveData<Boolean>()
    val progressLiveData: LiveData<Boolean> = progressData

    /**
     * The Int in each pair is currentOrderId, so it is -1 when the account has no location.
     */
    private val tripsData = MutableLiveData<Pair<List<ObjectWithType>, Int>>()
    val tripsLiveData: LiveData<Pair<List<ObjectWithType>, Int>> = tripsData

    private val emptyData = MutableLiveData<Boolean>()
    val emptyLiveData: LiveData<Boolean> = emptyData

    /**
     * Set only by the load started in init; while it is active, onTripsLoaded drops incoming
     * lists.
     */
    private var loadJob: Job? = null

    /**
     * Each read also writes the connection result to progressData, so any authorization check
     * updates the progress flag as a side effect.
     */
    private val isAuthorized: Boolean
        get() {
            return authInteractor.isConnected().also {
                this@TripsViewModel.progressData.value = it
            }
        }

    private val currentOrderId: Int
        get() {
            // Falls back to -1 when either location or its cityId is null.
            return authInteractor.getAccount().location?.cityId ?: -1
        }

    init {
        if (isAuthorized) {
            @Suppress("UNCHECKED_CAST")
            val orders = memoryCache["Trips"] as? List<ObjectWithType>

            if (orders != null && orders.isNotEmpty()) {
                // Off the main thread the value has to be posted instead of set
                if (UiUtils.isNotMainThread()) emptyData.postValue(false) else emptyData.value = false
                val cachedTrips = Pair(orders, currentOrderId)
                if (UiUtils.isNotMainThread()) tripsData.postValue(cachedTrips) else tripsData.value = cachedTrips
            } else {
                if (UiUtils.isNotMainThread()) emptyData.postValue(true) else emptyData.value = true

                // After a 500 ms wait it loads with the first flag true, then sets both values
                // directly instead of posting them.
                loadJob = launch {
                    delay(500)
                    val trips = tripsInteractor.getTrips(true, notify = true)
                    emptyData.value = false
                    tripsData.value = Pair(trips, currentOrderId)
                }
            }
        } else {
            if (UiUtils.isNotMainThread()) emptyData.postValue(false) else emptyData.value = false
            val noTrips = Pair(listOf<ObjectWithType>(), currentOrderId)
            if (UiUtils.isNotMainThread()) tripsData.postValue(noTrips) else tripsData.value = noTrips
        }
    }

    private fun getTripPaymentInfo(trip: OrderStatus?): PaymentMethod? {
        // Both arguments become null when trip is null; what comes back in that case is up to
        // paymentsInteractor.
        return paymentsInteractor.getPaymentMethodById(trip?.accountOrZero, trip?.paymentType)
    }

    private fun getTripTariff(trip: OrderStatus?): Tariff? {
        // Only the first tariff of the returned list is used, and the result is null when the list
        // is empty.
        return tariffsInteractor.getTariffsByIds(trip?.tariffs).firstOrNull()
    }

    fun onTripClicked(item: ObjectWithType) {
        // Items of other types, or items that are not an OrderStatus, send nothing.
        if (TripType.COMMON_TRIP == item.type) {
            (item as? OrderStatus)?.let {
                tripsAnalytics.trackOrderDetails(it, getTripPaymentInfo(it), getTripTariff(it))
            }
        }
    }

    /**
     * Returns the launched job for the two handled types and null for any other type.
     */
    fun copyTrip(context: Context, item: ObjectWithType, isReturn: Boolean): Job? = when (item.type) {
        TripType.COMMON_TRIP -> {
            launch {
                // A null summary, or one that is not an OrderStatus, ends the job without any
                // action.
                tripsInteractor.getTripSummary(item.id)?.let {
                    (it as? OrderStatus)?.let {
                        // isReturn is passed inverted here, so a return trip is tracked with
                        // false.
                        tripsAnalytics.trackRepeatOrReturn(it, !isReturn, getTripPaymentInfo(it), getTripTariff(it))
                        orderInteractor.repeatTripById(it.id, isReturn)
                    }
                }
            }
        }
        TripType.SHORT_JOINT_TRIP -> {
            launch {
                tripsInteractor.getTripSummary(item.id)?.let {
                    (it as? CourierTrip)?.let {
                        // A return trip keeps the stored order, otherwise start and end are swapped
                        val startIndex = if (isReturn) 0 else 1
                        val endIndex = if (isReturn) 1 else 0

                        val startPlace = it.addresses?.getOrNull(startIndex)
                        val endPlace = it.addresses?.getOrNull(endIndex)

                        // With fewer than two addresses getOrNull returns null and no event is
                        // logged; this branch only logs and creates no order.
                        if (startPlace != null && endPlace != null) {
                            // Missing fields are sent as empty strings, so every key is present in
                            // each event.
                            AnalyticsLogger.logEvent(context, "createintercityorder", mapOf(
                                "startPlaceId" to (startPlace.placeId?.toString() ?: ""),
                                "startPlaceName" to (startPlace.placeName ?: ""),
                                "startAddressName" to (startPlace.addressName ?: ""),
                                "startLatitude" to (startPlace.latitude?.toString() ?: ""),
                                "startLongitude" to (startPlace.longitude?.toString() ?: ""),
                                "endPlaceId" to (endPlace.placeId?.toString() ?: ""),
                                "endPlaceName" to (endPlace.placeName ?: ""),
                                "endAddressName" to (endPlace.addressName ?: ""),
                                "endLatitude" to (endPlace.latitude?.toString() ?: ""),
                                "endLongitude" to (endPlace.longitude?.toString() ?: "")
                            ))
                        }
                    }
                }
            }
        }
        else -> null
    }

    suspend fun deleteTrip(trip: ObjectWithType): Boolean {
        // The result is whatever tripsInteractor reports, and no LiveData is changed here.
        return tripsInteractor.deleteTrip(trip.id)
    }

    override fun onTripsLoaded(trips: List<ObjectWithType>?) {
        // Keeps listener and updateTrips results from overwriting the state while the init load is
        // running, since that load publishes its own list when done.
        if (loadJob?.isActive == true) {
            return
        }

        emptyData.value = false
        // A null list is published as an empty one.
        tripsData.value = Pair(trips ?: listOf(), currentOrderId)
    }

    fun refreshTrips() {
        if (isAuthorized) {
            // Registers the observer only when connected.
            tripsInteractor.addTripsUpdatesObserver(this@TripsViewModel)
        }
    }

    fun unsubscribe() {
        tripsInteractor.removeTripsUpdatesObserver(this@TripsViewModel)
    }

    fun updateTrips(force: Boolean) {
        launch {
            if (!isAuthorized) return@launch

            // A forced load passes notify false, and a plain load passes notify true.
            val trips = tripsInteractor.getTrips(force, notify = !force)
            // Forced and non-forced loads both push their list through onTripsLoaded.
            onTripsLoaded(trips)
        }
    }
}
