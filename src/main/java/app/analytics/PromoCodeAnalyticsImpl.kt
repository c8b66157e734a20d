/*
 * Maps each promo action to a fixed event name, mostly with a screen parameter. logPromoShown
 * sends the promo id and logPromoDismiss a fixed source.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.Country

class PromoCodeAnalyticsImpl(
    private val analytics: AnalyticsSink
) : PromoAnalytics {
    override fun logPromoAction() {
        analytics.trackEvent("pPromoCode")
    }

    override fun logPromoScreenOpen(screen: String) {
        analytics.trackEventParam("cPromoCode", "screen", screen)
    }

    override fun logPromoScreenClose(screen: String) {
        analytics.trackEventParam("sPromoCodeError", "screen", screen)
    }

    override fun logPromoShown(promo: Country?) {
        // The id is converted to Int before formatting; a null promo or id sends a null promoId.
        val promoId = promo?.id?.toInt()?.toString()
        analytics.trackEventParam("bPromoCodeShare", "promoId", promoId)
    }

    override fun logPromoClick(screen: String) {
        analytics.trackEventParam("sPromoCodeOk", "screen", screen)
    }

    override fun logPromoDismiss() {
        // Reported as a bLogin event with source=promo rather than a promo-named event.
        analytics.trackEventParam("bLogin", "source", "promo")
    }
}
