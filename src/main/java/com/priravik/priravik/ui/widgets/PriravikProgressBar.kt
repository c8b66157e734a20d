/*
 * A full-screen overlay that covers the content behind it with a spinner and an optional message.
 * It starts hidden and clickable, so while shown it consumes taps instead of passing them to the
 * views underneath. show sets the text and raises the overlay above its siblings; hide takes it
 * out of layout. A tap hides it only after setCancelable(true).
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A screen-wide progress overlay with an optional text. It takes every touch while shown; a
 * cancelable one hides when tapped.
 */
class PriravikProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val text = TextView(context).also { it.gravity = Gravity.CENTER }
    private var cancelable = false

    init {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ProgressBar(context))
            addView(text)
        }
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // White at alpha 0xCC, 204 of 255, so the content behind stays faintly visible.
        setBackgroundColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF))
        isClickable = true
        visibility = View.GONE
        setOnClickListener { if (cancelable) hide() }
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE

    fun setLoaderBackgroundColor(color: Int) = setBackgroundColor(color)

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun show(message: CharSequence?) {
        text.text = message
        // A null or blank message hides the text line so the spinner sits alone.
        text.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        visibility = View.VISIBLE
        bringToFront()
    }

    fun hide() {
        visibility = View.GONE
    }
}
