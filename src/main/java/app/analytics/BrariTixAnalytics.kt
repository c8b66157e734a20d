/*
 * Declares the events for opening the BrariTix screen and clearing it.
 */
package app.analytics

interface BrariTixAnalytics {
    fun trackBrariTixOpen()
    fun trackBrariTixClear()
}
