/*
 * Coroutine exception handler that answers any uncaught failure by setting the view model's
 * buttonStates to the pair (false, false); the exception is neither inspected nor rethrown.
 */
package com.priravik.priravik.feature.trip

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class PairResetAltHandler(key: CoroutineExceptionHandler.Key, private val model: TripViewModel): AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model.buttonStates.value = false to false
    }
}
