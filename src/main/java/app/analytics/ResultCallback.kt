package app.analytics

import app.model.WebSocketMessageContract

/**
 * Result arrives as success, a message, a throwable, or a code with a reason.
 */
interface ResultCallback {
    fun onSuccess()
    fun onResult(value: WebSocketMessageContract?)
    fun onError(t: Throwable)
    fun onErrorCode(code: Int, reason: String)
}

/** The web socket service's name for the socket analytics callback. */
typealias WebSocketAnalytics = ResultCallback
