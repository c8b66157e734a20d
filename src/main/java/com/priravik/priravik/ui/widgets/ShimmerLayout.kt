/*
 * Fills a container with placeholder rows copied from a template view while data loads. The
 * container is the given one, else the template's parent, else this layout. The template is the
 * given view, else the container's first child. Copies are plain Views with the template's size
 * and background, tagged so later calls count them and add only the shortfall; this code only adds
 * rows.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A placeholder list shown while data loads: the item view (or the first child of the container)
 * is repeated [count] times.
 */
class ShimmerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun setupItems(count: Int, itemView: View? = null, container: ViewGroup? = null) {
        val target = container ?: (itemView?.parent as? ViewGroup) ?: this
        // With no template and an empty container there is nothing to copy, so the call does
        // nothing.
        val template = itemView ?: target.getChildAt(0) ?: return
        var present = 0
        // Example: count 3, with the template and one earlier copy present, gives 2, so one copy
        // is added.
        for (i in 0 until target.childCount) if (target.getChildAt(i) === template || target.getChildAt(i).tag == TEMPLATE_COPY) present++
        while (present < count) {
            val copy = View(context).apply {
                layoutParams = ViewGroup.LayoutParams(template.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT, template.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
                minimumHeight = template.height.coerceAtLeast(template.minimumHeight)
                background = template.background?.constantState?.newDrawable()
            }
            copy.tag = TEMPLATE_COPY
            target.addView(copy)
            present++
        }
    }

    fun configure(count: Int, view: ViewGroup? = null) = setupItems(count, container = view)

    /** Shows [count] placeholder rows in [view] (this layout when null). */
    fun setState(count: Int, view: ViewGroup? = null) = setupItems(count, container = view)

    private companion object {
        const val TEMPLATE_COPY = "shimmer_copy"
    }
}
