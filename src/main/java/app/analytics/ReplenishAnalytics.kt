/*
 * Declares the single event for the replenish-account action.
 */
package app.analytics

interface ReplenishAnalytics {
    fun trackReplenishAccount()
}
