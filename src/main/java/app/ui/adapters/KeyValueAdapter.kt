/*
 * Shows KeyValue entries as single text rows and reports a tapped entry through ItemClickListener.
 * A null list shows no rows, and a null entry shows a blank row that does not react to taps.
 */
package app.ui.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.KeyValue
import listeners.DebouncedClickListener
import com.priravik.base.R

open class KeyValueAdapter(private var items: List<KeyValue?>?, private val callback: ItemClickListener) : RecyclerView.Adapter<KeyValueAdapter.KeyValueViewHolder>() {

    inner class KeyValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val valueView: TextView = itemView.findViewById<View>(R.id.text) as TextView
    }

    override fun onBindViewHolder(holder: KeyValueViewHolder, position: Int) {
        val item = items?.get(position)
        if (item != null) {
            // An entry keyed "close" is drawn bold. Other rows are reset to normal because holders
            // are recycled and could keep the bold style.
            if ("close" == item.key) {
                holder.valueView.setTypeface(holder.valueView.typeface, Typeface.BOLD)
            } else {
                holder.valueView.typeface = Typeface.create(holder.valueView.typeface, Typeface.NORMAL)
            }
            holder.valueView.text = item.value
            // Each bind installs a new listener that captures this row's entry, so a recycled row
            // reports its current entry. The 1000 ms value is passed to DebouncedClickListener.
            holder.itemView.setOnClickListener(object : DebouncedClickListener(1000L) {
                override fun onDebouncedClick(v: View?) {
                    callback.onItemClick(item)
                }
            })
        } else {
            holder.valueView.text = null
            // Clears the listener so a recycled row does not report a previous entry.
            holder.itemView.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_key_value, parent, false)
        return KeyValueViewHolder(view)
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    interface ItemClickListener {
        fun onItemClick(item: KeyValue)
    }
}
