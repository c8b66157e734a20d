/*
 * Passes a route index and a driver address to the route points view model's updatePointTitle.
 */
package com.priravik.priravik.feature.edittrip

import app.model.DriverAddress

suspend fun updateRoutePointTitle(activity: EditTripActivity, routeIndex: Int, addr: DriverAddress) {
    val vm = activity.tripRoutePointsViewModel
    vm.updatePointTitle(routeIndex, addr)
}
