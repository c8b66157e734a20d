package com.priravik.priravik.api

/**
 * Told the outcome of every API call: the action, its parameters, the HTTP code (null when no reply
 * came), the parsed reply and the failure. Returns true when it handled the outcome.
 */
interface ActionHandler {
    suspend fun handle(
        action: ActionType,
        params: Map<String, String>,
        code: Int?,
        response: Any?,
        throwable: Throwable?
    ): Boolean
}
