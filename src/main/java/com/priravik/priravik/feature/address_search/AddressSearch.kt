package com.priravik.priravik.feature.address_search

import android.content.Context
import android.os.Bundle
import app.model.RoutePoint
import app.model.Tariff
import com.priravik.priravik.feature.address_search.model.AddressSource
import meta.TariffRoutePoint

/**
 * How the search screen opens: as the settings decide (POINT_META), with the suggestion list
 * shown (SUGGESTIONS) or on the map (MAP). Read from remote config by upper-cased name.
 */
enum class SearchMode { POINT_META, SUGGESTIONS, MAP }

/** Builds the extras AddressSearchActivity (and its view model) reads. */
object AddressSearch {

    fun createDataBundle(
        context: Context?,
        fromWhere: AddressSource,
        index: Int,
        point: TariffRoutePoint?,
        routePoints: List<RoutePoint?>,
        tariffs: List<Tariff?>,
        date: String?,
        text: String? = null,
        addSearchOpenMode: SearchMode = SearchMode.POINT_META,
        isMultistop: Boolean = false
    ): Bundle = Bundle().apply {
        putParcelable("extraSource", fromWhere)
        putIntArray("extraTariffIds", tariffs.mapNotNull { it?.classId }.toIntArray())
        putInt("extraPointIndex", index)
        // A multi-stop route always counts one free slot after its last point.
        putInt("extraNumberOfPoints", if (isMultistop) maxOf(routePoints.size, index + 1) else routePoints.size)
        putString("extraSelectedAddressTitle", text ?: point?.getPointTitle(null))
        putParcelable("extraPreviousAddress", point?.point ?: routePoints.getOrNull(index))
        putParcelableArrayList(
            "extraNeighbourAddresses",
            ArrayList(routePoints.filterIndexed { i, p -> i != index && p != null }.filterNotNull())
        )
        // Times can be asked for only on a point of a route that is already planned for a date.
        putBoolean("extraAllowRequestPointDeliveryTime", !date.isNullOrEmpty() && index > 0)
        putBoolean("extraShowNearDrivers", index == 0 && fromWhere is AddressSource.OrderAddressSource)
        putString("extraDate", date)
        when (addSearchOpenMode) {
            SearchMode.SUGGESTIONS -> putBoolean("extraAddressesListVisible", true)
            SearchMode.MAP -> putBoolean("extraAddressesListVisible", false)
            SearchMode.POINT_META -> Unit
        }
    }
}

/** The same extras in the argument order the trip editor uses, where the row's point gives the text. */
object AddressSearchArgs {

    object AddressSource {
        val OrderAddressSource: com.priravik.priravik.feature.address_search.model.AddressSource
            get() = com.priravik.priravik.feature.address_search.model.AddressSource.OrderAddressSource

        fun TripAddressSource(tripId: Long): com.priravik.priravik.feature.address_search.model.AddressSource =
            com.priravik.priravik.feature.address_search.model.AddressSource.TripAddressSource(tripId)
    }

    fun create(
        context: Context?,
        fromWhere: com.priravik.priravik.feature.address_search.model.AddressSource,
        index: Int,
        point: TariffRoutePoint?,
        routePoints: List<RoutePoint?>,
        tariffs: List<Tariff?>,
        date: String?,
        address: RoutePoint? = null
    ): Bundle = AddressSearch.createDataBundle(context, fromWhere, index, point, routePoints, tariffs, date, address?.title())
}
