package com.priravik.priravik.feature.address_text_search

import android.content.Intent
import android.graphics.Color
import app.maps.init.GeoUtils
import com.priravik.priravik.feature.address_search.AddressListItem
import kotlin.math.roundToInt
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.AddressesInteractor
import app.location.LocationCenter
import app.model.DriverAddress
import app.model.RoutePoint
import com.priravik.priravik.feature.core.BaseViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent

/**
 * What a search field shows: the chosen address, the token (entrance, flat...) beside it, whether
 * it stands out as chosen, and whether focus moves on to the other field.
 */
data class AddressState(
    val address: String,
    val token: String,
    val isHighlighted: Boolean,
    val requestNextFocus: Boolean
)

/**
 * The address text search: one field (the point being edited) or two (from and to). A query in
 * the active field is searched after a short pause, a chosen address fills the field, and the
 * screen closes with the result once every field it shows has an address.
 */
class AddressTextSearchViewModel(
    private val addressesInteractor: AddressesInteractor,
    private val locationCenter: LocationCenter,
    args: Bundle
) : BaseViewModel() {

    private val pointIndex: Int = args.getInt("extraPointIndex", 0)
    private val numberOfPoints: Int = args.getInt("extraNumberOfPoints", 2)
    private val singlePoint: Boolean = args.getBoolean("extraSinglePoint", args.containsKey("extraPointIndex"))
    private val tariffIds: IntArray? = args.getIntArray("extraTariffIds")
    private val cityId: Int? = args.getInt("extraCityId", 0).takeIf { it > 0 }
    private val cityName: String? = args.getString("extraCityName")
    private val allowOrderWithoutAddress: Boolean = args.getBoolean("extraAllowOrderWithoutAddress")
    private val source: String = args.getString("extraSourceLabel") ?: if (pointIndex == 0) "from" else "where"

    private val points = arrayOfNulls<RoutePoint>(2).also {
        it[0] = args.getParcelable("extraPreviousAddress")
        if (!singlePoint) it[1] = args.getParcelable("extraNextAddress")
    }

    private var activeField = if (!singlePoint && points[0] != null) 1 else 0
    private var query: String? = null
    private var searchJob: Job? = null

    private val startText = MutableLiveData<Pair<String, Boolean>>()
    private val endText = MutableLiveData<Pair<String, Boolean>>()
    private val startState = MutableLiveData<AddressState?>()
    private val endState = MutableLiveData<AddressState?>()
    private val addressList = MutableLiveData<Pair<List<AddressListItem>, Int>>()
    private val options = MutableLiveData<Pair<Int?, Boolean>>()
    private val errorData = SingleLiveEvent<Pair<Int, String?>>()
    private val loading = MutableLiveData(Pair(false, false))
    private val details = SingleLiveEvent<Pair<Int, RoutePoint>>()
    private val result = SingleLiveEvent<Intent?>()

    init {
        points.forEachIndexed { index, point ->
            if (point != null) stateOf(index).value = point.toState(requestNextFocus = false)
        }
        options.value = Pair(pointIndex, allowOrderWithoutAddress)
    }

    fun pointsCount(): Int = numberOfPoints

    fun editedPointIndex(): Int = pointIndex

    fun isSinglePointMode(): Boolean = singlePoint

    fun initialFocusIndex(): Int = activeField

    fun selectedIndex(): Int = activeField

    fun itemCount(): Int = if (singlePoint) 1 else 2

    /** The analytics name of the screen's source field. */
    fun sourceLabel(): String = source

    /** The city searched in: its name and id (0 for the client's current city). */
    fun searchRegion(): Pair<String?, Long> = Pair(cityName, (cityId ?: 0).toLong())

    fun startAddressText(): LiveData<Pair<String, Boolean>> = startText

    fun endAddressText(): LiveData<Pair<String, Boolean>> = endText

    fun startAddressState(): LiveData<AddressState?> = startState

    fun endAddressState(): LiveData<AddressState?> = endState

    /** The results and the field they were searched for. */
    fun addresses(): LiveData<Pair<List<AddressListItem>, Int>> = addressList

    /** The point the list is for and whether it offers ordering without an address. */
    fun adapterOptions(): LiveData<Pair<Int?, Boolean>> = options

    /** A search error and the field it belongs to. */
    fun errors(): LiveData<Pair<Int, String?>> = errorData

    /** Whether the start and the end field are searching. */
    fun loadingStates(): LiveData<Pair<Boolean, Boolean>> = loading

    /** The point to refine on the map, with the field it belongs to. */
    fun openAddressDetails(): LiveData<Pair<Int, RoutePoint>> = details

    /** The screen's result; null closes it without one. */
    fun resultIntent(): LiveData<Intent?> = result

    fun setActiveField(index: Int) {
        activeField = index
    }

    fun setQuery(text: String?) {
        query = text
    }

    /** Typing over a chosen address drops it: the field holds a query again. */
    fun onTextEdited(index: Int) {
        val point = points.getOrNull(index) ?: return
        points[index] = null
        stateOf(index).value = AddressState(point.title().orEmpty(), "", isHighlighted = false, requestNextFocus = false)
    }

    /** Backspace in the empty end field goes back to the start field. */
    fun onBackspaceInEmpty(index: Int) {
        if (index == 1 && !singlePoint) {
            endState.value = AddressState("", "", isHighlighted = false, requestNextFocus = true)
        }
    }

    /**
     * Searches [text] for the active field. A typed query waits a moment so that fast typing makes
     * one request; Enter ([fromUser] false) searches at once. A blank query clears the list.
     */
    fun search(text: String?, voice: Boolean, fromUser: Boolean) {
        query = text
        val field = activeField
        searchJob?.cancel()
        if (text.isNullOrBlank()) {
            addressList.value = Pair(emptyList(), field)
            setLoading(field, false)
            return
        }
        searchJob = launch {
            try {
                if (fromUser) delay(SEARCH_DELAY_MS)
                setLoading(field, true)
                val found = addressesInteractor.searchByText(
                    pointIndex = if (singlePoint) pointIndex else field,
                    query = text,
                    cityId = cityId,
                    voiceSearch = voice,
                    tariffIds = tariffIds,
                    poiCategory = null,
                    serviceId = null,
                    pointLocation = locationCenter.getLastLocation(),
                    completeSearch = !fromUser
                )
                addressList.value = Pair(found.map { it.toListItem() }, field)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                errorData.value = Pair(field, e.message)
            } finally {
                setLoading(field, false)
            }
        }
    }

    /** An address picked from the list fills the active field. */
    fun selectActiveAddress(address: RoutePoint) {
        val field = activeField
        points[field] = address
        val moveOn = !singlePoint && field == 0 && points[1] == null
        stateOf(field).value = address.toState(requestNextFocus = moveOn)
        if (moveOn) activeField = 1
        finishIfComplete()
    }

    /** The point chosen on the map fills the field [index], or the active one for -1. */
    fun selectPoint(address: RoutePoint, index: Int) {
        if (index >= 0) activeField = index
        selectActiveAddress(address)
    }

    /** True when every field shown has its address, so the screen closes with them. */
    fun canFinish(): Boolean = (if (singlePoint) listOf(points[0]) else points.toList()).none { it == null }

    fun pointIndex(): Int = pointIndex

    /** A service point (an order without an address) closes the screen with it. */
    fun selectServicePoint(point: DriverAddress) {
        result.value = Intent()
            .putExtra("service_point", point)
            .putExtra("point", resultIndex(activeField))
    }

    /** The address at the client's location fills the active field. */
    fun selectCurrentLocation() {
        val field = activeField
        launch {
            setLoading(field, true)
            try {
                val point = addressesInteractor.findPointByLocation(locationCenter.getLocation())
                if (point != null) {
                    activeField = field
                    selectActiveAddress(point)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                errorData.value = Pair(field, e.message)
            } finally {
                setLoading(field, false)
            }
        }
    }

    /** Choosing on the map starts from the field's address, or from the typed query. */
    fun selectOnMap() {
        val field = activeField
        val point = points[field] ?: RoutePoint().apply { setTitle(query.orEmpty()) }
        details.value = Pair(field, point)
    }

    private fun finishIfComplete() {
        val shown = if (singlePoint) listOf(points[0]) else points.toList()
        if (shown.any { it == null }) return
        val intent = Intent()
            .putExtra("address", points[0])
            .putExtra("point", resultIndex(0))
        if (!singlePoint) intent.putExtra("address_to", points[1])
        result.value = intent
    }

    private fun resultIndex(field: Int): Int = if (singlePoint) pointIndex else field

    private fun stateOf(index: Int): MutableLiveData<AddressState?> = if (index == 0) startState else endState

    private fun setLoading(field: Int, value: Boolean) {
        val (start, end) = loading.value ?: Pair(false, false)
        loading.value = if (field == 0) Pair(value, end) else Pair(start, value)
    }

    private fun RoutePoint.toListItem(): AddressListItem {
        val here = locationCenter.getLastLocation()
        val distance = if (here != null && latitude != null && longitude != null) {
            GeoUtils.distance(here, GeoUtils.createLocation(longitude, latitude)).roundToInt()
        } else 0
        val tint = runCatching { Color.parseColor(color) }.getOrDefault(0)
        return AddressListItem(getTitleForCity(cityId) ?: title().orEmpty(), getSubtitle(true), distance, tint, this)
    }

    private fun RoutePoint.toState(requestNextFocus: Boolean) =
        AddressState(title().orEmpty(), entrance.orEmpty(), isHighlighted = true, requestNextFocus = requestNextFocus)

    private companion object {
        const val SEARCH_DELAY_MS = 500L
    }
}

/** Builds the screen's view model from its extras. */
class SearchViewModelFactory @Inject constructor(
    private val addressesInteractor: AddressesInteractor,
    private val locationCenter: LocationCenter
) {
    fun create(args: Bundle): AddressTextSearchViewModel =
        AddressTextSearchViewModel(addressesInteractor, locationCenter, args)

    fun createMapSearch(args: Bundle): AddressSearchViewModel =
        AddressSearchViewModel(addressesInteractor, locationCenter, args)
}

/** The kind of result the address is (address, coordinates, place, favourite, history). */
internal val RoutePoint.sourceType: Int
    get() = type.code
