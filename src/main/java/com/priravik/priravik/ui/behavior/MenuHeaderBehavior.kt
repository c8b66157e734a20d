package com.priravik.priravik.ui.behavior

import android.content.Context
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Behaviour of the menu's profile header: it shrinks while the menu list scrolls up, down to
 * [minHeight] (the toolbar), and grows back to its laid-out height when the list returns to the
 * top. The heights are kept, so a header view created again starts at the same size.
 */
class MenuHeaderBehavior(context: Context?, val minHeight: Int) : CoordinatorLayout.Behavior<View>(context, null) {

    /** The header's full height, known after its first layout; 0 before. */
    var maxHeight: Int = 0
        private set

    /** The header's height now; 0 before its first layout. */
    var currentHeight: Int = 0
        private set

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        parent.onLayoutChild(child, layoutDirection)
        if (maxHeight <= 0 && child.height > 0) maxHeight = child.height
        if (currentHeight <= 0) currentHeight = child.height
        return true
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0 && maxHeight > minHeight

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // Scrolling up first collapses the header, then scrolls the list.
        if (dy > 0 && currentHeight > minHeight) {
            val height = (currentHeight - dy).coerceAtLeast(minHeight)
            consumed[1] = currentHeight - height
            setHeight(child, height)
        }
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        // What the list could not scroll down (it is at its top) expands the header.
        if (dyUnconsumed < 0 && currentHeight < maxHeight) {
            val height = (currentHeight - dyUnconsumed).coerceAtMost(maxHeight)
            consumed[1] += currentHeight - height
            setHeight(child, height)
        }
    }

    private fun setHeight(child: View, height: Int) {
        currentHeight = height
        child.layoutParams.height = height
        child.requestLayout()
    }
}
