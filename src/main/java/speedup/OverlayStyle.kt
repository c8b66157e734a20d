package speedup

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

/**
 * The shade laid over the category picture: a round card of [cardRadius] tinted with [color]. Its
 * height shows how much of the search time is left to cover.
 */
class OverlayStyle(
    private val color: Int,
    private val headerRadius: Int,
    private val cardRadius: Int,
    private val dotColor: Int,
    private val headerHeight: Int
) {
    private var shade: GradientDrawable? = null

    private fun shadeFor(view: ImageView, hasDrawable: Boolean) {
        if (hasDrawable && view.drawable === shade) return
        shade = GradientDrawable().apply {
            setColor(color)
            cornerRadius = cardRadius.toFloat()
            setStroke(headerHeight, dotColor)
        }
        view.setImageDrawable(shade)
    }

    /** The full height of the shade: the card's diameter. */
    fun maxHeight(): Int = cardRadius * 2

    fun applyVisibility(view: ImageView, hasDrawable: Boolean) {
        shadeFor(view, hasDrawable)
        view.layoutParams = view.layoutParams.apply { height = maxHeight() }
        view.visibility = View.VISIBLE
    }

    fun applyProgress(view: ImageView, height: Int, hasDrawable: Boolean) {
        shadeFor(view, hasDrawable)
        // A sliver under the header radius is not drawn at all.
        val shown = height.coerceIn(0, maxHeight())
        view.visibility = if (shown > headerRadius) View.VISIBLE else View.INVISIBLE
        view.layoutParams = view.layoutParams.apply { this.height = shown }
    }

    fun release() {
        shade = null
    }
}
