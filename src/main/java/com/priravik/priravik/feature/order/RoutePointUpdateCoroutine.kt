/*
 * Steps run in a fixed order: change analytics, the route points view model, the panel view model,
 * the edit_route dialog, then the address-added event.
 */
package com.priravik.priravik.feature.order

import com.priravik.priravik.feature.route.RouteEditDialog
import app.model.RoutePoint
import app.model.RoutePoint as AdditionalOption

/**
 * Applies a changed route point to both view models and the open route editor, then reports it.
 */
internal suspend fun routePointUpdateCoroutine(
    fragment: OrderPanelFragment,
    index: Int,
    routePoint: RoutePoint,
    additionalOptions: List<AdditionalOption>
) {
    fragment.analytics.onAddressChanged(index, routePoint)

    val routePointsViewModel = fragment.peekRoutePointsViewModel()
    routePointsViewModel.updatePoint(index, routePoint)

    val panelViewModel = fragment.peekPanelViewModel()
    panelViewModel.onRoutePointChanged(index, routePoint)

    // The safe cast gives null when no fragment has that tag or it is not a RouteEditDialog, so
    // the editor update is skipped.
    val editRouteFragment = fragment.childFragmentManager.findFragmentByTag("edit_route") as? RouteEditDialog
    editRouteFragment?.updatePoint(index, routePoint)

    // Only this event also receives the additional options list.
    fragment.panelAnalytics.onAddressAdded(index, routePoint, additionalOptions)
}
