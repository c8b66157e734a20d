/*
 * Extension functions on OrderScreenView, OrderPanelTracker, AddressPanelTracker and
 * ContactOptionAnalytics give the service order screen its event names. Most forward to one
 * existing member, but removing a point reports two events. Nullable route lists have their nulls
 * removed before they are passed on. getDetails hands an order's route points to these events.
 */
package com.priravik.priravik.feature.order_service

import android.content.Context
import app.analytics.AddressPanelTracker
import app.analytics.ContactOptionAnalytics
import app.analytics.OrderPanelTracker
import app.analytics.OrderScreenView
import app.model.DriverAddress
import app.model.Option
import app.model.RoutePoint
import app.model.ScreenState
import java.util.Date

// The service order screen reports through the order screen's analytics under its own event
// names; each maps onto the matching OrderScreenView/tracker callback (as the order panel does).

internal fun OrderScreenView.trackPointClick(index: Int) = onItemSelected(index)

internal fun OrderScreenView.trackPointSearchClick(index: Int) = highlightPosition(index)

/**
 * The remaining points are reported first, then the removed index. Nulls are dropped, so [A, null,
 * B] is shown as [A, B] while the index stays as given.
 */
internal fun OrderScreenView.trackPointRemove(points: List<RoutePoint?>, index: Int) {
    showPoints(points.filterNotNull(), index)
    onItemRemoved(index)
}

internal fun OrderScreenView.trackPointsReorder(
    points: List<RoutePoint?>,
    extras: Map<Int, DriverAddress?>?,
    screenName: String
) = showRoute(points.filterNotNull(), extras, screenName)

/**
 * -1 marks a point being added, as on the order panel.
 */
internal fun OrderScreenView.trackAddPointClick() = highlightPosition(-1)

internal fun OrderScreenView.trackRouteExpand() = onStart()

internal fun OrderScreenView.trackRouteCollapse() = onStop()

/**
 * A null comment is sent as an empty string.
 */
internal fun OrderScreenView.trackCommentChange(comment: String?) = onTextChanged(comment.orEmpty())

internal fun OrderScreenView.trackCallOperator() = onClose()

/**
 * A click always reports loading as true. setCreatingOrder passes the real state.
 */
internal fun OrderScreenView.trackCreateOrderClick() = setLoading(true)

internal fun OrderScreenView.trackCreateOrderWhileLoading() = showProgress()

internal fun OrderScreenView.setCreatingOrder(creating: Boolean) = setLoading(creating)

internal fun OrderScreenView.trackScreenState(state: ScreenState?) = showOrderCheckResult(state)

internal fun OrderScreenView.trackPriceClick(context: Context, price: String, isFixed: Boolean) =
    showPrice(context, price, isFixed)

internal fun OrderScreenView.trackPriceUpdate(params: Any?) = onRefresh()

internal fun OrderScreenView.trackDatePickerOpened() = onReset()

internal fun OrderScreenView.trackDateSelected(date: Date?) = setDate(date)

internal fun OrderScreenView.trackDatePickerCancelled() = onBackPressed()

internal fun OrderScreenView.trackJointTripsClick() = clickJointTripsButton()

internal fun OrderScreenView.trackPaymentMethodClick() = hideProgress()

/**
 * A login click and a login request (below) both reach onRetry, so the event cannot tell them
 * apart.
 */
internal fun OrderScreenView.trackLoginClick() = onRetry()

internal fun OrderScreenView.loginRequested() = onRetry()

internal fun OrderScreenView.trackBrariTixSelected(brariTix: String) = onConfirm()

internal fun OrderScreenView.routePointChanged(index: Int, point: RoutePoint?) = onAddressChanged(index, point)

internal fun OrderScreenView.routePointAddressChanged(index: Int) = onItemSelected(index)

internal fun OrderPanelTracker.trackMyLocationClick() = trackMarksShown()

internal fun OrderPanelTracker.trackMapClick(fromPanel: Boolean) = trackAddAddressOpened(fromPanel)

internal fun AddressPanelTracker.trackServiceMapClick() = onAddAddressClicked()

internal fun AddressPanelTracker.trackOptionChange(option: Option?) = trackOptionChanged(option)

internal fun AddressPanelTracker.trackCancel() = resetAddressFlow()

/**
 * The index passes through, the second argument is always null, and the point list loses its
 * nulls.
 */
internal fun AddressPanelTracker.routeChanged(index: Int, point: RoutePoint?, allPoints: List<RoutePoint?>?) =
    onAddressAdded(index, null, allPoints?.filterNotNull())

/**
 * A contact gaining focus is tracked as a contact selection.
 */
internal fun ContactOptionAnalytics.onFocus() = trackContactSelect()

// The route the analytics event describes: the order's points.
internal fun app.model.Order2.getDetails(): List<RoutePoint?> = routePoints
