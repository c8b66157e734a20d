/*
 * Pushes an updated route point to analytics, both view models and an open route editor, then
 * reports it with the order's current details.
 */
package com.priravik.priravik.feature.order_service

import com.priravik.priravik.feature.route.RouteEditor
import app.model.RoutePoint

internal suspend fun OrderServiceFragment.routePointUpdated(index: Int, point: RoutePoint) {
    getAnalytics().routePointChanged(index, point)
    getRoutePointsViewModel().updatePoint(index, point)
    getOrderServiceViewModel().onRoutePointChanged(index, point, false)
    val routeEditView = childFragmentManager.findFragmentByTag("edit_route")
    // Skipped unless a child fragment tagged "edit_route" exists and is a RouteEditor.
    if (routeEditView is RouteEditor) {
        routeEditView.updatePoint(index, point)
    }
    getServiceAnalytics().routeChanged(
        index,
        point,
        getOrderServiceViewModel().getOrder().getDetails()
    )
}
