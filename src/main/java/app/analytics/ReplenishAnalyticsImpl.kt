/*
 * Sends bReplenishMoneyAccount with no parameters each time the replenish action is tracked.
 */
package app.analytics

import analytics.AnalyticsSink

class ReplenishAnalyticsImpl(
    private val analytics: AnalyticsSink
) : ReplenishAnalytics {
    override fun trackReplenishAccount() {
        analytics.trackEvent("bReplenishMoneyAccount")
    }
}
