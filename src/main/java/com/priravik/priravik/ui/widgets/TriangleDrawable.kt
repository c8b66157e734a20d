/*
 * Fills an upward-pointing triangle in the given color across its bounds, rebuilding the path
 * whenever the bounds change.
 */
package com.priravik.priravik.ui.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable

class TriangleDrawable constructor(color: Int) : ColorDrawable() {
    private var path: Path? = null
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    @Synchronized
    private fun updatePath(bounds: Rect?) {
        if (bounds == null)
            return
        path = Path().apply {
            moveTo(0f, bounds.height().toFloat())
        }
        path?.lineTo(bounds.width() / 2f, 0f)
        path?.lineTo(bounds.width().toFloat(), bounds.height().toFloat())
        path?.lineTo(0f, bounds.height().toFloat())
    }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT)
        // The path is built here if draw runs before any bounds change.
        if (path == null) {
            updatePath(this.bounds)
        }
        path?.let {
            canvas.drawPath(it, paint)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updatePath(bounds)
    }

    init {
        paint.style = Paint.Style.FILL
        paint.color = color
    }
}
