/*
 * Coroutine exception handler that prints the stack trace of any exception it receives;
 * LocationCenterImpl attaches it to each location-update delivery coroutine.
 */
package app.location

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class LocationUpdateExceptionHandler : AbstractCoroutineContextElement(
    key = kotlinx.coroutines.CoroutineExceptionHandler.Key
), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        exception.printStackTrace()
    }
}
