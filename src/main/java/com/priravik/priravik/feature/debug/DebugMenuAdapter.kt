/*
 * Each item carries its own function that gives the count, and that function runs on every bind.
 * Rebinding a row therefore shows the current number of overrides. Clicks go to the single
 * listener along with the item that was bound.
 */
package com.priravik.priravik.feature.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R

/**
 * The rows of the debug menu: an icon, a title, a description and the number of overrides that
 * are active in that section (hidden when zero).
 */
class DebugMenuAdapter(
    private val items: List<Item>,
    private val listener: ItemListener
) : RecyclerView.Adapter<DebugMenuAdapter.ItemViewHolder>() {

    /**
     * countProvider is called on each bind and not stored, so the count shown reflects the state
     * at bind time.
     */
    data class Item(
        val id: Int,
        @DrawableRes val iconRes: Int,
        val title: String,
        val description: String,
        val countProvider: () -> Int
    )

    interface ItemListener {
        fun onItemClick(item: Item)
    }

    /**
     * The four views are found once per inflated row and reused when the row is recycled.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.debugMenuIcon)
        val title: TextView = itemView.findViewById(R.id.debugMenuTitle)
        val description: TextView = itemView.findViewById(R.id.debugMenuDescription)
        val count: TextView = itemView.findViewById(R.id.debugMenuCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_debug_menu, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.iconRes)
        holder.title.text = item.title
        holder.description.text = item.description
        val count = item.countProvider()
        holder.count.text = count.toString()
        // For example, a count of 3 shows "3", while 0 or a negative value hides the badge.
        holder.count.visibility = if (count > 0) View.VISIBLE else View.GONE
        // The listener is set again on every bind, so a recycled row reports the item it now
        // shows.
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
