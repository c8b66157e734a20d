package com.priravik.priravik.feature.address_text_search

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.AddressesInteractor
import app.location.LocationCenter
import app.model.RoutePoint
import com.priravik.priravik.exceptions.RegionNotAvailableException
import com.priravik.priravik.feature.core.BaseViewModel
import geo.toLocation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mapapi.GeoPoint
import mapapi.MapAddress
import mapapi.MapOptions
import mapapi.toGeoPoint

/**
 * The map screen of the address search: where the map opens, the address under the map centre
 * (asked from the server, preferring a map object near the centre), and the places around it.
 */
class AddressSearchViewModel(
    private val addressesInteractor: AddressesInteractor,
    private val locationCenter: LocationCenter,
    args: Bundle
) : BaseViewModel() {

    private val pointIndex: Int = args.getInt("point", 0)
    private var startAddress: RoutePoint? = args.getParcelable("address")

    private val mapOptionsData = MutableLiveData<MapOptions>()
    private val poisData = MutableLiveData<List<RoutePoint>>()
    private val addressData = MutableLiveData<Pair<RoutePoint?, Throwable?>?>()
    private val overlayData = MutableLiveData(false)

    private var mapCenter: GeoPoint? = null
    private var lookupJob: Job? = null
    private var sourceQueued = false

    /** A point chosen before the map opened is centred on once its address is found. */
    private var centerOnFound = startAddress?.hasLocation() == true

    val mapOptions: LiveData<MapOptions> = mapOptionsData
    val pois: LiveData<List<RoutePoint>> = poisData
    val addressResult: LiveData<Pair<RoutePoint?, Throwable?>?> = addressData
    val overlayVisible: LiveData<Boolean> = overlayData

    init {
        mapOptionsData.value = MapOptions(initialPositionOf(startAddress))
    }

    /** The edited address, or else the client's last location; the map keeps its own otherwise. */
    private fun initialPositionOf(address: RoutePoint?): MapOptions.InitialPosition {
        val location = address?.takeIf { it.hasLocation() }?.location ?: locationCenter.getLastLocation()
        return location?.let { MapOptions.InitialPosition.Point(it.toGeoPoint(), DEFAULT_ZOOM) }
            ?: MapOptions.InitialPosition.None
    }

    fun selectedPosition(): Int? = pointIndex.takeIf { it >= 0 }

    /** Metres around the centre in which a building is looked for. */
    fun searchRadius(): Double = BUILDING_RADIUS_M

    fun shouldCenterOnAddress(): Boolean = centerOnFound.also { centerOnFound = false }

    fun setMapCenter(center: GeoPoint?) {
        mapCenter = center
    }

    /** A drag drops the lookup under way; its address would no longer be under the centre. */
    fun onMapMoveStarted() {
        lookupJob?.cancel()
    }

    /** The source point, shown first, is remembered when the screen stops. */
    fun submitSourceQueued() {
        sourceQueued = true
    }

    /** The source found on the map becomes where the map opens next time. */
    fun submitSourceCommitted() {
        if (!sourceQueued) return
        sourceQueued = false
        val found = addressData.value?.first ?: return
        startAddress = found
        mapOptionsData.value = MapOptions(initialPositionOf(found))
    }

    /**
     * Asks the server for the address at [point]; a map object near it (with its distance in
     * metres) lets the server prefer that object.
     */
    fun findAddress(point: GeoPoint, zoom: Float?, mapAddress: MapAddress?, distance: Double?) {
        lookupJob?.cancel()
        lookupJob = launch {
            try {
                val response = addressesInteractor.loadAddresses(
                    pointIndex = pointIndex,
                    location = point.toLocation(),
                    stendZoneId = mapAddress,
                    stendId = mapAddress?.id
                )
                if (response != null && !response.success) {
                    overlayData.value = true
                    addressData.value = Pair(null, RegionNotAvailableException(response.error?.message ?: response.message))
                    return@launch
                }
                val found = response?.addresses.orEmpty()
                overlayData.value = false
                poisData.value = found.drop(1)
                addressData.value = Pair(found.firstOrNull(), null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                addressData.value = Pair(null, e)
            }
        }
    }

    private companion object {
        const val DEFAULT_ZOOM = 16f
        const val BUILDING_RADIUS_M = 50.0
    }
}
