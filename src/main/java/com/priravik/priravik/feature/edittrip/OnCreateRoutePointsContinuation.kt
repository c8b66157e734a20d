/*
 * Applies a confirmed route point: tracks it with the intent's "extraMode" extra, stores it in the
 * route points view model, then updates the "edit_route" dialog if it is attached and is a
 * RouteEditDialog.
 */
package com.priravik.priravik.feature.edittrip

import com.priravik.priravik.feature.route.RouteEditDialog
import app.model.RoutePoint

suspend fun onCreateRoutePoints(activity: EditTripActivity, index: Int, point: RoutePoint) {
    activity.analytics.trackWaypointOk(index, point, activity.intent?.getStringExtra("extraMode"))
    val routePointsViewModel = activity.tripRoutePointsViewModel
    routePointsViewModel.setRoutePoint(index, point)
    val fragment = activity.supportFragmentManager.findFragmentByTag("edit_route")
    if (fragment is RouteEditDialog) {
        fragment.updatePoint(index, point)
    } // if
}
