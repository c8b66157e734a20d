package com.priravik.priravik.feature.services.tracking

import app.offer.Offer
import app.order.OrderStatus
import com.priravik.priravik.feature.core.AttachableContext

/** The tracking service as its presenter sees it. */
interface TrackingView : AttachableContext {

    /** The current trips after an update. */
    fun onTripsLoaded(trips: List<OrderStatus>)

    /** Loading the trips failed (or the update had no trip list). */
    fun onTripsFailed()

    /** The auction offers of trip [tripId] changed. */
    fun onOffersLoaded(tripId: Long, offers: List<Offer>)
}
