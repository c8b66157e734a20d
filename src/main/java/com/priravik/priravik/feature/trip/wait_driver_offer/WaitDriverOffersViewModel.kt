/*
 * Watches one trip's events and exposes its driver offer as a single-shot LiveData. handleIntent
 * must run first: it stores the trip id, starts collecting SheetType events and registers a trips
 * listener, which onCleared removes. Each collected event is published, or null is published when
 * checkTrip rejects the trip. Trip list updates that include the same trip re-check it. If no
 * offer is held yet, they also take the first event. Values are set directly on the main thread
 * and posted from other threads.
 */
package com.priravik.priravik.feature.trip.wait_driver_offer

import app.order.OrderStatus
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import app.interactor.TripEventRepository
import app.interactor.TripRepository
import app.interactor.TripsListener
import app.model.ObjectWithType
import app.model.WaitDriverOffer
import app.notification.UiUtils
import extras.TripExtras
import livedata.SingleLiveEvent

import com.priravik.priravik.feature.core.BaseViewModel

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class WaitDriverOffersViewModel(
    private val tripsInteractor: TripRepository,
    private val waitDriverOffersInteractor: TripEventRepository
) : BaseViewModel() {

    private val offersLiveData = SingleLiveEvent<WaitDriverOffer>()
    val offers: LiveData<WaitDriverOffer> = offersLiveData

    private var tripId: Long? = null

    /**
     * Runs handleTripUpdated in the view model's coroutine scope, so the listener callback itself
     * never suspends.
     */
    private val tripsObserver = object : TripsListener {
        override fun onTripsLoaded(objects: List<ObjectWithType>?) {
            launch {
                handleTripUpdated(objects ?: emptyList())
            }
        }
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private suspend fun handleTripUpdated(objects: List<ObjectWithType>) {
        // Returns when tripId is unset or when no trip in the update has that id.
        val currentTripId = objects.firstOrNull { tripId != null && tripId == (it as? OrderStatus)?.id }?.let { (it as OrderStatus).id } ?: return
        // A trip that fails checkTrip publishes null, clearing any shown offer.
        val offer = if (!waitDriverOffersInteractor.checkTrip(tripId)) {
            null
        } else {
            // When an offer is already held, nothing is published; first() suspends until the flow
            // emits one event.
            if (offersLiveData.value != null) return
            waitDriverOffersInteractor.observeTripEvents(
                currentTripId,
                WaitDriverOffer.WaitDriverOfferType.SheetType
            ).first()
        }
        if (UiUtils.helpers.isMainThread()) offersLiveData.value = offer else offersLiveData.postValue(offer)
    }

    private fun observeOffer(tripId: Long, type: WaitDriverOffer.WaitDriverOfferType, result: MutableLiveData<WaitDriverOffer>) {
        // Collection lives in the view model's scope, so it stops when the scope is cancelled;
        // each call starts another collector.
        waitDriverOffersInteractor.observeTripEvents(tripId, type)
            .onEach {
                val offer = if (waitDriverOffersInteractor.checkTrip(tripId)) it else null
                if (UiUtils.helpers.isMainThread()) result.value = offer else result.postValue(offer)
            }
            .launchIn(this)
    }

    override fun onCleared() {
        tripsInteractor.removeTripsUpdatesObserver(tripsObserver)
        super.onCleared()
    }

    fun handleIntent(intent: Intent?) {
        // A trip id of -1 counts as missing, and then nothing is stored, observed or registered.
        TripExtras.getTripId(intent).takeIf { it != -1L }?.let { tripId ->
            this.tripId = tripId
            observeOffer(tripId, WaitDriverOffer.WaitDriverOfferType.SheetType, offersLiveData)
            tripsInteractor.addTripsUpdatesObserver(tripsObserver)
        }
    }

}
