package com.priravik.priravik.feature.address_search

import dagger.assisted.AssistedFactory
import android.location.Location
import android.os.Bundle
import app.model.RoutePoint as Address
import app.model.RoutePoint
import com.carto.core.MapPos

/** An address result as the view model prepares it for display. */
data class AddressItem(
    val text: String,
    val textHint: String,
    val colorTint: Int,
    val distanceMeters: Int,
    val data: Address?
)

/** A row of the address list: title, subtitle, distance in metres and a colour (0 for none). */
data class AddressListItem(
    val title: String,
    val subtitle: String,
    val distance: Int,
    val color: Int,
    val routePoint: RoutePoint?
) {
    val address: RoutePoint? get() = routePoint
}

/** The outcome of the latest text or map search. */
data class AddressSearchState(
    val results: List<Address>,
    val hasAddressField: Boolean,
    val voiceInput: Boolean,
    val inputText: String?,
    val pointMoved: MapPos?,
    val firstAddressId: String
)

/** What a search was made from, kept for analytics. */
sealed class SearchSource {
    data class ByText(val query: String) : SearchSource()
    data class ByLocation(val location: Location) : SearchSource()
    object Empty : SearchSource()
}

data class SearchResult(val source: SearchSource, val results: List<Address>)

/** The city a point is searched in; 0 means the session's current city. */
data class PointCity(
    var cityId: Int = 0,
    var cityName: String = "",
    var districtName: String = ""
)

/** Builds the view model from the screen's extras (Hilt's assisted factory in the app graph). */
@AssistedFactory
fun interface AddressSearchViewModelFactory {
    fun create(args: Bundle): AddressSearchViewModel
}

/** Something drawn over the map at the chosen point. */
interface LocationOverlay {
    fun onPointSelected(pos: MapPos)
}
