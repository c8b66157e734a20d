/*
 * Turns order-status updates into LiveData states and one-shot events for a trip screen.
 * handleTrip takes the previous and new status and publishes a TripState built from session data,
 * favorites and remote-config flags. updateRemainingDistanceAndTta recalculates arrival time and
 * distance from the device location and the order's route string. updateCancelTripDialog shows the
 * cancel dialog only when no dialog or cancel job is running. These methods read the shared
 * currentTrip and set LiveData through value, which LiveData requires on the main thread.
 */
package com.priravik.priravik.feature.trip

import order.OrderAction
import app.analytics.MainScreenAnalytics
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cache.MemoryCache
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.OrderPreview
import com.priravik.priravik.struct.PenaltyInfo
import app.interactor.AuctionInteractor
import app.interactor.DeeplinkCallback
import interactor.FavoritesInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.PhoneProvider
import app.interactor.ProfileApi
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import interactor.TicketsInteractor
import app.interactor.TripRepository
import app.interactor.TripsListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import link.LinkClickListener
import app.location.LocationCenter
import log.Logger
import app.maps.init.GeoUtils
import app.model.City
import app.model.KeyValue
import app.model.TrackOrder
import app.notification.UiUtils
import app.order.OrderStatus
import app.order.PendingDialogData
import orderusecase.GetOrderActionsUseCase
import remoteconfig.GetBooleanFromRemoteConfigUseCase
import remoteconfig.GetIntRemoteConfigUseCase
import app.repository.TagCounter
import state.TicketData
import state.TripState
import app.trip.usecase.GetRemainingTripInfoUseCase
import util.SingleLiveEvent

/**
 * Calls go through each parameter's declared type, not its name: tripRepository is a
 * MainScreenAnalytics, chatRepository a TripRepository and driverRepository a TicketsInteractor.
 */
internal class TripViewModel(
    private val api: PriravikApi,
    private val tripRepository: MainScreenAnalytics,
    private val settings: TagCounter,
    private val calculateInteractor: ProfileApi,
    private val chatRepository: TripRepository,
    private val favoritesInteractor: FavoritesInteractor,
    private val paymentsInteractor: PaymentMethodRepository,
    private val authInteractor: SessionRepository,
    private val driverRepository: TicketsInteractor,
    private val auctionInteractor: AuctionInteractor,
    private val dispatchStore: PhoneProvider,
    private val cityProvider: TariffDataSource,
    private val eventTracker: GetIntRemoteConfigUseCase,
    private val featureFlags: GetBooleanFromRemoteConfigUseCase,
    private val locationCenter: LocationCenter,
    private val analyticsLogger: MemoryCache,
    private val getRemainingTripInfoUseCase: GetRemainingTripInfoUseCase,
    private val getOrderActionsUseCase: GetOrderActionsUseCase
) : BaseViewModel(),
        DeeplinkCallback,
        LinkClickListener,
        TripsListener {

    companion object

    /**
     * While either this job or cancelJob is active, updateCancelTripDialog publishes false instead
     * of showing the dialog.
     */
    private var firstDialogJob: Job? = null
    private var cancelJob: Job? = null
    private var calculateBroJob: Job? = null
    @Volatile private var lastBearing: Double? = null
    @Volatile private var isBusy: Boolean = false
    /**
     * Supplies the id, time to arrival and order distance that the dialog, ETA and listing methods
     * read.
     */
    private var currentTrip: OrderStatus
    private val city: City?
    private var lastUpdateTime = 0L

    private val isLoading = MutableLiveData<Boolean>()
    private val isAuthLoaded = MutableLiveData<Boolean>()
    private val isLoadingLive: LiveData<Boolean>
    private val isAuthLoadedLive: LiveData<Boolean>
    private val dismissEvent = MutableLiveData<Unit>()
    private val dismissEventLive: LiveData<Unit>
    private val driverState = MutableLiveData<TripState>()
    private val cancelDialogEvent = SingleLiveEvent<Boolean>()
    private val toastEvent = SingleLiveEvent<String>()
    private val cancelBroEvent = SingleLiveEvent<Unit>()
    private val refreshOffersEvent = SingleLiveEvent<Unit>()
    private val offerResult = MutableLiveData<Pair<EmailResponse, Boolean>>()
    private val orderPreviewEvent = SingleLiveEvent<OrderPreview>()
    private val dialogsEvent = SingleLiveEvent<List<PendingDialogData>>()
    private val dialogs: LiveData<List<PendingDialogData>>
    private val selectedTicketType: LiveData<Pair<Long, KeyValue>>
    private val error: LiveData<Exception>
    private val orderLiveData: LiveData<TrackOrder>
    private val tripLive: LiveData<OrderStatus>
    private val penaltyInfo = MutableLiveData<PenaltyInfo>()
    private val dispatchPhone = MutableLiveData<String>()
    private val cancelEvent = SingleLiveEvent<Triple<Long, Boolean, Boolean>>()
    private val finishEvent: LiveData<Unit>
    private val panelState = MutableLiveData<Pair<Boolean, Boolean>>()
    private val panelStateLive: LiveData<Pair<Boolean, Boolean>>
    private val etaAddressEvent = SingleLiveEvent<Pair<String, String>>()
    private val etaAddressLive: LiveData<Pair<String, String>>
    private val ticketEvent = SingleLiveEvent<TicketData>()
    private val ticketLive: LiveData<TicketData>
    private val isAvailableEvent = SingleLiveEvent<Boolean>()
    private val sosEvent = SingleLiveEvent<String>()
    private val tripFlags: LiveData<Pair<Long, Boolean>>
    private val noActiveTripEvent = MutableLiveData<Unit>()
    private val noActiveTripLive: LiveData<Unit>
    /**
     * Holds the first route point only while a driver is being searched for; otherwise it holds
     * null.
     */
    private val driverLocation = MutableLiveData<Location?>()
    private val driverLocationLive: LiveData<Location?>
    /**
     * Pairs the time to arrival with the distance, both recalculated or copied from currentTrip.
     */
    private val etaState = MutableLiveData<Pair<Int, Float>>()

    /**
     * Checks only the list that withPositive selects and ignores the other one. A null tracking
     * object or a null list counts as empty, so withPositive = true with no positive options
     * returns true.
     */
    private fun isCurrentListEmpty(withPositive: Boolean): Boolean {
        val positiveOptions = authInteractor.getTrackingData()?.positiveReviewOptions
        val negativeOptions = authInteractor.getTrackingData()?.negativeReviewOptions
        return (withPositive && positiveOptions.isNullOrEmpty()) || (!withPositive && negativeOptions.isNullOrEmpty())
    }

    /**
     * A null or invalid action always gives false. A valid action gives true only when neither job
     * is active, and the event is logged only in that case.
     */
    private suspend fun updateCancelTripDialog(action: OrderAction.CancelNotificationAction?) {
        if (action?.isValid() == true) {
            if (firstDialogJob?.isActive != true && cancelJob?.isActive != true) {
                chatRepository.logTripEvent(currentTrip.id, "ExtendWaitTime_dialog_showed")
                cancelDialogEvent.value = true
            } else {
                cancelDialogEvent.value = false
            }
        } else {
            cancelDialogEvent.value = false
        }
    }

    private suspend fun updateRemainingDistanceAndTta() {
        Logger.debug("updateRemainingDistanceAndTta tick")

        val fixedLocation = locationCenter.requestLocation()
        val backendTta = currentTrip.timeToArrival ?: 0

        val settingsResult = locationCenter.checkSettings()

        // Any of these conditions publishes the backend values unchanged, with 0 standing in for a
        // missing time or distance, and skips the route calculation.
        if (settingsResult != null || fixedLocation == null || backendTta == 0) {
            Logger.debug("updateRemainingDistanceAndTta no geo or invalid TTA from backend")
            etaState.value = Pair(
                currentTrip.timeToArrival ?: 0,
                currentTrip.orderDistance ?: 0f
            )
            return
        }

        val remainingTripInfo = getRemainingTripInfoUseCase(currentTrip.id)

        // The value taken is the first element of the remaining-trip info. With backendTta 10 and
        // metersLeft 12 the result is 10 - 4 = 6. With metersLeft 40 it is -3.33, truncated to -3
        // and then raised to 1.
        val metersLeft = remainingTripInfo.first
        // Backend TTA reduced by a third of the remaining value, capped by the backend TTA and at least 1
        val recalculatedTta =
            (backendTta - metersLeft * (1f / 3)).toInt().coerceAtMost(backendTta).coerceAtLeast(1)

        // Uses the current LiveData value with no waiting, so a missing order or a blank road
        // falls back to orderDistance.
        val road = orderLiveData.value?.calcRoad

        val recalculatedDistance = if (road?.isNotBlank() == true) {
            val geoPoints = UiUtils.parseRoute(road)

            // The code uses the first element of the result as a point and the third as an index
            // into geoPoints.
            val geo = GeoUtils.findNearest(fixedLocation, geoPoints)

            // Starts with the leg from the nearest point to the route point at that index, then
            // adds every later segment. With index 2 of five points, it adds p2→p3 and p3→p4. The
            // result is raised to at least 100 m, converted to km and capped by orderDistance. For
            // example, 50 m gives 0.1 and 2500 m gives 2.5, or 2.0 if orderDistance is 2.0. A null
            // orderDistance caps the result to 0.
            var distanceMeters = geo.third.let { GeoUtils.distance(geo.first, geoPoints[it]) }
            for (i in geo.third until geoPoints.lastIndex) {
                distanceMeters += GeoUtils.distance(geoPoints[i], geoPoints[i + 1])
            }
            (distanceMeters.coerceAtLeast(100f) / 1000f).coerceAtMost(currentTrip.orderDistance ?: 0f)
        } else currentTrip.orderDistance ?: 0f

        Logger.debug("TTA: %d, Distance: %.1f", recalculatedTta, recalculatedDistance)

        etaState.value = Pair(recalculatedTta, recalculatedDistance)
    }

    /**
     * Returns the first type whose key matches, or null when the list is null or nothing matches.
     */
    private suspend fun findTicketType(type: String): KeyValue? =
            driverRepository.getTicketTypes()?.find { it.key == type }

    private fun isCurrentTripListed() = chatRepository.getTripIds().contains(currentTrip.id)

    /**
     * An id of -1 only sends the dismiss event, and nothing else is updated. A status that is
     * neither finished nor active sends noActiveTripEvent but is still processed. applyTrip and
     * the analytics call run at once, and the LiveData updates below run in the launched
     * coroutine.
     */
    private fun handleTrip(old: OrderStatus?, new: OrderStatus, force: Boolean) {
        if (new.id == -1L) {
            dismissEvent.value = Unit
            return
        }
        if (!new.isFinished && !new.isActive) noActiveTripEvent.value = Unit
        applyTrip(new)
        tripRepository.onOrderCardClick(new)
        launch {
            orderState.value = new
            // Requires a courier network state together with either an unfinished trip or
            // isFeatureTimeoutD.
            val isCourier = authInteractor.getNetworkState()?.isCourier == true &&
                    (!new.isFinished || new.isFeatureTimeoutD)

            // An empty string is used when no tracking data exists.
            val uniqueId = authInteractor.getTrackingData()?.uniqueid ?: ""

            val isNewCourier = getSelectedRoute()?.isCourierNew == true

            val isFavorite = favoritesInteractor.getFavoriteInfo(new) != null

            // The remote-config flag defaults to false, so all three conditions must hold for the
            // panel to show.
            val isSpeedSearchPanelVisible = new.isEntered &&
                    new.isSpeedSearchExpired &&
                    featureFlags["speedSearchNewPanel", false]

            driverState.value = TripState(new, old, force, isCourier, uniqueId, isNewCourier, isFavorite, isSpeedSearchPanelVisible)
            updateSettingsIfNeeded()
            // The first route point is shown only with no driver assigned and the flag on. An
            // empty route gives null through getOrNull.
            if (new.isSearchingDriver) {
                if (new.driver.isNullOrBlank() && featureFlags["pulseFirstMarkerRouteWhenSearchingDriver", false])
                    driverLocation.value = new.routeEx.getOrNull(0)?.location
                else
                    driverLocation.value = null
            }
            else driverLocation.value = null
            // A missing tracking object or loader counts as not loaded.
            isAuthLoaded.value = authInteractor.getTrackingData()?.authenticateDataLoader?.isLoaded ?: false
        }
    }

}
