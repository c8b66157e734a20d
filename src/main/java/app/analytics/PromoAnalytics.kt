/*
 * Declares promo analytics calls; screen open, close and click take a screen name.
 */
package app.analytics

import app.model.Country

interface PromoAnalytics {
    fun logPromoAction()

    fun logPromoScreenOpen(screen: String)

    fun logPromoScreenClose(screen: String)

    fun logPromoShown(promo: Country?)

    fun logPromoClick(screen: String)

    fun logPromoDismiss()
}
