/*
 * Full-screen FrameLayout overlay. It stacks a centred ProgressBar under a vertical column that
 * holds an optional mascot image and a message. `show`/`hide` and their activity-taking aliases
 * toggle the whole overlay. `showLoader` brings the progress back, while `showMascotMessage` hides
 * it and can auto-hide after a delay. The overlay is clickable and dimmed from construction, so
 * touches stop at it while it is visible.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.graphics.Bitmap
import android.widget.LinearLayout
import android.widget.TextView
import android.app.Activity

/**
 * A full-size loading overlay: a dimmed background with a centred progress indicator.
 */
class LoaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Added first, so the mascot and message column added in `init` is drawn on top of it.
     */
    private val progress = ProgressBar(context).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private val mascot = ImageView(context).also { it.visibility = View.GONE }
    private val message = TextView(context).also {
        it.gravity = Gravity.CENTER
        it.visibility = View.GONE
    }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(mascot, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(message, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    /**
     * Keeps the last non-null activity passed to `attachTo`, `showLoader` or `showMessage`.
     */
    private var attached: Activity? = null

    init {
        // Being clickable makes the overlay consume touches that would otherwise reach views
        // behind it.
        isClickable = true
        setDimmed(true)
    }

    /** Whether the spinning indicator shows while the overlay is up. */
    var isIndicatorVisible: Boolean
        get() = progress.visibility == View.VISIBLE
        set(value) = setShowProgress(value)

    /**
     * `GONE` rather than `INVISIBLE`, so the hidden indicator takes no space.
     */
    fun setShowProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Black at alpha 0x80, about half-opaque.
     */
    fun setDimmed(dimmed: Boolean) {
        setBackgroundColor(if (dimmed) Color.argb(0x80, 0, 0, 0) else Color.TRANSPARENT)
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun isLoaderShowing(): Boolean = visibility == View.VISIBLE

    fun attachTo(activity: Activity) {
        attached = activity
    }

    /**
     * Shows the overlay with an optional text; while it shows, touches do not reach the screen.
     */
    fun showLoader(activity: Activity?, text: String?) {
        // A null activity keeps the previously stored one.
        attached = activity ?: attached
        // Brings back the indicator that `showMascotMessage` may have hidden.
        setShowProgress(true)
        showMessageText(text)
        show()
    }

    /**
     * Only hides the overlay. The last message text stays set until the next show call replaces
     * it.
     */
    fun hideLoader(activity: Activity?) {
        hide()
    }

    fun showMessage(activity: Activity?, text: String?, forceMessage: Boolean) {
        attached = activity ?: attached
        // A blank text without `forceMessage` hides the overlay. With `forceMessage` it shows with
        // no text. In both cases the indicator's visibility is left as it was.
        if (text.isNullOrBlank() && !forceMessage) {
            hide()
            return
        }
        showMessageText(text)
        show()
    }

    private fun showMessageText(text: String?) {
        message.text = text
        // Null or blank text collapses the message view.
        message.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * The next four methods are short aliases that route to `showLoader` or `hideLoader`.
     */
    fun showLoading(activity: Activity?) = showLoader(activity, null)

    fun hideLoading(activity: Activity?) = hideLoader(activity)

    fun show(activity: Activity?, text: String?) = showLoader(activity, text)

    fun show(activity: Activity?) = showLoader(activity, null)

    fun hide(activity: Activity?) = hideLoader(activity)

    fun setIndeterminate(indeterminate: Boolean) {
        progress.isIndeterminate = indeterminate
    }

    fun setMascotResource(resId: Int) {
        mascot.setImageResource(resId)
        mascot.visibility = View.VISIBLE
    }

    /**
     * A null bitmap clears and hides the mascot, unlike `setMascotResource`, which always shows
     * it.
     */
    fun setMascotBitmap(bitmap: Bitmap?) {
        mascot.setImageBitmap(bitmap)
        mascot.visibility = if (bitmap != null) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the progress indicator with the mascot and [text]; after [hideAfterMillis] (when
     * positive) [onHidden] runs.
     */
    fun showMascotMessage(text: CharSequence?, hideAfterMillis: Long, onHidden: (() -> Unit)?) {
        setShowProgress(false)
        message.text = text
        message.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        show()
        // For example, 2000 hides after two seconds and then runs `onHidden`. A value of 0 or less
        // keeps the overlay up until `hide` is called.
        if (hideAfterMillis > 0L) postDelayed({ hide(); onHidden?.invoke() }, hideAfterMillis)
    }
}
