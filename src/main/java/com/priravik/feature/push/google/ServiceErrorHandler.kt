/*
 * Passes any uncaught exception from PushService's coroutine scope to ErrorHandler.handle, with
 * the service as the source.
 */
package com.priravik.feature.push.google

import errors.ErrorHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ServiceErrorHandler(private val service: PushService) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Called for a failed launch in the service scope, after that coroutine has ended.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        ErrorHandler.handle(service, exception)
    }
}
