/*
 * Keeps a trip order's route, delivery details and services in step between a value store and a
 * route-editing screen. The init block collects the store and hands each value to updateRoute,
 * which rebuilds the route with DistanceUtils.buildRoute and fills ten LiveData values that the
 * overridden properties expose under the base class's names. Edit methods take getTripCopy, change
 * it, and pass it to saveTrip, which prepares the route with the trip's tariffs before saving.
 * LiveData is set only in updateRoute, apart from the title posted by updatePointTitle, so an edit
 * shows on screen once the store emits the saved trip.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cache.MemoryCache
import app.ext.AnalyticsLogger
import app.ext.DistanceUtils
import app.interactor.LocationSink
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TripInteractor
import app.interactor.TripRepository
import app.model.DeliveryInfo
import app.model.DriverAddress
import app.model.EditRoutePanelConfig
import app.model.ObjectWithType
import app.model.Option
import app.model.RoutePoint
import app.notification.UiUtils
import app.options.ui.filterDelivery
import app.order.OrderStatus
import app.ui.routelist.RoutePointItem
import app.repository.ValueStore
import meta.TariffRoutePoint as RoutePointInfo
import app.order.AllowedChanges
import app.routepoint.FromRoutePointContent
import app.routepoint.ToRoutePointContent
import com.priravik.priravik.feature.address_search.AddressSearchArgs
import delivery.options.DeliveryOptionsPanel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import braritix.BrariTixSource
import braritix.MeetPointsPanel

/**
 * Route-editing view model for an existing trip; a store value that is not an OrderStatus makes
 * edits do nothing and panels or arguments come back empty, with trip id 0.
 */
class TripRoutePointsViewModel(
    private val repository: ValueStore,
    private val editableTripInteractor: TripInteractor,
    private val tripsInteractor: TripRepository,
    private val authInteractor: SessionRepository,
    private val changeCityInteractor: LocationSink,
    private val tariffsInteractor: TariffDataSource,
    private val memoryCache: MemoryCache
) : RouteEditViewModel() {

    /**
     * Written on the collecting coroutine in viewModelScope with .value; only _pointStatus is also
     * posted from updatePointTitle.
     */
    private val _isTripValid = MutableLiveData<Boolean>()
    private val _panelState = MutableLiveData<FromRoutePointContent>()
    private val _routeTitles = MutableLiveData<Pair<CharSequence, CharSequence>>()
    private val _hasPoints = MutableLiveData<Boolean>()
    private val _routeEditable = MutableLiveData<Boolean>()
    private val _pointStatus = MutableLiveData<ToRoutePointContent>()
    private val _showExtra = MutableLiveData<Boolean>()
    private val _pointCount = MutableLiveData<Int>()
    private val _routeSubtitles = MutableLiveData<Pair<CharSequence, CharSequence>>()
    private val _singlePointFlag = MutableLiveData<Boolean>()

    /**
     * Read-only views reached only through the overrides below, whose names differ from their
     * content; for example, routeEditableLiveData feeds isFromFocused.
     */
    private val tripValidLiveData: LiveData<Boolean> = _isTripValid
    private val panelStateLiveData: LiveData<FromRoutePointContent> = _panelState
    private val routeTitlesLiveData: LiveData<Pair<CharSequence, CharSequence>> = _routeTitles
    private val routeEditableLiveData: LiveData<Boolean> = _routeEditable
    private val hasPointsLiveData: LiveData<Boolean> = _hasPoints
    private val pointStatusLiveData: LiveData<ToRoutePointContent> = _pointStatus
    private val showExtraLiveData: LiveData<Boolean> = _showExtra
    private val pointCountLiveData: LiveData<Int> = _pointCount
    private val routeSubtitlesLiveData: LiveData<Pair<CharSequence, CharSequence>> = _routeSubtitles
    private val singlePointFlagLiveData: LiveData<Boolean> = _singlePointFlag

    /**
     * Collects for the view model's lifetime. A failing update is swallowed so the next value is
     * still handled, but CancellationException is rethrown so cancellation is not lost; catch ends
     * the flow quietly on upstream errors.
     */
    init {
        repository.get()
            .onEach { runCatching { updateRoute(it) }.onFailure { e -> if (e is CancellationException) throw e } }
            .catch { }
            .launchIn(viewModelScope)
    }

    /**
     * Currency cached under "CURRENCY", or an empty string when nothing is cached.
     */
    private fun getCurrency(): String = memoryCache.get("CURRENCY") as String? ?: ""

    // Returns a copy of the current trip, or null when it is not an order
    private suspend fun getTripCopy(): ObjectWithType? {
        val value = repository.get().value
        return if (value is OrderStatus) value.clone() else null
    }

    /**
     * Creates DeliveryInfo when it is missing, then stores the text as orderInfo; the delivery
     * options callback uses this for the comment.
     */
    suspend fun setDeliveryInfo(info: String?) {
        (getTripCopy() as? OrderStatus)?.also {
            it.deliveryInfo = it.deliveryInfo ?: DeliveryInfo()
            it.deliveryInfo?.apply {
                orderInfo = info
            }
            saveTrip(it)
        }
    }

    /**
     * The returns inside apply leave setRoutePoint itself, so an empty route or a negative index
     * saves nothing.
     */
    suspend fun setRoutePoint(index: Int, point: RoutePoint) {
        (getTripCopy() as? OrderStatus)?.also {
            it.routeEx.apply {
                if (isEmpty() || index < 0) return
                // An index inside the list replaces that slot, and any larger index appends; with
                // 3 slots, index 5 becomes the fourth slot.
                if (index < size) {
                    set(index, point)
                } else {
                    add(point)
                }
                // Only a change of the first point is reported to changeCityInteractor.
                if (index == 0) {
                    changeCityInteractor.onPointSelected(point)
                }
            }
            saveTrip(it)
        }
    }

    suspend fun updatePointTitle(
        index: Int,
        point: DriverAddress
    ) {
        // Does nothing until updateRoute has produced point content; postValue allows calling from
        // any thread.
        val current = _pointStatus.value ?: return

        _pointStatus.postValue(
            current.copy(
                title = point.title.orEmpty(),
                subtitle = ""
            )
        )

        // Removal goes through removePoint, which saves and so replaces the posted title with a
        // rebuilt one.
        if (point.needsRemoval) {
            removePoint(index)
        }
    }

    /**
     * Tariffs are fetched again for each save, so prepareRoute sees the trip as just edited.
     */
    private suspend fun saveTrip(trip: ObjectWithType?) {
        if (trip is OrderStatus) {
            val tariffs = editableTripInteractor.getTripTariffs(trip).toMutableList()
            tripsInteractor.prepareRoute(trip, tariffs, false)
            repository.save(trip)
        }
    }

    private suspend fun updateRoute(trip: ObjectWithType?) {
        if (trip !is OrderStatus) return

        // Marks a service tariff when the first tariff found by the trip's ids carries routeMeta.
        val tariff = tariffsInteractor.getTariffsByIds(trip.tariffs).firstOrNull()
        val serviceTariff = tariff?.routeMeta != null

        val currency = getCurrency()
        val route = DistanceUtils.buildRoute(
            trip,
            currency,
            editableTripInteractor.getTripTariffs(trip).firstOrNull()
        )

        // head is the first route item, points are the ones after it
        val head = route.firstOrNull()
        // subList(1, 0) throws on an empty route, which gives null here; a one-item route gives an
        // empty list.
        val points = runCatching { route.subList(1, route.size) }.getOrNull()
        val tail = points?.firstOrNull()
        val last = points?.lastOrNull()

        // Only items with a routePoint are counted; head plus three items, one without a
        // routePoint, gives pointCount 2 while hasPoints is true.
        val optionPoints = points?.mapNotNull { it.routePoint }
        val pointCount = optionPoints?.size ?: 0

        val city = authInteractor.getAccount().location
        val allowed = trip.allowedChangesResponse

        // Valid when there is a head whose currency is null or has isDisabled true; isDisabled
        // false makes it invalid.
        _isTripValid.value = head != null && head.currency?.isDisabled != false

        _panelState.value = FromRoutePointContent(
            head?.getSubtitleFor(city?.placeId).orEmpty(),
            head?.titleText(false).orEmpty(),
            head?.address.orEmpty(),
            head?.isEmpty ?: false,
            serviceTariff
        )

        // A null currency falls through to the routePoint check; only an explicit isFixed false
        // blocks editing.
        _routeEditable.value = when {
            head == null -> false
            head.currency?.isFixed == false -> false
            else -> head.routePoint != null
        }

        _routeTitles.value = Pair(
            head?.currency?.title.orEmpty(),
            UiUtils.helpers.getRoutePointTitle(trip.deliveryInfo, head, 0).orEmpty()
        )

        _hasPoints.value = points?.isNotEmpty() ?: false

        // The tail's pointTitle is used only when no points are counted, and its titleText only
        // when exactly one is; otherwise the title is the formatted list of points.
        _pointStatus.value = ToRoutePointContent(
            tail?.takeIf { pointCount == 0 }?.pointTitle()
                ?: UiUtils.helpers.formatRouteForPlace(city?.placeId, optionPoints),
            tail?.takeIf { pointCount == 1 }?.titleText(false).orEmpty(),
            tail?.address.orEmpty(),
            pointCount,
            isServiceTariff = serviceTariff,
            isServicePoint = false
        )

        // Adding is offered when there is at least one point, the last item has no currency, and
        // either no allowed-changes response exists or it allows adding after.
        _showExtra.value = pointCount > 0 && last?.currency == null &&
                (allowed == null || allowed.isAllowedChange == true)

        _pointCount.value = pointCount

        _singlePointFlag.value = tail?.currency?.isFixed == true && pointCount == 1

        // Same shape as the head titles, using the tail and route index 1.
        _routeSubtitles.value = Pair(
            tail?.currency?.title.orEmpty(),
            UiUtils.helpers.getRoutePointTitle(trip.deliveryInfo, tail, 1).orEmpty()
        )
    }

    override suspend fun getPointHint(index: Int?): CharSequence? =
        (getTripCopy() as? OrderStatus)?.pointEditingAlert

    /**
     * Builds the delivery options panel; its callback feeds chosen options and the comment back
     * into the trip.
     */
    override suspend fun getPointDetails(point: RoutePointInfo?): DeliveryOptionsPanel {
        val trip = getTripCopy()

        // A non-order gets a panel with no content and a callback that ignores the result.
        if (trip !is OrderStatus) {
            return DeliveryOptionsPanel.create(null, null, null, object : DeliveryOptionsPanel.OptionsCallback {
                override fun deliveryOptionsFinished(comment: String?, options: List<Option>?) {}
            })
        }

        val title = trip.deliveryInfo?.orderInfo
        // A given point supplies its own currency description; otherwise the first route item
        // whose currency type is "delivery" does.
        val headline = if (point != null) {
            point.currency?.description
        } else {
            DistanceUtils.buildRoute(
                trip,
                getCurrency(),
                editableTripInteractor.getTripTariffs(trip).firstOrNull()
            ).firstOrNull { it.currency?.type == "delivery" }?.currency?.description
        }

        val services =
            trip.services.filterDelivery()

        // The callback applies and saves each option on its own, then saves the comment when one
        // was given.
        return DeliveryOptionsPanel.create(title, headline, services, object : DeliveryOptionsPanel.OptionsCallback {
            override fun deliveryOptionsFinished(comment: String?, options: List<Option>?) {
                launch {
                    options?.forEach { changeOption(it) }
                    if (comment != null) setDeliveryInfo(comment)
                }
            }
        })
    }

    override suspend fun buildRouteDialog(callbacks: RouteEditDialog.RouteEditDialogCallbacks?): RouteEditDialog {
        val trip = getTripCopy()

        return if (trip is OrderStatus) {
            // Null slots are dropped here, and both checks test the position against the
            // filtered list.
            val points = ArrayList(trip.routeEx.filterNotNull())
            // The add flag defaults to true when the trip has no allowed-changes response.
            val config = EditRoutePanelConfig(
                authInteractor.getAccount().location?.placeId,
                { position: Int -> position in points.indices && position < points.size },
                { position: Int -> position in points.indices && points.getOrNull(position) != null },
                trip.allowedChangesResponse?.isAllowedChange ?: true
            )
            RouteEditDialog.newInstance(config, points, callbacks)
        } else {
            // Without an order the dialog opens on an empty list, and the config gets only the
            // place id.
            RouteEditDialog.newInstance(EditRoutePanelConfig(authInteractor.getAccount().location?.placeId), arrayListOf(), callbacks)
        }
    }

    /**
     * routeSummary carries the head's currency title and route title, mapState the head panel, and
     * isSaveEnabled the validity flag.
     */
    override val routeSummary: LiveData<Pair<CharSequence, CharSequence>>
        get() = routeTitlesLiveData

    override val isFromFocused: LiveData<Boolean>
        get() = routeEditableLiveData

    override val mapState: LiveData<FromRoutePointContent>
        get() = panelStateLiveData

    override val isSaveEnabled: LiveData<Boolean>
        get() = tripValidLiveData

    override suspend fun requestBrariTix(
        index: Int,
        defaultMeetHint: String,
        callbacks: MeetPointsPanel.BrariTixSelectionListener
    ): MeetPointsPanel {

        val trip = getTripCopy()

        // A non-order opens the panel for trip id 0 with no point.
        if (trip !is OrderStatus) {
            return MeetPointsPanel.create(
                callbacks,
                BrariTixSource.Trip(0L),
                index,
                null
            )
        }

        // The flag asks for the first point's contacts only when index is 0; the pair's parts are
        // passed in order below.
        val phone = editableTripInteractor.getTripContacts(trip, index == 0)
        // Route item at the same index, or null when the index is outside the built route.
        val point = DistanceUtils.buildRoute(
            trip,
            getCurrency(),
            editableTripInteractor.getTripTariffs(trip).firstOrNull()
        ).getOrNull(index)

        // The hint falls back to defaultMeetHint, the read-only argument is the negated changeable
        // check, and the last argument is the tariff's isRequired for this index, true when any
        // step of that chain is missing.
        return MeetPointsPanel.create(
            callbacks,
            BrariTixSource.Trip(trip.id),
            index,
            point?.routePoint,
            point?.currency?.title ?: defaultMeetHint,
            editableTripInteractor.isTripCancelable(trip),
            !editableTripInteractor.isTripChangeable(trip),
            phone?.first,
            phone?.second,
            false,
            editableTripInteractor.getTripTariffs(trip).firstOrNull()
                ?.routeMeta
                ?.currencies
                ?.getOrNull(index)
                ?.extra
                ?.isRequired
                ?: true
        )
    }

    /**
     * isAddEnabled reports the add rule, errorMessage the tail's titles, isPointsChanged the
     * single fixed point flag, placeSuggestions the tail panel and isSearchVisible whether any
     * items follow the head.
     */
    override val isAddEnabled: LiveData<Boolean>
        get() = showExtraLiveData

    override val errorMessage: LiveData<Pair<CharSequence, CharSequence>>
        get() = routeSubtitlesLiveData

    override val isPointsChanged: LiveData<Boolean>
        get() = singlePointFlagLiveData

    override val placeSuggestions: LiveData<ToRoutePointContent>
        get() = pointStatusLiveData

    override val isSearchVisible: LiveData<Boolean>
        get() = hasPointsLiveData

    override val pointCount: LiveData<Int>
        get() = pointCountLiveData

    /**
     * Saving is allowed only while the session reports a connection.
     */
    override suspend fun canSaveRoute(): Boolean = authInteractor.isConnected()

    /**
     * runCatching swallows failures from the clone and from saveTrip, so a failed move leaves the
     * stored trip as it was.
     */
    override suspend fun movePoint(fromIndex: Int, toIndex: Int) {
        runCatching {
            (getTripCopy() as? OrderStatus)?.also {
                if (fromIndex == toIndex) {
                    return
                }
                // Equal or out-of-range indices return from movePoint without saving.
                if (fromIndex < 0
                    || toIndex < 0
                    || fromIndex >= it.routeEx.size
                    || toIndex >= it.routeEx.size
                ) {
                    return
                }
                val point = it.routeEx.getOrNull(fromIndex)
                if (point != null) {
                    // Remove then insert at the target: [A, B, C] moved from 0 to 2 gives [B, C,
                    // A]; a null slot is not moved.
                    it.routeEx.removeAt(fromIndex)
                    it.routeEx.add(toIndex, point)
                    saveTrip(it)
                }
            }
        }
    }

    override suspend fun removePoint(index: Int) {
        runCatching {
            (getTripCopy() as? OrderStatus)?.also {
                // the first point is cleared instead of being removed
                if (index == 0) {
                    it.routeEx[0] = null
                } else {
                    // An out-of-range index throws here; runCatching swallows it and nothing is
                    // saved.
                    it.routeEx.removeAt(index)
                }
                saveTrip(it)
            }
        }
    }

    /**
     * Sets the comment of the point at index; a null slot or out-of-range index saves nothing.
     */
    override suspend fun updatePointText(index: Int, text: String?) {
        (getTripCopy() as? OrderStatus)?.also { trip ->
            trip.routeEx.getOrNull(index)?.also {
                it.comment = text
                saveTrip(trip)
            }
        }
    }

    /**
     * The sender flag picks the fio and phone pair; otherwise the orderFIO and orderPhone pair is
     * written.
     */
    override suspend fun setPointContact(
        sender: Boolean,
        name: String?,
        phone: String?
    ) {
        (getTripCopy() as? OrderStatus)?.also {
            it.deliveryInfo = it.deliveryInfo ?: DeliveryInfo()
            if (sender) {
                it.deliveryInfo?.fio = name
                it.deliveryInfo?.phone = phone
            } else {
                it.deliveryInfo?.orderFIO = name
                it.deliveryInfo?.orderPhone = phone
            }
            saveTrip(it)
        }
    }

    /**
     * Opens a tariff page built from the trip instead of returning an address, so the result is
     * null on every path.
     */
    override suspend fun getCurrentAddress(context: Context?): String? {
        val trip = getTripCopy()
        if (trip !is OrderStatus) {
            return null
        }

        val tariff = editableTripInteractor.getTripTariffs(trip).firstOrNull()
        val trackData = authInteractor.getTrackingData()
        // Missing tracking data gives user id 0 and a null token.
        val userId = trackData?.userId ?: 0L
        val token = trackData?.token
        val city = authInteractor.getAccount().location?.name
        val url = UiUtils.helpers.buildTariffQuery(tariff, userId, token, city, trip.routeEx)

        if (url != null && context != null) {
            AnalyticsLogger.openUrl(context, url, false)
        }
        return null
    }

    /**
     * A null option changes nothing; a given one is applied to the services as a one-item list and
     * saved.
     */
    suspend fun changeOption(option: Option?) {
        (getTripCopy() as? OrderStatus)?.also { trip ->
            if (option != null) {
                trip.updateServices(listOf(option), false)
                saveTrip(trip)
            }
        }
    }

    /**
     * Builds the address search arguments for the point at position.
     */
    override suspend fun getSearchAddressDataBundle(
        context: Context?,
        position: Int,
        item: RoutePointItem?
    ): Bundle {
        val trip = getTripCopy()
        // A non-order gets trip id 0, no route item and empty point and tariff lists.
        if (trip !is OrderStatus) {
            return AddressSearchArgs.create(
                context,
                AddressSearchArgs.AddressSource.TripAddressSource(0L),
                position,
                null,
                mutableListOf(),
                mutableListOf(),
                null
            )
        }
        val source = AddressSearchArgs.AddressSource.TripAddressSource(trip.id)
        val currency = getCurrency()
        // Null when position is outside the built route; the raw routeEx slots, which may hold
        // nulls, are passed alongside it.
        val route =
            DistanceUtils.buildRoute(
                trip, currency, editableTripInteractor.getTripTariffs(trip).firstOrNull()
            ).getOrNull(position)
        val points = trip.routeEx
        val newTariffs =
            editableTripInteractor.getTripTariffs(trip)
        return AddressSearchArgs.create(
            context,
            source,
            position,
            route, points,
            newTariffs,
            trip.date,
            item?.address
        )
    }

    /** The point count under the name the trip screen reads. */
    val pointsCount: LiveData<Int>
        get() = pointCount
}

/** A service point that came back without a title stands for a point to drop. */
private val DriverAddress.needsRemoval: Boolean
    get() = title.isNullOrEmpty()

/** Whether the trip may still get more stops. */
private val AllowedChanges.isAllowedChange: Boolean
    get() = canAddAfter
