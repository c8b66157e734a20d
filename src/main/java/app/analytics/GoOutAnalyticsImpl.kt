/*
 * Sends wGoOut and bGoOut events tagged with the order id last captured from an Intent and a trip
 * uid looked up from that id. captureOrderId should run first. Until then, or when the extra is
 * absent, id is sent as "" and the lookup receives null.
 */
package app.analytics

import analytics.AnalyticsSink
import android.content.Intent
import app.trip.usecase.TripNameLookup

class GoOutAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val getTripUidUseCase: TripNameLookup
) : GoOutAnalytics {

    /**
     * Starts true and is cleared on the first logWGoOut, so wGoOut is sent at most once per
     * instance.
     */
    private var wGoOutSent: Boolean = true
    private var orderId: String? = null

    override fun logWGoOut() {
        if (!wGoOutSent) {
            return
        }
        wGoOutSent = false

        // The id is trimmed of chars <= ' ' and parsed as a Long: " 42 " gives 42 and "abc" gives
        // null.
        analytics.trackEventWithParams("wGoOut", mapOf(
            "id" to (orderId ?: ""),
            "uid" to getTripUidUseCase.invoke(orderId?.trim { it <= ' ' }?.toLongOrNull())
        ))
    }

    override fun logBGoOut() {
        analytics.trackEventWithParams("bGoOut", mapOf(
            "id" to (orderId ?: ""),
            "uid" to getTripUidUseCase.invoke(orderId?.trim { it <= ' ' }?.toLongOrNull())
        ))
    }

    override fun captureOrderId(intent: Intent?) {
        orderId = intent?.getStringExtra("extraOrderId")
    }
}
