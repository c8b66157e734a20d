/*
 * Shows the app icon choices in a RecyclerView, one row per entry of the given list, and
 * highlights the row equal to currentIcon with a selected background. A tap on a row makes that
 * icon current, reports it to the listener and redraws every row so that only the newly chosen row
 * stays highlighted.
 */
package com.priravik.priravik.feature.preferences

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.tools.ViewExtension
import app.databinding.ItemIconBinding

class AppIconAdapter(
    private val icons: List<AppIconType>,
    private var currentIcon: AppIconType,
    private val callback: OnIconSelectedListener
) : RecyclerView.Adapter<AppIconAdapter.IconViewHolder>() {

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        // Position indexes the fixed icons list directly, so row order is list order and
        // getItemCount keeps positions in range.
        val icon = icons[position]
        holder.binding.image.setBackgroundResource(icon.resId)
        holder.itemView.apply {
            ViewExtension.setBackground(
                this,
                ContextCompat.getDrawable(
                    context,
                    if (currentIcon == icon) {
                        R.drawable.tariff_category_selected
                    } else {
                        R.drawable.tariff_category_default
                    }
                )
            )
            // The listener is replaced on every bind, so a recycled holder always reports the icon
            // of its current position.
            setOnClickListener {
                currentIcon = icon
                callback.onIconSelected(icon)
                // Refreshes the whole list because the row that was selected before is not tracked
                // and also needs its background reset.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_icon,
            parent,
            false
        )
        return IconViewHolder(view)
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    inner class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding = ItemIconBinding.bind(itemView)
    }

    interface OnIconSelectedListener {
        fun onIconSelected(icon: AppIconType)
    }
}
