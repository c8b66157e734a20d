package com.priravik.priravik.feature.order

import app.model.DriverAddress
import app.model.RoutePoint
import app.model.RoutePoint as AdditionalOption

/**
 * Hands the address of a removed route point to the route points view model, then reports the change.
 */
internal suspend fun routePointRemovalCoroutine(
    fragment: OrderPanelFragment,
    index: Int,
    removedRoutePoint: DriverAddress,
    routePoint: RoutePoint,
    additionalOptions: List<AdditionalOption>
) {
    fragment.analytics.onItemRemoved(index)
    val routePointsViewModel = fragment.peekRoutePointsViewModel()
    // The point at index is replaced with removedRoutePoint; nothing is deleted here.
    routePointsViewModel.updateRoutePoint(index, removedRoutePoint)

    // Reports routePoint, not the removed address, with the given options.
    fragment.panelAnalytics.onAddressAdded(index, routePoint, additionalOptions)
}
