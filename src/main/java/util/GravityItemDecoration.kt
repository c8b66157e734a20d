package util

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds [spacing] pixels at one edge of a list: before the first item for START/TOP, after the last
 * for END/BOTTOM (start and end follow the layout direction).
 */
class GravityItemDecoration(private val spacing: Int, private val gravity: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val last = state.itemCount - 1
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        when (gravity) {
            Gravity.START -> if (position == 0) { if (rtl) outRect.right = spacing else outRect.left = spacing }
            Gravity.END -> if (position == last) { if (rtl) outRect.left = spacing else outRect.right = spacing }
            Gravity.LEFT -> if (position == 0) outRect.left = spacing
            Gravity.RIGHT -> if (position == last) outRect.right = spacing
            Gravity.TOP -> if (position == 0) outRect.top = spacing
            Gravity.BOTTOM -> if (position == last) outRect.bottom = spacing
        }
    }
}
