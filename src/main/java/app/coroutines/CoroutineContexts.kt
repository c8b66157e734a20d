package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import logging.Logger

/** The context with a handler that logs a failed coroutine instead of crashing the app. */
fun prepareContext(context: CoroutineContext): CoroutineContext =
    context + CoroutineExceptionHandler { _, throwable -> Logger.error(throwable) }
