package app.interactor

import android.location.Location
import app.model.ClosestObject
import app.model.RoutePoint
import com.priravik.priravik.struct.AddressesResponse

/** Addresses the server knows at a point of the map. */
interface AddressesInteractor {
    /**
     * The addresses at [location] for route point [pointIndex]. A map object near the point, with
     * its distance in metres, lets the server prefer that object (an entrance, a stand zone).
     */
    suspend fun loadAddresses(
        pointIndex: Int,
        location: Location?,
        stendZoneId: ClosestObject? = null,
        stendId: Int? = null,
        tariffIds: IntArray? = null,
        currencyCode: String? = null,
        guid: String? = null
    ): AddressesResponse?

    suspend fun findPoint(
        number: Int,
        location: Location?,
        placeId: Int?,
        name: String?,
        tariffIds: IntArray?,
        currencyName: String?,
        orderGuid: String?
    ): AddressesResponse?

    suspend fun findPointByLocation(location: Location?): RoutePoint? =
        loadAddresses(0, location)?.takeIf { it.success }?.addresses?.firstOrNull()

    suspend fun getAddressByLocation(location: Location?): RoutePoint? = findPointByLocation(location)

    /**
     * Addresses matching [query] in city [cityId] for route point [pointIndex]; a spoken query is
     * flagged with [voiceSearch].
     */
    suspend fun searchByText(
        pointIndex: Int,
        query: String?,
        cityId: Int?,
        voiceSearch: Boolean,
        tariffIds: IntArray?,
        poiCategory: String?,
        serviceId: String?,
        pointLocation: Location?,
        completeSearch: Boolean
    ): List<RoutePoint>
}
