package com.priravik.priravik.ui.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** A map-marker icon whose colour tells the start point from the others. */
class MarkerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun setMarkerTint(color: Int) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
