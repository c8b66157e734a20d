/*
 * Declares a single callback fired when deeplink handling produces a result.
 */
package app.interactor

interface DeeplinkCallback {
    fun onDeeplinkResult()
}
