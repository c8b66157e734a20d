/*
 * Contract for a view that reports whether it has started, may supply an Android Context, and acts
 * as a coroutine scope.
 */
package com.priravik.priravik.feature.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope

interface AttachableContext : ContextView, CoroutineScope {
    fun isStarted(): Boolean

    fun getViewContext(): Context?
}
