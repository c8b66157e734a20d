package com.priravik.priravik.ui.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar

/**
 * Behaviour of a bottom bar in a CoordinatorLayout: while anchoring is enabled, snackbars are
 * lifted so they sit above the bar instead of covering it.
 */
class BottomAnchorSnackBarBehavior<V : View> @JvmOverloads constructor(
    context: Context? = null,
    attrs: AttributeSet? = null
) : CoordinatorLayout.Behavior<V>(context, attrs) {

    private var anchorEnabled = false

    fun setAnchorEnabled(enabled: Boolean) {
        anchorEnabled = enabled
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean =
        anchorEnabled && dependency is Snackbar.SnackbarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        // The visible part of the bar: a bar slid down by its translation covers less.
        val visibleHeight = (child.height - child.translationY).coerceAtLeast(0f)
        dependency.translationY = -visibleHeight
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: V, dependency: View) {
        dependency.translationY = 0f
    }
}
