/*
 * Declares three parameterless screen events: opened, closed, action.
 */
package app.analytics

interface ScreenEventTracker {
    fun trackScreenOpened()
    fun trackScreenClosed()
    fun trackScreenAction()
}
