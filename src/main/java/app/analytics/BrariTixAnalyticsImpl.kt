/*
 * Reports BrariTix opening and clearing as parameterless events; EditTripAnalyticsImpl sends the
 * same event names with a uid attached.
 */
package app.analytics

import analytics.AnalyticsSink

class BrariTixAnalyticsImpl(
    private val analytics: AnalyticsSink
) : BrariTixAnalytics {
    override fun trackBrariTixOpen() {
        analytics.trackEvent("cBrariTixScreenOpen")
    }

    override fun trackBrariTixClear() {
        analytics.trackEvent("sClearBrariTixMain")
    }
}
