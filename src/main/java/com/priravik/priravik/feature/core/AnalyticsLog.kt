package com.priravik.priravik.feature.core

/**
 * The text of the debug analytics log, as last published by the debug tracker.
 */
object AnalyticsLog {

    @Volatile
    private var text: CharSequence = ""

    fun update(value: CharSequence?) {
        text = value ?: ""
    }

    fun getText(): CharSequence = text
}
