/*
 * Adds a small attribution TextView to the container on show and removes it on hide; label tracks
 * whether it is shown.
 */
package maps

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.priravik.base.R

/** Shows the map data attribution in a corner of the map container. */
class CopyrightHelper(private val context: Context, private val container: ViewGroup?) {
    private var label: TextView? = null

    fun show() {
        // Without a container there is nothing to show, and a label already shown is not added
        // twice.
        if (container == null || label != null) return
        val view = TextView(context).apply {
            text = context.getString(R.string.map_copyright)
            textSize = 10f
            alpha = 0.7f
        }
        // The bottom-end gravity takes effect when the container is a FrameLayout.
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END
        )
        container.addView(view, params)
        label = view
    }

    fun hide() {
        label?.let { container?.removeView(it) }
        label = null
    }
}
