/*
 * Declares the two events for the blocked-region warning and its call action.
 */
package app.analytics

interface BlockedRegionAnalytics {
    fun trackRegionCall()
    fun trackRegionWarning()
}
