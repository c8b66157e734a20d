/*
 * Coroutine exception handler that prints the stack trace of any uncaught exception;
 * NotificationBroadcastReceiver adds it to its launch.
 */
package com.priravik.priravik.feature.receivers

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class StackTraceExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
  CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    exception.printStackTrace()
  }
}
