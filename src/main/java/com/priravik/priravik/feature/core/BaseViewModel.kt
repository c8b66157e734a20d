/*
 * Base ViewModel whose coroutines run in viewModelScope plus an exception handler, so they end
 * when the ViewModel is cleared. Failures other than cancellation go to the overridable
 * reportError, which logs them and records them to Crashlytics.
 */
package com.priravik.priravik.feature.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import logging.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

import java.util.concurrent.CancellationException

open class BaseViewModel : ViewModel(), CoroutineScope {

	private val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
		if (exception !is CancellationException) {
			reportError(exception)
		}
	}

	override val coroutineContext: CoroutineContext
		get() = viewModelScope.coroutineContext + exceptionHandler

	open fun reportError(throwable: Throwable) {
		Logger.log(throwable)
		// runCatching keeps a Crashlytics failure from escaping the exception handler.
		runCatching {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable)
		}
	}
}
