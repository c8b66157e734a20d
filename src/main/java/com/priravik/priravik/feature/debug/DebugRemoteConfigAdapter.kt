/*
 * Shows a list of DebugField entries as rows of key and value, with edit and clear buttons that
 * pass the tapped item to an optional DebugFieldListener. The adapter works on the mutable list it
 * is given, and replaceItems refills that list and rebinds every row. While binding, the clear
 * button is highlighted when the item's type names the REDEFINED status, and the edit button's end
 * margin depends on whether the clear button is visible.
 */
package com.priravik.priravik.feature.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ext.ViewUtils
import app.notification.DimensionUtils
import com.priravik.base.R
import debug.DebugField

/**
 * items is kept by reference, so replaceItems also changes the list the caller passed in.
 */
internal class DebugRemoteConfigAdapter(private val callbacks: DebugFieldListener?,
                                        private val items: MutableList<DebugField>) : RecyclerView.Adapter<DebugRemoteConfigAdapter.ConfigViewHolder>() {

    /**
     * Both callbacks receive the bound DebugField itself rather than its position.
     */
    interface DebugFieldListener {
        fun onClear(item: DebugField)
        fun onEdit(item: DebugField)
    }

    /**
     * The views are nullable lookups, so a layout without one of these ids binds the rest of the
     * row instead of failing.
     */
    class ConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView? = itemView.findViewById(R.id.tvName)
        val valueView: TextView? = itemView.findViewById(R.id.tvValue)
        val editButton: View? = itemView.findViewById(R.id.ivEdit)
        val clearButton: View? = itemView.findViewById(R.id.ivClear)
    }

    override fun onBindViewHolder(holder: ConfigViewHolder, position: Int) {
        // Uses bindingAdapterPosition instead of position, and getOrNull leaves the row unbound
        // when that index is NO_POSITION (-1) or out of range.
        val item = items.getOrNull(holder.bindingAdapterPosition)
        if (item != null) {
            holder.nameView?.text = item.key
            holder.valueView?.text = item.value
            holder.editButton?.setOnClickListener {
                callbacks?.onEdit(item)
            }
            holder.clearButton?.setOnClickListener {
                callbacks?.onClear(item)
            }

            // type must exactly equal a constant name: "REDEFINED" highlights, while "DEFAULT",
            // "redefined", null or empty do not, because valueOf throws and runCatching turns that
            // into null.
            val isHighlighted = !item.type.isNullOrEmpty() &&
                    runCatching { ValueStatus.valueOf(item.type ?: "") }.getOrNull() == ValueStatus.REDEFINED
            holder.clearButton?.let { ViewUtils.setHighlighted(it, isHighlighted) }

            // Leave room for the clear button only while it is visible
            val endMargin = if (ViewUtils.isVisible(holder.clearButton)) {
                // 12 dp, converted with the clear button's own context; 0 if the button or its
                // context is missing.
                holder.clearButton?.context?.let { DimensionUtils.dpToPx(it, 12) } ?: 0
            } else {
                0
            }
            ViewUtils.setEndMargin(holder.editButton, endMargin)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfigViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_debug_firebase_remote_config_value, parent, false)

        return ConfigViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    fun replaceItems(itemsList: List<DebugField>) {
        items.clear()
        items.addAll(itemsList)

        // Rebinds all rows at once, so no per-item change animations run.
        notifyDataSetChanged()
    }

    /**
     * The adapter matches statuses by constant name through valueOf; value repeats that name.
     */
    enum class ValueStatus(val value: String) {
        DEFAULT("DEFAULT"),
        REDEFINED("REDEFINED"),
    }
}
