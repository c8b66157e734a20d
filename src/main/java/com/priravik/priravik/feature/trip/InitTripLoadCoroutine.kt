/*
 * Records the loaded trip details' driver bearing in lastRouteDistance, then returns the trip
 * summary as an OrderStatus and falls back to getTrip.
 */
package com.priravik.priravik.feature.trip

import app.order.OrderStatus

internal suspend fun initTripLoadCoroutine(model: TripViewModel): OrderStatus? {

    val tripRes = model.tripRepository.loadTripDetails(model.tripId)
    model.lastRouteDistance = tripRes?.getDriverBearing()
    var res = model.tripRepository.getTripSummary(model.tripId)
    if (res != null)
        // A null summary, or one that isn't an OrderStatus, falls through to getTrip instead of
        // returning null.
        runCatching { res as? OrderStatus }.getOrNull()?.let { return it }
    res = model.tripRepository.getTrip(model.tripId, true)
    return if (res != null) runCatching { res as? OrderStatus }.getOrNull() else null
}
