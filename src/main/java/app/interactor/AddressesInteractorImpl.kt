/*
 * Implements the address lookups against the server API, running each request on the IO
 * dispatcher. Both point lookups call the same reverse-geocoding endpoint and differ only in the
 * hints they pass: a nearby map object in loadAddresses, a place id and a street name in
 * findPoint. Tariff ids are sent as one comma-separated string, so [3, 7] becomes "3,7".
 */
package app.interactor

import android.location.Location
import app.model.ClosestObject
import app.model.RoutePoint
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.AddressesResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddressesInteractorImpl(
    private val serverApi: PriravikApi
) : AddressesInteractor {

    override suspend fun loadAddresses(
        pointIndex: Int,
        location: Location?,
        stendZoneId: ClosestObject?,
        stendId: Int?,
        tariffIds: IntArray?,
        currencyCode: String?,
        guid: String?
    ): AddressesResponse? {
        // Without a location, nothing is asked of the server and null is returned.
        location ?: return null
        return withContext(Dispatchers.IO) {
            // The nearby object's id and type identify it to the server, and stendId fills the
            // distance field. Street and house are left empty.
            serverApi.getAddressByLocation(
                lat = location.latitude,
                lon = location.longitude,
                pointIndex = pointIndex,
                osmId = null,
                dbId = stendZoneId?.id?.toLong(),
                type = stendZoneId?.type,
                street = null,
                house = null,
                distanceToClosestObject = stendId,
                tariffIds = tariffIds?.joinToString(","),
                poiCategory = null,
                orderGuid = guid
            )
        }
    }

    override suspend fun findPoint(
        number: Int,
        location: Location?,
        placeId: Int?,
        name: String?,
        tariffIds: IntArray?,
        currencyName: String?,
        orderGuid: String?
    ): AddressesResponse? {
        // As in loadAddresses, no location means no request and a null result.
        location ?: return null
        return withContext(Dispatchers.IO) {
            // The place id fills the database-id slot and the name is sent as the street, with no
            // object type or distance.
            serverApi.getAddressByLocation(
                lat = location.latitude,
                lon = location.longitude,
                pointIndex = number,
                osmId = null,
                dbId = placeId?.toLong(),
                type = null,
                street = name,
                house = null,
                distanceToClosestObject = null,
                tariffIds = tariffIds?.joinToString(","),
                poiCategory = null,
                orderGuid = orderGuid
            )
        }
    }

    override suspend fun searchByText(
        pointIndex: Int,
        query: String?,
        cityId: Int?,
        voiceSearch: Boolean,
        tariffIds: IntArray?,
        poiCategory: String?,
        serviceId: String?,
        pointLocation: Location?,
        completeSearch: Boolean
    ): List<RoutePoint> = withContext(Dispatchers.IO) {
        // A city id of zero or less is sent as no city, and serviceId is sent as the order guid.
        // Results without a point are dropped, so the list can be shorter than the server's
        // answer.
        serverApi.searchAddress(
            pointIndex = pointIndex,
            query = query,
            placeId = cityId?.takeIf { it > 0 },
            voiceSearch = voiceSearch,
            tariffIds = tariffIds?.joinToString(","),
            poiCategory = poiCategory,
            orderGuid = serviceId
        ).mapNotNull { it.point }
    }
}
