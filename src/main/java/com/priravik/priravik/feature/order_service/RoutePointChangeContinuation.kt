/*
 * Handles an edited route point address. It logs the edit, passes the previous address to the
 * route points view model, then reports the change with the current order details.
 */
package com.priravik.priravik.feature.order_service

import app.model.DriverAddress
import app.model.RoutePoint

internal suspend fun OrderServiceFragment.routePointChanged(index: Int, oldPoint: DriverAddress, point: RoutePoint) {
    getAnalytics().routePointAddressChanged(index)
    getRoutePointsViewModel().updateRoutePoint(index, oldPoint)
    getServiceAnalytics().routeChanged(
        index,
        point,
        getOrderServiceViewModel().getOrder().getDetails()
    )
}
