package com.priravik.priravik.feature.address_text_search

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import com.priravik.base.R

/**
 * The pin over the map centre when a point is picked on the map. It rises while the map moves and
 * settles back once the map stops.
 */
class MapMarkerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val pin = ImageView(context).apply {
        setImageResource(R.drawable.ic_point_start)
        contentDescription = null
    }

    private val lift = RAISE_DP * resources.displayMetrics.density

    init {
        addView(pin, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun raise() {
        pin.animate().cancel()
        pin.animate().translationY(-lift).setDuration(ANIMATION_MS).start()
    }

    fun lower() {
        pin.animate().cancel()
        pin.animate().translationY(0f).setDuration(ANIMATION_MS).start()
    }

    fun setMarkerTint(color: Int) {
        ImageViewCompat.setImageTintList(pin, ColorStateList.valueOf(color))
    }

    private companion object {
        const val RAISE_DP = 12f
        const val ANIMATION_MS = 200L
    }
}
