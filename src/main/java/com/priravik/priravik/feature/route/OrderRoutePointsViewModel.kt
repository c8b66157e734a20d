/*
 * Keeps the route-editing screen's state in step with the current order. In init it subscribes to
 * the repository's order flow, and every emission runs applyOrderState, which splits the tariff
 * route points into a start point and intermediate places and republishes every LiveData from
 * them. The overridden RouteEditViewModel members expose those LiveData and build the dialogs,
 * panels and search bundles the screen opens, each reading the order value current at call time.
 * Edits go to orderInteractor or repository, never to the LiveData, which change only when the
 * order flow emits.
 */
package com.priravik.priravik.feature.route

import javax.inject.Inject
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cache.MemoryCache
import app.ext.AnalyticsLogger
import app.ext.DistanceUtils
import app.interactor.AuthInteractor
import app.interactor.OrderInteractor
import app.model.DriverAddress
import app.model.EditRoutePanelConfig
import app.model.Option
import app.model.Order2
import app.model.RoutePoint
import app.notification.UiUtils
import app.options.ui.filterDelivery
import app.repository.CheckoutService as OrderRepository
import app.routepoint.FromRoutePointContent
import app.routepoint.ToRoutePointContent
import app.ui.routelist.RoutePointItem
import app.text.OrderTextFormatter
import app.remoteconfig.EnumRemoteConfigUseCase
import meta.TariffRoutePoint
import com.priravik.base.R
import com.priravik.priravik.feature.address_search.AddressSearch
import com.priravik.priravik.feature.address_search.SearchMode
import com.priravik.priravik.feature.address_search.model.AddressSource
import delivery.options.DeliveryOptionsPanel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import braritix.BrariTixSource
import braritix.MeetPointsPanel

/**
 * Route-edit view model for an order: authInteractor supplies account location, connectivity and
 * tracking data, orderInteractor takes point, note, contact and option edits, and repository is
 * both the order source and the writer of service points.
 */
class OrderRoutePointsViewModel @Inject constructor(
    private val authInteractor: AuthInteractor,
    private val orderInteractor: OrderInteractor,
    private val repository: OrderRepository,
    private val getEnumFromRemoteConfigUseCase: EnumRemoteConfigUseCase,
    private val memoryCache: MemoryCache,
) : RouteEditViewModel() {

    /**
     * Each mutable/read-only pair is written only by applyOrderState and read by the screen
     * through the overrides further down; mutablePointCount has no private view and is exposed
     * directly.
     */
    private val mutableSaveEnabled = MutableLiveData<Boolean>()
    private val saveEnabled: LiveData<Boolean> get() = mutableSaveEnabled
    private val mutableFromRoutePoint = MutableLiveData<FromRoutePointContent>()
    private val fromRoutePoint: LiveData<FromRoutePointContent> get() = mutableFromRoutePoint
    private val mutableRouteEditActionText = MutableLiveData<Pair<CharSequence, CharSequence>>()
    private val routeEditActionText: LiveData<Pair<CharSequence, CharSequence>> get() = mutableRouteEditActionText
    private val mutableIsAddActionVisible = MutableLiveData<Boolean>()
    private val isAddActionVisible: LiveData<Boolean> get() = mutableIsAddActionVisible
    private val mutablePlaceRoutePoints = MutableLiveData<ToRoutePointContent>()
    private val placeRoutePoints: LiveData<ToRoutePointContent> get() = mutablePlaceRoutePoints
    private val mutableIsAddButtonVisible = MutableLiveData<Boolean>()
    private val isAddButtonVisible: LiveData<Boolean> get() = mutableIsAddButtonVisible
    private val mutablePointCount = MutableLiveData<Int>()
    private val mutableStopoverActionText = MutableLiveData<Pair<CharSequence, CharSequence>>()
    private val stopoverActionText: LiveData<Pair<CharSequence, CharSequence>> get() = mutableStopoverActionText
    private val mutableIsStopoverActionVisible = MutableLiveData<Boolean>()
    private val isStopoverActionVisible: LiveData<Boolean> get() = mutableIsStopoverActionVisible
    private val mutableIsStopoverChanged = MutableLiveData<Boolean>()
    private val isStopoverChanged: LiveData<Boolean> get() = mutableIsStopoverChanged

    /**
     * Collecting in viewModelScope ties the subscription to the view model's life. A failure
     * inside applyOrderState ends collection through the empty catch, so later order changes no
     * longer reach the LiveData.
     */
    init {
        val owner = this
        repository.observeOrder().onEach {
            applyOrderState(it)
        }.catch {
            // errors of the order flow are ignored
        }.launchIn(owner.viewModelScope)
    }

    /**
     * Returns null unless the first tariff passes isCourier; otherwise it returns the sender or
     * receiver name and phone from the order status, or null when there is no status.
     */
    private fun getContact(sender: Boolean): Pair<String, String>? {
        if (!isLastPointReady()) return null
        return if (sender) {
            orderInteractor.getOrderStatus()?.let { trackingData ->
                Pair(trackingData.senderName, trackingData.senderPhone)
            }
        } else {
            orderInteractor.getOrderStatus()?.let { trackingData ->
                Pair(trackingData.receiverName, trackingData.receiverPhone)
            }
        }
    }

    /**
     * Reads the order's current value rather than subscribing; a missing tariff list or first
     * tariff gives false.
     */
    private fun isLastPointCompleted(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.isCourierOrPurchase() == true
    }

    /**
     * Same check on the first tariff as isLastPointCompleted, but with isCourier; getContact and
     * requestBrariTix depend on it.
     */
    private fun isLastPointReady(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.isCourier() == true
    }

    /**
     * Recomputes all screen state from one order snapshot. Route point 0 is the start and every
     * later entry is an intermediate place; the first intermediate entry is treated as the
     * delivery point and the last one decides whether a stop can be added.
     */
    private suspend fun applyOrderState(orderData: Order2) {
        val city = authInteractor.getAccount().location
        val mainTariff = orderData.tariffs?.firstOrNull()
        val routeMeta = mainTariff?.routeMeta
        val hasRoutePoints = routeMeta != null
        // Currency comes from the memory cache, so points are built with whatever currency was
        // last stored there.
        val fakeTariffRoutePoints = DistanceUtils.getTariffRoutePoints(orderData, getCurrency())
        val startRoutePoint = fakeTariffRoutePoints.firstOrNull()
        // subList(1, size) throws when the list is empty, so runCatching turns that case into
        // null; with a single point it yields an empty list. Example: 3 points give entries 1 and
        // 2.
        val intermediateRoutePoints =
            runCatching { fakeTariffRoutePoints.subList(1, fakeTariffRoutePoints.size) }.getOrNull()
        val deliveryPoint = intermediateRoutePoints?.firstOrNull()
        val lastPoint = intermediateRoutePoints?.lastOrNull()

        // start route point
        mutableSaveEnabled.value = startRoutePoint != null && (startRoutePoint.meta?.isVisible ?: true)
        // Saving is enabled when a start point exists and its meta does not hide it; a missing
        // meta counts as visible. The start content falls back to empty texts and isEmpty = true
        // when there is no start point.
        mutableFromRoutePoint.value = FromRoutePointContent(
            title = startRoutePoint?.getPointTitle(city?.placeId).orEmpty(),
            subtitle = startRoutePoint?.getAddressText(false).orEmpty(),
            hint = startRoutePoint?.subtitle.orEmpty(),
            isEmpty = startRoutePoint?.isEmpty ?: true,
            isServiceTariff = hasRoutePoints,
        )
        // Effectively true only when the start point has a point set and its meta does not mark it
        // non-editable; a missing meta counts as editable.
        val isKytGoTariff = (startRoutePoint == null || startRoutePoint.meta?.isEditable != false) && startRoutePoint?.point != null
        mutableIsAddActionVisible.value = isKytGoTariff
        // Summary pairs the start meta's title with the helper's title for route index 0.
        mutableRouteEditActionText.value = Pair(
            startRoutePoint?.meta?.title.orEmpty(),
            UiUtils.helpers.getRoutePointTitle(orderData.deliveryInfo, startRoutePoint, 0).orEmpty(),
        )

        // place route points
        val placeRoutePointsSize = intermediateRoutePoints?.count { it.point != null } ?: 0
        // The label falls back in order. It is the delivery point's own title only when no
        // intermediate entry has a point yet, otherwise the title of the service point keyed 1,
        // otherwise a route formatted from the filled places. Example: two filled stops and no
        // service point 1 produce formatRouteForPlace over both points.
        val routePointLabel = deliveryPoint?.takeIf { placeRoutePointsSize == 0 }?.getPointTitle(city?.placeId)
            ?: orderData.serviceRoutePoints[1]?.title
            ?: UiUtils.helpers.formatRouteForPlace(
                city?.placeId,
                intermediateRoutePoints?.mapNotNull { it.point }
            )
        // A street address is shown only for exactly one filled stop, no non-null service points
        // and an existing delivery point; every other case gets an empty subtitle.
        val routePointAddress =
            if (placeRoutePointsSize == 1 && orderData.serviceRoutePoints.values.filterNotNull().isEmpty() && deliveryPoint != null) {
                deliveryPoint.getAddressText(false).orEmpty()
            } else ""
        val placeCustomLabel = deliveryPoint?.subtitle.orEmpty()
        // Visible as soon as any intermediate entry exists, even one still without a point.
        mutableIsAddButtonVisible.value = intermediateRoutePoints?.isNotEmpty() ?: false
        // Marks the place row as a service point whenever the service point keyed 1 is present.
        val showCustomLabel = orderData.serviceRoutePoints[1] != null
        mutablePlaceRoutePoints.value = ToRoutePointContent(
            title = routePointLabel,
            subtitle = routePointAddress,
            hint = placeCustomLabel,
            pointsCount = placeRoutePointsSize,
            isServiceTariff = hasRoutePoints,
            isServicePoint = showCustomLabel
        )

        // add stop panel visible
        mutableIsStopoverActionVisible.value =
            intermediateRoutePoints?.mapNotNull { it.point }?.isNotEmpty() == true &&
                    lastPoint?.meta == null &&
                    lastPoint?.point == null &&
                    orderData.serviceRoutePoints.values.filterNotNull().isEmpty()

        // The stopover flag set above needs at least one filled stop, a last entry with neither
        // meta nor point, and no service points. The count published here is the same value as
        // placeRoutePointsSize.
        mutablePointCount.value = intermediateRoutePoints?.count { it.point != null } ?: 0

        // meet point panel
        mutableIsStopoverChanged.value = deliveryPoint?.meta?.isEditable == true && placeRoutePointsSize == 1
        // Meet-point state: changeable only when the delivery point's meta is editable and exactly
        // one stop is filled. Its action text uses route index 1.
        mutableStopoverActionText.value = Pair(
            deliveryPoint?.meta?.title.orEmpty(),
            UiUtils.helpers.getRoutePointTitle(orderData.deliveryInfo, deliveryPoint, 1).orEmpty(),
        )
    }

    /**
     * Missing cache entry falls back to an empty string; the cast expects a String stored under
     * this key.
     */
    private fun getCurrency(): String = memoryCache.get("CURRENCY") as String? ?: ""

    /**
     * A null note is sent as an empty string, which replaces any earlier order info.
     */
    suspend fun sendOrderInfo(info: String?) {
        orderInteractor.setOrderInfo(info.orEmpty())
    }

    suspend fun updatePoint(index: Int, point: RoutePoint) {
        orderInteractor.setPoint(index, point)
    }

    suspend fun updateRoutePoint(index: Int, point: DriverAddress) {
        repository.setPointAt(index, point)
    }

    /** A point picked in the address search for the route [points] it was searched in. */
    suspend fun updatePoint(index: Int, point: RoutePoint, points: List<RoutePoint>) = updatePoint(index, point)

    /**
     * A service point picked in the address search; an address that came with it becomes the
     * point at [index] too.
     */
    suspend fun updateServicePoint(index: Int, servicePoint: DriverAddress, address: RoutePoint?, points: List<RoutePoint>) {
        // The service point is written through the repository first; the accompanying address then
        // goes through orderInteractor only when present and the index is non-negative.
        updateRoutePoint(index, servicePoint)
        if (address != null && index >= 0) updatePoint(index, address, points)
    }

    /**
     * The base-class members below are bound to this class's differently named LiveData.
     * isPointsChanged carries the meet-point editability flag, errorMessage carries the meet-point
     * action text, isFromFocused carries the start-point edit flag and isAddEnabled carries the
     * stopover flag.
     */
    override val isPointsChanged: LiveData<Boolean> get() = this@OrderRoutePointsViewModel.isStopoverChanged

    override val placeSuggestions: LiveData<ToRoutePointContent> get() = this@OrderRoutePointsViewModel.placeRoutePoints

    override val isSearchVisible: LiveData<Boolean> get() = this@OrderRoutePointsViewModel.isAddButtonVisible

    override val pointCount: LiveData<Int> get() = mutablePointCount

    override val isSaveEnabled: LiveData<Boolean> get() = this@OrderRoutePointsViewModel.saveEnabled

    override val routeSummary: LiveData<Pair<CharSequence, CharSequence>> get() = this@OrderRoutePointsViewModel.routeEditActionText

    override val mapState: LiveData<FromRoutePointContent> get() = this@OrderRoutePointsViewModel.fromRoutePoint

    override val isFromFocused: LiveData<Boolean> get() = this@OrderRoutePointsViewModel.isAddActionVisible

    override val errorMessage: LiveData<Pair<CharSequence, CharSequence>> get() = this@OrderRoutePointsViewModel.stopoverActionText

    override val isAddEnabled: LiveData<Boolean> get() = this@OrderRoutePointsViewModel.isStopoverActionVisible

    /**
     * Only route index 1 can yield text. With no meta it gets the formatter's text. With a meta
     * whose title is blank and a context present, it gets SelectPoint filled with the lowercased
     * meta name. Any other case, or no empty point at all, returns null.
     */
    override suspend fun getCurrentAddress(context: Context?): CharSequence? {
        // The first route place still without a point, with the tariff's rules for it.
        val emptyPoint = DistanceUtils.getTariffRoutePoints(repository.observeOrder().value, getCurrency())
            .firstOrNull { it.point == null }?.let { it.index to it.meta }
        val fromAddressInfo: CharSequence? = emptyPoint?.let {
            // Reads orderInteractor's flow rather than the repository's; the flag enables stop
            // deletion when the first tariff has route meta.
            val hasConstraintPoint = orderInteractor.orderFlow.value.tariffs?.firstOrNull()?.routeMeta != null
            if (it.first == 1) {
                if (it.second == null) {
                    OrderTextFormatter.format(context, needPreciseText = false, deleteStopEnabled = hasConstraintPoint)
                } else if (it.second?.title.isNullOrBlank() && context != null) {
                    context.getString(R.string.SelectPoint, (it.second?.name?.lowercase() ?: ""))
                } else null
            } else null
        }
        // Both null and empty text lead here; the tariff query is logged only when the helper
        // builds one and a context exists. A missing user id is sent as 0L.
        if (fromAddressInfo.isNullOrEmpty()) {
            val orderData = repository.observeOrder().value
            val mainTariff = orderData.tariffs?.firstOrNull()
            val driver = authInteractor.getTrackingData()
            val query = UiUtils.helpers.buildTariffQuery(
                tariff = mainTariff,
                userId = driver?.userId ?: 0L,
                token = driver?.token,
                cityName = authInteractor.getAccount().location?.name,
                routePoints = orderData.routePoints
            )
            if (query != null && context != null) AnalyticsLogger.logMessage(context, query, true)
        }
        return fromAddressInfo
    }

    /**
     * Only non-null route points are copied into the dialog, so positions there can differ from
     * order indices when nulls are present.
     */
    override suspend fun buildRouteDialog(callbacks: RouteEditDialog.RouteEditDialogCallbacks?): RouteEditDialog {
        val orderData = repository.observeOrder().value
        return RouteEditDialog.newInstance(
            config = EditRoutePanelConfig(authInteractor.getAccount().location?.placeId),
            points = ArrayList(orderData.routePoints.filterNotNull()),
            callbacks = callbacks
        )
    }

    /**
     * Returns null when neither a point is passed nor any route point has meta type "delivery".
     * The hint prefers the passed point's meta name over the delivery point's.
     */
    override suspend fun getPointDetails(point: TariffRoutePoint?): DeliveryOptionsPanel? {
        val deliveryRoutePoint = DistanceUtils.getTariffRoutePoints(repository.observeOrder().value, getCurrency())
            .firstOrNull { it.meta?.type == "delivery" }
        if (point != null || deliveryRoutePoint != null) {
            val trackingData = orderInteractor.getOrderStatus()
            return DeliveryOptionsPanel.create(
                comment = trackingData?.orderInfo,
                commentHint = (point ?: deliveryRoutePoint)?.meta?.name,
                options = repository.observeOrder().value.options?.filterDelivery(),
                callback = object : DeliveryOptionsPanel.OptionsCallback {
                    // Writes run in a launched coroutine, so the callback returns before they
                    // finish. Both null means the panel was left without changes; otherwise the
                    // note is written first, with null sent as empty, then each option in list
                    // order.
                    override fun deliveryOptionsFinished(comment: String?, options: List<Option>?) {
                        launch {
                            if (comment == null && options == null) return@launch
                            sendOrderInfo(comment.orEmpty())
                            options?.forEach {
                                applyDeliveryOption(it)
                            }
                        }
                    }
                }
            )
        }
        return null
    }

    override suspend fun getSearchAddressDataBundle(
        context: Context?,
        position: Int,
        item: RoutePointItem?,
    ): Bundle {
        val order = repository.observeOrder().value
        // getOrNull gives a null point for a position past the end instead of throwing.
        val point = DistanceUtils.getTariffRoutePoints(order, getCurrency()).getOrNull(position)
        // Only the start position consults remote config. The string is uppercased and matched to
        // a SearchMode constant; a missing value or a name that valueOf rejects falls back to
        // POINT_META.
        val openMode = if (position == 0) {
            getEnumFromRemoteConfigUseCase.getString("showAddressSuggestionsWhenSearchFromAddress")
                ?.uppercase()
                ?.let { source -> runCatching { SearchMode.valueOf(source) }.getOrNull() }
                ?: SearchMode.POINT_META
        } else {
            SearchMode.POINT_META
        }

        return AddressSearch.createDataBundle(
            context = context,
            fromWhere = AddressSource.OrderAddressSource,
            index = position,
            point = point,
            routePoints = order.routePoints,
            tariffs = order.tariffs ?: emptyList(),
            date = order.date,
            text = item?.address?.title(),
            addSearchOpenMode = openMode,
            isMultistop = true
        )
    }

    /**
     * Index 0 asks for the sender contact and any other index for the receiver. The label falls
     * back to defaultMeetHint when the point has no meta title. Default meet hints are requested
     * unless the tariff's route meta explicitly marks that index as not required; missing meta,
     * index or flag count as required.
     */
    override suspend fun requestBrariTix(index: Int, defaultMeetHint: String, callbacks: MeetPointsPanel.BrariTixSelectionListener): MeetPointsPanel {
        val contact: Pair<String, String>? = getContact(index == 0)
        val order = repository.observeOrder().value
        val tariffRoutePoint = DistanceUtils.getTariffRoutePoints(order, getCurrency()).getOrNull(index)
        val tariffRoutePointPoint = tariffRoutePoint?.point
        val tariffRoutePointLabel = tariffRoutePoint?.meta?.title ?: defaultMeetHint
        val lastPointReady = isLastPointReady()
        val lastPointNotCompleted = !isLastPointCompleted()
        val contactName = contact?.first
        val phone = contact?.second
        val tariffRoutePointRequired = order.tariffs?.firstOrNull()?.routeMeta?.points
            ?.getOrNull(index)?.extra?.isRequired ?: true
        return MeetPointsPanel.create(
            callbacks,
            BrariTixSource.Default,
            index,
            tariffRoutePointPoint,
            tariffRoutePointLabel,
            lastPointReady,
            lastPointNotCompleted,
            contactName,
            phone,
            requestDefaultMeetHints = tariffRoutePointRequired
        )
    }

    /**
     * Saving depends only on connectivity, not on the route's contents.
     */
    override suspend fun canSaveRoute(): Boolean = authInteractor.isConnected()

    override suspend fun updatePointText(index: Int, text: String?) {
        orderInteractor.setPointNote(index, text)
    }

    /**
     * A null option is skipped.
     */
    suspend fun applyDeliveryOption(option: Option?) {
        if (option != null) {
            orderInteractor.selectOption(option)
        }
    }

    /**
     * Exceptions from the interactor are swallowed, so the caller gets no failure signal and the
     * screen keeps the last emitted state.
     */
    override suspend fun removePoint(index: Int) {
        runCatching { orderInteractor.removeOption(index) }
    }

    /**
     * Same as removePoint: a failed move is dropped silently.
     */
    override suspend fun movePoint(fromIndex: Int, toIndex: Int) {
        runCatching { orderInteractor.moveItem(fromIndex, toIndex) }
    }

    /**
     * Never supplies a hint for any index.
     */
    override suspend fun getPointHint(index: Int?): CharSequence? = null

    /**
     * The sender flag picks which interactor setter receives the values; null name or phone are
     * passed through unchanged.
     */
    override suspend fun setPointContact(sender: Boolean, name: String?, phone: String?) {
        if (sender) {
            orderInteractor.setRecipient(name, phone)
        } else {
            orderInteractor.setContact(name, phone)
        }
    }
}
