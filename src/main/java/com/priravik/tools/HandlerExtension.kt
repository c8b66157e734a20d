package com.priravik.tools

import android.os.Handler
import android.os.Looper

/** Runs work later on the main thread. */
object HandlerExtension {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun postDelayed(task: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed(task, delayMillis)
    }
}
