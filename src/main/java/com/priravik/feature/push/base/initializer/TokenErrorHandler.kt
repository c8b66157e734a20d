/*
 * Passes any uncaught exception from PushTokenInitializer's coroutine scope to
 * ErrorHandler.handle, with the initializer as the source.
 */
package com.priravik.feature.push.base.initializer

import errors.ErrorHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class TokenErrorHandler(private val initializer: PushTokenInitializer) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        ErrorHandler.handle(initializer, exception)
    }
}
