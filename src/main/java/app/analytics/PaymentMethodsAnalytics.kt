/*
 * Reports payment-method screen actions. Opening the screen stores the trip id from its bundle,
 * and the open and method-change events build their uid from that stored id, so
 * trackPaymentMethodsOpened should run first. Most other callbacks send one fixed event name with
 * no parameters, and adding a payment picks its name by whether any cards exist.
 */
package app.analytics

import analytics.AnalyticsSink
import android.os.Bundle
import app.payment.BankCard
import app.payment.PaymentMethod
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.TripNameLookup
import analytics.EventParams

class PaymentMethodsAnalytics(
    private val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase,
    private val getTripUidUseCase: TripNameLookup
) : PaymentMethodsTracker {

    /**
     * Null until the screen is opened, and it stays null when that call gets no bundle.
     */
    private var tripId: Long? = null

    // Falls back to the order uid when no trip uid is known.
    private fun resolveUid(): String {
        val tripUid = getTripUidUseCase.invoke(tripId)
        return tripUid.ifBlank { getOrderUidUseCase.invoke() }
    }

    override fun trackPaymentMethodsOpened(bundle: Bundle?) {
        // A bundle without the extraTripId key yields 0L rather than null.
        tripId = bundle?.getLong("extraTripId", 0L)
        analytics.trackEventParam("tPaymentMethodsOpen", "uid", resolveUid())
    }

    override fun trackPayAddClicked() {
        analytics.trackEvent("sPayAdd")
    }

    override fun trackPremiumClicked() {
        analytics.trackEvent("bPremium")
    }

    override fun trackPayAddButtonClicked(cards: List<BankCard>?) {
        // A null or empty card list sends bPayAdd; one or more cards send bPayAddAdd.
        if (cards.isNullOrEmpty()) {
            analytics.trackEvent("bPayAdd")
        } else {
            analytics.trackEvent("bPayAddAdd")
        }
    }

    override fun trackAccountHistoryClicked() {
        analytics.trackEvent("bAccountHistory")
    }

    override fun trackPaymentMethodChanged(oldMethod: PaymentMethod?, method: PaymentMethod?) {
        // Nothing is sent when the new method is null; a null old method is passed on as a null
        // name.
        method?.let {
            analytics.trackEventWithParams(
                "sPayment",
                EventParams.withParams(
                    LinkedHashMap(),
                    "aMethod" to it.name,
                    "old_method" to oldMethod?.name,
                    "uid" to resolveUid()
                )
            )
        }
    }

    override fun trackPayDeleteClicked() {
        analytics.trackEvent("sPayDel")
    }

    override fun trackAccountOpened() {
        analytics.trackEvent("pAccount")
    }

    override fun trackReplenishClicked() {
        analytics.trackEvent("bReplenishAccount")
    }

    override fun trackPremiumInfoClicked() {
        analytics.trackEvent("bPremInfo")
    }
}
