/*
 * Coroutine exception handler that prints any uncaught exception's stack trace;
 * ScheduledNotificationReceiver adds it to its IO launch.
 */
package com.priravik.priravik.feature.receivers

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ScheduledExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
  CoroutineExceptionHandler {
  /**
   * The exception is only printed and not rethrown.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    exception.printStackTrace()
  }
}
