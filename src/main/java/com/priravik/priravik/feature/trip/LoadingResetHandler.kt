/*
 * Coroutine exception handler that, on any uncaught failure in its scope, sets the view model's
 * isLoading to false so loading doesn't stay on; the exception itself is dropped.
 */
package com.priravik.priravik.feature.trip

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoadingResetHandler(key: CoroutineExceptionHandler.Key, private val model: TripViewModel): AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model.isLoading.value = false
    }
}
