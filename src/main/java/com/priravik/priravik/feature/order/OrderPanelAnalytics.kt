/*
 * Extension functions give OrderScreenView and OrderPanelTracker the event names that the order
 * panel calls. Each one forwards in a single call to an existing member, and some fix or convert
 * arguments on the way. Nothing here keeps state.
 */
package com.priravik.priravik.feature.order

import android.content.Context
import app.analytics.OrderPanelTracker
import app.analytics.OrderScreenView
import app.model.DriverAddress
import app.model.Order2
import app.model.RoutePoint
import app.model.ScreenState
import java.util.Date

// The order panel reports through OrderScreenView/OrderPanelTracker under its own event names;
// each maps onto the member that sends the matching event.

internal fun OrderScreenView.trackCreateOrder(manual: Boolean) = setLoading(manual)

/**
 * A required login is reported through onStart.
 */
internal fun OrderScreenView.trackLoginRequired() = onStart()

internal fun OrderScreenView.trackTariffSelected(tariffClassId: String) = onTariffSelected(tariffClassId)

internal fun OrderScreenView.trackMapMoved(position: Int, address: RoutePoint?) = onAddressChanged(position, address)

internal fun OrderScreenView.trackJointTrips(count: Int) = showCount(count)

/**
 * Forwards the content view and the order, with null as the third argument.
 */
internal fun OrderScreenView.trackPanelState(contentView: android.view.View?, order: Order2?, tariffId: Int?) =
    showOrder(contentView, order, null)

/** Idle clears the selected order, and with it the manual mode of the next order report. */
internal fun OrderScreenView.trackSelectedOrder(position: Int) = showProgress()

/** No order is shown: the presenter reports nothing for a missing order. */
internal fun OrderScreenView.trackOrderInactive() = showOrder(null, null, null)

internal fun OrderScreenView.trackScreenState(state: ScreenState?) = showOrderCheckResult(state)

internal fun OrderScreenView.trackPointClick(index: Int) = onItemSelected(index)

internal fun OrderScreenView.trackPointRemoved(index: Int) = onDismiss()

/**
 * Each address becomes a RoutePoint built from its text alone, with the two other fields null.
 * Three strings give three points, and null strings are kept.
 */
internal fun OrderScreenView.trackPointEdit(addresses: List<String?>, index: Int) =
    showPoints(addresses.map { RoutePoint(it, null, null) }, index)

/**
 * -1 stands for a new point, not an index into the route.
 */
internal fun OrderScreenView.trackPointAdded() = highlightPosition(-1)

internal fun OrderScreenView.trackPointsSwapped() = onReset()

internal fun OrderScreenView.trackComment(comment: String) = onTextChanged(comment)

/**
 * Addresses are converted the same way as in trackPointEdit; the service points and the screen
 * name pass through unchanged.
 */
internal fun OrderScreenView.trackRouteOpened(
    addresses: List<String?>,
    serviceRoutePoints: Map<Int, DriverAddress?>?,
    screenName: String
) = showRoute(addresses.map { RoutePoint(it, null, null) }, serviceRoutePoints, screenName)

internal fun OrderScreenView.trackOrderClick() = onCancel()

internal fun OrderScreenView.trackCallOperator() = onClose()

internal fun OrderScreenView.trackOperatorMode() = onConfirm()

/**
 * The price is always reported as fixed (true).
 */
internal fun OrderScreenView.trackPriceDetails(context: Context, price: String, hint: CharSequence?) =
    showPrice(context, price, true)

internal fun OrderScreenView.onPreOrderTimeSelected(date: Date?) = setDate(date)

internal fun OrderScreenView.onPreOrderTimeCancelled() = onBackPressed()

internal fun OrderScreenView.onPaymentMethodsClick() = hideProgress()

internal fun OrderScreenView.onAuthRequiredLoginClick() = onRetry()

/**
 * The zoom passes through as is, null included.
 */
internal fun OrderPanelTracker.trackMapZoom(zoom: Float?) = trackMarkerOk(zoom)

internal fun OrderPanelTracker.trackRouteClick() = trackMarksShown()

internal fun OrderPanelTracker.trackPointsOpened(fromPanel: Boolean) = trackAddAddressOpened(fromPanel)

internal fun OrderPanelTracker.trackAddressCancelled() = resetMarkFlow()
