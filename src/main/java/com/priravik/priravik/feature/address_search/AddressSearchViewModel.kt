/*
 * Backs an address picker for one route point: it runs debounced address searches either by map
 * position or by typed text, and exposes the results, errors, list visibility and nearby drivers
 * as LiveData. Both search kinds run in the single geoJob coroutine, so a new request of either
 * kind cancels the pending one. Each search passes through applyResults, which removes the
 * neighbour route points, builds the display items and stores the latest SearchResult before a
 * state is posted. Launch arguments are read once from the Bundle, and the point's city
 * (pointInfo) scopes both the text queries and the display titles. A separate polling coroutine
 * refreshes nearby drivers for the first point only.
 */
package com.priravik.priravik.feature.address_search

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import app.analytics.AddressSearchCallbacks as AddressSearchAnalytics
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.carto.core.MapPos
import com.priravik.base.R
import com.priravik.priravik.exceptions.RegionNotAvailableException
import com.priravik.priravik.feature.core.BaseViewModel
import debug.DebugManager
import debug.DebugSetting
import app.maps.init.GeoUtils
import geo.toLocation
import app.interactor.AddressesInteractor
import app.interactor.AuthInteractor
import app.interactor.CountryInteractor
import app.interactor.TariffInteractor as DriverInteractor
import app.interactor.OrderInteractor
import app.interactor.SettingsInteractor
import app.interactor.TariffsInteractor
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.location.LocationCenter
import app.model.RoutePoint as Address
import app.model.City
import app.model.DriverPosition as NearDriver
import app.model.ClosestObject as NearMapObject
import neworder.NewOrderController
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetLongFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.trip.usecase.UpdateRoutePointDeliveryTimeUseCase
import app.notification.ErrorMessageFactory
import app.notification.ErrorType
import util.RemoteConfigSuffix

/**
 * Arguments that are absent from the Bundle fall back to -1, false, an empty string, null or an
 * empty list, and the code below relies on those fallbacks.
 */
class AddressSearchViewModel @AssistedInject constructor(
    private val authInteractor: AuthInteractor,
    private val tariffsInteractor: TariffsInteractor,
    private val orderInteractor: OrderInteractor,
    private val addressesInteractor: AddressesInteractor,
    private val driverInteractor: DriverInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val countryInteractor: CountryInteractor,
    private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val getLongFromRemoteConfigUseCase: GetLongFromRemoteConfigUseCase,
    private val debugManager: DebugManager,
    private val newOrderController: NewOrderController,
    private val locationCenter: LocationCenter,
    private val addressSearchAnalytics: AddressSearchAnalytics,
    private val updateRoutePointDeliveryTimeUseCase: UpdateRoutePointDeliveryTimeUseCase,
    @Assisted args: Bundle,
) : BaseViewModel() {
    /**
     * Last text query paired with the raw results searchByText returned for it, before neighbour
     * addresses are removed; getTextAddresses compares the next query against it.
     */
    private var cachedQueryResult: Pair<String?, List<Address>>? = null
    /**
     * Written inside search coroutines and read through getSearchResult and trackAddressSelected;
     * volatile so that readers see the latest assignment.
     */
    @Volatile
    private var cachedResult: SearchResult? = null
    /**
     * Shared by location and text searches, so starting either one cancels whichever search is
     * still waiting or running.
     */
    private var geoJob: Job? = null
    private var driversJob: Job? = null
    /**
     * Accumulates results across refined queries; a copy-on-write list, so each snapshot taken
     * with toCollection is stable while it is read.
     */
    private val textResults: MutableList<Address> = CopyOnWriteArrayList()
    /**
     * Rebuilt by every applyResults call and served unchanged by getAddressItems.
     */
    private var displayItems: List<AddressItem> = emptyList()
    private var pointInfo: PointCity = PointCity()

    private val mapAddressesData = MutableLiveData<List<NearDriver>>()
    private val mapAddressesLiveData: LiveData<List<NearDriver>> = mapAddressesData

    private val stateData = MutableLiveData<AddressSearchState>()
    private val stateLiveData: LiveData<AddressSearchState> = stateData

    private val errorData = MutableLiveData<Throwable>()
    private val errorLiveData: LiveData<Throwable> = errorData

    private val addressesListVisibleData = MutableLiveData<Boolean>()
    private val addressesListVisible: LiveData<Boolean> = addressesListVisibleData

    private var extraTariffIds: IntArray = args.getIntArray("extraTariffIds") ?: intArrayOf()
    private val extraPoiCategory: String? = args.getString("extraPoiCategory")
    private val extraNavigateToMain: Boolean = args.getBoolean("extraNavigateToMain")
    private val extraShowNearDrivers: Boolean = args.getBoolean("extraShowNearDrivers")
    /**
     * Both default to -1 when absent; with pointIndex -1 none of the point-specific branches in
     * getTitle, isSecondPointOption or startGettingNearDrivers match.
     */
    private val numberOfPoints: Int = args.getInt("extraNumberOfPoints", -1)
    private val pointIndex: Int = args.getInt("extraPointIndex", -1)
    private val selectedAddressTitle: String = args.getString("extraSelectedAddressTitle").orEmpty()
    private val previousAddress: Address? =
        args.getParcelable("extraPreviousAddress")
    private var currentAddress: Address? = previousAddress
    /**
     * Other route points; applyResults drops any result that isSameAs one of these.
     */
    private val neighbourAddresses: List<Address> =
        args.getParcelableArrayList("extraNeighbourAddresses") ?: emptyList()
    private val allowRequestPointDeliveryTime: Boolean =
        args.getBoolean("extraAllowRequestPointDeliveryTime")
    /**
     * With no explicit argument, visibility comes from auth address settings: index 0 uses
     * showListForFirstPoint, any index above 0 uses showListForOtherPoints, and the default -1 or
     * missing auth data gives false.
     */
    private val addressesListVisibleInit: Boolean = if (!args.containsKey("extraAddressesListVisible")) {
        authInteractor.getAuthData()?.addressSettings?.let { settings ->
            (pointIndex == 0 && settings.showListForFirstPoint) || (pointIndex > 0 && settings.showListForOtherPoints)
        } ?: false
    } else {
        args.getBoolean("extraAddressesListVisible")
    }

    /**
     * Only addresses with placeType null or 1 seed pointInfo, and only if some city id exists; for
     * example cityId null with a current city of 7 gives PointCity(7, name, district).
     */
    init {
        // A point without its own city falls back to the current city, if there is one
        currentAddress
            ?.takeIf { it.placeType == null || it.placeType == 1 }
            ?.takeUnless { it.cityId == null && authInteractor.getSession().currentCity?.id == null }
            ?.let { address ->
                val cityId = address.cityId ?: authInteractor.getSession().currentCity?.id!!
                val cityName = address.cityName.orEmpty()
                val districtName = address.districtName.orEmpty()
                pointInfo = PointCity(cityId, cityName, districtName)
            }
        // Posts the list flag from addressSearchOptions, which is a different source from
        // addressesListVisibleInit used by isAddressesListVisible.
        addressesListVisibleData.postValue(authInteractor.getAuthData()?.addressSearchOptions?.addressesListVisible ?: false)
    }

    /**
     * Runs in O(points × reference); duplicates within points themselves are kept, only matches
     * against reference are removed.
     */
    private fun excludeDuplicates(points: List<Address>, reference: List<Address>): List<Address> =
        points.filter { address ->
            reference.none { address.isSameAs(it) }
        }

    /**
     * Any value of 0 or less, including the -1 written by updatePointCity, yields the session's
     * current city; for example cityId 57 stays 57, cityId -1 with current city 3 gives 3.
     */
    private fun getCityIdForQuery(): Int? {
        return pointInfo.cityId
            .let { if (it > 0) it else null } // Если проставлено 0 - значит установлен текущий город
            ?: authInteractor.getSession().currentCity?.id
    }

    /**
     * Must run before each state is posted: it sets cachedResult and displayItems, which
     * getSearchResult and getAddressItems return.
     */
    private fun applyResults(
        trackingQueryParams: SearchSource,
        results: List<Address>,
    ): List<Address> {
        // Cleared first, so a failure while building the items leaves getSearchResult returning
        // the Empty source instead of the previous search.
        cachedResult = null
        val neighbourAddresses = mutableListOf<Address>()
        this.neighbourAddresses.forEach { neighbourAddresses.add(it) }

        val finalResults = excludeDuplicates(results, neighbourAddresses)

        displayItems = toAddressItems(finalResults)
        cachedResult = SearchResult(trackingQueryParams, finalResults)
        return finalResults
    }

    private fun toAddressItems(items: List<Address>): List<AddressItem> {
        // Distances are measured from the device's last location; if it is missing or the distance
        // computation throws, runCatching makes the distance 0.
        val center = locationCenter.getLastLocation()
        return items.map { address ->
            AddressItem(
                text = address.getTitleForCity(getCityIdForQuery()).orEmpty(),
                textHint = address.getSubtitle(true),
                colorTint = runCatching { Color.parseColor(address.color) }.getOrDefault(0),
                distanceMeters = runCatching { GeoUtils.distance(center, address.location).roundToInt() }.getOrDefault(0),
                data = address,
            )
        }
    }

    /**
     * Nulling the job lets startGettingNearDrivers start cleanly after cancellation.
     */
    fun stopGettingNearDrivers() {
        driversJob?.cancel()
        driversJob = null
    }

    /**
     * The region exception is thrown inside the coroutine and caught by its own catch block, so it
     * arrives through observeErrors rather than at the caller.
     */
    @Throws(RegionNotAvailableException::class)
    fun getMapAddresses(
        geoPoint: MapPos,
        needShowResult: Boolean,
        closestObject: NearMapObject?,
        distanceToClosestObject: Int?,
        delayMillis: Long,
        context: Context,
    ) {
        geoJob?.cancel()
        geoJob = launch {
            try {
                // Acts as a debounce: a newer call cancels this job during the delay, before any
                // network request.
                delay(delayMillis)

                val location = geoPoint.toLocation()
                val response = addressesInteractor.searchByLocation(
                    pointIndex = getPointIndex(),
                    location = location,
                    closestPoi = closestObject,
                    distanceToClosestPoi = distanceToClosestObject,
                    tariffIds = extraTariffIds,
                    poiCategory = getPoiCategory(),
                    serviceId = orderInteractor.getOrder().serviceId,
                )

                // A null response and a response with success false both clear the results; only a
                // non-null failed response raises the region error.
                if (response?.success != true) {
                    val fallback = applyResults(
                        trackingQueryParams = SearchSource.ByLocation(location),
                        results = emptyList(),
                    )

                    if (response != null) {
                        // Phone for the error text: the remote config value unless it is blank,
                        // otherwise the phone from auth data, otherwise empty.
                        val phone = getStringFromRemoteConfigUseCase("crimeaCallcenterNumber")
                            ?.takeUnless { it.isBlank() } ?: authInteractor.getAuthData()?.phone.orEmpty()
                        val errorMessage = response.message ?: context.getString(R.string.error)
                        val errorMessageFactory = ErrorMessageFactory.create(
                            getStringFromRemoteConfigUseCase,
                            phone,
                            ErrorType.REGION_BLOCKED,
                        )
                        throw RegionNotAvailableException(errorMessage, errorMessageFactory)
                    }

                    // Reached only when response is null: an empty list is posted with no error.
                    stateData.postValue(
                        AddressSearchState(
                            results = fallback,
                            hasAddressField = needShowResult,
                            voiceInput = false,
                            inputText = null,
                            pointMoved = geoPoint,
                            firstAddressId = fallback.firstOrNull()?.placeId.orEmpty(),
                        )
                    )
                } else {
                    // Coordinate results with a blank title get the marker label, written onto the
                    // response objects before they are filtered and displayed.
                    response.addresses?.forEach { address ->
                        // Ставим название для точки на карте
                        if (address.type == Address.Type.Coordinates) {
                            if (address.getTitle().isNullOrBlank()) {
                                address.setTitle(context.getString(R.string.MarkerLocation))
                            }
                        }
                    }

                    val results = applyResults(
                        trackingQueryParams = SearchSource.ByLocation(location),
                        results = response.addresses.orEmpty(),
                    )

                    // Delivery time is updated from the first result, which may be null, and the
                    // tariff found for the launch tariff ids.
                    if (allowRequestPointDeliveryTime) {
                        val first = results.firstOrNull()
                        val tariff = tariffsInteractor.findTariff(extraTariffIds.toList())
                        updateRoutePointDeliveryTimeUseCase(first, tariff?.deliveryTimeId)
                    }

                    stateData.postValue(
                        AddressSearchState(
                            results = results,
                            hasAddressField = needShowResult,
                            voiceInput = false,
                            inputText = null,
                            pointMoved = geoPoint,
                            firstAddressId = results.firstOrNull()?.placeId.orEmpty(),
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling for a newer search does not fall into the Throwable
                // branch and post an empty state and an error.
                throw e
            } catch (e: Throwable) {
                // On any failure, including the region exception above, the screen gets an empty
                // result list while the moved map position is kept, and then the error.
                stateData.postValue(
                    AddressSearchState(
                        results = emptyList(),
                        hasAddressField = needShowResult,
                        voiceInput = false,
                        inputText = null,
                        pointMoved = geoPoint,
                        firstAddressId = "",
                    )
                )
                errorData.postValue(e)
            }
        }
    }

    /**
     * Reports the selection together with the results of the last search, or an empty list when
     * clearSearchResult ran.
     */
    fun trackAddressSelected(address: Address) {
        addressSearchAnalytics.onAddressSelected(
            address,
            getCityIdForQuery(),
            getSearchResult().results,
        )
    }

    fun isNavigateToMain(): Boolean = extraNavigateToMain

    fun updatePointCity(value: Address?) {
        // A null address stores -1, which getCityIdForQuery treats as unset but getSelectedCity
        // will not match to any listed city.
        pointInfo.cityId = value?.cityId ?: -1
        pointInfo.cityName = value?.cityName.orEmpty()
        pointInfo.districtName = value?.districtName.orEmpty()
    }

    fun observeNearDrivers(): LiveData<List<NearDriver>> {
        return mapAddressesLiveData
    }

    fun setCurrentAddress(value: Address?) {
        currentAddress = value
    }

    fun getMapZoom(): Float {
        return settingsInteractor.getSettings()?.mapZoom?.toFloat() ?: 0f
    }

    fun getPointCity(): PointCity = pointInfo

    fun getPoiCategory(): String? = extraPoiCategory

    fun getCurrentAddress(): Address? = currentAddress

    fun observeErrors(): LiveData<Throwable> = errorLiveData

    fun observeState(): LiveData<AddressSearchState> = stateLiveData

    fun getAddressItems(): List<AddressItem> = displayItems

    /** The city the point is searched in, as the map centres on it. */
    suspend fun getCity(): City? = getSelectedCity()

    /**
     * Looks through every country for a city whose id equals pointInfo's raw city id and returns
     * the first match, or null.
     */
    suspend fun getSelectedCity(): City? = countryInteractor.getCountries(true)
        ?.firstNotNullOfOrNull { country -> country.cities.find { it.id == getPointCity().cityId } }

    fun observeAddressesListVisible(): LiveData<Boolean> = addressesListVisible

    fun getTextAddresses(
        query: String?,
        needShowResult: Boolean,
        voiceSearch: Boolean,
        completeSearch: Boolean,
        delayMillis: Long,
    ) {
        // Same debounce and cancellation as the location search, since both share geoJob.
        geoJob?.cancel()
        geoJob = launch {
            try {
                delay(delayMillis)
                // Unlike getCityIdForQuery, the raw pointInfo city id is sent here, including 0 or
                // -1.
                val results: List<Address> =
                    addressesInteractor.searchByText(
                        pointIndex = getPointIndex(),
                        query = query,
                        cityId = getPointCity().cityId,
                        voiceSearch = voiceSearch,
                        tariffIds = extraTariffIds,
                        poiCategory = getPoiCategory(),
                        serviceId = orderInteractor.getOrder().serviceId,
                        pointLocation = locationCenter.getLastLocation() ?: getCityAndCenter().second,
                        completeSearch = completeSearch,
                    )
                // The previous query is read before cachedQueryResult is replaced, so the
                // comparison below always uses the preceding call.
                val keywords = cachedQueryResult?.first
                cachedQueryResult = Pair(query, results)
                // A refined query keeps the results found for the previous one
                if (keywords != null && query != null && query.contains(keywords) &&
                    query.isNotEmpty() && keywords.isNotEmpty()
                ) {
                    // Only addresses not already accumulated are appended, so repeated refinements
                    // do not duplicate entries.
                    textResults.addAll(excludeDuplicates(results, textResults.toCollection(ArrayList())))
                    // An empty answer to the refined query shows everything gathered so far; a
                    // non-empty one shows only the new results.
                    val addresses = if (results.isEmpty()) {
                        applyResults(SearchSource.ByText(query), textResults.toCollection(ArrayList()))
                    } else {
                        applyResults(SearchSource.ByText(query), results)
                    }
                    stateData.postValue(
                        AddressSearchState(
                            results = addresses,
                            hasAddressField = needShowResult,
                            voiceInput = voiceSearch,
                            inputText = query,
                            pointMoved = null,
                            firstAddressId = addresses.firstOrNull()?.placeId.orEmpty(),
                        )
                    )
                } else {
                    // An unrelated query discards the accumulated results and starts again from
                    // this answer.
                    textResults.clear()
                    textResults.addAll(results)
                    val addresses = applyResults(SearchSource.ByText(query.orEmpty()), results)
                    stateData.postValue(
                        AddressSearchState(
                            results = addresses,
                            hasAddressField = needShowResult,
                            voiceInput = voiceSearch,
                            inputText = query,
                            pointMoved = null,
                            firstAddressId = addresses.firstOrNull()?.placeId.orEmpty(),
                        )
                    )
                }
            } catch (ex: CancellationException) {
                // Rethrown so a cancelled search stays silent instead of reporting an empty list
                // and an error.
                throw ex
            } catch (ex: Throwable) {
                stateData.postValue(
                    AddressSearchState(
                        results = emptyList(),
                        hasAddressField = needShowResult,
                        voiceInput = voiceSearch,
                        inputText = query,
                        pointMoved = null,
                        firstAddressId = "",
                    )
                )
                errorData.postValue(ex)
            }
        }
    }

    fun getTextSearchDelay(context: Context): Long {
        // The remote config key carries a suffix from RemoteConfigSuffix; if the key is absent the
        // delay is 1000 ms.
        val key = String.format("text_search_delay_ms_%s", RemoteConfigSuffix(context, debugManager).value())
        return getLongFromRemoteConfigUseCase.get(key, 1000L)
    }

    fun getTitle(context: Context): String {
        // The explicit title wins unless it is blank; otherwise the first matching branch decides,
        // for example with 3 points index 0 is departure, while indexes 2 and 1 give Destination.
        return selectedAddressTitle.ifBlank {
            when (pointIndex) {
                0 -> context.getString(R.string.PointOfDeparture)
                numberOfPoints - 1 -> context.getString(R.string.Destination)
                numberOfPoints - 2 -> context.getString(R.string.Destination)
                else -> context.getString(R.string.Address)
            }
        }
    }

    fun getCityAndCenter(): Pair<City?, Location?> {
        val city = authInteractor.getSession().currentCity
        // A city whose latitude or longitude is exactly 0.0 is treated as having no center, so the
        // location becomes null.
        val cityCenter = (authInteractor.getAuthData()?.city)?.takeUnless {
            it.latitude == 0.0 || it.longitude == 0.0
        }
        val cityLocation = cityCenter?.let {
            Location("").apply {
                latitude = cityCenter.latitude ?: 0.0
                longitude = cityCenter.longitude ?: 0.0
            }
        }
        return Pair(city, cityLocation)
    }

    fun isAuthorized(): Boolean = authInteractor.isAuthorized()

    fun isSearchOptionEnabled(): Boolean = authInteractor.getAddressSettings()?.searchOption ?: false

    /**
     * True from launch until the job completes or is cancelled, including the debounce delay.
     */
    fun isSearchInProgress(): Boolean {
        return geoJob?.isActive ?: false
    }

    fun isMapOptionEnabled(): Boolean = settingsInteractor.getSettings()?.mapOptionEnabled == true

    fun cancelSearch() {
        geoJob?.cancel()
        geoJob = null
    }

    /**
     * Returns false when either location is missing; otherwise it defers to
     * GeoUtils.isSameLocation against the auth data city center.
     */
    fun isCityCenter(mapCenter: Location?): Boolean {
        if (mapCenter != null) {
            val cityCenter = getCityAndCenter().second
            if (cityCenter != null) {
                return GeoUtils.isSameLocation(mapCenter, cityCenter, 4)
            }
        }
        return false
    }

    /**
     * Until the next applyResults, getSearchResult returns an Empty source with no results.
     */
    fun clearSearchResult() {
        cachedResult = null
    }

    fun isNearMapObjectInCacheOnly(): Boolean =
        getBooleanFromRemoteConfigUseCase.get("nearMapObjectInCacheOnly", false)

    fun getPointIndex(): Int {
        return pointIndex
    }

    fun getPreviousAddress(): Address? {
        return previousAddress
    }

    fun isSecondPointOptionEnabled(): Boolean {
        // True only for the second point (index 1) and only when address settings enable the
        // option.
        return pointIndex == 1 && authInteractor.getAddressSettings()?.secondPointOption == true
    }

    fun getSearchResult(): SearchResult {
        return cachedResult ?: SearchResult(SearchSource.Empty, emptyList())
    }

    /**
     * Holds the query together with the raw results for it, not the list after neighbour
     * filtering.
     */
    fun getLastTextQuery(): Pair<String?, List<Address>>? {
        return cachedQueryResult
    }

    /**
     * A current address with valid coordinates always shows the list; otherwise the launch-time
     * value decides.
     */
    fun isAddressesListVisible(): Boolean {
        val address = currentAddress
        if (address != null && GeoUtils.isValidCoordinates(address.latitude, address.longitude)) {
            return true
        }
        return addressesListVisibleInit
    }

    fun resetPointCity() {
        pointInfo = PointCity()
    }

    /**
     * Runs only for the first point when the near-drivers flag is set, and only if a current
     * address exists.
     */
    fun startGettingNearDrivers() {
        val address = getCurrentAddress() ?: return
        if (!extraShowNearDrivers || pointIndex != 0)
            return
        // Coordinates are captured once, so after the address changes this method must be called
        // again to poll around the new point.
        val currentLong = address.longitude
        val currentLat = address.latitude
        // Missing or zero coordinates stop any polling and post an empty list so that old drivers
        // disappear from the map.
        if (currentLong == null || currentLat == null || currentLong == 0.0 || currentLat == 0.0) {
            stopGettingNearDrivers()
            mapAddressesData.postValue(listOf())
            return
        }

        driversJob?.cancel()
        // Polls on the IO dispatcher until cancelled by stopGettingNearDrivers or by the next
        // start call.
        driversJob = launch(Dispatchers.IO) {
            while (isActive) {
                mapAddressesData.postValue(
                    driverInteractor.getNearDrivers(
                        GeoUtils.createLocation(currentLong, currentLat),
                        extraTariffIds,
                    )
                )
                // The debug setting overrides the period; when it is unset the loop waits 10 s,
                // that is 10000 ms, between requests.
                val debugDriverUpdateSeconds = debugManager.getLong(DebugSetting.NearDriversUpdatePeriod)
                delay(
                    TimeUnit.SECONDS
                        .toMillis(debugDriverUpdateSeconds ?: 10L),
                )
            }
        }
    }
}
