/*
 * Hands the given list of order actions straight to the view model's handleActions.
 */
package com.priravik.priravik.feature.trip

import order.OrderAction

internal suspend fun initTripListCoroutine(lst: List<OrderAction>, model: TripViewModel) {
    model.handleActions(lst)
}
