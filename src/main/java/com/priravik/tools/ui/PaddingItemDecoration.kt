package com.priravik.tools.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing around list items: [edgePadding] before the first and after the last row, [spacing]
 * between rows of [spanCount] items, along the direction the list's layout manager scrolls.
 */
class PaddingItemDecoration(
    private val spanCount: Int,
    private val edgePadding: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val span = spanCount.coerceAtLeast(1)
        val row = position / span
        val lastRow = (state.itemCount - 1) / span
        val start = if (row == 0) edgePadding else spacing / 2
        val end = if (row == lastRow) edgePadding else spacing - spacing / 2
        val orientation = (parent.layoutManager as? LinearLayoutManager)?.orientation ?: RecyclerView.VERTICAL
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = start
            outRect.right = end
        } else {
            outRect.top = start
            outRect.bottom = end
        }
    }
}
