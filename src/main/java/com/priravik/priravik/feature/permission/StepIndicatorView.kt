/*
 * Draws wizard progress as a horizontal row of small round dots, one child view per step, and
 * recolours them whenever the current step changes.
 */
package com.priravik.priravik.feature.permission

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout

/** A row of dots, one per wizard step; the current step's dot is filled. */
class StepIndicatorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var currentIndex = 0

    init {
        orientation = HORIZONTAL
    }

    /**
     * Rebuilds every dot, each 8 dp square with 4 dp on either side. It then reapplies the
     * remembered index so the highlight survives a change of count.
     */
    fun setStepCount(count: Int) {
        removeAllViews()
        val size = dp(8)
        repeat(count) {
            addView(View(context), LayoutParams(size, size).also { it.marginStart = dp(4); it.marginEnd = dp(4) })
        }
        setCurrentStepIndex(currentIndex)
    }

    /**
     * An index outside 0 until childCount leaves every dot light grey. The index is still stored
     * and applies once setStepCount adds that many dots.
     */
    fun setCurrentStepIndex(index: Int) {
        currentIndex = index
        for (i in 0 until childCount) {
            getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == index) Color.DKGRAY else Color.LTGRAY)
            }
        }
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
