package com.priravik.priravik.api

import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Passes the outcome of each API call to the registered handlers, each on its own context. */
@Singleton
class ActionHandlerManager @Inject constructor() {

    private val handlers = CopyOnWriteArrayList<Pair<ActionHandler, CoroutineContext>>()

    fun register(handler: ActionHandler, context: CoroutineContext = Dispatchers.Default) {
        if (handlers.none { it.first === handler }) handlers.add(handler to context)
    }

    fun unregister(handler: ActionHandler) {
        handlers.removeAll { it.first === handler }
    }

    /** Failures of a handler are kept from the call that reported the outcome. */
    suspend fun notify(action: ActionType, params: Map<String, String>, code: Int?, response: Any?, throwable: Throwable?) {
        for ((handler, context) in handlers) {
            runCatching {
                withContext(context) { handler.handle(action, params, code, response, throwable) }
            }
        }
    }
}
