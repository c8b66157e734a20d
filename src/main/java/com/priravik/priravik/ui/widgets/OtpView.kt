package com.priravik.priravik.ui.widgets

import android.content.Context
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
}
