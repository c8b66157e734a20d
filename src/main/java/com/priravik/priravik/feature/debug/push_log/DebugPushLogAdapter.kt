package com.priravik.priravik.feature.debug.push_log

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R

/**
 * The logged push messages, one row each; a log entry is "title|payload", the row shows the part
 * before the first '|'. Tapping a row passes the whole entry on.
 */
class DebugPushLogAdapter(
    data: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<DebugPushLogAdapter.Holder>() {

    private var items: List<String> = data

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.pushLogText)
    }

    fun update(data: List<String>) {
        items = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_debug_push_log, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = items[position]
        holder.text.text = entry.split('|', limit = 2).firstOrNull()?.trim().orEmpty()
        holder.itemView.setOnClickListener { onClick(entry) }
    }

    override fun getItemCount(): Int = items.size
}
