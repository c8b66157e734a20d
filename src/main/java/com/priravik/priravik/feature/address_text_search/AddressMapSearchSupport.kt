package com.priravik.priravik.feature.address_text_search

import app.analytics.AddressSearchCallbacks
import app.maps.init.GeoUtils
import app.model.ClosestObject
import app.model.RoutePoint
import com.carto.core.MapPos
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.ui.widgets.TextAccentButton
import geo.LocationController
import strings.StringManager

/** Place type of an address in a settlement; other kinds are named by their short name. */
private const val PLACE_TYPE_ADDRESS = 1

internal val AddressMapSearchFragment.stringManager: StringManager
    get() = StringManager(requireContext())

/** The location center of the hosting screen, through a controller for this screen. */
internal fun AddressMapSearchFragment.locationController(): LocationController =
    LocationController((requireActivity() as BaseActivity).locationCenter)

/** The map search's settings for the region on the map. */
internal fun AddressMapSearchFragment.session(): MapSearchSession = MapSearchSession

internal object MapSearchSession {
    fun region(): MapSearchSession = this
    fun settings(): MapSearchSession = this
    /** Metres around the centre in which a meet point or POI is preferred to the building. */
    fun brariTixRadius(): Double? = 30.0
}

internal fun RoutePoint.titleType(): Int? = placeType

internal fun RoutePoint.formatTitle(type: Int?): String =
    (if (type == null || type == PLACE_TYPE_ADDRESS) title() else shortName).orEmpty()

internal fun RoutePoint.formatSubtitle(withCity: Boolean): String = getSubtitle(withCity).orEmpty()

/** The point in map coordinates, or null without a location. */
internal fun RoutePoint.coordinates(): MapPos? = if (hasLocation()) GeoUtils.toMapPos(longitude, latitude) else null

/** Where the map object is, in map coordinates. */
internal val ClosestObject.points: List<MapPos>
    get() = listOfNotNull(geometry?.centerPos)

internal fun AddressSearchCallbacks.onPointSelected(address: RoutePoint, position: Int) =
    logAddressPicked(address, position.takeIf { it >= 0 }, listOf(address))

internal fun TextAccentButton.setButtonText(index: Int, text: CharSequence?) = setSectionCharText(index, text)
