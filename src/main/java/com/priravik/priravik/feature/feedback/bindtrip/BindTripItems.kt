/*
 * Turns a history object into the one row model that the rides list shows, reading fields based on
 * the object's runtime type. Passenger orders and courier trips fill the same RideItem fields from
 * different properties. Any other type yields null, so callers must skip null rows.
 */
package com.priravik.priravik.feature.feedback.bindtrip

import android.content.Context
import com.priravik.priravik.struct.CourierTrip
import app.model.ObjectWithType
import app.order.OrderStatus

/**
 * placeId is used only when naming order route points. For a courier point with city "A" and
 * address "B", the row reads "A, B", while a blank or null city leaves just the address.
 */
fun ObjectWithType.toAdapterItem(
    placeId: Int?,
    context: Context
): SimpleRidesAdapter.RideItem? {
    val trip = this
    val item = when (trip) {
        is OrderStatus -> SimpleRidesAdapter.RideItem(
            id = trip.id,
            date = trip.updatedAt,
            plate = trip.buildPlateSpannable(context, null),
            statusText = trip.statusShortText,
            dateString = trip.date,
            destinationAddressList = trip.routeEx.map { it?.getName(placeId) },
            info = SimpleRidesAdapter.RideItem.DriverInfo(
                price = trip.priceString,
                payment = trip.payment?.getOrNull(0)?.description,
                paymentHint = trip.payment
            ),
            badge = when {
                // Positive review text is checked first, so an order with both reviews gets the
                // comment badge and one with neither gets no badge.
                !trip.positiveReview.isNullOrEmpty() -> SimpleRidesAdapter.RideItem.Badge.CommentBadge
                !trip.negativeReview.isNullOrEmpty() -> SimpleRidesAdapter.RideItem.Badge.ServiceBadge
                else -> null
            },
            isCompleted = trip.isCompleted
        )
        is CourierTrip -> SimpleRidesAdapter.RideItem(
            id = trip.id,
            date = trip.updatedAt,
            plate = trip.buildTitle(context, null),
            statusText = trip.statusText,
            dateString = trip.dateText,
            destinationAddressList = trip.points?.map { point ->
                point.city.orEmpty().takeIf { it.isNotBlank() }
                    ?.let { "${point.city}, ${point.address}" }
                    ?: point.address
            },
            info = SimpleRidesAdapter.RideItem.DriverInfo(
                price = trip.cost?.price,
                payment = trip.cost?.payment
            ),
            badge = null,
            isCompleted = trip.isCompleted
        )
        else -> null
    }
    return item
}
