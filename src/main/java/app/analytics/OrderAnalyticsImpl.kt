/*
 * Sends order-history events to AnalyticsSink. Ride events get their parameters from
 * RideInfoExtractor plus the payment id under key p. The dots and delete events carry no
 * parameters, and trackDots ignores its ride argument.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.RideInfoExtractor
import app.model.Tariff
import app.order.OrderStatus
import app.payment.PaymentMethod

class OrderAnalyticsImpl(private val analytics: AnalyticsSink) : OrderAnalytics {
    override fun trackDots(ride: OrderStatus?) {
        analytics.trackEvent("bDots")
    }

    override fun trackDelete() {
        analytics.trackEvent("bDelete")
    }

    override fun trackRepeatOrReturn(
        ride: OrderStatus?,
        reverse: Boolean,
        paymentMethod: PaymentMethod?,
        tariff: Tariff?,
    ) {
        // Nothing is sent without a ride; reverse picks bReturn, otherwise bRepeat.
        if (ride == null) return
        // The buildRideParams output is copied into a new mutable map before p is added. p is null
        // when no payment method is given.
        analytics.trackEventWithParams(
            if (reverse) "bReturn" else "bRepeat",
            EventParams.withParam(
                RideInfoExtractor.buildRideParams(ride, tariff).toMutableMap(),
                "p",
                paymentMethod?.getPaymentId()?.toString(),
            ),
        )
    }

    /**
     * Unlike repeat and return, a null ride is passed on to buildRideParams as is.
     */
    override fun trackOrderDetails(ride: OrderStatus?, paymentMethod: PaymentMethod?, tariff: Tariff?) {
        analytics.trackEventWithParams(
            "bOrderDetails",
            EventParams.withParam(
                RideInfoExtractor.buildRideParams(ride, tariff).toMutableMap(),
                "p",
                paymentMethod?.getPaymentId()?.toString(),
            ),
        )
    }
}
