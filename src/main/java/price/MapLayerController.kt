/*
 * Adapter that builds each breakdown row in code (a weighted title beside an end-aligned value)
 * and binds one PriceDetailsItem per row. Replacing the list or changing the color redraws every
 * row.
 */
package price

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.PriceDetailsItem

/**
 * The lines of a trip's price breakdown under its price: each entry's title on the left and its
 * value on the right, in [textColor].
 */
class MapLayerController(private var items: MutableList<PriceDetailsItem>) :
    RecyclerView.Adapter<MapLayerController.LineViewHolder>() {

    /**
     * Setting it redraws all rows, since the color is applied only in onBindViewHolder.
     */
    var textColor: Int = Color.BLACK
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Keeps a reference to the caller's list rather than a copy, then redraws everything.
     */
    fun updateItems(items: MutableList<PriceDetailsItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val title = TextView(parent.context)
        val value = TextView(parent.context).apply { gravity = Gravity.END }
        // Width 0 with weight 1 lets the title fill the space the value leaves, so values line up
        // at the right edge.
        row.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(value, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return LineViewHolder(row, title, value)
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        val item = items[position]
        // A null title falls back to the subtitle.
        holder.titleView.text = item.title ?: item.subtitle
        holder.valueView.text = item.value
        holder.titleView.setTextColor(textColor)
        holder.valueView.setTextColor(textColor)
    }

    class LineViewHolder(row: LinearLayout, val titleView: TextView, val valueView: TextView) :
        RecyclerView.ViewHolder(row)
}
