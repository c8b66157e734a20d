/*
 * Declares three parameterless callbacks for a screen opening, closing or action.
 */
package app.analytics

interface ScreenEventTracker {
    fun trackScreenOpened()

    fun trackScreenClosed()

    fun trackScreenAction()
}
