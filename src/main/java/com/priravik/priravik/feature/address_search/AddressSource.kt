package com.priravik.priravik.feature.address_search

import android.content.Context
import android.os.Bundle
import app.model.RoutePoint
import app.model.Tariff
import app.ui.routelist.RoutePointItem

/** The address search extras for a screen that edits a single address (a favourite's). */
object AddressSource {

    /** What the search edits. */
    val Source = AddressSearchArgs.AddressSource

    /**
     * [item] is the row being edited (its point is the previous address); [mode]
     * "hide_near_drivers" keeps the nearby drivers off the map; [text] is the title of the
     * selected address.
     */
    fun createBundle(
        context: Context?,
        fromWhere: com.priravik.priravik.feature.address_search.model.AddressSource,
        index: Int,
        item: RoutePointItem?,
        routePoints: List<RoutePoint?>,
        tariffs: List<Tariff?>,
        mode: String?,
        text: String?
    ): Bundle = AddressSearch.createDataBundle(context, fromWhere, index, null, routePoints, tariffs, null, text).apply {
        item?.address?.let { putParcelable("extraPreviousAddress", it) }
        if (mode == "hide_near_drivers") putBoolean("extraShowNearDrivers", false)
    }
}
