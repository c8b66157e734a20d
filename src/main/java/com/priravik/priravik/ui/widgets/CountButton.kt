/*
 * Button that keeps an integer count and shows it after its label, separated by `BADGE_SEPARATOR`.
 * Each update first strips any earlier badge from the text, then appends the new one.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * A button with a counter badge after its label (options count, tariffs count).
 */
class CountButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialButton(context, attrs) {

    private var count = 0

    fun setCount(count: Int) {
        this.count = count
        // Cutting at the separator removes the old badge. For example, "Options · 3" with count 5
        // becomes "Options · 5", and with count 0 it becomes "Options".
        val base = text?.toString().orEmpty().substringBefore(BADGE_SEPARATOR)
        text = if (count > 0) "$base$BADGE_SEPARATOR$count" else base
    }

    fun getCount(): Int = count

    private companion object {
        const val BADGE_SEPARATOR = " · "
    }
}
