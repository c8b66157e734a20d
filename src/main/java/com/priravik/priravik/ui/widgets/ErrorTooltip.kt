/*
 * Builds a red error label and shows it in a non-focusable PopupWindow just below the anchor view.
 * The window is returned so the caller can dismiss it later.
 */
package com.priravik.priravik.ui.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/** A small error note shown under a field; tapping outside it closes it. */
object ErrorTooltip {

    fun show(anchor: View, message: String): PopupWindow {
        val context = anchor.context
        // 8 dp in pixels. At density 2.0 this is 16 px, giving 32 px side padding and 16 px top
        // and bottom padding.
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            this.text = message
            setTextColor(Color.WHITE)
            setPadding(padding * 2, padding, padding * 2, padding)
            setBackgroundColor(0xE0D32F2F.toInt())
            gravity = Gravity.CENTER_VERTICAL
        }
        // `false` keeps the popup unfocusable, so the field under it keeps the keyboard and input.
        return PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            isOutsideTouchable = true
            // A background drawable is set together with outside-touchable so taps outside the
            // popup dismiss it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Shown only when the anchor is attached to a window. Otherwise the popup is returned
            // unshown. It sits half the padding below the anchor, 8 px at density 2.0.
            if (anchor.windowToken != null) showAsDropDown(anchor, 0, padding / 2)
        }
    }
}
