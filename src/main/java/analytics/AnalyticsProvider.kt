/*
 * Declares a contract that supplies the current session as a ScreenInfo.
 */
package analytics

interface AnalyticsProvider {
    fun getSession(): ScreenInfo
}
