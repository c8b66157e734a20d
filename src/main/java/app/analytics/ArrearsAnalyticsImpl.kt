/*
 * Sends arrears screen events to the analytics sink. It uses the selected payment method only to
 * add a card flag when the user has debt.
 */
package app.analytics

import analytics.AnalyticsSink
import app.interactor.PaymentMethodRepository

class ArrearsAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val paymentsInteractor: PaymentMethodRepository
) : ArrearsAnalytics {

    override fun trackArrearsAction(buttonCode: String?) {
        analytics.trackEventParam("bArrearsAction", "type", buttonCode)
    }

    override fun trackArrearsOpen(hasDebt: Boolean) {
        // The map is mutable so is_card can be added below. Without debt the event carries
        // is_arrears=0 alone.
        val params = mutableMapOf("is_arrears" to if (hasDebt) "1" else "0")
        if (hasDebt) {
            val cards = paymentsInteractor.getSelectedMethod()?.cards
            // A null method, null cards and an empty list all give is_card=0.
            params["is_card"] = if (cards.isNullOrEmpty()) "0" else "1"
        }
        analytics.trackEventWithParams("wArrears", params)
    }

    override fun trackArrearsClose() {
        analytics.trackEvent("bArrears")
    }

    override fun trackArrearsMore(debtCount: Int) {
        analytics.trackEventParam("wArrearsMore", "count", debtCount.toString())
    }
}
