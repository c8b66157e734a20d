package com.priravik.priravik.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A code field that holds at most [itemCount] characters.
 */
class OtpView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    var itemCount: Int = 4
        set(value) {
            field = value
            filters = arrayOf(InputFilter.LengthFilter(value.coerceAtLeast(0)))
        }

    init {
        filters = arrayOf(InputFilter.LengthFilter(itemCount.coerceAtLeast(0)))
    }

    /** Width of one character cell, in pixels. */
    var itemWidth: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    /** Space between character cells, in pixels. */
    var itemSpacing: Int = 0
        set(value) {
            field = value
            letterSpacing = if (textSize > 0) value / textSize else 0f
        }

    /** Colour of the line under the characters. */
    fun setLineColor(color: ColorStateList?) {
        backgroundTintList = color
    }

    fun setLineColor(color: Int) = setLineColor(ColorStateList.valueOf(color))
}
