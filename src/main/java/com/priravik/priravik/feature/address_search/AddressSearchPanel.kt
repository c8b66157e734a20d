package com.priravik.priravik.feature.address_search

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * The bottom panel of the address search: it pulses while a point is being resolved and can be
 * dismissed once the choice is made.
 */
class AddressSearchPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var ring: ObjectAnimator? = null

    init {
        orientation = VERTICAL
    }

    /** Pulses the panel until [dismissSheet] or [stopRingAnimation]. */
    fun setRingAnimation() {
        stopRingAnimation()
        ring = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.6f, 1f).apply {
            duration = 800L
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    fun stopRingAnimation() {
        ring?.cancel()
        ring = null
        alpha = 1f
    }

    fun dismissSheet() {
        stopRingAnimation()
        visibility = View.GONE
    }
}
