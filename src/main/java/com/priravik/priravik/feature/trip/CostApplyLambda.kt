/*
 * Function object that writes the view model's remaining distance, as a Double, into the order's
 * driverBearing and returns that same order.
 */
package com.priravik.priravik.feature.trip

import app.model.TrackOrder
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class CostApplyLambda(private val model: TripViewModel) :
    Lambda<TrackOrder?>(1), Function1<TrackOrder?, TrackOrder?> {
    override fun invoke(order: TrackOrder?): TrackOrder? {
        val t = model.getRemainingDistance()?.toDouble()
        // With no remaining distance the order passes through unchanged.
        if (t != null)
            order?.driverBearing = t
        return order
    }
}
