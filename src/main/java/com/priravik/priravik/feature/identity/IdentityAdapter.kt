/*
 * Shows identity form sections in a RecyclerView with one row type. Callers replace the whole list
 * through setItems, and each holder forwards taps to the optional listener.
 */
package com.priravik.priravik.feature.identity

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.PriravikApplication
import payload.AdapterPayload

class IdentityAdapter(
    private val callbacks: OnItemClickListener? = null,
    private val items: MutableList<IdentityAdapterItem> = mutableListOf()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: IdentityAdapterItem)
    }

    /**
     * This always returns 0, so onCreateViewHolder ignores viewType and always builds an
     * IdentityViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position outside the list leaves the holder unbound instead of throwing.
        val item = items.getOrNull(position) ?: return
        if (holder is IdentityViewHolder) {
            holder.bind(PriravikApplication.appContext(), item, callbacks)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return IdentityViewHolder(
            LayoutInflater.from(parent.context).inflate(IdentityViewHolder.layoutRes, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(items: List<IdentityAdapterItem>) {
        // The size is compared before the list is replaced. Going from 3 to 3 items refreshes rows
        // in place with a payload, but going from 3 to 4 needs a full reset, because a range
        // change alone never inserts or removes rows.
        val needUpdateAll = this.items.size != items.size
        this.items.clear()
        this.items.addAll(items)
        if (needUpdateAll) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeChanged(0, itemCount, AdapterPayload.Item.Change.Refresh)
        }
    }
}
