/*
 * Drives the order map screen: it turns each published order and route calculation into camera
 * focus, route drawing and point-count state, resolves a map position into an address that becomes
 * the order's first route point, and polls nearby driver positions. init has to run first, because
 * it starts collecting the order and calculation flows in the given scope and reads the
 * remote-config flags, including the one startNearDriversUpdates checks. onLifecycleChanged then
 * subscribes to session events on start. onReady, onCancel and onError switch sessionReady, which
 * decides whether a finished address lookup may write into the order. pauseUpdates and
 * resumeUpdates gate both camera refocusing and address lookups, and addressJob is shared by every
 * path that cancels a lookup in flight.
 */
package com.priravik.priravik.feature.map

import javax.inject.Inject
import abtest.GetABTestDataUseCase
import abtest.SetABTestDataUseCase
import android.content.Context
import android.location.Location
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.carto.core.MapPos
import com.carto.geometry.PointGeometry
import com.carto.ui.MapView
import com.priravik.base.R
import com.priravik.priravik.exceptions.RegionNotAvailableException
import com.priravik.priravik.feature.core.BaseViewModel
import debug.DebugFlags
import debug.DebugManager
import app.interactor.AddressesInteractor
import app.interactor.CityInteractor
import app.interactor.LocationSink
import app.interactor.LocationState
import app.interactor.LocationTracker
import app.interactor.OrderController
import app.interactor.SessionEventListener
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.interactor.TariffDataSource
import app.interactor.TariffInteractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.SingleLiveEvent
import app.location.LocationCenter
import app.maps.init.GeoUtils
import app.maps.init.LocationMapper
import app.model.CalculateItem
import app.model.ClosestObject
import app.model.DriverPosition
import app.model.Order2
import app.model.OrderMapFocusedLocation
import app.model.RoutePoint
import app.prefs.AppPreferences
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetIntRemoteConfigUseCase
import app.repository.CalculateRepository
import app.repository.CheckoutService as OrderRepository
import app.notification.UiUtils

/**
 * repository and calculateRepository supply the order and calculation values read here,
 * orderInteractor is the order that lookups write into, and authInteractor is both the session
 * this listener subscribes to and the source of tracking data.
 */
class OrderMapViewModel @Inject constructor(
    private val repository: OrderRepository,
    private val calculateRepository: CalculateRepository,
    private val authInteractor: SessionRepository,
    private val settingsInteractor: SettingsInteractor,
    private val orderInteractor: OrderController,
    private val addressesInteractor: AddressesInteractor,
    private val suggestAddressInteractor: LocationTracker,
    private val changeCityInteractor: LocationSink,
    private val cityInteractor: CityInteractor,
    private val driverInteractor: TariffInteractor,
    private val tariffsInteractor: TariffDataSource,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
    private val getABTestDataUseCase: GetABTestDataUseCase,
    private val setABTestDataUseCase: SetABTestDataUseCase,
    private val locationCenter: LocationCenter,
    private val prefs: AppPreferences,
    private val debugManager: DebugManager,
) : BaseViewModel(), SessionEventListener {

    /**
     * Where the camera should go: a location, a focus type, an optional zoom and a flag. Null
     * means nothing is focused, which lets updateFocusedLocation pick the user's or the city's
     * position again.
     */
    private val _focusedLocation = MutableLiveData<OrderMapFocusedLocation?>()
    val focusedLocation: LiveData<OrderMapFocusedLocation?>
        get() = _focusedLocation
    /**
     * One-shot position to look up. It is set for another city's centre, and by onCancel when the
     * order has no pickup.
     */
    private val _centerLocation = SingleLiveEvent<Location?>()
    val centerLocation: LiveData<Location?>
        get() = _centerLocation

    /**
     * Latest location passed to onLocationUpdated, or null when none was found.
     */
    private val _userLocation = MutableLiveData<Location?>()
    val userLocation: LiveData<Location?>
        get() = _userLocation

    /**
     * The address last written as the pickup by getAddress, or null when a successful lookup found
     * none and the pickup was removed.
     */
    private val _pointSelected = MutableLiveData<RoutePoint?>()
    val pointSelected: LiveData<RoutePoint?>
        get() = _pointSelected

    /**
     * One-shot errors. Only an unsuccessful, non-null address response raises one.
     */
    private val _errors = SingleLiveEvent<Throwable>()

    val errors: LiveData<Throwable>
        get() = _errors
    /**
     * True when the order has two or more non-null route points.
     */
    private val _multiPoint = MutableLiveData<Boolean>()
    val multiPoint: LiveData<Boolean>
        get() = _multiPoint

    /**
     * Adding a point is offered only with a non-zero location permission status and fewer than two
     * points.
     */
    private val _addPointEnabled = MutableLiveData<Boolean>()
    val addPointEnabled: LiveData<Boolean>
        get() = _addPointEnabled

    /**
     * True for zero or one non-null point.
     */
    private val _singlePoint = SingleLiveEvent<Boolean>()
    val singlePoint: LiveData<Boolean>
        get() = _singlePoint

    /**
     * Route drawing state built from the latest calculation. updateFocusedPoint also reads its
     * value back and may replace it with an empty state.
     */
    private val _state = SingleLiveEvent<AuthState>()
    val state: LiveData<AuthState>
        get() = _state
    /**
     * Index of the route point to focus: 0 with several points, otherwise the first non-null slot.
     */
    private val _focusedPointIndex = SingleLiveEvent<Int?>()
    val focusedPointIndex: LiveData<Int?>
        get() = _focusedPointIndex

    /**
     * True between onReady and the next onCancel or onError. While it is true, finished address
     * lookups leave the order untouched.
     */
    private val _sessionReady = MutableLiveData<Boolean>()
    val sessionReady: LiveData<Boolean>
        get() = _sessionReady
    /**
     * Drivers around the focused location. The list is emptied whenever the poll cannot query.
     */
    private val _nearDrivers = MutableLiveData<List<DriverPosition>>()
    val nearDrivers: LiveData<List<DriverPosition>>
        get() = _nearDrivers

    /**
     * Login state, read in init and again on every onCancel.
     */
    private val _loggedIn = MutableLiveData<Boolean>()
    val loggedIn: LiveData<Boolean>
        get() = _loggedIn

    /**
     * Fired from init when the remote-config and A/B conditions there hold.
     */
    private val _locationDialogRequest = SingleLiveEvent<Unit>()
    val locationDialogRequest: LiveData<Unit> = _locationDialogRequest

    /**
     * Held so that a newer lookup, a session change or a pause can stop a lookup before it writes.
     */
    private var addressJob: Job? = null
    /**
     * Poll loop of startNearDriversUpdates. It is replaced on each start and cleared on stop.
     */
    private var nearDriversJob: Job? = null
    /**
     * Tariff class ids of the latest order, or null when it has none. They narrow the driver
     * query.
     */
    private var tariffIds: IntArray? = null
    /**
     * City id seen by the previous updateFocusedLocation call. It is null before the first call,
     * so the first call never counts as a city change.
     */
    private var lastCityId: Int? = null
    /**
     * Set by pauseUpdates. While it is true, updateFocusedLocation returns without touching the
     * focus.
     */
    private var isStopped: Boolean = false
    /**
     * Read from remote config in init and only exposed here.
     */
    private var nearDriversIgnoreZoom = false
    val isNearDriversIgnoreZoom: Boolean
        get() = nearDriversIgnoreZoom

    /**
     * Read in init. When it is false, startNearDriversUpdates returns without polling.
     */
    private var nearDriversEnabled = false

    /**
     * Chooses which route point is focused and clears a stale route and focus. Example: with
     * points [A, B] the index is 0 at once; with [null, B] the count is 1, so after the reset
     * checks the index becomes 1.
     */
    private suspend fun updateFocusedPoint(order: Order2) {
        val itemsCount = order.routePoints.count { it != null }
        // With two or more points the first one gets focus. Otherwise a state that is not ready, or the
        // route of an order that had more points, is reset and the focused location is cleared.
        if (itemsCount > 1) {
            _focusedPointIndex.value = 0
            return
        }

        val state = _state.value
        if (state?.isReady != true || _singlePoint.value == false) {
            _state.value = AuthState.empty()
            // The single pickup published again (its delivery time) keeps its focus: focusing it anew takes the camera back from
            // where a person has just moved it, and that move's lookup is dropped.
            if (_singlePoint.value != true || !GeoUtils.isSameLocation(_focusedLocation.value?.location, order.routePoints.firstOrNull()?.location)) _focusedLocation.value = null
        }

        // No non-null point makes indexOfFirst return -1, which is mapped to 0.
        _focusedPointIndex.value = order.routePoints.indexOfFirst { it != null }.takeIf { it >= 0 } ?: 0
    }

    /**
     * Builds the drawing state from a calculation result and the order's current points. Locations
     * are kept only when there is more than one, so a lone pickup draws no route. A route track
     * that fails to parse gives an empty list, and a null response still publishes a state with
     * null feed time fields.
     */
    private fun updateCalculate(item: CalculateItem) {
        val points = repository.observeOrder().value.routePoints
        val locations = points.mapNotNull { it?.location }.let {
            if (it.size > 1) it else emptyList()
        }

        val location = item.response

        val routePoints = runCatching {
            UiUtils.helpers.parseLocationList(location?.routeTrack.orEmpty())
        }.getOrDefault(emptyList())

        _state.value = AuthState(
            locations,
            routePoints,
            location?.feedTimeValue,
            location?.feedTimeUnit
        )
    }

    /**
     * An order with zero points also counts as single.
     */
    private fun updateSinglePoint(order: Order2) {
        val itemsCount = order.routePoints.count { it != null }
        val result = itemsCount <= 1
        _singlePoint.value = result
    }

    /**
     * An empty tariff list is stored as null, the same as having no tariffs.
     */
    private fun updateTariffIds(order: Order2) {
        tariffIds = order.tariffs
            ?.takeIf { it.isNotEmpty() }
            ?.map { it.classId }
            ?.toIntArray()
    }

    /**
     * Finds the map object nearest a position in three tiers: an entrance or POI match from
     * tryToFindEntranceOrPoi, then any object within the 300 threshold, then a search using the
     * settings zoom. It returns null only when the map or the position is missing. It returns
     * Pair(null, null) when the settings zoom is 0 and the first two tiers find nothing.
     */
    private suspend fun getClosestMapObjectData(
        mapView: MapView?,
        geoPoint: MapPos?,
    ): Pair<ClosestObject?, Int?>? {
        if (mapView == null || geoPoint == null) return null

        val brariTix = tryToFindEntranceOrPoi(mapView, geoPoint)
        if (brariTix != null) {
            // An entrance match also moves the focus onto the entrance point at the map's current
            // zoom before the pair is returned.
            if (brariTix.first!!.type in ClosestObject.entranceTypes) {
                val geometry =
                    brariTix.first?.geometry as PointGeometry
                val entranceLocation = LocationMapper.toLocation(geometry.pos)
                _focusedLocation.value = OrderMapFocusedLocation(
                    entranceLocation,
                    OrderMapFocusedLocation.FocusType.FocusOnDriver,
                    mapView.zoom,
                    true
                )
            }
            return brariTix
        }

        val closestInZoneCount = GeoUtils.findClosestMapObjects(
            mapView,
            geoPoint,
            thresholdMax = 300f,
            allowTempMarker = true,
            inCacheOnly = isNearMapObjectInCacheOnly()
        )

        // Objects from this tier carry no second value, so the address request then gets a null
        // stendId.
        if (closestInZoneCount.isNotEmpty()) {
            val closestGeoObject = GeoUtils.closestFromList(
                closestInZoneCount
            )
            return Pair(closestGeoObject, null)
        }

        // defaultZoom is 0 when the settings or their zoom are missing, which skips this tier.
        val block = defaultZoom()
        if (block > 0.0) {
            val allowTempMarker = GeoUtils.findClosestMapObjects(
                mapView,
                geoPoint,
                defaultZoom(),
                allowTempMarker = false,
                inCacheOnly = isNearMapObjectInCacheOnly()
            )
            return GeoUtils.pairFromList(geoPoint, allowTempMarker)
        }
        return Pair(null, null)
    }

    /**
     * Returns null when tracking data, a profile or a city id is missing, when the
     * findIdsForBrariTixFromMap flag is off, or when nothing of the brariTix types is found in
     * that city. The caller then falls back to the plain nearest-object search.
     */
    private suspend fun tryToFindEntranceOrPoi(
        mapView: MapView,
        geoPoint: MapPos,
    ): Pair<ClosestObject?, Int?>? {
        val user = authInteractor.getTrackingData() ?: return null

        // The profile is not used further; it only has to exist.
        val profile = user.userProfile ?: return null

        val cityId = user.city?.cityId ?: return null

        val findIdsForBrariTixFromMap =
            getBooleanFromRemoteConfigUseCase.get(
                "findIdsForBrariTixFromMap",
                default = false
            )

        if (!findIdsForBrariTixFromMap) return null

        val result = GeoUtils.findBrariTixObjects(
            mapView,
            geoPoint,
            cityId,
            allowTempMarker = false,
            inCacheOnly = isNearMapObjectInCacheOnly(),
            types = ClosestObject.brariTixTypes
        )

        if (result.isEmpty()) return null

        return GeoUtils.pairFromList(geoPoint, result)
    }

    /**
     * Example: permission status 0 with one point gives multiPoint false and addPointEnabled
     * false. A non-zero status with one point enables adding; two points disable it.
     */
    private fun updateMultiPoint(order: Order2) {
        val itemsCount = order.routePoints.count { it != null }
        val multiPoint = itemsCount >= 2
        _multiPoint.value = multiPoint

        val result = prefs.locationPermissionStatus != 0 && !multiPoint
        _addPointEnabled.value = result
    }

    private fun defaultZoom() = settingsInteractor.currentSettings()?.zoom?.toFloat() ?: 0f

    /**
     * Chooses the camera target. A known first point always wins. Otherwise the focus is
     * recomputed only after a city change or when nothing is focused, so an order with no pickup
     * does not replace an existing focus.
     */
    private suspend fun updateFocusedLocation(context: Context, order: Order2) {
        if (isStopped) return

        val city = cityInteractor.currentCity()
        val userCityId = authInteractor.getTrackingData()?.city?.cityId
        val point = order.routePoints.firstOrNull()
        val pointLocation = point?.location
        val cityId = city?.cityId

        // Example: a previous id of 5 and a current id of 7 give true; a previous null gives
        // false.
        val cityChanged = lastCityId != null && lastCityId != cityId
        lastCityId = cityId

        when {
            pointLocation != null -> {
                // Zoom 17 is forced only when the current focus is not FocusOnDriver, that is,
                // when there is no focus or the city-centre FocusOnOrder. Otherwise the zoom is
                // left null.
                val zoomLevel = if (
                    _focusedLocation.value?.type != OrderMapFocusedLocation.FocusType.FocusOnDriver
                ) 17f else null

                // At the same location with no new zoom to apply, it returns without emitting a
                // duplicate focus.
                if (GeoUtils.isSameLocation(_focusedLocation.value?.location, pointLocation)) {
                    if (zoomLevel == null || _focusedLocation.value?.zoom == zoomLevel) return
                }

                _focusedLocation.value = OrderMapFocusedLocation(
                    pointLocation,
                    OrderMapFocusedLocation.FocusType.FocusOnDriver,
                    zoomLevel,
                    true
                )
            }
            cityChanged || _focusedLocation.value == null -> {
                var type: OrderMapFocusedLocation.FocusType = OrderMapFocusedLocation.FocusType.FocusOnDriver
                var zoom: Float? = null
                var location: Location? = city?.toLocation()
                // A cached fix is preferred; a new one is requested only when there is none.
                val lastLocation = locationCenter.getLastLocation() ?: locationCenter.requestLocation()

                // In the user's own city, the device position at zoom 17 beats the city centre at
                // 12. In another city, the centre at 12 beats the device position. With neither,
                // the focus is still emitted with a null location and zoom.
                if (cityId == userCityId) {
                    if (lastLocation == null) {
                        if (location != null) {
                            zoom = 12f
                            type = OrderMapFocusedLocation.FocusType.FocusOnOrder
                        }
                    } else {
                        location = lastLocation
                        zoom = 17f
                    }
                } else {
                    if (location != null) {
                        zoom = 12f
                        type = OrderMapFocusedLocation.FocusType.FocusOnOrder
                    } else if (lastLocation != null) {
                        location = lastLocation
                        zoom = 17f
                    }
                }

                _focusedLocation.value = OrderMapFocusedLocation(location, type, zoom, true)
                // For another city the centre may also be looked up. A flag value of 1 always
                // posts centerLocation. Any other value posts it only with location permission and
                // location enabled; otherwise the same focus is emitted again at zoom 17. Example:
                // another city, flag 0 and no permission give the city centre as FocusOnOrder at
                // zoom 17 instead of 12.
                if (cityId != userCityId) {
                    val needSearchAddressOnCenterCityWhenLocationDisabled =
                        getIntFromRemoteConfigUseCase.get(
                            "needSearchAddressOnCenterCityWhenLocationDisabled",
                            default = 0
                        )

                    when (needSearchAddressOnCenterCityWhenLocationDisabled) {
                        1 -> {
                            _centerLocation.value = location
                        }
                        else -> {
                            when {
                                UiUtils.helpers.hasLocationPermission(context) && UiUtils.helpers.isLocationEnabled(
                                    context,
                                    debugManager
                                ) -> {
                                    _centerLocation.value = location
                                }
                                else -> {
                                    _focusedLocation.value = OrderMapFocusedLocation(
                                        location, type, 17f, true
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True by default and false while paused.
     */
    private val _addressResolvingEnabled = MutableLiveData(true)

    /**
     * Undoes pauseUpdates but starts no lookup or refocus by itself. The next order emission or
     * location update does that.
     */
    fun resumeUpdates() {
        isStopped = false
        _addressResolvingEnabled.value = true
    }

    /** Whether a settled map centre is looked up as the first route point. */
    fun addressResolvingEnabled(): LiveData<Boolean> = _addressResolvingEnabled

    /** The route the map draws for the current calculation. */
    fun mapState(): LiveData<AuthState> = state

    /** Whether a tapped pin follows the user's tracked position. */
    fun getTrackingEnabled(): LiveData<Boolean> = loggedIn

    /**
     * Same as getAddress.
     */
    suspend fun resolvePosition(mapView: MapView?, position: MapPos?) = getAddress(mapView, position)

    /**
     * The lookup uses the given position, not the map's centre at that moment.
     */
    suspend fun centerOn(mapView: MapView?, position: MapPos) {
        mapView?.setFocusPos(position, 0.3f)
        getAddress(mapView, position)
    }

    /** Clears the route and the focus, so the map goes back to the user's position. */
    suspend fun refreshMap() {
        // LiveData values must be set on the main thread, and resetOrder sets focusedLocation.
        withContext(Dispatchers.Main) { resetOrder() }
    }

    /**
     * Unlike resumeUpdates, this leaves address resolving as it is.
     */
    fun onLocationFocused() {
        isStopped = false
    }

    /**
     * Marking the session as not ready lets address lookups write points again. The session calls
     * this and onReady/onCancel from its own thread, so the values are posted.
     */
    override fun onError(ex: Exception) {
        _sessionReady.postValue(false)
    }

    /**
     * Resolves a map position into an address and writes it as route point 0. A null position
     * still cancels the previous lookup before returning.
     */
    suspend fun getAddress(mapView: MapView?, geoPoint: MapPos?) {
        addressJob?.cancel()
        geoPoint ?: return
        // The pickup when the lookup is asked for (the order as it stands, not its last published
        // copy): the only one its address replaces (see below).
        val pickup = orderInteractor.getOrder().routePoints.firstOrNull()

        withContext(Dispatchers.Main) {
            // Stores the job of this withContext block so the next getAddress call, onReady,
            // onCancel and pauseUpdates can cancel a lookup still in flight. A call made before
            // the previous block ran finds no job of it yet, so the previous one is cancelled here.
            addressJob?.cancel()
            addressJob = coroutineContext[Job]
            val order = repository.observeOrder().value
            val location = LocationMapper.toLocation(geoPoint)
            var geo = getClosestMapObjectData(
                mapView = mapView,
                geoPoint = geoPoint,
            )

            val result = runCatching {
                // All tariff class ids and the first tariff's first currency tag go with the
                // request. An order without tariffs sends nulls.
                val currencyId = order.tariffs?.map { it.classId }?.toIntArray()
                val currencyCode =
                    order.tariffs?.firstOrNull()?.routeMeta?.currencies?.getOrNull(0)?.tag
                val response = addressesInteractor.loadAddresses(
                    0,
                    location,
                    stendZoneId = geo?.first,
                    stendId = geo?.second,
                    tariffIds = currencyId,
                    currencyCode = currencyCode,
                    guid = order.guid
                )
                // Example: a response with success false raises the error event and yields a null
                // point, which removes point 0 if the write conditions hold. A thrown exception is
                // only printed, and nothing is written because the result failed.
                if (response?.success == true) {
                    response.addresses?.firstOrNull()
                } else {
                    if (response != null) {
                        _errors.value = RegionNotAvailableException()
                    }
                    null
                }
            }

            result.exceptionOrNull()?.printStackTrace()

            // A coordinates-only result with no title gets the MarkerLocation string as its label.
            // Without a map context, the label becomes null.
            val device = result.getOrNull()?.apply {
                if (type == RoutePoint.Type.Coordinates) {
                    if (title().isNullOrBlank()) {
                        label = mapView?.context?.getString(R.string.MarkerLocation)
                    }
                }
            }
            // Address results are written into the order only while the session is not ready.
            // onReady sets sessionReady to true and also cancels the pending lookup. A pickup set
            // meanwhile by other means (an order link's) is not replaced by a lookup asked for before,
            // and a lookup cancelled by the next one writes nothing.
            if (isActive && result.isSuccess && sessionReady.value != true && orderInteractor.getOrder().routePoints.firstOrNull() == pickup) {
                _pointSelected.value = device
                if (device != null) {
                    orderInteractor.setPoint(
                        0,
                        device
                    )
                    changeCityInteractor.onPointSelected(device)
                } else {
                    // A successful lookup that found no address clears the pickup.
                    orderInteractor.removeOption(0)
                }
            }
        }
    }

    /**
     * Polls driver positions until stopped. Cancelling first means that a call made while the
     * feature is disabled still stops an older loop.
     */
    fun startNearDriversUpdates() {
        nearDriversJob?.cancel()

        if (!nearDriversEnabled) return

        nearDriversJob = launch(Dispatchers.Main) {
            while (isActive) {
                val location = focusedLocation.value?.location
                // Queries only when there is a focused location, the tariff cache is in use and no
                // address search is running. Otherwise it publishes an empty list and checks again
                // after one second.
                if (location != null && tariffsInteractor.isUseCache && suggestAddressInteractor.getCurrentState() != LocationState.Searching) {
                    val drivers = driverInteractor.getDriverPositions(location, tariffIds)?.filterNotNull().orEmpty()
                    _nearDrivers.value = drivers

                    // The delay is the NearDriversDelay debug value in seconds, 10 by default; for
                    // example, a value of 3 waits 3000 ms.
                    delay((debugManager.getLong(DebugFlags.NearDriversDelay) ?: 10L) * 1000L)
                } else {
                    _nearDrivers.value = emptyList()
                    delay(1000L)
                }

            }
        }
    }

    /**
     * Stops any lookup in flight, lets later lookups write into the order again, and refreshes the
     * login state.
     */
    override fun onCancel() {
        addressJob?.cancel()
        _sessionReady.postValue(false)
        _loggedIn.postValue(authInteractor.isLoggedIn())
        // The lookup cancelled here, or dropped while the session was not ready, is made again
        // for an order that still has no pickup.
        if (repository.observeOrder().value.routePoints.firstOrNull() == null) _centerLocation.postValue(_focusedLocation.value?.location)
    }

    /**
     * Call before ON_START, since startNearDriversUpdates checks nearDriversEnabled, which is set
     * here. The remote-config flags are read only here.
     */
    fun init(context: Context, coroutineScope: CoroutineScope) {
        // Both flows are collected in the caller's scope, so updates stop with it. An exception in
        // any step is swallowed by catch and ends that collection.
        repository.observeOrder()
            .onEach {
                // Order matters: updateFocusedPoint reads singlePoint before updateSinglePoint
                // sets it, so it sees the previous order's count.
                updateFocusedPoint(it)
                updateFocusedLocation(context, it)
                updateMultiPoint(it)
                updateSinglePoint(it)
                updateTariffIds(it)
            }
            .catch { }
            .launchIn(coroutineScope)

        // Each calculation result rebuilds the drawn route.
        calculateRepository.get()
            .onEach {
                updateCalculate(it)
            }
            .catch { }
            .launchIn(coroutineScope)

        nearDriversIgnoreZoom =
            getBooleanFromRemoteConfigUseCase.get(
                "showNearbyDriversOnHomeScreenIgnoreZoom",
                default = false
            )

        nearDriversEnabled =
            getBooleanFromRemoteConfigUseCase.get(
                "showNearbyDriversOnHomeScreen",
                default = false
            )

        _loggedIn.value = authInteractor.isLoggedIn()

        // Values 1 and 2 both request the dialog, but only while the stored
        // forceShowEnableLocationDialog A/B value is not true. Storing true first keeps later init
        // calls from requesting it again.
        coroutineScope.launch {
            val value = getIntFromRemoteConfigUseCase.get("forceShowEnableLocationDialog", 0)
            if (value == 1 || value == 2) {
                val abTestData = getABTestDataUseCase("forceShowEnableLocationDialog")
                if (abTestData.value != true) {
                    setABTestDataUseCase("forceShowEnableLocationDialog", true)
                    _locationDialogRequest.value = Unit
                }
            }
        }
    }

    /**
     * Read on every call, so a changed flag applies to the next search.
     */
    fun isNearMapObjectInCacheOnly() =
        getBooleanFromRemoteConfigUseCase.get("nearMapObjectInCacheOnly", false)

    /**
     * Stops any lookup in flight. After this, lookups no longer write into the order until
     * onCancel or onError.
     */
    override fun onReady() {
        addressJob?.cancel()
        _sessionReady.postValue(true)
    }

    /**
     * Session events and the driver poll run only between start and stop.
     */
    fun onLifecycleChanged(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                authInteractor.subscribe(this, notifyWhenSubscription = false)
                startNearDriversUpdates()
            }
            Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                authInteractor.removeListener(this)
                nearDriversJob?.cancel()
                nearDriversJob = null
            }
            else -> {
                // No operation
            }
        }
    }

    /**
     * With the focus cleared, the next order emission without a pickup refocuses on the user's or
     * the city's position, unless updates are paused.
     */
    fun resetOrder() {
        orderInteractor.clearOrder()
        suggestAddressInteractor.reset()
        _focusedLocation.value = null
    }

    /**
     * Freezes camera refocusing and address lookups, and cancels any lookup in flight.
     */
    fun pauseUpdates() {
        isStopped = true
        _addressResolvingEnabled.value = false
        addressJob?.cancel()
        addressJob = null
    }

    /** Asks the device where it is now, for My location: the marker goes there. */
    suspend fun locateUser(context: Context) = onLocationUpdated(context, locationCenter.requestLocation() ?: locationCenter.getLastLocation())

    /**
     * Rechecks the add-point state and camera focus against the order's current value. The focus
     * step does nothing while paused.
     */
    suspend fun onLocationUpdated(context: Context, location: Location?) {
        _userLocation.value = location

        val order = repository.observeOrder().value

        updateMultiPoint(order)
        updateFocusedLocation(context, order)
    }

}
