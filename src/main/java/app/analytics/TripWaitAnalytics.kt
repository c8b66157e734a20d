/*
 * Contract for the wait events of a trip, keyed by trip id.
 */
package app.analytics

interface TripWaitAnalytics {
    fun trackWaitStarted(tripId: Long?)
    fun trackWaitRetry(tripId: Long?)
    fun trackWaitOk(tripId: Long?)
    fun trackWaitTapped(tripId: Long?)
}
