/*
 * Shows a mutable list of DebugField entries as editable text rows and writes each edit straight
 * back into that same list, so getItemsCopy later returns the edited values. Because rows are
 * recycled, each bind detaches the watcher left by the previous bind before loading new text and
 * attaching a fresh one.
 */
package com.priravik.priravik.feature.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.priravik.base.R
import com.priravik.tools.AbsTextWatcher
import debug.DebugField

class DebugFieldsAdapter(private val items: MutableList<DebugField>) : RecyclerView.Adapter<DebugFieldsAdapter.FieldViewHolder>() {

    /**
     * Appends to the list given to the constructor, so the caller's list grows too, then redraws
     * every row.
     */
    fun addItems(newItems: List<DebugField>) {
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Returns a new list, but it holds the same DebugField objects, so later edits in the rows
     * still change them.
     */
    fun getItemsCopy(): List<DebugField> {
        return items.toList()
    }

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        items[position].also { debugField ->
            holder.layout?.hint = "${debugField.type} (${debugField.key})"
            // Must run before setText; otherwise the old watcher would copy this row's text into
            // the item it was bound to earlier.
            holder.watcher?.let { holder.valueInput?.removeTextChangedListener(it) }
            holder.valueInput?.setText(debugField.value)
            val watcher = object : AbsTextWatcher() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Uses the position captured at bind time, so the item at that index receives
                    // the typed text.
                    items[position].value = s.toString()
                }
            }
            holder.watcher = watcher
            holder.valueInput?.addTextChangedListener(watcher)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        return FieldViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_debug_edit_field, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class FieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout = itemView.findViewById<TextInputLayout>(R.id.tilValue)
        val valueInput = itemView.findViewById<TextInputEditText>(R.id.etValue)
        var watcher: AbsTextWatcher? = null
    }

}
