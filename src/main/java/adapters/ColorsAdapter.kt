/*
 * Draws each colour string as a round swatch and keeps one selected colour. A tap stores the new
 * selection, rebinds all swatches so the ring moves, then reports the colour to the listener.
 */
package adapters

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of marker colours as round swatches; the selected one gets a dark ring. Tapping a swatch
 * selects it and reports its colour string (as given, e.g. "#FF8800").
 */
class ColorsAdapter(
    colors: List<String>?,
    private var selected: String?,
    private val listener: OnColorSelectedListener?
) : RecyclerView.Adapter<ColorsAdapter.ColorViewHolder>() {

    interface OnColorSelectedListener {
        fun onColorSelected(color: String?)
    }

    private val colors: List<String> = colors.orEmpty()

    class ColorViewHolder(val swatch: View) : RecyclerView.ViewHolder(swatch)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        // 36dp square in pixels, e.g. 108 px at density 3.
        val size = (36 * parent.resources.displayMetrics.density).toInt()
        val view = View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(size, size) }
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val color = colors[position]
        val density = holder.swatch.resources.displayMetrics.density
        holder.swatch.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // A string that Color.parseColor rejects still shows, as a grey swatch.
            setColor(runCatching { Color.parseColor(color) }.getOrDefault(Color.GRAY))
            // Matching ignores case, so "#ff8800" rings the swatch of "#FF8800".
            if (color.equals(selected, ignoreCase = true)) setStroke((3 * density).toInt(), Color.DKGRAY)
        }
        holder.swatch.contentDescription = color
        // Tapping the swatch already selected reports it again; nothing here clears the selection.
        holder.swatch.setOnClickListener {
            selected = color
            notifyDataSetChanged()
            listener?.onColorSelected(color)
        }
    }

    override fun getItemCount(): Int = colors.size
}
