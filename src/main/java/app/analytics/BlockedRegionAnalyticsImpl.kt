/*
 * Reports the blocked-region warning view and the call tap as parameterless events to the
 * analytics sink.
 */
package app.analytics

import analytics.AnalyticsSink

class BlockedRegionAnalyticsImpl(private val analytics: AnalyticsSink) : BlockedRegionAnalytics {
    override fun trackRegionCall() {
        analytics.trackEvent("bBlkRegionCall")
    }

    override fun trackRegionWarning() {
        analytics.trackEvent("wBlkRegion")
    }
}
