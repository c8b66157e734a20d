package com.priravik.priravik.ui.widgets

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/** An indeterminate progress wheel that is shown while running and hidden once stopped. */
class CustomProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ProgressBar(context, attrs) {

    init {
        isIndeterminate = true
    }

    fun start() {
        visibility = View.VISIBLE
    }

    /** Hides the wheel on the UI thread of [activity]. */
    fun stop(activity: Activity? = null) {
        if (activity != null) activity.runOnUiThread { visibility = View.GONE } else visibility = View.GONE
    }

    fun isRunning(): Boolean = visibility == View.VISIBLE
}
