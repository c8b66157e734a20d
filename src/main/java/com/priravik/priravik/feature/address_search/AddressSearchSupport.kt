package com.priravik.priravik.feature.address_search

import android.location.Location
import app.analytics.AddressSearchCallbacks
import app.interactor.AddressesInteractor
import app.interactor.SessionRepository
import app.interactor.TariffInteractor
import app.login.LoginResponse
import app.model.City
import app.model.ClosestObject
import app.model.DriverPosition
import app.model.Order2
import app.model.RoutePoint
import app.model.Tariff
import com.priravik.priravik.struct.AddressesResponse

/*
 * The session, order and search calls the address search makes, in the terms the view model
 * uses them.
 */

/** The session as the address search sees it: the client's current city. */
internal class SearchSession(val currentCity: City?)

internal fun SessionRepository.getSession(): SearchSession = SearchSession(getCity())

/** The hello reply of the session; null before the first one. */
internal fun SessionRepository.getAuthData(): LoginResponse? = getTrackingData()

internal fun SessionRepository.getAddressSettings(): AddressSettings? = getTrackingData()?.addressSettings

internal val LoginResponse.addressSearchOptions: AddressSettings?
    get() = addressSettings

internal val City.latitude: Double?
    get() = lat

internal val City.longitude: Double?
    get() = lon

internal val RoutePoint.cityName: String?
    get() = city

internal val RoutePoint.districtName: String?
    get() = district

/** The order's service key sent with searches: the guid the order is created under. */
internal val Order2.serviceId: String?
    get() = guid

/** The tariff class a point's delivery time is asked for. */
internal val Tariff.deliveryTimeId: Long
    get() = classId.toLong()

internal fun Int?.orEmpty(): String = this?.toString().orEmpty()

internal fun AddressSearchCallbacks.onAddressSelected(address: RoutePoint, placeId: Int?, results: List<RoutePoint>) =
    logAddressPicked(address, placeId, results)

/**
 * The addresses at [location]; a map object near it ([closestPoi], [distanceToClosestPoi] metres
 * away) lets the server prefer that object.
 */
internal suspend fun AddressesInteractor.searchByLocation(
    pointIndex: Int,
    location: Location,
    closestPoi: ClosestObject?,
    distanceToClosestPoi: Int?,
    tariffIds: IntArray?,
    poiCategory: String?,
    serviceId: String?
): AddressesResponse? = loadAddresses(pointIndex, location, closestPoi, distanceToClosestPoi, tariffIds, null, serviceId)

internal suspend fun TariffInteractor.getNearDrivers(location: Location, tariffIds: IntArray?): List<DriverPosition> =
    getDriverPositions(location, tariffIds)?.filterNotNull().orEmpty()
